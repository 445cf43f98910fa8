package com.ez.ezdao.api;

import java.util.List;

/**
 * This is the base database abstraction for EZ SQL Server database operations.
 * 
 */
public interface DatabaseConnection {

	/**
	 * Executes the given SQL statement, which may be an INSERT, UPDATE, or DELETE
	 * statement or an SQL statement that returns nothing, such as an SQL DDL statement.
	 * <p>
	 * <b>Note:</b> This method cannot be called on a PreparedStatement.
	 *
	 * @param sql any SQL statement
	 * @return a nine element String matrix representing an SQLCA structure
	 *
	 */
	public String[][] executeSQL(String sql);

	/**
	 * Executes the given SQL statement, which may be an INSERT, UPDATE, or DELETE
	 * statement or an SQL statement that returns nothing, such as an SQL DDL statement.
	 * <p>
	 * <b>Note:</b> This method cannot be called on a PreparedStatement.
	 *
	 * @param sql any SQL statement
	 * @param sqlValues array of values
	 * @return a nine element String matrix representing an SQLCA structure
	 *
	 */
	public String[][] executeSQL(String sql, Object[] sqlValues);

	/**
	 * Executes the given SQL statement, which may be an INSERT, UPDATE, or DELETE
	 * statement or an SQL statement that returns nothing, such as an SQL DDL statement.
	 * <p>
	 * <b>Note:</b> This method cannot be called on a PreparedStatement.
	 *
	 * @param sql any SQL statement
	 * @param sqlValueTypes array of value types
	 * @param sqlValues array of values
	 * @return a nine element String matrix representing an SQLCA structure
	 *
	 */
	public String[][] executeSQL(String sql, List<EZSourceDataType> sqlValueTypes, List<?> sqlValues);

	/**
	 * Executes the given SQL statement in another thread which may be an INSERT, UPDATE, or DELETE
	 * statement or an SQL statement that returns nothing, such as an SQL DDL statement.
	 * Returns a job handle that can be run simultaneously with the execution of the SQL statement.
	 * <p>
	 * <b>Note:</b> This method cannot be called on a PreparedStatement.
	 *
	 * @param sql any SQL statement
	 * @param timeoutInSeconds timeout in seconds
	 * @return NonBlockingOperationHandle
	 */
	public NonBlockingOperationHandle beginExecuteSQL(String sql, int timeoutInSeconds);

