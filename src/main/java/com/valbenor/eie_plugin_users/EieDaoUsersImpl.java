/*
 * Presents the same users tree from the file system instead. Users are top-level directories under
 * the home path's users folder, their folders sit beneath them, and each folder holds a
 * folder.properties file. Every incoming path passes through resolveInRoot, which rejects any path
 * whose canonical form leaves that directory. Creating or deleting a top-level user directory also
 * adds or removes the user's database account through UsersRepoDao.
 */
package com.valbenor.eie_plugin_users;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EieDaoUsersImpl implements EieDao {

	/**
	 * Absolute base for every path. Node paths are made by cutting this prefix off absolute file
	 * paths.
	 */
	public static String root = EieUtils.getHomePath()+ "/users";

	@Override
	public EieNode get(String path, Map context) throws Exception {
		// A directory gets its entries as children, grouped folders first and then passed through
		// EieUtils.sortEieNodesByAlpha. A missing path throws FileNotFoundException.
		File file = resolveInRoot(path);
		// The prefixed path is used only in the error message.
		path = EieDaoUsersImpl.root + path;
		if (file.exists()) {
			EieNode node = convertToEieNode(file, EieDaoUsersImpl.root);
			if (file.isDirectory()) {
				node.setFolder(true);
				node.setChildren(EieUtils.sortEieNodesByAlpha(convertToEieNodes(
						file.listFiles(), root)));
			}
			return node;
		} else
			throw new FileNotFoundException("folder is not found: " + path);
	}

	@Override
	public void get(String path, OutputStream out, Map context)
			throws Exception {
		// Copies the file one byte at a time while available() reports bytes left. Any failure,
		// including a path outside the root, is rethrown as a plain Exception naming the path.
		File file = resolveInRoot(path);
		path = EieDaoUsersImpl.root + path;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			while(in.available() > 0){
				out.write(in.read());
			}
		} catch(Exception e) {
			throw new Exception("file not found: " + path);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * With root /h/users, "/../x" resolves to /h/x, which neither equals the base nor starts with
	 * "/h/users/", so it throws. "/u1" resolves to /h/users/u1 and passes. Appending the separator
	 * keeps a sibling such as /h/users2 from matching.
	 */
	private static File resolveInRoot(String path) throws IOException {
		File file = new File(EieDaoUsersImpl.root + path);
		String base = new File(EieDaoUsersImpl.root).getCanonicalPath();
		String target = file.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(base + File.separator))
			throw new IOException("path is outside of the users folder: " + path);
		return file;
	}

	/**
	 * The path is the absolute path with the root prefix cut off and backslashes turned into '/'.
	 * This expects the absolute path to begin with root exactly as written. The icon depends on
	 * depth: two slashes (a folder) gives folder.gif, three (a file inside a folder) gives
	 * list_settings.gif, and anything else gives list_users.gif.
	 */
	private EieNode convertToEieNode(File file, String root) {
		EieNode node = new EieNode();
		node.setPath(file.getAbsolutePath().substring(root.length()).replaceAll("\\\\", "/"));
		node.setText(file.getName());
		node.setFolder(file.isDirectory());

		Map attributes = new HashMap();
		String icon = "list_users.gif";
		if(countSlashes(node.getPath()) == 2)
			icon = "folder.gif";
		if(countSlashes(node.getPath()) == 3)
			icon = "list_settings.gif";
		attributes.put("icon", "images/" + icon);
		node.setAttributes(attributes);

		return node;
	}

	public static int countSlashes(String path){
		int count = 0;
		byte[] chars = path.getBytes();
		for(byte b : chars){
			if(b == '/')
				count++;
		}
		return count;
	}

	public static String parseUserName(String path) {
		if(path == null)
			return null;
		return path.split("/")[1];
	}

	/**
	 * Returns folders first, then files, each group in listFiles order.
	 */
	private Collection<EieNode> convertToEieNodes(File[] fileList, String root) {
		List<EieNode> eieNodesFolders = new ArrayList<EieNode>();
		List<EieNode> eieNodesFiles = new ArrayList<EieNode>();
		for (File f : fileList) {
			if (f.isDirectory())
				eieNodesFolders.add(convertToEieNode(f, root));
			else
				eieNodesFiles.add(convertToEieNode(f, root));
		}
		eieNodesFolders.addAll(eieNodesFiles);
		return eieNodesFolders;
	}

	@Override
	public void save(String path, InputStream in, Map context)
			throws Exception {
		FileUtils.writeByteArrayToFile(resolveInRoot(path), IOUtils.toByteArray(in));
	}

	@Override
	public void copy(String sourcePath, String targetPath, Map context) throws Exception {
		File srcFile, tgtFile;
		try {
			srcFile = resolveInRoot(sourcePath);
			tgtFile = resolveInRoot(targetPath);
			if(srcFile.isFile())
				FileUtils.copyFile(srcFile, tgtFile);
			else
				FileUtils.copyDirectory(srcFile, tgtFile);

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void move(String sourcePath, String renameTo, Map context) throws Exception {
		File fileSource, fileTarget;
		try {
			fileSource = resolveInRoot(sourcePath);
			fileTarget = resolveInRoot(renameTo);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// renameTo reports failure by returning false, which is turned into an IOException here.
		if (!fileSource.renameTo(fileTarget))
			throw new IOException("can't move " + sourcePath + " to " + renameTo);
	}

	@Override
	public void delete(String path, Map context) throws Exception {
		File file;
		try {
			file = resolveInRoot(path);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		try {
			if (countSlashes(path) == 1)
				UsersRepoDao.removeUser(parseUserName(path));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		FileUtils.deleteQuietly(file);
	}

	@Override
	public void mkdir(String path, Map context) throws Exception {

		String maxUsersStr = (String)EieUtils.getLicProperties().get("eie-plugin-users.maxUsers");
		maxUsersStr = maxUsersStr == null ? "3" : maxUsersStr;
		int maxUsers = Integer.parseInt(maxUsersStr);
		EieNode users = get("/", context);
		if(countSlashes(path) == 1
				&& users.getChildren().size() > maxUsers) {
			System.out.println("Number of users exceeded maximum allowed by license");
			return;
		}

		if(countSlashes(path) == 1) {

			// Resolved before the account is added, so a path outside the root fails without
			// touching the database.
			File folder = resolveInRoot(path);

			try {
				// An account failure is rethrown, so no directory is created for it.
				UsersRepoDao.addUser(parseUserName(path));
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}

			if(!folder.exists())
				folder.mkdirs();
		} else if (countSlashes(path) == 2) {
			File folder = resolveInRoot(path);
			if(!folder.exists())
				folder.mkdirs();

			// create folder.properties file for the default plugin instance
			File propertiesFile = new File(folder, "folder.properties");
			// The write below replaces any existing content with the default file-plugin settings.
			propertiesFile.createNewFile();

			FileOutputStream propOut = new FileOutputStream(propertiesFile);
			propOut.write(("plugin=eie-plugin-file\n" +
					"url=file:///path/to/local/folder\n").getBytes());
			propOut.close();
		}

	}
}
