/*
 * Drives EieDaoUsersImpl directly, without the host, passing empty context maps. It keeps each
 * user as a folder under EieDaoUsersImpl.root, with an account in the same database that rows()
 * reads. The first test follows one user from creation to removal; the second checks that failures
 * from the account side reach the caller as exceptions.
 */
package com.valbenor.eie_plugin_users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The other version's users plug-in, which nothing registers, as a caller that constructs it.
 */
class EieDaoUsersImplTest {

	@Test
	void keepsUsersAsFoldersWithTheirAccounts() throws Exception {
		new File(EieDaoUsersImpl.root).mkdirs(); // as the host does at start
		EieDaoUsersImpl dao = new EieDaoUsersImpl();
		dao.mkdir("/t_dave", new HashMap());
		dao.mkdir("/t_dave/docs", new HashMap());
		assertEquals(List.of("user"), EieDaoUsersDBImplTest.rows("select role_name from roles r join user_roles ur "
				+ "on ur.role_id=r.id join users u on u.id=ur.user_id where u.user_name='t_dave'"));
		// The root listing must contain a child whose path is /t_dave.
		assertTrue(dao.get("/", new HashMap()).getChildren().stream().anyMatch(node -> "/t_dave".equals(node.getPath())));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dao.get("/t_dave/docs/folder.properties", out, new HashMap());
		assertEquals("plugin=eie-plugin-file\nurl=file:///path/to/local/folder\n", out.toString());

		// Deleting a folder below a user leaves the account, while deleting the user removes both
		// the folder and the account.
		dao.delete("/t_dave/docs", new HashMap());
		assertEquals(1, EieDaoUsersDBImplTest.rows("select id from users where user_name='t_dave'").size());
		dao.delete("/t_dave", new HashMap());
		assertFalse(new File(EieDaoUsersImpl.root, "t_dave").exists());
		assertEquals(List.of(), EieDaoUsersDBImplTest.rows("select id from users where user_name='t_dave'"));
	}

	@Test
	void failuresOfTheAccountsReachTheCaller() throws Exception {
		new File(EieDaoUsersImpl.root).mkdirs();
		EieDaoUsersImpl dao = new EieDaoUsersImpl();
		dao.mkdir("/t_erin", new HashMap());
		assertThrows(Exception.class, () -> dao.mkdir("/t_erin", new HashMap())); // the account exists already
		dao.delete("/t_erin", new HashMap());
		// After the user is deleted the account is gone, so removing it again must throw rather
		// than pass silently.
		assertThrows(Exception.class, () -> UsersRepoDao.removeUser("t_erin"));
		assertThrows(Exception.class, () -> dao.move("/t_erin", "/t_fay", new HashMap()));
	}
}
