/*
 * Holds the address of a database server as a host, port and optional instance, and compares
 * instances by those three values. Both constructors reject a null host. equals compares the host
 * case-insensitively, and hashCode lowercases it with Locale.ROOT so that equal instances hash
 * alike.
 */
package com.ez.ezdao.api;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Wrapper class for server settings for MS SQL server 
 *
 */
public class ServerInfo {

	/**
     * The copyright info
     */
	final public static String COPYRIGHT =
		"\n\n" +
		"Licensed Materials - Property of IBM\n" +
		"5737-B16\n" +
		"\u00A9 Copyright IBM Corp. 2003, 2016.\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		"restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	 
	final public static String DEFAULT_JDBC_HOST = "127.0.0.1";
	final public static int DEFAULT_JDBC_PORT = 1433;
	
	/**
	 * Both constructors assign host and port, so these initial values are always replaced.
	 */
	String host = DEFAULT_JDBC_HOST;
	Integer port = DEFAULT_JDBC_PORT;
	String instance = null;

	public ServerInfo(String host, int port) {
		if(host == null) throw new IllegalArgumentException("host");
		this.host = host;
		this.port = port;
	}

	/**
	 * The instance may be null; equals uses Objects.equals, so two null instances count as equal.
	 */
	public ServerInfo(String host, int port, String instance) {
		if(host == null) throw new IllegalArgumentException("host");
		this.host = host;
		this.port = port;
		this.instance = instance;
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

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(" host: "); b.append(host); 
		b.append(" instance: "); b.append(instance);
		b.append(" port: "); b.append(port); 
		b.append("]");
		return b.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServerInfo)) return false;
		ServerInfo other = (ServerInfo)o;
		return (
				this.host.equalsIgnoreCase(other.host) &&
				Objects.equals(this.port, other.port) &&
				Objects.equals(this.instance, other.instance)
				);
	}

	@Override
	public int hashCode() {
        // Lowercasing matches the equalsIgnoreCase check in equals: "SRV" and "srv" with the same
        // port and instance are equal and have the same hash.
        return Arrays.hashCode(new Object[] { host.toLowerCase(Locale.ROOT), port, instance });
	}
}
