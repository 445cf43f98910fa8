package com.ez.ezdao.api;

/**
 * Describes one output parameter of a stored procedure
 *
 */
public class ParameterInfo {

	private final String sqlType;

	/**
	 * @param sqlType
	 *        the name of the parameter's SQL type, a java.sql.JDBCType name such as "INTEGER"
	 */
	public ParameterInfo(String sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * @return the name of the parameter's SQL type
	 */
	public String getSqlType() {
		return sqlType;
	}
}
