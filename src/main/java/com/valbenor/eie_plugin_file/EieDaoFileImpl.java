/*
 * Serves a directory tree on the local file system, rooted at the file URI stored under the
 * context key "url", as EieNode trees, raw byte streams or text listings, and applies writes,
 * copies, moves, deletions and folder creation to it. Every public method rebuilds the root from
 * the context on each call and passes the caller's path through resolve, which rejects anything
 * that normalizes to a place outside the root. Each mutating method first reads the "readonly"
 * context entry and does nothing when it parses as true. The node-returning get may replace its
 * result with a license notice tree built by licCheck.
 */
package com.valbenor.eie_plugin_file;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class EieDaoFileImpl implements EieDao {
	/**
	 * Context key whose value must be an absolute file: URI, since new File(URI) throws
	 * IllegalArgumentException for other forms.
	 */
	public static String ROOT_PATH = "url";
	/**
	 * Context key read with new Boolean(String): only "true" in any case makes the store
	 * read-only, and a missing entry leaves it writable.
	 */
	public static String IS_READ_ONLY = "readonly";

	public EieNode get(String path, Map context) throws Exception {
		URI uri = new URI((String) context.get(ROOT_PATH));

		File rootDir = new File(uri);

		// the file at the root folder's absolute path + path
		File file = resolve(rootDir, path);

		if (file.exists()) {
			// Node paths are relative to the root, so the root folder itself maps to an empty
			// path.
			EieNode node = convertToEieNode(file, rootDir.getAbsolutePath());

			// list the folder's files
			if (file.isDirectory()) {
				node.setFolder(true);

				File[] fileList = file.listFiles();

				Collection<EieNode> eieNodes = convertToEieNodes(fileList,
						rootDir.getAbsolutePath());

				node
						.setChildren(EieUtils
								.sortEieNodesByAlpha(eieNodes));
			}

			Calendar cal = new GregorianCalendar();

			EieNode licCheckNode = null;

			// the license is only checked when the current second is past 30
			if (cal.get(Calendar.SECOND) > 30) {
				// A non-null result replaces the whole listing with a license notice tree.
				licCheckNode = licCheck();
			}

			if (licCheckNode != null)
				node = licCheckNode;

			return node;
		} else {
			throw new Exception("File " + file.getAbsolutePath()
					+ " doesn't exist!");
		}
	}

	public void get(String path, OutputStream out, Map context) throws Exception {

		URI uri = new URI((String) context.get(ROOT_PATH));
		File rootDir = new File(uri);
		File file = resolve(rootDir, path);

		InputStream in = null;

		// if it is the file, or is missing and so fails to open
		if (!file.isDirectory()) {
			in = new FileInputStream(file);
		} else {
			// if it is the directory
			StringBuffer buff = new StringBuffer();

			// Each entry becomes one text line from formatFileName, in the order listFiles
			// returns.
			for (File f : file.listFiles()) {
				buff.append(formatFileName(f)).append("\n");
			}

			in = IOUtils.toInputStream(buff.toString());

		}

		try {
			IOUtils.copy(in, out);
		} finally {
			// Only the input is closed here; the caller's output stream is left open.
			in.close();
		}
	}

	/**
	 * Pads the name with spaces to 50 characters, then appends type and length, so "a.txt" gets 45
	 * spaces followed by " FILE    1234 bytes "; names of 50 or more characters get no padding.
	 */
	private String formatFileName(final File file) {
		StringBuffer buff = new StringBuffer();
		buff.append(file.getName());

		while (buff.length() < 50) {
			buff.append(" ");
		}

		buff.append(file.isFile() ? " FILE    " : " DIR     ");
		buff.append(file.length());
		buff.append(" bytes ");

		return buff.toString();
	}

	private File resolve(File rootDir, String path) throws Exception {
		// The path is appended as-is, so it must start with a separator: "docs" under /data yields
		// /datadocs, which the prefix test below rejects.
		File file = new File(rootDir.getAbsolutePath() + path);
		String base = FilenameUtils.normalizeNoEndSeparator(rootDir.getAbsolutePath());
		String target = FilenameUtils.normalizeNoEndSeparator(file.getAbsolutePath());
		// normalizeNoEndSeparator returns null when ".." climbs above the file system root.
		if (base == null || target == null) {
			throw new Exception("Path " + path + " is outside of the root folder!");
		}
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// Root /data with path /../etc normalizes to /etc, which neither equals /data nor starts
		// with /data/, so it is rejected; the trailing separator in the prefix also keeps /data2
		// from passing as inside /data.
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new Exception("Path " + path + " is outside of the root folder!");
		}
		return file;
	}

	private EieNode convertToEieNode(File file, String root) {
		EieNode node = new EieNode();
		// Strips the root prefix and turns backslashes into slashes, so root C:\data and file
		// C:\data\x\y.txt give /x/y.txt.
		node.setPath(file.getAbsolutePath().substring(root.length()).replaceAll(
				"\\\\", "/"));
		node.setText(file.getName());
		node.setFolder(file.isDirectory());

		Map attributes = new HashMap();
		attributes.put("icon", "images/" + icon(file));
		attributes.put("size", formatFileSize(file.length()));
		attributes.put("modified", formatDate(file.lastModified()));
		node.setAttributes(attributes);

		return node;
	}

	/**
	 * A lock icon replaces the plain one whenever the entry lacks read or write permission.
	 */
	private String icon(File file) {
		String icon = "page.gif";

		if (file.isDirectory())
			icon = "folder.gif";

		// if dir ==> lock
		if (file.isDirectory() && (!file.canRead() || !file.canWrite()))
			icon = "folder_lock.gif";

		// if file ==> lock
		if (file.isFile() && (!file.canRead() || !file.canWrite()))
			icon = "page_lock.gif";

		return icon;
	}

	private String formatFileSize(long fileSize) {
		// Groups digits with the default locale's separator, so 1234567 becomes 1,234,567 in an
		// English locale and zero gives "0".
		DecimalFormat df = new DecimalFormat("###,###,###,###");
		return df.format(fileSize);
	}

	private String formatDate(long date) {
		// Month names and the time of day follow the default locale and time zone.
		DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		return df.format(new Date(date));
	}

	private Collection<EieNode> convertToEieNodes(File[] fileList, String root) {
		List<EieNode> eieNodesFolders = new ArrayList<EieNode>();
		List<EieNode> eieNodesFiles = new ArrayList<EieNode>();

		// Builds one list with all folders ahead of all files, each group in listFiles order.
		for (File f : fileList) {
			if (f.isDirectory())
				eieNodesFolders.add(convertToEieNode(f, root));
			else
				eieNodesFiles.add(convertToEieNode(f, root));
		}

		eieNodesFolders.addAll(eieNodesFiles);

		return eieNodesFolders;
	}

	public void save(String path, InputStream in, Map context) throws Exception {
		// Null or any text other than "true" gives false, so the write goes ahead.
		Boolean readonly = new Boolean((String) context.get(IS_READ_ONLY));
		if (!readonly) {
			URI uri = new URI((String) context.get(ROOT_PATH));
			File rootDir = new File(uri);

			File file = resolve(rootDir, path);

			// FileOutputStream creates or truncates the target, and throws if its parent folder is
			// missing.
			try (OutputStream out = new FileOutputStream(file)) {
				IOUtils.copy(in, out);
				out.flush();
			}
		}
	}

	public void copy(String sourcePath, String targetPath, Map context)
			throws Exception {
		Boolean readonly = new Boolean((String) context.get(IS_READ_ONLY));
		if (!readonly) {
			URI uri = new URI((String) context.get(ROOT_PATH));
			File rootDir = new File(uri);

			File source = resolve(rootDir, sourcePath);
			File target = resolve(rootDir, targetPath);

			if (source.isFile()) {
				// copyFile overwrites an existing target file, while copyDirectory merges the
				// source tree into an existing target folder.
				FileUtils.copyFile(source, target);
			} else {
				FileUtils.copyDirectory(source, target);
			}
		}
	}

	public void move(String sourcePath, String renameTo, Map context)
			throws Exception {
		Boolean readonly = new Boolean((String) context.get(IS_READ_ONLY));

		if (!readonly) {
			URI uri = new URI((String) context.get(ROOT_PATH));

			File rootDir = new File(uri);

			File fileSource = resolve(rootDir, sourcePath);
			File fileTarget = resolve(rootDir, renameTo);

			if (fileSource.isFile()) {
				// commons-io throws when the target already exists, for files and folders alike.
				FileUtils.moveFile(fileSource, fileTarget);
			} else {
				FileUtils.moveDirectory(fileSource, fileTarget);
			}
		}
	}

	public void delete(String path, Map context) throws Exception {
		Boolean readonly = new Boolean((String) context.get(IS_READ_ONLY));

		if (!readonly) {
			URI uri = new URI((String) context.get(ROOT_PATH));
			File rootDir = new File(uri);

			// the file at the root folder's absolute path + path
			File file = resolve(rootDir, path);

			// Removes folders recursively and swallows any failure, so a missing path or an
			// undeletable file raises no error.
			FileUtils.deleteQuietly(file);
		}
	}

	public void mkdir(String path, Map context) throws Exception {
		Boolean readonly = new Boolean((String) context.get(IS_READ_ONLY));

		if (!readonly) {
			URI uri = new URI((String) context.get(ROOT_PATH));
			File rootDir = new File(uri);

			// the file at the root folder's absolute path + path
			File file = resolve(rootDir, path);

			// mkdirs also creates any missing parent folders.
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}

	private EieNode licCheck() throws Exception {
		EieNode node = null;

		Map lics = EieUtils.getLicProperties();

		String expireDateStr = (String) lics.get("eie-plugin-file.expires");

		// CHECk EXPIRING OF LICENSE
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// A malformed date makes parse throw ParseException, which propagates out of get.
		Date expireDate = (null != expireDateStr) ? df.parse(expireDateStr)
				: null;

		// LICENSE FOR PLUGIN IS NOT FOUND
		if (expireDate == null) {
			node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_not_found");
			node
					.setText("<font color='#990000'>License for File plugin is not found, please visit www.plugin-vendor.example to request a license.</font>");

			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");

			List children = new ArrayList();
			children.add(node);
			rootNode.setChildren(children);

			return rootNode;
		}

		// LICENSE FOR PLUGIN IS FOUND BUT EXPIRED
		if (new Date().after(expireDate)) {
			node = new EieNode();
			node.setFolder(false);
			node.setPath("/license_expired");
			node
					.setText("<font color='#990000'>License for File plugin is expired, please visit www.plugin-vendor.example to request a new license.</font>");

			EieNode rootNode = new EieNode();
			rootNode.setFolder(true);
			rootNode.setPath("/");

			List children = new ArrayList();
			children.add(node);
			rootNode.setChildren(children);

			return rootNode;
		}

		// Null tells get that the license is valid and its real node stays.
		return null;
	}
}
