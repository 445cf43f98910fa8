package com.ez.ezdao.api;

import java.sql.Types;

/**
 * The SQL type of one value passed to or read from the database
 *
 */
public enum EZSourceDataType {

	CHAR(Types.CHAR),
	VARCHAR(Types.VARCHAR),
	SMALLINT(Types.SMALLINT),
	INTEGER(Types.INTEGER),
	BIGINT(Types.BIGINT),
	DECIMAL(Types.DECIMAL),
	DOUBLE(Types.DOUBLE),
	DATE(Types.DATE),
	TIME(Types.TIME),
	TIMESTAMP(Types.TIMESTAMP);

	private final int sqlType;

	EZSourceDataType(int sqlType) {
		this.sqlType = sqlType;
	}

	/**
	 * @return the java.sql.Types code of this type
	 */
	public int getSqlType() {
		return sqlType;
	}
}
