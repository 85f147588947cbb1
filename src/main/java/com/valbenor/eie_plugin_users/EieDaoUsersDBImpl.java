/*
 * Presents user accounts and their folders, stored as rows of eie.user_folders, as a three-level
 * tree of EieNode objects. The root lists the distinct user names, each user lists its folder
 * names, and each folder holds one folder.properties leaf whose content is that row's properties
 * column. Paths are read by counting slashes and splitting on '/', so "/u1/f1" means user "u1" and
 * folder "f1". All methods share one lazily opened static JDBC connection configured from
 * authenticationDatabase.properties, and each write calls commit on it. Creating or deleting a
 * whole user also changes eie.users and eie.user_roles.
 */
package com.valbenor.eie_plugin_users;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;
import com.valbenor.service.EieUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class EieDaoUsersDBImpl implements EieDao {
	public static String root = EieUtils.getHomePath() + "/users";
	/**
	 * Shared by every instance and every call. getConnection opens it on first need and reopens it
	 * once it is closed. Some methods use the field directly, which depends on a getConnection
	 * call earlier in the same block having set it.
	 */
	private static Connection conn;

	@Override
	public EieNode get(String path, Map context) throws Exception {
		// "/" also contains one slash, so it has to be matched before the slash count is tested.
		if ("/".equals(path)) {
			return getRootNode();
		}
		if (countSlashes(path) == 1) {
			// get user name
			return getUserNode(parseUserName(path));
		}
		if (countSlashes(path) == 2) {
			return getUserFolderPropertiesNode(parseUserName(path),
					parseFolderName(path));
		}
		EieNode properties = new EieNode();
		properties.setFolder(false);
		properties.setPath(path);
		properties.setText("folder.properties");
		return properties;
	}

	/**
	 * Synchronized so that concurrent callers cannot both see a null or closed field and open two
	 * connections. Any failure is printed rather than thrown, and the current field is returned
	 * unchanged, which may be null or closed.
	 */
	private static synchronized Connection getConnection() {
		try {
			if (conn == null || conn.isClosed()) {
				Properties props = new Properties();
				try (InputStream propsIn = new FileInputStream(EieUtils.getHomePath()
						+ "/systemProperties/authenticationDatabase.properties")) {
					props.load(propsIn);
				}
				// Loads the driver class named in the file before DriverManager looks up a driver
				// for the url.
				Class.forName(props.getProperty("jdbcDriver"));
				conn = DriverManager
						.getConnection(props.getProperty("url"),
								props.getProperty("user"),
								props.getProperty("password"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Builds one folder child for each distinct user_name in eie.user_folders, ordered by name, so
	 * a user with no folder rows does not appear. A query error is printed, and the root keeps
	 * whatever children were read before it.
	 */
	private EieNode getRootNode() {
		EieNode root = new EieNode();
		root.setPath("/");
		root.setFolder(true);
		root.setText("/");
		List children = new ArrayList();
		try {
			PreparedStatement prep = getConnection()
					.prepareStatement(
							"select distinct(user_name) from eie.user_folders order by user_name");
			ResultSet rs = prep.executeQuery();
			while (rs.next()) {
				EieNode child = new EieNode();
				child.setFolder(true);
				child.setPath("/" + rs.getString("user_name"));
				child.setText(rs.getString("user_name"));
				Map attributes = new HashMap();
				attributes.put("icon", "images/list_users.gif");
				child.setAttributes(attributes);
				children.add(child);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		root.setChildren(children);
		return root;
	}

	/**
	 * Lists the user's folder_name rows as folder children with paths of the form "/user/folder".
	 * An unknown user still gets a node, with an empty child list, and so does a failed query.
	 */
	private EieNode getUserNode(String userName) {
		EieNode user = new EieNode();
		user.setPath("/" + userName);
		user.setFolder(true);
		user.setText(userName);
		List children = new ArrayList();
		try {
			PreparedStatement prep = getConnection()
					.prepareStatement(
							"select folder_name from eie.user_folders where user_name=? order by folder_name");
			prep.setString(1, userName);
			ResultSet rs = prep.executeQuery();
			while (rs.next()) {
				EieNode child = new EieNode();
				child.setFolder(true);
				child.setPath("/" + userName + "/" + rs.getString("folder_name"));
				child.setText(rs.getString("folder_name"));
				Map attributes = new HashMap();
				attributes.put("icon", "images/folder.gif");
				child.setAttributes(attributes);
				children.add(child);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		user.setChildren(children);
		return user;
	}

	/**
	 * Makes no database query. The folder and its single folder.properties child are built from
	 * the path alone, so a node is returned even for a folder that has no row.
	 */
	private EieNode getUserFolderPropertiesNode(String userName, String folderName) {
		EieNode folder = new EieNode();
		folder.setPath("/" + userName + "/" + folderName);
		folder.setFolder(true);
		folder.setText(folderName);
		List children = new ArrayList();
		EieNode child = new EieNode();
		child.setFolder(false);
		child.setPath("/" + userName + "/" + folderName + "/folder.properties");
		child.setText("folder.properties");
		Map attributes = new HashMap();
		attributes.put("icon", "images/list_settings.gif");
		child.setAttributes(attributes);
		children.add(child);
		folder.setChildren(children);
		return folder;
	}

	/**
	 * Writes the properties column of the row named by the first two path segments. Splitting
	 * "/u1/f1/folder.properties" gives ["", "u1", "f1", "folder.properties"], so indexes 1 and 2
	 * hold the user and the folder. A path with fewer segments throws
	 * ArrayIndexOutOfBoundsException, and a missing row writes nothing.
	 */
	@Override
	public void get(String path, OutputStream out, Map context)
			throws Exception {
		String[] pathSplit = path.split("/");
		PreparedStatement prep = getConnection().prepareStatement(
				"select properties from eie.user_folders where user_name=? and folder_name=?");
		prep.setString(1, pathSplit[1]);
		prep.setString(2, pathSplit[2]);
		ResultSet rs = prep.executeQuery();
		if (rs.next()) {
			// getBytes() encodes with the platform default charset.
			out.write(rs.getString("properties").getBytes());
			out.flush();
		}
	}

	/**
	 * Counts '/' bytes in the default-charset encoding, so "/u1/f1" gives 2 and "/" gives 1.
	 */
	public static int countSlashes(String path) {
		int count = 0;
		byte[] chars = path.getBytes();
		for (byte b : chars) {
			if (b == '/')
				count++;
		}
		return count;
	}

	/**
	 * Returns the segment after the first slash, so "/u1/f1" gives "u1". For "/" or "" the split
	 * leaves fewer than two elements, because trailing empty strings are dropped, and the call
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String parseUserName(String path) {
		if (path == null)
			return null;
		return path.split("/")[1];
	}

	/**
	 * Returns the second segment, or null when the path names only a user. "/u1" gives null and
	 * "/u1/f1/folder.properties" gives "f1".
	 */
	public static String parseFolderName(String path) {
		if (path == null)
			return null;
		String[] split = path.split("/");
		return split.length > 2 ? split[2] : null;
	}

	@Override
	public void save(String path, InputStream in, Map context) throws Exception {
		String userName = parseUserName(path);
		String folderName = parseFolderName(path);
		Writer properties = new StringWriter();
		// IOUtils.copy into a Writer decodes the bytes with the platform default charset.
		IOUtils.copy(in, properties);
		if (folderName != null) {
			PreparedStatement prep = getConnection()
					.prepareStatement(
							"update eie.user_folders set properties=? where user_name=? and folder_name=?");
			prep.setString(1, properties.toString());
			prep.setString(2, userName);
			prep.setString(3, folderName);
			prep.executeUpdate();
			getConnection().commit();
		}
	}

	@Override
	public void copy(String sourcePath, String targetPath, Map context) {
		String sourceUserName = parseUserName(sourcePath);
		String sourceFolderName = parseFolderName(sourcePath);
		String targetUserName = parseUserName(targetPath);
		String targetFolderName = parseFolderName(targetPath);
		if (sourceFolderName != null) {
			try {
				PreparedStatement prep = getConnection()
						.prepareStatement(
								"select properties from eie.user_folders where user_name=? and folder_name=?");
				prep.setString(1, sourceUserName);
				prep.setString(2, sourceFolderName);
				ResultSet rs = prep.executeQuery();
				// If the source row is missing, next() returns false and getString throws
				// SQLException, which is printed, and nothing is inserted.
				rs.next();
				String properties = rs.getString("properties");
				prep = getConnection().prepareStatement(
						"insert into eie.user_folders values(?,?,?)");
				prep.setString(1, targetUserName);
				prep.setString(2, targetFolderName);
				prep.setString(3, properties);
				prep.executeUpdate();
				getConnection().commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void move(String sourcePath, String renameTo, Map context) {
		String sourceUserName = parseUserName(sourcePath);
		String sourceFolderName = parseFolderName(sourcePath);
		String targetUserName = parseUserName(renameTo);
		String targetFolderName = parseFolderName(renameTo);
		if (sourceFolderName != null) {
			try {
				PreparedStatement prep = getConnection()
						.prepareStatement(
								"update eie.user_folders set user_name=?, folder_name=? where user_name=? and folder_name=?");
				prep.setString(1, targetUserName);
				prep.setString(2, targetFolderName);
				prep.setString(3, sourceUserName);
				prep.setString(4, sourceFolderName);
				prep.executeUpdate();
				getConnection().commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else { // move user
			try {
				PreparedStatement prep = getConnection()
						.prepareStatement(
								"update eie.user_folders set user_name=? where user_name=?");
				prep.setString(1, targetUserName);
				prep.setString(2, sourceUserName);
				prep.executeUpdate();

				// Uses the field directly, which the getConnection call just above has set.
				prep = conn.prepareStatement("update eie.users set user_name=? where user_name=?");
				prep.setString(1, targetUserName);
				prep.setString(2, sourceUserName);
				prep.executeUpdate();
				getConnection().commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void delete(String path, Map context) {
		String userName = parseUserName(path);
		String folderName = parseFolderName(path);
		if (folderName != null) {
			try {
				PreparedStatement prep = getConnection()
						.prepareStatement(
								"delete from eie.user_folders where user_name=? and folder_name=?");
				prep.setString(1, userName);
				prep.setString(2, folderName);
				prep.executeUpdate();
				getConnection().commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				PreparedStatement prep = getConnection()
						.prepareStatement(
								"delete from eie.user_folders where user_name=?");
				prep.setString(1, userName);
				prep.executeUpdate();

				prep = conn
						.prepareStatement("select id from eie.users where user_name=?");
				prep.setString(1, userName);
				ResultSet rs = prep.executeQuery();
				// If the user has no eie.users row, getInt throws SQLException. It is printed, and
				// the role and user deletes are skipped after the folder rows have already been
				// deleted.
				rs.next();
				int userId = rs.getInt(1);
				rs.close();

				prep = conn
						.prepareStatement("delete from eie.user_roles where user_id=?");
				prep.setInt(1, userId);
				prep.executeUpdate();

				prep = conn.prepareStatement("delete from eie.users where id=?");
				prep.setInt(1, userId);
				prep.executeUpdate();

				getConnection().commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void mkdir(String path, Map context) throws Exception {

		String maxUsersStr = (String) EieUtils.getLicProperties().get(
				"eie-plugin-users.maxUsers");
		maxUsersStr = maxUsersStr == null ? "3" : maxUsersStr;
		// Throws NumberFormatException if the license value is not an integer.
		int maxUsers = Integer.parseInt(maxUsersStr);
		EieNode users = get("/", context);
		if (countSlashes(path) == 1
				&& users.getChildren().size() > maxUsers) {
			System.out
					.println("Number of users exceeded maximum allowed by license");
			return;
		}

		String userName = parseUserName(path);
		String folderName = parseFolderName(path);
		// A folder path inserts one row whose properties name the file plugin and a file url.
		if (folderName != null) {
			PreparedStatement prep = getConnection().prepareStatement(
					"insert into eie.user_folders values(?,?,?)");
			prep.setString(1, userName);
			prep.setString(2, folderName);
			prep.setString(3,
					"plugin=eie-plugin-file\n" + "url=file:///path/to/local/folder\n");
			prep.executeUpdate();
			getConnection().commit();
		} else { // creating new user
			PreparedStatement prep = getConnection().prepareStatement(
					"insert into eie.user_folders values(?,?,?)");
			prep.setString(1, userName);
			prep.setString(2, "My Files");
			prep.setString(3,
					"plugin=eie-plugin-file\n" + "url=file:///path/to/local/folder\n");
			prep.executeUpdate();

			prep = conn.prepareStatement("select id from eie.roles where role_name='user'");
			ResultSet rs = prep.executeQuery();
			// If no role named 'user' exists, getInt throws SQLException and the method throws
			// after the folder row insert has already run.
			rs.next();
			int roleId = rs.getInt(1);
			rs.close();

			prep = conn.prepareStatement("insert into eie.users (user_name, user_pass) values(?, '')");
			prep.setString(1, userName);
			prep.executeUpdate();

			prep = conn.prepareStatement("select id from eie.users where user_name=?");
			prep.setString(1, userName);
			rs = prep.executeQuery();
			rs.next();
			int userId = rs.getInt(1);
			rs.close();

			prep = conn.prepareStatement("insert into eie.user_roles values(?,?)");
			prep.setInt(1, userId);
			prep.setInt(2, roleId);
			prep.executeUpdate();

			getConnection().commit();
			System.out.println("New user '" + userName + "' has been created, " +
					"initial password is '' (empty). Please login and change this user's password now.");
		}
	}

}
