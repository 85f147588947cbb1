// Stand-in for the server application's node bean (the server cannot be had): only the members
// that the plug-ins and the host launcher call.
package com.valbenor.beans;

import java.util.Collection;
import java.util.Map;

public class EieNode {
	private String path;
	private String text;
	private boolean folder;
	private Collection<EieNode> children;
	private Map attributes;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public Collection<EieNode> getChildren() {
		return children;
	}

	public void setChildren(Collection<EieNode> children) {
		this.children = children;
	}

	public Map getAttributes() {
		return attributes;
	}

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}
}
