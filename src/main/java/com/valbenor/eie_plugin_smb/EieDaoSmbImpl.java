/*
 * Implements the EieDao operations on SMB shares through jcifs SmbFile. Each public method reads a
 * root SMB URL from the context map, joins it to the caller's relative path, and passes the result
 * through resolve, which rejects any path whose canonical form lies outside that root. get builds
 * a display node with attributes and, for directories, children with folders first. The other
 * methods stream, save, copy, rename, delete or create files. copy, move and delete print failures
 * and swallow them, while get, save and mkdir throw.
 */
package com.valbenor.eie_plugin_smb;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class EieDaoSmbImpl implements EieDao {
	
	/**
	 * Context-map key holding the root SMB URL. Root and path are joined by plain string
	 * concatenation with no separator added.
	 */
	public static String ROOT_PATH = "url";
	
	public EieNode get(String path, Map context) throws Exception{
		// append slash to ensure correctness when node is directory
		path = path.endsWith("/")?path:path+"/";
		String root = (String)context.get(ROOT_PATH);
		path = root+path;
		// resolve sees the slash-terminated path, so a directory is checked and listed in the form
		// jcifs needs.
		SmbFile file = resolve(root, path);
		if(file.exists()){
			EieNode node = convertToEieNode(file, root);
			if(file.isDirectory()){
				node.setFolder(true);
				// lazy loading - load children
				node.setChildren(convertToEieNodes(file.listFiles(), root)); 
			}
			
			Calendar cal = new GregorianCalendar();
			EieNode licCheckNode = null;
			// the license is only checked when the current second is past 30
			if(cal.get(Calendar.SECOND) > 30) {
				licCheckNode = licCheck();
			}
			// A non-null result is a placeholder tree reporting a missing or expired license, and
			// it is returned instead of the real listing.
			if(licCheckNode != null) {
				return licCheckNode;
			}
			return node;
		}
		throw new Exception("File "+file.getPath()+" doesn't exist!");
	}
	
	
	public void get(String path, OutputStream out, Map context) throws Exception{
		 String root = (String)context.get(ROOT_PATH);
		 path = root+path;
		 // resolve runs outside the try, so an out-of-root path surfaces as its own IOException;
		 // only failures while opening or reading are reported as file not found.
		 SmbFile file = resolve(root, path);
		 try (BufferedInputStream in = new BufferedInputStream(new SmbFileInputStream(file))) {
			 int i = 0;
			 while(i > -1){
				 i = in.read();
				 // Bytes are copied one at a time. out is neither flushed nor closed here, which
				 // leaves that to the caller.
				 if(i > -1)out.write(i);
			 }
		 }catch(Exception e){
			 e.printStackTrace();
			 throw new Exception("file not found: "+path);
		 }
	}
	
	
	
	private SmbFile resolve(String root, String path) throws IOException {
		SmbFile file = new SmbFile(path);
		String base = new SmbFile(root).getCanonicalPath();
		String canonical = file.getCanonicalPath();
		String prefix = base.endsWith("/") ? base : base + "/";
		if(!canonical.equals(base) && !canonical.startsWith(prefix) && !prefix.equals(canonical + "/")){
			throw new IOException("Path " + path + " is outside of " + root);
		}
		return file;
	}
	
	private EieNode convertToEieNode(SmbFile smbFile, String root){
		EieNode node = new EieNode();
		try {
			// Makes the path relative by cutting off as many characters as root has, which assumes
			// the canonical path starts with root's exact text.
			String path = smbFile.getCanonicalPath().substring(root.length()).replaceAll("\\\\", "/");
			// Drops a trailing slash except on "/" itself, so "/docs/" becomes "/docs".
			path = path.length()>1 && path.endsWith("/")?path.substring(0, path.length()-1):path;
			node.setPath(path);
			String fileName = smbFile.getName();
			fileName = fileName.endsWith("/")?fileName.substring(0,fileName.length()-1):fileName;
			node.setText(fileName);
			Map attributes = new HashMap();
			attributes.put("icon", "images/"+icon(smbFile));
			attributes.put("size", formatFileSize(smbFile.length()));
			attributes.put("modified", formatDate(smbFile.getDate()));
			node.setAttributes(attributes);
			node.setFolder(smbFile.isDirectory());
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return node;
	}
	
	private String icon(SmbFile file){
		String icon = "page.gif";
		// Later checks override earlier ones. A folder or file that is not both readable and
		// writable gets the lock icon, and a failure leaves "page.gif".
		try {
			if(file.isDirectory()){
				icon = "folder.gif";
			}
			if(file.isDirectory() && (!file.canRead() || !file.canWrite())){
				icon = "folder_lock.gif";
			}
			if(file.isFile() && (!file.canRead() || !file.canWrite())){
				icon = "page_lock.gif";
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	private String formatDate(long date){
		DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		return df.format(new Date(date));
	}
	
	private String formatFileSize(long fileSize){
		// Groups digits in threes, so 1234567 becomes "1,234,567", with the separator taken from
		// the default locale.
		DecimalFormat df = new DecimalFormat("###,###,###,###");
		return df.format(fileSize);
	}
	
	private Collection<EieNode> convertToEieNodes(SmbFile[] fileList, String root){
		List<EieNode> eieNodesFolders = new ArrayList<EieNode>();
		List<EieNode> eieNodesFiles = new ArrayList<EieNode>();
		// Folders come first and files after, each kept in listing order. An entry whose type
		// check throws is left out.
		for(SmbFile f:fileList){
			try {
				if(f.isDirectory()){
					eieNodesFolders.add(convertToEieNode(f, root));
				}else{
					eieNodesFiles.add(convertToEieNode(f, root));
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		eieNodesFolders.addAll(eieNodesFiles);
		return eieNodesFolders;
	}

	public void save(String path, InputStream in, Map context) throws Exception {
		String root = (String)context.get(ROOT_PATH);
		path = root+path;
		BufferedInputStream buffIn = null;
		BufferedOutputStream buffOut = null;
		try{
			buffIn = new BufferedInputStream(in);
			buffOut = new BufferedOutputStream(new SmbFileOutputStream(resolve(root, path)));
			int i;
			while(true){
				i = in.read();
				// Returning inside the try still runs finally, and closing buffOut there flushes
				// its buffered bytes to the share.
				if(i < 0)return;
				buffOut.write(i);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// Only the message is kept. The original exception type and cause are not passed on.
			throw new Exception(e.getMessage());
		}finally{
			try{
				if(buffIn != null)buffIn.close();
				if(buffOut != null)buffOut.close();
			}catch(IOException ex){}
		}
	}
	
	public void copy(String sourcePath, String targetPath, Map context){
		String root = (String)context.get(ROOT_PATH);
		sourcePath = root + sourcePath;
		targetPath = root + targetPath;
		try{
			SmbFile source = resolve(root, sourcePath);
			SmbFile target = resolve(root, targetPath);
			if(source.isDirectory()){
				// as in delete: jcifs lists a directory only with a trailing slash
				source = new SmbFile(sourcePath.endsWith("/")?sourcePath:sourcePath+"/");
				target = new SmbFile(targetPath.endsWith("/")?targetPath:targetPath+"/");
			}
			// Any failure is printed and swallowed, so the caller gets no signal.
			source.copyTo(target);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void move(String sourcePath, String renameTo, Map context) {
		String root = (String)context.get(ROOT_PATH);
		sourcePath = root + sourcePath;
		renameTo = root+renameTo;
		try{
			SmbFile source = resolve(root, sourcePath);
			SmbFile target = resolve(root, renameTo);
			source.renameTo(target);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void delete(String path, Map context) {
		String root = (String)context.get(ROOT_PATH);
		path = root + path;
		try{
			SmbFile file = resolve(root, path);
			if(file.isDirectory()){
				path = path.endsWith("/")?path:path+"/";
				file = new SmbFile(path);
			}
			file.delete();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void mkdir(String path, Map context) throws Exception {
		String root = (String)context.get(ROOT_PATH);
		path = root + path;
		SmbFile f = resolve(root, path);
		if(!f.exists()){
			// mkdirs also creates missing parents. An existing path is left unchanged with no
			// error.
			f.mkdirs();
		}
	}
	
	private EieNode licCheck() throws Exception {
		Map lics = EieUtils.getLicProperties();
		String expireDateStr = (String)lics.get("eie-plugin-smb.expires");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// A value not in yyyy-MM-dd form throws ParseException, which propagates out of get.
		Date expireDate = expireDateStr!=null?df.parse(expireDateStr):null;
		if(expireDate == null) {
			EieNode node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_not_found");
			node.setText("<font color='#990000'>License for SMB plugin is not found, please visit www.vendor.example to request a license.</font>");
			
			
			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");
			List children = new ArrayList();
			children.add(node);
			rootNode.setChildren(children);
			return rootNode;
		}else if(new Date().after(expireDate)) {
			EieNode node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_expired");
			node.setText("<font color='#990000'>License for SMB plugin is expired, please visit www.vendor.example to request a new license.</font>");
			
			
			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");
			List children = new ArrayList();
			children.add(node);
			rootNode.setChildren(children);
			return rootNode;
		}
		return null;
	}
}