	/**
	 * Executes the given SQL statement in another thread and return to the caller immediately while the 
	 * statement is being processed. The SQL statement may be an INSERT, UPDATE, or DELETE
	 * statement or an SQL statement that returns nothing, such as an SQL DDL statement.
	 * <p>
	 * this must be followed by a call to waitForCompletion or cancelJob on the returned job handle
	 * <p>
	 * <b>Note:</b> This method cannot be called on a PreparedStatement.
	 *
	 * @param sql any SQL statement
	 * @param sqlValueTypes array of value types
	 * @param sqlValues array of values
	 * @param timeoutInSeconds timeout in seconds
	 * @return NonBlockingOperationHandle
	 */
	public NonBlockingOperationHandle beginExecuteSQL(String sql, List<EZSourceDataType> sqlValueTypes, List<?> sqlValues, int timeoutInSeconds);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
	 * @param sqlInputValues - input values for the proc; list entries are String or EZItemArray
	 * @return the results of the query as a two-dimensional array of strings
	 */
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
	 * @param sqlInputValues - input values list for the proc; list entries are String or EZItemArray
	 * @param outputParameters - strings that represent the sql type of each output parameter, if any
	 * @return the results of the query as a two-dimensional array of strings
	 */
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, ParameterInfo[] outputParameters);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
	 * @param sqlInputValues - input values list for the proc; list entries are String or EZItemArray
	 * @return the results of the query as a two-dimensional array of strings
	 * 
	 * @deprecated You should use method execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues) instead
	 */
	@Deprecated
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
	 * @param sqlInputValues - a list of the value of each input parameter; only valid for ODBC driver 
 	 * @param sqlValueTypes - list of the SQL value types of each output parameter
	 * @return the results of the query as a two-dimensional array of strings
	 * 
	 * @deprecated You should use method execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, List<EZSourceDataType> sqlValueTypes, List<?> outputValues)
	 */
	@Deprecated
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues, List<EZSourceDataType> sqlValueTypes, List<?> outputValues);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
 	 * @param sqlValueTypes - list of the SQL value types of each output parameter
	 * @param outputValues - a list of the value of each output parameter; only valid for ODBC driver 
	 * @return the results of the query as a two-dimensional array of strings 
	 */
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, List<EZSourceDataType> sqlValueTypes, List<?> outputValues);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to call
	 * @param sqlInputValues - input values for the proc
	 * @param outParameters - information about each output parameter
 	 * @param sqlValueTypes - list of the SQL value types of each output parameter
	 * @param outputValues - a list of the value of each output parameter; only valid for ODBC driver 
	 * @return the results of the query as a two-dimensional array of strings 
	 */
	public String[][] execNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, ParameterInfo[] outParameters, List<EZSourceDataType> sqlValueTypes, List<?> outputValues);

	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to execute
	 * @param sqlInputValues - all the input values
	 * @param timeoutInSeconds - timeout value in seconds
	 * @return handle of the running operation
	 */
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, int timeoutInSeconds);
	
	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to execute
	 * @param sqlInputValues - all the input values
	 * @param timeoutInSeconds - timeout value in seconds
	 * @return handle of the running operation
	 * 
	 * @deprecated You should use method beginNonTransactionalStoredProc(String storedProcedureName, Object[] sqlInputValues, int timeoutInSeconds)
	 */
	@Deprecated
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues,int timeoutInSeconds);
	
	/**
	 * 
	 * @param storedProcedureName - the name of the stored procedure to execute
	 * @param sqlInputValues - a list of the value of each parameter; only valid for ODBC driver
	 * @param sqlValueTypes - a list of value types for each parameter
	 * @param timeoutInSeconds - timeout value in seconds 
	 * @return handle of the running operation
	 */
	public NonBlockingOperationHandle beginNonTransactionalStoredProc(String storedProcedureName, String[] sqlInputValues, List<EZSourceDataType> sqlValueTypes,
			List<?> outputValues,int timeoutInSeconds);

	/**
	 * 
	 * @param sql - the SQL DML statement to invoke multiple times
	 * @param values - an array of input values, per invocation; the number of values in each entry must match the number
	 * of parameters in the SQL statement
	 * @return the number of items updated for each invocation
	 */	 
	public int[] execBatch(String sql, Object[][] values);

	/**
	 * Inserts the specified records into the target table.
	 * 
	 * @param tableName - the table name
	 * @param values - a two-dimensional string array of records to insert
	 * @param sqlValueTypes - a list of EZSourceDataType values for each column in the table
	 */
	public void insertBatch(String tableName, String[][] values, List<EZSourceDataType> sqlValueTypes); 

	/**
	 * Executes the given SQL statement which may be an INSERT, UPDATE, or DELETE statement.
	 *
	 * <b>Note:</b> use {@link #executeSQL(String)} instead of this method if you need the output of the execution.
	 * 
	 * @param sql any SQL statement
	 *
	 */
	public void executeInsert(String sql);

	/**
	 * Executes the given SQL statement.
	 * 
	 * <b>Note:</b> use {@link #executeSQL(String)} instead of this method if you need the output of the execution.
	 * 
	 * @param sql SQL statement
	 *
	 */
	public void executeUpdate(String sql);

	/**
	 * Allows to start a transaction manually. The transaction must be closed by calling 
	 * {@link DatabaseConnection#voteRollbackTransaction()} or {@link DatabaseConnection#voteCommitTransaction()}
	 * followed by {@link DatabaseConnection#endTransaction()}.
	 *
	 */
	public void beginTransaction();

	/**
	 * Commits the current transaction. This makes all the changes made since the
	 * last commit/rollback permanent.
	 *
	 */
	public void voteCommitTransaction();

	/**
	 * Rolls back the current transaction. This undoes all the changes made in the
	 * current transaction.
	 *
	 */
	public void voteRollbackTransaction();

	/**
	 * this will tie up the 'ending the transaction' call with the connection, so that the connection
	 * can skip it (i.e. because of an earlier failure. And warn about extraneous calls
	 * however, if voteCommit or voteRollback were called, a call to endTransaction is expected
	 */
	public void endTransaction();

}
