// Stand-in for the server application's utilities (the server cannot be had): only the members
// the plug-ins call. getLicProperties stands in for the licence service and always refuses: it
// holds no licence, whatever lies in HOME/licenses.
package com.valbenor.service;

import com.valbenor.beans.EieNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EieUtils {

	/**
	 * The server's home folder, from the system property eie.home.
	 */
	public static String getHomePath() {
		return System.getProperty("eie.home");
	}

	/**
	 * The part of the path after its last '/'.
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Folders before files, each group alphabetical by text, ignoring case.
	 */
	public static List<EieNode> sortEieNodesByAlpha(Collection<EieNode> nodes) {
		List<EieNode> sorted = new ArrayList<EieNode>(nodes);
		sorted.sort(Comparator.comparing((EieNode node) -> !node.isFolder())
				.thenComparing(EieNode::getText, String.CASE_INSENSITIVE_ORDER));
		return sorted;
	}

	/**
	 * The licence service: this stand-in holds no licence, so every key is missing.
	 */
	public static Map getLicProperties() {
		return new HashMap();
	}
}
