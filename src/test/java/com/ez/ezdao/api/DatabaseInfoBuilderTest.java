/*
 * Checks DatabaseInfoBuilder's three ways of starting a DatabaseInfo (connection string, host,
 * server type), copying one with from, and the quote-aware splitting of connection strings.
 */
package com.ez.ezdao.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatabaseInfoBuilderTest {

	@Test
	void connectionStringGivesHostInstancePortAndDomainAuth() {
		// Worked example: the Data Source splits at the backslash into host db.local and instance
		// SALES, and at the comma into port 1500; with no server type given, the result is SQL
		// Server.
		DatabaseInfo info = DatabaseInfoBuilder.fromConnectionString("Data Source=db.local\\SALES,1500;Integrated Security=sspi").build();
		assertEquals("db.local", info.getHost());
		assertEquals("SALES", info.getInstance());
		assertEquals(1500, info.getPort());
		assertTrue(info.useDomainAuth());
		assertEquals(DatabaseInfo.DB_SERVER_TYPE_SQL_SERVER, info.getServerType());

		// Integrated Security=true leaves domain auth off here, where sspi turned it on above;
		// with no port in the string, the port is DEFAULT_JDBC_PORT.
		info = DatabaseInfoBuilder.fromConnectionString("db2", "Data Source=db.local;Integrated Security=true").build();
		assertEquals(DatabaseInfo.DB_SERVER_TYPE_DB2, info.getServerType());
		assertNull(info.getInstance());
		assertEquals(DatabaseInfo.DEFAULT_JDBC_PORT, info.getPort());
		assertFalse(info.useDomainAuth());
	}

	@Test
	void connectionStringRefusesMissingDataSourceAndKeepsDefaultForOversizedPort() {
		// These failures come from fromConnectionString itself, before build; a port too large for
		// an int falls back to the default instead of failing.
		assertThrows(IllegalArgumentException.class, () -> DatabaseInfoBuilder.fromConnectionString("Server=db.local"));
		assertThrows(IllegalArgumentException.class, () -> DatabaseInfoBuilder.fromConnectionString(null));
		assertEquals(DatabaseInfo.DEFAULT_JDBC_PORT, DatabaseInfoBuilder.fromConnectionString("Data Source=h,99999999999").build().getPort());
	}

	@Test
	void hostServerTypeAndCopyAreFinishedBySetters() {
		DatabaseInfoBuilder builder = DatabaseInfoBuilder.fromHost("db2z", "zhost");
		builder.setPort(446);
		builder.setDatabase("LOC1");
		builder.setSchema("APP");
		builder.setUseTLS(true);
		DatabaseInfo info = builder.build();
		assertEquals("zhost", info.getHost());
		assertEquals(DatabaseInfo.DB_SERVER_TYPE_DB2Z, info.getServerType());
		assertEquals("APP", info.getSchema());
		assertTrue(info.useTLS());
		// A builder builds once: a second build answers null.
		assertNull(builder.build());

		assertEquals("db2", DatabaseInfoBuilder.fromServerType("db2").build().getServerType());
		assertThrows(IllegalArgumentException.class, () -> DatabaseInfoBuilder.fromServerType(null));
		assertThrows(IllegalArgumentException.class, () -> DatabaseInfoBuilder.fromHost(null));

		DatabaseInfoBuilder copy = DatabaseInfoBuilder.from(info);
		copy.setDatabase("OTHER");
		DatabaseInfo other = copy.build();
		assertEquals("OTHER", other.getDatabase());
		assertEquals("LOC1", info.getDatabase());
		assertEquals("zhost", other.getHost());
	}

	@Test
	void connectionStringSplitsOutsideQuotes() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", "x;y");
		expected.put("c", "p;q");
		expected.put("flag", null);
		expected.put("d=e", "f");
		// Quoted values keep their separators but lose their quotes, a key with no equals sign
		// maps to null, d=e=f splits at its last equals sign, and the trailing separator adds no
		// key.
		assertEquals(expected, DatabaseInfoBuilder.parseConnectionString("a=1; b=\"x;y\" ;c='p;q';flag;d=e=f;"));
		// parse keeps the quotes it splits around, ignores a double quote inside single quotes,
		// and answers an empty last piece after a trailing separator.
		assertEquals(Arrays.asList("a", "'b;\"c'", ""), DatabaseInfoBuilder.parse("a;'b;\"c';", ';'));
		assertNull(DatabaseInfoBuilder.parse(null, ';'));
	}
}
