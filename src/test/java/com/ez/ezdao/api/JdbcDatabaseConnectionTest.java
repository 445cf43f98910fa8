/*
 * Drives JdbcDatabaseConnection end to end on a fresh database holding table t for each test. It
 * covers URLs per server type, SQLCA answers, background jobs with timeout and cancel, stored
 * procedures, batches, unchecked failures and transactions; row counts are read back through
 * count.
 */
package com.ez.ezdao.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * Runs on the stand-in driver of stubs/, so the SQL here is HSQLDB's.
 */
class JdbcDatabaseConnectionTest {

	/**
	 * Gives each test its own database name (test1, test2, ...), so its CREATE TABLE t does not
	 * meet a table made by an earlier test.
	 */
	private static int databases;

	// a cross join that runs far longer than any test: only a timeout or a cancel ends it
	private static final String LONG_QUERY = "SELECT COUNT(*) FROM n a, n b, n c";

	private DatabaseConnection db;

	@BeforeEach
	void connect() throws SQLException {
		DatabaseInfoBuilder builder = DatabaseInfoBuilder.fromConnectionString("db2", "Data Source=localhost,50000");
		builder.setDatabase("test" + ++databases);
		builder.setUser("tester");
		builder.setPassword("pw");
		db = new JdbcDatabaseConnection(builder.build());
		db.executeUpdate("CREATE TABLE t (id INTEGER, name VARCHAR(20))");
	}

	private int count(String where) {
		// Setting id to itself changes no data, but the update count in SQLERRD's third entry,
		// sqlca[6][2], still tells how many rows match the condition.
		return Integer.parseInt(db.executeSQL("UPDATE t SET id = id WHERE " + where)[6][2]);
	}

	@Test
	void urlFollowsServerTypeAndOptions() {
		// Worked example: host h, instance INST and port 1500 come from the connection string, so
		// url appends \INST and :1500, then the database, integrated security and both TLS flags.
		DatabaseInfoBuilder builder = DatabaseInfoBuilder.fromConnectionString("Data Source=h\\INST,1500;Integrated Security=SSPI");
		builder.setDatabase("sales");
		builder.setUseTLS(true);
		builder.setTrustServerCertificate(false);
		assertEquals("jdbc:sqlserver://h\\INST:1500;databaseName=sales;integratedSecurity=true;encrypt=true;trustServerCertificate=false",
				JdbcDatabaseConnection.url(builder.build()));
		builder = DatabaseInfoBuilder.fromHost("h");
		builder.setPort(null);
		// With no port and no database set, only the host and the two TLS flags remain, at the
		// values a fresh builder holds.
		assertEquals("jdbc:sqlserver://h;encrypt=false;trustServerCertificate=true", JdbcDatabaseConnection.url(builder.build()));

		builder = DatabaseInfoBuilder.fromHost("db2", "h");
		builder.setPort(50000);
		builder.setDatabase("LOC");
		builder.setSchema("APP");
		builder.setUseTLS(true);
		// For DB2, a schema or TLS adds the colon before the property list, and each property ends
		// in a semicolon.
		assertEquals("jdbc:db2://h:50000/LOC:currentSchema=APP;sslConnection=true;", JdbcDatabaseConnection.url(builder.build()));
		builder = DatabaseInfoBuilder.fromHost("db2z", "h");
		builder.setDatabase("LOC");
		// Without a schema or TLS the URL ends at the database, and the port left unset appears as
		// 1433.
		assertEquals("jdbc:db2://h:1433/LOC", JdbcDatabaseConnection.url(builder.build()));

		assertThrows(IllegalArgumentException.class, () -> JdbcDatabaseConnection.url(DatabaseInfoBuilder.fromServerType("oracle").build()));
	}

	@Test
	void executeSqlAnswersSqlcaOfSuccess() {
		db.executeSQL("INSERT INTO t VALUES (?, ?)", new Object[] { 1, "a" });
		// The text 2 is bound as INTEGER and the null as SQL NULL of type VARCHAR, so the UPDATE
		// below matches both rows.
		db.executeSQL("INSERT INTO t VALUES (?, ?)", Arrays.asList(EZSourceDataType.INTEGER, EZSourceDataType.VARCHAR), Arrays.asList("2", null));
		String[][] sqlca = db.executeSQL("UPDATE t SET name = 'b' WHERE id > 0");
		assertEquals(9, sqlca.length);
		assertArrayEquals(new String[] { "SQLCA" }, sqlca[0]);
		assertArrayEquals(new String[] { "0" }, sqlca[2]);
		assertArrayEquals(new String[] { "0", "0", "2", "0", "0", "0" }, sqlca[6]);
		assertEquals(11, sqlca[7].length);
		assertEquals(" ", sqlca[7][0]);
		assertArrayEquals(new String[] { "00000" }, sqlca[8]);
		// A SELECT returns a result set, so its SQLCA reports 0 rows rather than an update count.
		assertEquals("0", db.executeSQL("SELECT * FROM t")[6][2]);
	}

	@Test
	void failingSqlAnswersSqlcaOfTheError() {
		String[][] sqlca = db.executeSQL("SELECT * FROM missing");
		assertEquals("-5501", sqlca[2][0]);
		assertEquals("42501", sqlca[8][0]);
		assertEquals(String.valueOf(sqlca[4][0].length()), sqlca[3][0]);
		assertEquals("0", sqlca[6][2]);
	}

