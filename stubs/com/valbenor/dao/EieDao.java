// Stand-in for the server application's plug-in interface (the server cannot be had): the seven
// methods the server calls on each plug-in's registered service, with the request's context map.
package com.valbenor.dao;

import com.valbenor.beans.EieNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface EieDao {
	EieNode get(String path, Map context) throws Exception;

	void get(String path, OutputStream out, Map context) throws Exception;

	void save(String path, InputStream in, Map context) throws Exception;

	void copy(String sourcePath, String targetPath, Map context) throws Exception;

	void move(String sourcePath, String renameTo, Map context) throws Exception;

	void delete(String path, Map context) throws Exception;

	void mkdir(String path, Map context) throws Exception;
}
