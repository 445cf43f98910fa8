package com.ez.ezdao.example;

import java.sql.SQLException;
import java.util.Arrays;

import com.ez.ezdao.api.DatabaseConnection;
import com.ez.ezdao.api.DatabaseInfoBuilder;
import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezdao.api.JdbcDatabaseConnection;

/**
 * Example of the library: describes a database from a connection string, fills a table, updates
 * it and calls a stored procedure. The README's command runs it on the stand-in driver of
 * stubs/, so its SQL is the stand-in's (HSQLDB in SQL Server mode).
 *
 */
public class Example {

	/**
	 * @param args
	 *        not used
	 * @throws SQLException
	 *         when the connection can't be opened
	 */
	public static void main(String[] args) throws SQLException {
		DatabaseInfoBuilder builder = DatabaseInfoBuilder.fromConnectionString("Data Source=localhost,1433");
		builder.setDatabase("example");
		builder.setUser("demo");
		builder.setPassword("demo");
		DatabaseConnection db = new JdbcDatabaseConnection(builder.build());

		db.executeSQL("CREATE TABLE fruit (name VARCHAR(20), stock INTEGER)");
		db.insertBatch("fruit", new String[][] { { "apple", "10" }, { "pear", "4" }, { "plum", "7" } },
				Arrays.asList(EZSourceDataType.VARCHAR, EZSourceDataType.INTEGER));
		String[][] sqlca = db.executeSQL("UPDATE fruit SET stock = stock + 1 WHERE stock < 8");
		System.out.println("UPDATE: SQLCODE " + sqlca[2][0] + ", rows " + sqlca[6][2]);

		db.executeSQL("CREATE PROCEDURE low_stock(IN below INTEGER) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
				+ " DECLARE c CURSOR WITH RETURN FOR SELECT name, stock FROM fruit WHERE stock < below ORDER BY name;"
				+ " OPEN c; END");
		for (String[] row : db.execNonTransactionalStoredProc("low_stock", new Object[] { 9 })) {
			System.out.println(String.join(" ", row));
		}
	}
}
