package com.ez.ezdao.api;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatabaseConnection over one JDBC connection to the database instance that a DatabaseInfo
 * describes. The vendor's JDBC driver (SQL Server or DB2) must be on the class path.
 *
 */
public class JdbcDatabaseConnection implements DatabaseConnection {

	private static final Logger logger = LoggerFactory.getLogger(JdbcDatabaseConnection.class);

	private final Connection connection;

	/**
	 * Opens the connection through DriverManager.
	 *
	 * @param databaseInfo
	 *        settings of the database instance
	 * @throws SQLException
	 *         when the connection can't be opened
	 */
	public JdbcDatabaseConnection(DatabaseInfo databaseInfo) throws SQLException {
		Properties properties = new Properties();
		if (databaseInfo.getUsername() != null) properties.setProperty("user", databaseInfo.getUsername());
		if (databaseInfo.getPassword() != null) properties.setProperty("password", databaseInfo.getPassword());
		connection = DriverManager.getConnection(url(databaseInfo), properties);
	}

	/*
	 * The JDBC URL of the database instance, in the form of its server type's driver.
	 */
	static String url(DatabaseInfo info) {
		StringBuilder b = new StringBuilder();
		String serverType = info.getServerType();
		if (DatabaseInfo.DB_SERVER_TYPE_SQL_SERVER.equals(serverType)) {
			b.append("jdbc:sqlserver://").append(info.getHost());
			if (info.getInstance() != null) b.append('\\').append(info.getInstance());
			if (info.getPort() != null) b.append(':').append(info.getPort());
			if (info.getDatabase() != null) b.append(";databaseName=").append(info.getDatabase());
			if (info.useDomainAuth()) b.append(";integratedSecurity=true");
			b.append(";encrypt=").append(info.useTLS());
			b.append(";trustServerCertificate=").append(info.isTrustServerCertificate());
		} else if (DatabaseInfo.DB_SERVER_TYPE_DB2.equals(serverType) || DatabaseInfo.DB_SERVER_TYPE_DB2Z.equals(serverType)) {
			b.append("jdbc:db2://").append(info.getHost()).append(':').append(info.getPort());
			b.append('/').append(info.getDatabase());
			if (info.getSchema() != null || info.useTLS()) b.append(':');
			if (info.getSchema() != null) b.append("currentSchema=").append(info.getSchema()).append(';');
			if (info.useTLS()) b.append("sslConnection=true;");
		} else {
			throw new IllegalArgumentException("Unsupported server type: " + serverType);
		}
		return b.toString();
	}

	@Override
	public String[][] executeSQL(String sql) {
		return execute(connection::createStatement, direct(sql), ANSWER_SQLCA);
	}

	@Override
	public String[][] executeSQL(String sql, Object[] sqlValues) {
		return executeSQL(sql, null, Arrays.asList(sqlValues));
	}

	@Override
	public String[][] executeSQL(String sql, List<EZSourceDataType> sqlValueTypes, List<?> sqlValues) {
		return execute(() -> connection.prepareStatement(sql), prepared(sqlValueTypes, sqlValues), ANSWER_SQLCA);
	}

	@Override
	public NonBlockingOperationHandle beginExecuteSQL(String sql, int timeoutInSeconds) {
		return begin(connection::createStatement, timeoutInSeconds, direct(sql), ANSWER_SQLCA);
	}

	@Override
	public NonBlockingOperationHandle beginExecuteSQL(String sql, List<EZSourceDataType> sqlValueTypes, List<?> sqlValues, int timeoutInSeconds) {
		return begin(() -> connection.prepareStatement(sql), timeoutInSeconds, prepared(sqlValueTypes, sqlValues), ANSWER_SQLCA);
	}

	/*
	 * Opens a statement.
	 */
	private interface Opener<S extends Statement> {
		S open() throws SQLException;
	}

	/*
	 * Runs a statement and answers its result.
	 */
	private interface Job<S extends Statement> {
		String[][] run(S statement) throws SQLException;
	}

	// what a failure answers: the SQLCA of executeSQL, or an unchecked exception
	private static final Function<SQLException, String[][]> ANSWER_SQLCA = JdbcDatabaseConnection::sqlca;
	private static final Function<SQLException, String[][]> THROW_UNCHECKED = e -> { throw failure(e); };

	/*
	 * Runs the job on the statement that open gives and closes it; a failure is answered by
	 * onFailure.
	 */
	private static <S extends Statement> String[][] execute(Opener<S> open, Job<S> job, Function<SQLException, String[][]> onFailure) {
		try (S statement = open.open()) {
			return job.run(statement);
		} catch (SQLException e) {
			return onFailure.apply(e);
		}
	}

	/*
	 * The same as execute, on another thread and under the query timeout (0: none).
	 */
	private static <S extends Statement> NonBlockingOperationHandle begin(Opener<S> open, int timeoutInSeconds, Job<S> job, Function<SQLException, String[][]> onFailure) {
		try {
			S statement = open.open();
			return new NonBlockingOperationHandle(() -> execute(() -> statement, s -> {
				s.setQueryTimeout(timeoutInSeconds);
				return job.run(s);
			}, onFailure), statement);
		} catch (SQLException e) {
			return new NonBlockingOperationHandle(() -> onFailure.apply(e), null);
		}
	}

