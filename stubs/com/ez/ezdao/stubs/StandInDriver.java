/*
 * Stand-in for the SQL Server and DB2 JDBC drivers, on the test class path only: neither server
 * can run here, so their URLs are handed on to an in-memory HSQLDB database in that server's
 * syntax mode. It is not the vendors' driver and does not speak their protocols.
 */
package com.ez.ezdao.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts jdbc:sqlserver: and jdbc:db2: URLs and opens the in-memory HSQLDB database named after
 * the URL's database, with the same user and password.
 */
public class StandInDriver implements Driver {

	private static final String SQL_SERVER = "jdbc:sqlserver:";
	private static final String DB2 = "jdbc:db2:";

	// the database: SQL Server's databaseName property, or DB2's path after host and port
	private static final Pattern DATABASE = Pattern.compile("(?:;databaseName=|^jdbc:db2://[^/]*/)([^;:]+)");

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(SQL_SERVER) || url.startsWith(DB2);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Matcher m = DATABASE.matcher(url);
		String database = m.find() ? m.group(1) : "default";
		String syntax = url.startsWith(SQL_SERVER) ? ";sql.syntax_mss=true" : ";sql.syntax_db2=true";
		return DriverManager.getConnection("jdbc:hsqldb:mem:" + database + syntax, info);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
