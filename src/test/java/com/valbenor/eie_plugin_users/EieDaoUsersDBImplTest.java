/*
 * Tests the database-backed users plug-in through the host. Top-level paths are users, the paths
 * below them are a user's folders, and each folder shows a folder.properties file. After each
 * command, rows() reads the tables directly through JDBC with the settings in
 * HOME/systemProperties/authenticationDatabase.properties. Only names starting with t_ are
 * touched, and removeTestUsers clears them before and after every test, so other accounts survive.
 */
package com.valbenor.eie_plugin_users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbenor.host.PluginTest;
import com.valbenor.service.EieUtils;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against database eie, which services.sh starts; works only on users named t_*.
 */
class EieDaoUsersDBImplTest extends PluginTest {

	/**
	 * Opens a new connection per call and binds each param as a string to the 1-based
	 * placeholders. It returns column 1 of every result row as a string. For a statement without a
	 * result set, such as delete, it returns an empty list.
	 */
	static List<String> rows(String sql, String... params) throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream(EieUtils.getHomePath() + "/systemProperties/authenticationDatabase.properties"));
		try (Connection conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
				props.getProperty("password"))) {
			PreparedStatement prep = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				prep.setString(i + 1, params[i]);
			}
			List<String> rows = new ArrayList<String>();
			if (prep.execute()) {
				ResultSet rs = prep.getResultSet();
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
			return rows;
		}
	}

	/**
	 * Running both before and after keeps a failed test from leaving t_ rows for the next one or
	 * for later runs.
	 */
	@BeforeEach
	@AfterEach
	void removeTestUsers() throws Exception {
		// user_roles is cleared first because it finds its rows through users' ids; once users is
		// emptied, the subquery would match nothing and leave the role rows behind. The \_ makes
		// the underscore literal in LIKE, so 't\_%' matches t_alice but not tom, which the bare
		// 't_%' would match.
		rows("delete from user_roles where user_id in (select id from users where user_name like 't\\_%')");
		rows("delete from users where user_name like 't\\_%'");
		// user_folders is keyed by user_name, so this step does not depend on the order of the
		// other two.
		rows("delete from user_folders where user_name like 't\\_%'");
	}

	/**
	 * No url is passed: this plug-in needs only its name in the context.
	 */
	private String users(String input, String... command) throws Exception {
		List<String> args = new ArrayList<String>(List.of("plugin=eie-plugin-users"));
		args.addAll(List.of(command));
		return run(input, args.toArray(new String[0]));
	}

	@Test
	void mkdirCreatesAUserWithMyFilesAndTheUserRole() throws Exception {
		users("", "mkdir", "/t_alice");
		assertTrue(users("", "ls", "/").contains("  folder\t/t_alice\tt_alice\t{icon=images/list_users.gif}"));
		assertTrue(users("", "ls", "/t_alice").contains("  folder\t/t_alice/My Files\tMy Files\t{icon=images/folder.gif}"));
		// A user made by mkdir gets an empty password and exactly one role, user.
		assertEquals(List.of(""), rows("select user_pass from users where user_name='t_alice'"));
		assertEquals(List.of("user"), rows("select role_name from roles r join user_roles ur on ur.role_id=r.id "
				+ "join users u on u.id=ur.user_id where u.user_name='t_alice'"));
	}

	@Test
	void mkdirCreatesAFolderWhosePropertiesAreReadAndSaved() throws Exception {
		// No user t_alice is made first; mkdir at the second level is given the folder path
		// directly.
		users("", "mkdir", "/t_alice/docs");
		String properties = "/t_alice/docs/folder.properties";
		assertTrue(users("", "ls", "/t_alice/docs").contains("  file\t" + properties + "\tfolder.properties\t"));
		// A new folder's folder.properties starts as a template naming the file plug-in and a
		// placeholder local url; put then replaces it.
		assertEquals("plugin=eie-plugin-file\nurl=file:///path/to/local/folder\n", users("", "cat", properties));
		users("plugin=eie-plugin-file\nurl=file:///srv\n", "put", properties);
		assertEquals("plugin=eie-plugin-file\nurl=file:///srv\n", users("", "cat", properties));
	}

	@Test
	void cpMvAndRmWorkOnFolders() throws Exception {
		users("", "mkdir", "/t_alice/docs");
		// The copy target's user t_bob was never created, and the copy must still add t_bob/docs
		// to user_folders.
		users("", "cp", "/t_alice/docs", "/t_bob/docs");
		users("", "mv", "/t_alice/docs", "/t_alice/old");
		// concat joins user and folder as user/folder, and order by 1 sorts on that text, so the
		// expected list has a fixed order.
		assertEquals(List.of("t_alice/old", "t_bob/docs"), rows("select concat(user_name, '/', folder_name) from user_folders "
				+ "where user_name like 't\\_%' order by 1"));
		users("", "rm", "/t_bob/docs");
		assertEquals(List.of("old"), rows("select folder_name from user_folders where user_name like 't\\_%'"));
	}

	@Test
	void mvRenamesAUserAndRmRemovesTheUser() throws Exception {
		users("", "mkdir", "/t_alice");
		users("", "mkdir", "/t_bob");
		// Renaming a user must change the rows under the old name, leaving t_carol and no t_bob in
		// user_folders.
		users("", "mv", "/t_bob", "/t_carol");
		assertEquals(List.of("t_carol"), rows("select user_name from user_folders where user_name in ('t_bob', 't_carol')"));
		users("", "rm", "/t_alice");
		assertEquals(List.of(), rows("select user_name from user_folders where user_name='t_alice'"));
		// Removing t_alice must clear her users row too, while the renamed t_carol keeps one users
		// row and one user_roles row.
		assertEquals(List.of("t_carol"), rows("select user_name from users where user_name like 't\\_%'"));
		assertEquals(1, rows("select user_id from user_roles where user_id in (select id from users where user_name like 't\\_%')").size());
	}

	@Test
	void mkdirCreatesNoUserPastTheLicencesMaxUsers() throws Exception {
		// Counts every user in user_folders, not only the test users, because the limit applies to
		// the whole table.
		int before = rows("select distinct user_name from user_folders").size();
		for (int i = 1; i <= 5; i++) {
			users("", "mkdir", "/t_" + i);
		}
		// The total may grow to four users and no further, and refused mkdirs must not throw,
		// since users() would fail the test. For example, if before is 1, t_1 to t_3 are created
		// and t_4 and t_5 are skipped; if before is 4 or more, none is created.
		assertEquals(Math.max(before, 4), rows("select distinct user_name from user_folders").size());
		// t_5 is refused at any starting count, since even from zero the first four mkdirs reach
		// the limit.
		assertEquals(List.of(), rows("select id from users where user_name='t_5'"));
	}
}