	/*
	 * Runs the SQL on a plain statement and answers its SQLCA.
	 */
	private static Job<Statement> direct(String sql) {
		return statement -> sqlca(statement, statement.execute(sql));
	}

	/*
	 * Binds the values, runs the prepared statement and answers its SQLCA.
	 */
	private static Job<PreparedStatement> prepared(List<EZSourceDataType> sqlValueTypes, List<?> sqlValues) {
		return statement -> {
			bind(statement, sqlValueTypes, sqlValues);
			return sqlca(statement, statement.execute());
		};
	}

	/*
	 * Binds the values in order: by their own type where no types are given, else by the type
	 * at the same position, and a null value as SQL NULL of that type.
	 */
	private static void bind(PreparedStatement statement, List<EZSourceDataType> sqlValueTypes, List<?> sqlValues) throws SQLException {
		for (int i = 0; i < sqlValues.size(); i++) {
			Object value = sqlValues.get(i);
			if (sqlValueTypes == null) {
				statement.setObject(i + 1, value);
			} else if (value == null) {
				statement.setNull(i + 1, sqlValueTypes.get(i).getSqlType());
			} else {
				statement.setObject(i + 1, value, sqlValueTypes.get(i).getSqlType());
			}
		}
	}

	/*
	 * The SQLCA of a statement that ran: rows tells whether it returned a result set.
	 */
	private static String[][] sqlca(Statement statement, boolean rows) throws SQLException {
		return sqlca(0, "00000", "", rows ? 0 : statement.getUpdateCount(), statement.getWarnings() != null);
	}

	/*
	 * The SQLCA of a failure: SQLCODE is the vendor code, always negative.
	 */
	private static String[][] sqlca(SQLException e) {
		int code = e.getErrorCode() > 0 ? -e.getErrorCode() : e.getErrorCode() == 0 ? -1 : e.getErrorCode();
		String message = e.getMessage() != null ? e.getMessage() : "";
		return sqlca(code, e.getSQLState(), message, 0, false);
	}

	/*
	 * The nine fields of an SQLCA in their order: SQLCAID, SQLCABC, SQLCODE, SQLERRML, SQLERRMC,
	 * SQLERRP, SQLERRD, SQLWARN and SQLSTATE.
	 */
	private static String[][] sqlca(int sqlCode, String sqlState, String message, int rowCount, boolean warned) {
		String[] errd = { "0", "0", String.valueOf(rowCount), "0", "0", "0" };
		String[] warn = new String[11];
		Arrays.fill(warn, " ");
		if (warned) warn[0] = "W";
		return new String[][] {
			{ "SQLCA" }, { "136" }, { String.valueOf(sqlCode) }, { String.valueOf(message.length()) }, { message },
			{ "" }, errd, warn, { sqlState }
		};
	}

