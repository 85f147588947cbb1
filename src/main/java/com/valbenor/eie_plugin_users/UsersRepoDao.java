/*
 * Adds or removes a login account in the users, roles and user_roles tables. Each call opens its
 * own connection from authenticationDatabase.properties, turns auto-commit off so its writes are
 * committed together, and closes the connection in finally. These table names carry no schema
 * prefix.
 */
package com.valbenor.eie_plugin_users;

import com.valbenor.service.EieUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class UsersRepoDao {

	/**
	 * Reads the 'user' role id, inserts the user with an empty password, reads the new id back by
	 * name and links it to the role. A null name returns at once. Any failure is printed and
	 * rethrown before commit is reached.
	 */
	public static void addUser(String userName) throws Exception {
		if (userName == null)
			return;
		Connection conn = null;
		try {
			Properties props = new Properties();
			try (InputStream propsIn = new FileInputStream(EieUtils.getHomePath()
					+ "/systemProperties/authenticationDatabase.properties")) {
				props.load(propsIn);
			}
			Class.forName(props.getProperty("jdbcDriver"));
			conn = DriverManager.getConnection(
					props.getProperty("url"),
					props.getProperty("user"),
					props.getProperty("password"));
			// With auto-commit off, the user row and its role link become visible together at
			// commit.
			conn.setAutoCommit(false);
			PreparedStatement prep = conn.prepareStatement("select id from roles where role_name='user'");
			ResultSet rs = prep.executeQuery();
			rs.next();
			int roleId = rs.getInt(1);
			rs.close();

			prep = conn.prepareStatement("insert into users (user_name, user_pass) values(?, '')");
			prep.setString(1, userName);
			prep.executeUpdate();

			prep = conn.prepareStatement("select id from users where user_name=?");
			prep.setString(1, userName);
			rs = prep.executeQuery();
			rs.next();
			int userId = rs.getInt(1);
			rs.close();

			prep = conn.prepareStatement("insert into user_roles values(?,?)");
			prep.setInt(1, userId);
			prep.setInt(2, roleId);
			prep.executeUpdate();

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Deletes the role links before the users row they point to. A name with no users row makes
	 * getInt throw SQLException, which is printed and rethrown. A null name returns at once.
	 */
	public static void removeUser(String userName) throws Exception {
		if (userName == null)
			return;
		Connection conn = null;
		try {
			Properties props = new Properties();
			try (InputStream propsIn = new FileInputStream(EieUtils.getHomePath()
					+ "/systemProperties/authenticationDatabase.properties")) {
				props.load(propsIn);
			}
			Class.forName(props.getProperty("jdbcDriver"));
			conn = DriverManager.getConnection(
					props.getProperty("url"),
					props.getProperty("user"),
					props.getProperty("password"));
			conn.setAutoCommit(false);
			PreparedStatement prep = conn.prepareStatement("select id from users where user_name=?");
			prep.setString(1, userName);
			ResultSet rs = prep.executeQuery();
			rs.next();
			int userId = rs.getInt(1);
			rs.close();

			prep = conn.prepareStatement("delete from user_roles where user_id=?");
			prep.setInt(1, userId);
			prep.executeUpdate();

			prep = conn.prepareStatement("delete from users where id=?");
			prep.setInt(1, userId);
			prep.executeUpdate();

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (conn != null)
				conn.close();
		}
	}
}
