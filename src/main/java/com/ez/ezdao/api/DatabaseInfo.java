package com.ez.ezdao.api;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Wrapper class for settings for a database instance
 *
 */
public class DatabaseInfo {

	/**
     * The copyright info
     */
	final public static String COPYRIGHT =
		"\n\n" +
		"Licensed Materials - Property of IBM\n" +
		"5737-B16\n" +
		"\u00A9 Copyright IBM Corp. 2003, 2024.\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		"restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	 

	/*
	 * default host
	 */
	public final static String DEFAULT_JDBC_HOST = "127.0.0.1";
	
	/*
	 * default port
	 */
	public final static int DEFAULT_JDBC_PORT = 1433;

	
	/*
	 * db server type
	 */
	public final static String DB_SERVER_TYPE_SQL_SERVER = "sqlserver";  
	public final static String DB_SERVER_TYPE_DB2 = "db2";
	public final static String DB_SERVER_TYPE_DB2Z = "db2z"; // DB2 on Z

	
	/**
	 * DatabaseInfoBuilder.parseDataSourceField replaces host, instance and port only when the Data
	 * Source value supplies them, so "srv" alone keeps port 1433 and a null instance.
	 */
	String host = DEFAULT_JDBC_HOST;
	/**
	 * Boxed so that DatabaseInfoBuilder.setPort can store null; equals compares it with
	 * Objects.equals, so two null ports count as equal.
	 */
	Integer port = DEFAULT_JDBC_PORT;  // default for SQL Server - can be DB2/DB2Z
	String instance = null;
	/**
	 * Read through useDomainAuth(); DatabaseInfoBuilder sets it to true when a connection string
	 * carries Integrated Security=SSPI.
	 */
	boolean userDomainAuth = false;	
	String username;
	String password;
	String database;
	String schema;
	String storageGroup;
	String protocol;
	boolean trustServerCertificate = true;
	/**
	 * The builder factories replace this only when they are given a non-null server type.
	 */
	String serverType = DB_SERVER_TYPE_SQL_SERVER; 
	boolean useTLS = false;
	String nodeName;
	
	public boolean useTLS() {
		return useTLS;
	}
	

	
	public String getNodeName()
	{
		return nodeName;
	}
	
	public String getUsername() {
		return username;
	}

	public String getServerType(){
		return serverType;
	}
	
	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	public String getInstance() {
		return instance;
	}

	public String getDatabase() {
		return database;
	}

	public boolean useDomainAuth() {
		return userDomainAuth;
	}	

	
	public String getSchema()
	{
		return schema;
	}
	
	public String getStorageGroup()
	{
		return storageGroup;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	
	public boolean isTrustServerCertificate() {
		return trustServerCertificate;
	}

	/**
	 * The password is always written as four asterisks whatever its value, including null, so the
	 * string never reveals it; every other field is printed as stored.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(" userDomainAuth: "); 
		b.append(userDomainAuth); b.append(" host: "); b.append(host); 
		b.append(" instance: "); b.append(instance);
		b.append(" database: "); b.append(database); 
		b.append(" schema: "); b.append(schema); 
		b.append(" nodeName: "); b.append(nodeName); 
		b.append(" useTLS: "); b.append(useTLS); 
		b.append(" port: "); b.append(port); 
		b.append(" serverType: "); b.append(serverType);
		b.append(" username: "); b.append(username); 
		b.append(" password: "); b.append('*'); b.append('*'); b.append('*'); b.append('*'); 
		b.append(" storageGroup: "); b.append(storageGroup); 
		b.append(" protocol: "); b.append(protocol); 
		b.append(" trustServerCertificate: "); b.append(trustServerCertificate);
		b.append("]");
		return b.toString();
	}

	/**
	 * Builds the copy through the constructor instead of super.clone, so the class does not have
	 * to implement Cloneable; all fourteen fields are copied, and they are immutable values or
	 * primitives, so sharing the references is enough. DatabaseInfoBuilder.from relies on this so
	 * that its setters never touch the caller's instance.
	 */
	@Override
	public Object clone() {
		DatabaseInfo copy = new DatabaseInfo();
		copy.host = this.host;
		copy.port = this.port;
		copy.instance = this.instance;
		copy.database = this.database;
		copy.username = this.username;
		copy.password = this.password;
		copy.serverType = this.serverType;
		copy.nodeName = this.nodeName;
		copy.useTLS = this.useTLS;
		copy.userDomainAuth = this.userDomainAuth;
		copy.schema = this.schema;
		copy.storageGroup = this.storageGroup;
		copy.protocol = this.protocol;
		copy.trustServerCertificate = this.trustServerCertificate;
		
		return copy;
	}

	/**
	 * Host is compared case-insensitively, so "SRV" equals "srv"; port, instance and nodeName use
	 * Objects.equals, and database, schema, storageGroup and protocol need equal values or both
	 * null. Two instances that differ only in username, password, serverType or a flag are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DatabaseInfo)) return false;
		DatabaseInfo other = (DatabaseInfo)o;
		return (
				this.host.equalsIgnoreCase(other.host) &&
						Objects.equals(this.port, other.port) &&
						Objects.equals(this.instance, other.instance) &&
						Objects.equals(this.nodeName, other.nodeName) &&
						(
								(this.database != null && other.database != null && this.database.equals(other.database)) || 
								(this.database == null && other.database == null)
								) &&
						(
								(this.schema != null && other.schema != null && this.schema.equals(other.schema)) || 
								(this.schema == null && other.schema == null) 
								) &&
								(
								(this.storageGroup != null && other.storageGroup != null && this.storageGroup.equals(other.storageGroup)) || 
								(this.storageGroup == null && other.storageGroup == null) 
								) &&
								(
								(this.protocol != null && other.protocol != null && this.protocol.equals(other.protocol)) || 
								(this.protocol == null && other.protocol == null) 
								)
				);
	}

	/**
	 * Hashes exactly the eight fields that equals compares, and lowercases the host with
	 * Locale.ROOT to match the case-insensitive host check, so equal instances always get the same
	 * hash regardless of the default locale.
	 */
	@Override
	public int hashCode() {
        return Arrays.hashCode(new Object[] { 
        		host.toLowerCase(Locale.ROOT), 
        		port, 
        		instance,
        		database,
        		schema,
        		nodeName,
        		storageGroup,
        		protocol
        });
    }

}