	@Override
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues) {
		return storedProc(storedProcedureName, sqlInputValues, null, null, null);
	}

	@Override
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, ParameterInfo[] outputParameters) {
		return storedProc(storedProcedureName, sqlInputValues, outputParameters, null, null);
	}

	@Override
	@Deprecated
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues) {
		return execNonTransactionalStoredProc(storedProcedureName, (Object[])sqlInputValues);
	}

	@Override
	@Deprecated
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues, List<EZSourceDataType> sqlValueTypes, List<?> outputValues) {
		return execNonTransactionalStoredProc(storedProcedureName, (Object[])sqlInputValues, sqlValueTypes, outputValues);
	}

	@Override
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, List<EZSourceDataType> sqlValueTypes, List<?> outputValues) {
		return storedProc(storedProcedureName, sqlInputValues, null, sqlValueTypes, outputValues);
	}

	@Override
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, ParameterInfo[] outParameters, List<EZSourceDataType> sqlValueTypes, List<?> outputValues) {
		return storedProc(storedProcedureName, sqlInputValues, outParameters, sqlValueTypes, outputValues);
	}

	@Override
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, int timeoutInSeconds) {
		return beginStoredProc(storedProcedureName, sqlInputValues, null, null, timeoutInSeconds);
	}

	@Override
	@Deprecated
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues, int timeoutInSeconds) {
		return beginNonTransactionalStoredProc(storedProcedureName, (Object[])sqlInputValues, timeoutInSeconds);
	}

	@Override
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues, List<EZSourceDataType> sqlValueTypes,
			List<?> outputValues, int timeoutInSeconds) {
		return beginStoredProc(storedProcedureName, sqlInputValues, sqlValueTypes, outputValues, timeoutInSeconds);
	}

	/*
	 * Calls the stored procedure on this thread; a failure is thrown unchecked.
	 */
	private String[][] storedProc(String name, Object[] inputs, ParameterInfo[] outParameters, List<EZSourceDataType> sqlValueTypes, List<?> outputValues) {
		int[] outTypes = outputTypes(outParameters, sqlValueTypes);
		return execute(() -> connection.prepareCall(callSql(name, inputs.length + outTypes.length)),
				call -> call(call, inputs, outTypes, outputValues), THROW_UNCHECKED);
	}

	/*
	 * Calls the stored procedure on another thread under the query timeout; the handle's
	 * waitForCompletion throws a failure unchecked.
	 */
	private NonBlockingOperationHandle beginStoredProc(String name, Object[] inputs, List<EZSourceDataType> sqlValueTypes, List<?> outputValues, int timeoutInSeconds) {
		int[] outTypes = outputTypes(null, sqlValueTypes);
		return begin(() -> connection.prepareCall(callSql(name, inputs.length + outTypes.length)), timeoutInSeconds,
				call -> call(call, inputs, outTypes, outputValues), THROW_UNCHECKED);
	}

	/*
	 * The java.sql.Types code of each output parameter: from its ParameterInfo, or where none
	 * are given from its EZSourceDataType.
	 */
	private static int[] outputTypes(ParameterInfo[] outParameters, List<EZSourceDataType> sqlValueTypes) {
		if (outParameters != null) {
			return Arrays.stream(outParameters).mapToInt(p -> JDBCType.valueOf(p.getSqlType()).getVendorTypeNumber()).toArray();
		}
		return sqlValueTypes == null ? new int[0] : sqlValueTypes.stream().mapToInt(EZSourceDataType::getSqlType).toArray();
	}

	private static String callSql(String name, int parameterCount) {
		return "{call " + name + "(" + markers(parameterCount) + ")}";
	}

	/*
	 * As many parameter markers as given, separated by commas.
	 */
	private static String markers(int count) {
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	/*
	 * Binds the inputs, registers the outputs and runs the call. Answers the rows of the first
	 * result set, then one row of the output values when there are any, which the outputValues
	 * list, when given, also receives.
	 */
	@SuppressWarnings("unchecked")
	private static String[][] call(CallableStatement call, Object[] inputs, int[] outTypes, List<?> outputValues) throws SQLException {
		for (int i = 0; i < inputs.length; i++) call.setObject(i + 1, inputs[i]);
		for (int i = 0; i < outTypes.length; i++) call.registerOutParameter(inputs.length + i + 1, outTypes[i]);
		boolean isResultSet = call.execute();
		while (!isResultSet && call.getUpdateCount() != -1) isResultSet = call.getMoreResults();
		List<String[]> rows = new ArrayList<String[]>();
		if (isResultSet) {
			try (ResultSet resultSet = call.getResultSet()) {
				int columns = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					String[] row = new String[columns];
					for (int c = 0; c < columns; c++) row[c] = resultSet.getString(c + 1);
					rows.add(row);
				}
			}
		}
		if (outTypes.length > 0) {
			String[] row = new String[outTypes.length];
			for (int i = 0; i < outTypes.length; i++) {
				row[i] = call.getString(inputs.length + i + 1);
				if (outputValues != null) ((List<Object>)outputValues).add(call.getObject(inputs.length + i + 1));
			}
			rows.add(row);
		}
		return rows.toArray(new String[0][]);
	}

	@Override
	public int[] execBatch(String sql, Object[][] values) {
		return batch(sql, null, values);
	}

	@Override
	public void insertBatch(String tableName, String[][] values, List<EZSourceDataType> sqlValueTypes) {
		batch("INSERT INTO " + tableName + " VALUES (" + markers(sqlValueTypes.size()) + ")", sqlValueTypes, values);
	}

	/*
	 * Runs the statement once per row as one batch, each row bound as bind does; answers the
	 * update counts and throws a failure unchecked.
	 */
	private int[] batch(String sql, List<EZSourceDataType> sqlValueTypes, Object[][] rows) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (Object[] row : rows) {
				bind(statement, sqlValueTypes, Arrays.asList(row));
				statement.addBatch();
			}
			return statement.executeBatch();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	@Override
	public void executeInsert(String sql) {
		executeUpdate(sql);
	}

	@Override
	public void executeUpdate(String sql) {
		run(() -> {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate(sql);
			}
		});
	}

	@Override
	public void beginTransaction() {
		run(() -> connection.setAutoCommit(false));
	}

	@Override
	public void voteCommitTransaction() {
		run(() -> connection.commit());
	}

	@Override
	public void voteRollbackTransaction() {
		run(() -> connection.rollback());
	}

	@Override
	public void endTransaction() {
		run(() -> {
			if (connection.getAutoCommit()) {
				logger.warn("endTransaction called with no transaction open");
				return;
			}
			connection.rollback();
			connection.setAutoCommit(true);
		});
	}

	/*
	 * Work on the connection that may fail with an SQLException.
	 */
	private interface Work {
		void run() throws SQLException;
	}

	/*
	 * Does the work, throwing its failure unchecked.
	 */
	private static void run(Work work) {
		try {
			work.run();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/*
	 * The unchecked exception that carries a database failure.
	 */
	private static RuntimeException failure(SQLException e) {
		return new IllegalStateException(e.getMessage(), e);
	}
}