	@Test
	void backgroundSqlCompletesTimesOutAndCancels() {
		db.executeUpdate("CREATE TABLE n (i INTEGER)");
		// With 2000 rows, the three-way cross join in LONG_QUERY has 2000 cubed, or eight billion,
		// combinations.
		db.executeUpdate("INSERT INTO n SELECT * FROM UNNEST(SEQUENCE_ARRAY(1, 2000, 1))");
		NonBlockingOperationHandle handle = db.beginExecuteSQL("INSERT INTO t VALUES (?, ?)",
				Arrays.asList(EZSourceDataType.INTEGER, EZSourceDataType.VARCHAR), Arrays.asList(7, "x"), 0);
		assertEquals("1", handle.waitForCompletion()[6][2]);
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			// A one-second timeout ends the query with a failure that comes back as an SQLCA, not
			// as an exception.
			String[][] sqlca = db.beginExecuteSQL(LONG_QUERY, 1).waitForCompletion();
			assertEquals("40502", sqlca[8][0]);
			assertEquals("-4872", sqlca[2][0]);
			NonBlockingOperationHandle running = db.beginExecuteSQL(LONG_QUERY, 0);
			Thread.sleep(300);
			// cancelJob cancels the statement and then waits for the job; the preemptive 30-second
			// limit fails the test if either never ends.
			running.cancelJob();
		});
	}

	@Test
	void storedProcedureAnswersRowsThenOutputs() {
		db.executeSQL("INSERT INTO t VALUES (?, ?)", new Object[] { 1, "a" });
		db.executeSQL("INSERT INTO t VALUES (?, ?)", new Object[] { 2, "b" });
		db.executeUpdate("CREATE PROCEDURE names(IN above INTEGER) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
				+ " DECLARE c CURSOR WITH RETURN FOR SELECT id, name FROM t WHERE id > above ORDER BY id; OPEN c; END");
		db.executeUpdate("CREATE PROCEDURE twice(IN x INTEGER, OUT y INTEGER, OUT z VARCHAR(10)) BEGIN ATOMIC SET y = x * 2; SET z = 'ok'; END");

		assertArrayEquals(new String[][] { { "1", "a" }, { "2", "b" } }, db.execNonTransactionalStoredProc("names", new Object[] { 0 }));
		assertArrayEquals(new String[][] { { "2", "b" } }, db.beginNonTransactionalStoredProc("names", new Object[] { 1 }, 0).waitForCompletion());
		// twice is called as {call twice(?, ?, ?)}: one input, then the two outputs. It returns no
		// result set, so the answer is just the output row, with 21 doubled to 42.
		assertArrayEquals(new String[][] { { "42", "ok" } },
				db.execNonTransactionalStoredProc("twice", new Object[] { 21 }, new ParameterInfo[] { new ParameterInfo("INTEGER"), new ParameterInfo("VARCHAR") }));
		List<Object> outputs = new ArrayList<Object>();
		assertArrayEquals(new String[][] { { "8", "ok" } },
				db.execNonTransactionalStoredProc("twice", new String[] { "4" }, Arrays.asList(EZSourceDataType.INTEGER, EZSourceDataType.VARCHAR), outputs));
		assertEquals(Arrays.asList(8, "ok"), outputs);

		IllegalStateException e = assertThrows(IllegalStateException.class, () -> db.execNonTransactionalStoredProc("missing", new Object[0]));
		assertInstanceOf(SQLException.class, e.getCause());
		// In the background, the failure is thrown again from waitForCompletion rather than from
		// the begin call.
		NonBlockingOperationHandle failing = db.beginNonTransactionalStoredProc("missing", new String[0], 0);
		assertThrows(IllegalStateException.class, failing::waitForCompletion);
	}

	@Test
	void batchesInsertEveryRow() {
		assertArrayEquals(new int[] { 1, 1 }, db.execBatch("INSERT INTO t VALUES (?, ?)", new Object[][] { { 1, "a" }, { 2, "b" } }));
		// insertBatch builds INSERT INTO t VALUES (?, ?) from the two types, binding the text 3 as
		// INTEGER and the null as SQL NULL.
		db.insertBatch("t", new String[][] { { "3", "c" }, { "4", null } }, Arrays.asList(EZSourceDataType.INTEGER, EZSourceDataType.VARCHAR));
		assertEquals(4, count("id > 0"));
		assertEquals(1, count("name IS NULL"));
		assertThrows(IllegalStateException.class, () -> db.execBatch("INSERT INTO missing VALUES (?)", new Object[][] { { 1 } }));
	}

	@Test
	void executeUpdateThrowsFailureUnchecked() {
		db.executeInsert("INSERT INTO t VALUES (1, 'a')");
		assertEquals(1, count("id = 1"));
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> db.executeUpdate("DELETE FROM missing"));
		assertInstanceOf(SQLException.class, e.getCause());
	}

	@Test
	void transactionKeepsOnlyWhatWasCommitted() {
		db.beginTransaction();
		db.executeInsert("INSERT INTO t VALUES (1, 'kept')");
		db.voteCommitTransaction();
		db.executeInsert("INSERT INTO t VALUES (2, 'voted back')");
		db.voteRollbackTransaction();
		db.executeInsert("INSERT INTO t VALUES (3, 'never voted')");
		// Row 1 was committed and row 2 rolled back; row 3 is still open, so endTransaction rolls
		// it back and turns auto-commit on again.
		db.endTransaction();
		assertEquals(1, count("id > 0"));

		// With no transaction open, endTransaction only logs a warning, and row 4 is committed at
		// once under auto-commit.
		assertDoesNotThrow(db::endTransaction);
		db.executeInsert("INSERT INTO t VALUES (4, 'auto')");
		db.endTransaction();
		assertEquals(2, count("id > 0"));
	}
}
