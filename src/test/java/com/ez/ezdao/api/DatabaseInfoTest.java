/*
 * Checks which fields DatabaseInfo and ServerInfo hide in toString, compare in equals and
 * hashCode, and keep in a clone.
 */
package com.ez.ezdao.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatabaseInfoTest {

	/**
	 * Every info built here has the same password, so the tests can look for it in text and in
	 * copies.
	 */
	private static DatabaseInfo info(String host, String database, String user) {
		DatabaseInfoBuilder builder = DatabaseInfoBuilder.fromHost(host);
		builder.setDatabase(database);
		builder.setUser(user);
		builder.setPassword("s3cret");
		return builder.build();
	}

	@Test
	void toStringNeverShowsThePassword() {
		String text = info("h", "db", "ann").toString();
		assertFalse(text.contains("s3cret"));
		assertTrue(text.contains("password: ****"));
		assertTrue(text.contains("username: ann"));
	}

	@Test
	void equalityIgnoresHostCaseAndCredentialsButNotDatabase() {
		// Hosts that differ only in case, and different users, still compare equal with equal hash
		// codes; a different or missing database does not.
		DatabaseInfo a = info("Host", "db", "ann");
		DatabaseInfo b = info("hOST", "db", "bob");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, info("host", "other", "ann"));
		assertNotEquals(a, info("host", null, "ann"));
	}

	@Test
	void cloneCopiesEveryField() {
		DatabaseInfo a = info("h", "db", "ann");
		// The clone is a distinct object that still carries the password.
		DatabaseInfo copy = (DatabaseInfo)a.clone();
		assertNotSame(a, copy);
		assertEquals(a, copy);
		assertEquals(a.toString(), copy.toString());
		assertEquals("s3cret", copy.getPassword());
	}

	@Test
	void serverInfoEqualityAndNullHost() {
		// A ServerInfo without an instance equals one with a null instance, and host case is
		// ignored; instance and port count, and both constructors refuse a null host.
		assertEquals(new ServerInfo("Host", 1433), new ServerInfo("host", 1433, null));
		assertEquals(new ServerInfo("Host", 1433).hashCode(), new ServerInfo("host", 1433).hashCode());
		assertNotEquals(new ServerInfo("host", 1433, "A"), new ServerInfo("host", 1433, "B"));
		assertNotEquals(new ServerInfo("host", 1433), new ServerInfo("host", 1434));
		assertThrows(IllegalArgumentException.class, () -> new ServerInfo(null, 1433));
		assertThrows(IllegalArgumentException.class, () -> new ServerInfo(null, 1433, "A"));
	}
}
