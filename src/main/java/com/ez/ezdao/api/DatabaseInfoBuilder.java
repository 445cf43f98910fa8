/*
 * Creates DatabaseInfo objects through static factories that start from a connection string, a
 * host, a server type or a copy of an existing DatabaseInfo. A connection string is split on
 * semicolons outside quotes by parse, each piece is matched as a key and value by
 * parseConnectionString, and the Data Source value is split into host, instance and port by
 * parseDataSourceField. Integrated Security=SSPI turns on domain authentication. The builder owns
 * one DatabaseInfo: the setters write straight into it and build hands it out and clears it, so
 * every setter call must come before build.
 */
package com.ez.ezdao.api;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds DatabaseInfo instances from a connection string, a host or a server type
 *
 */
public class DatabaseInfoBuilder {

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

	private static final Logger logger = LoggerFactory.getLogger(DatabaseInfoBuilder.class);
	    
	public static final String DATA_SOURCE_KEY = "Data Source";
	public static final String DATA_SOURCE_INTEGRATED_SECURITY_KEY = "Integrated Security";
	public static final String DATA_SOURCE_INTEGRATED_SECURITY_VALUE = "SSPI";
    
    // "key=value": ([^;]+) is the key, followed by '=' and a value of any characters
    // that are not a semicolon; the value may be empty
	public static final String PATTERN_ITEM_REGEX = "([^;]+)(?:=([^;]*))";
    /**
     * The key group [^;]+ is greedy, so the key runs up to the last '=': "a=b=c" gives key "a=b"
     * and value "c", while "Data Source=srv" gives key "Data Source" and value "srv".
     */
    public static final Pattern PATTERN_ITEM = Pattern.compile(PATTERN_ITEM_REGEX);

    // key="value" (double quoted value)
    public static final String PATTERN_ITEM_DQ_REGEX = "([^;]+)(?:=\"([^\"]*))\"";
     /**
      * Tried before PATTERN_ITEM so the quotes are removed from the value; Password="x;y" yields
      * x;y, because parse does not split on a semicolon inside quotes.
      */
     public static final Pattern PATTERN_ITEM_DQ = Pattern.compile(PATTERN_ITEM_DQ_REGEX);

     // key='value' (single quoted value)
     public static final String PATTERN_ITEM_SQ_REGEX = "([^;]+)(?:='([^']*))'";
   /**
    * Same as PATTERN_ITEM_DQ for single quotes, so the value may contain double quotes.
    */
   public static final Pattern PATTERN_ITEM_SQ = Pattern.compile(PATTERN_ITEM_SQ_REGEX);

     // host, optionally followed by \instance and by ,port
    public static final Pattern PATTERN_DATA_SOURCE = Pattern.compile("([^\\\\,]+)(?:\\\\([^,]+))?(?:,(\\d+))?");
    
    /**
     * The instance being built; it becomes null once build has run.
     */
    private DatabaseInfo di;

    /**
     * @param connectionString
     *        connection string
     * @return information about the found database
     */
    public static DatabaseInfoBuilder fromConnectionString(String connectionString) {
        // A null server type leaves the default sqlserver in place.
        return fromConnectionString(null, connectionString);
    }

    /**
     * @param serverType
     *        JDBC serverType; SQL Server:sqlserver; db2lui: db2 zos: db2z
     * @param connectionString
     *        connection string
     * @return information about the found database
     */
    public static DatabaseInfoBuilder fromConnectionString(String serverType, String connectionString) {
        // The null check is needed here, because parse returns null for null input and the loop in
        // parseConnectionString would then fail.
        if(connectionString == null) throw new IllegalArgumentException("connectionString");
        DatabaseInfo dbi = parse(connectionString);
        if(serverType != null) {
        	dbi.serverType = serverType;
        }
        return new DatabaseInfoBuilder(dbi);
    }

    /**
     * @param host
     *        database host
     * @return information about the found database
     */
    public static DatabaseInfoBuilder fromHost(String host) {
        return fromHost(null, host);
    }

    /**
     * @param serverType
     *        JDBC serverType; SQL Server:sqlserver; db2lui: db2 zos: db2z 
     * @param host
     *        database host
     * @return information about the found database
     */
    public static DatabaseInfoBuilder fromHost(String serverType, String host) {
        if(host == null) throw new IllegalArgumentException("host");
        DatabaseInfo dbi = new DatabaseInfo();
        if(serverType != null) {
        	dbi.serverType = serverType;
        }
        // Port stays 1433 and instance stays null until a setter changes them.
        dbi.host = host;
        return new DatabaseInfoBuilder(dbi);
    }

   /**
    * @param serverType
	 *        JDBC serverType; SQL Server:sqlserver; db2lui: db2 zos: db2z
    * @return information about the database server type
    */
   public static DatabaseInfoBuilder fromServerType(String serverType) {
       if(serverType == null) throw new IllegalArgumentException("serverType");
       DatabaseInfo dbi = new DatabaseInfo();
       dbi.serverType = serverType;
       return new DatabaseInfoBuilder(dbi);
   }

	/**
     * @param dbi
     *        connection information
     * @return information about the database server from DatabaseInfo
     */
    public static DatabaseInfoBuilder from(DatabaseInfo dbi) {
        if(dbi == null) throw new IllegalArgumentException("dbi");
        // Works on a copy, so later setter calls never change the caller's dbi.
        return new DatabaseInfoBuilder((DatabaseInfo)dbi.clone());
    }

    /*
     * Private constructor
     */
    private DatabaseInfoBuilder(DatabaseInfo di) {
        this.di = di;
    }

    /**
     * @return data from all data set
     */
    public DatabaseInfo build() {
        // The finally block runs after the return value is taken, so the caller gets the instance
        // and the field is cleared; a second build returns null, and any setter called afterwards
        // throws NullPointerException.
        try {
            return di;
        } finally {
            // the builder hands out its DatabaseInfo only once
            di = null;
        }
    }

    /**
     * Keys must match exactly, so "data source=x" is not found. Example: "Data
     * Source=srv\inst;Integrated Security=sspi" gives host srv, instance inst, port 1433 and
     * domain auth on. A "Data Source" entry with no '=' has a null value and gives "Can't find
     * host". "Data Source=" gives an empty value that the data source pattern rejects as invalid.
     */
    private static DatabaseInfo parse(String adoConnectionString) {
        Map<String, String> values = parseConnectionString(adoConnectionString);
        if(values.get(DATA_SOURCE_KEY) == null) {
            throw new IllegalArgumentException("Can't find host.");
        }
        DatabaseInfo di =  parseDataSourceField(values.get(DATA_SOURCE_KEY));
        if(di == null) {
            throw new IllegalArgumentException("Invalid Data Source: " + values.get(DATA_SOURCE_KEY));
        }
        if(values.containsKey(DATA_SOURCE_INTEGRATED_SECURITY_KEY)) {
            String value = values.get(DATA_SOURCE_INTEGRATED_SECURITY_KEY);
            // The value is null when the entry was written without '='; that case leaves domain
            // auth off.
            value = value != null ? value.toLowerCase(Locale.ROOT) : null;
            // Lowercasing both sides accepts SSPI, sspi or Sspi; any other value, such as "true",
            // leaves userDomainAuth false.
            if(DATA_SOURCE_INTEGRATED_SECURITY_VALUE.toLowerCase(Locale.ROOT).equals(value)) {
            	di.userDomainAuth = true;
            }
        }
        return di;
    }

	/**
	 * Returns null when the whole value does not match. The host ends at the first backslash or
	 * comma, the instance runs from the backslash to the comma, and the port must be digits:
	 * "srv\inst,1500" gives srv, inst and 1500, while "srv,abc" gives null.
	 */
	public static DatabaseInfo parseDataSourceField(String dataSourceValue) {
        Matcher m = PATTERN_DATA_SOURCE.matcher(dataSourceValue);
        DatabaseInfo dsi = null;
        if(m.matches()) {
            String instance = null;
            Integer port = null;
            String host = m.group(1);
            // The pattern has three groups, so both checks pass; a group is null when its optional
            // part is absent.
            if(m.groupCount() > 1) { instance = m.group(2); }
            if(m.groupCount() > 2) {
            	String s = m.group(3);
            	if(s != null)
	                try {
	                	port = Integer.valueOf(s);
	                } catch(NumberFormatException ex) {
	                    logger.error("Invalid port format in connection string: " + dataSourceValue);
	                }
            }
            dsi = new DatabaseInfo();
            if(host != null) { dsi.host = host; }
            if(instance != null) { dsi.instance = instance; }
            if(port != null) { dsi.port = port; }
        }
        return dsi;
    }

    /**
     * Each piece is trimmed and skipped if empty, so ";;" adds nothing. The patterns are tried in
     * the order double-quoted, single-quoted, plain, and the first match wins. A repeated key
     * keeps its last value because HashMap.put overwrites. Only the ends of a piece are trimmed,
     * so "Data Source =x" stores the key "Data Source " with its trailing space.
     */
    public static Map<String, String> parseConnectionString(String connectionString) {
        Map<String, String> values = new HashMap<String, String>();
        List<String> list = parse(connectionString, ';');
        for(String s: list) {
            s = s.trim();
            if(s.length() > 0) {
                for(Pattern p: new Pattern[] { PATTERN_ITEM_DQ, PATTERN_ITEM_SQ, PATTERN_ITEM }) {
                    Matcher m = p.matcher(s);
                    if(m.matches()) {
                        // Each pattern has two groups and its '=' part is required, so the value
                        // is group 2; "key=" stores an empty string, not null.
                        values.put(m.group(1), m.groupCount() > 1 ? m.group(2) : null);
                        s = null;
                        break;
                    }
                }
                // A piece that matched no pattern, for example a bare "Integrated Security", is
                // stored as a key with a null value.
                if(s != null) values.put(s, null);
            }
        }
        return values;
    }

    /* 
     * Parses string allowing quoted values that may contain delimiter
     */
    public static List<String> parse(String input, char delim) {
        // A three-state scan splits on delim only outside quotes; the quote characters stay in the
        // pieces, and a quote of one kind inside the other kind is plain text. Example:
        // a;b="x;y";c gives a, b="x;y" and c.
        final int normal = 0;
        final int inDoubleQuote = 1;
        final int inSingleQuote = 2;

        int state = normal;
        
        // Stays null for null input; callers must handle that case.
        List<String> result = null;
        
        if(input != null) {
            char c;
            int start = 0, i = 0;

            result = new LinkedList<String>();
            while(i < input.length()) {
                c = input.charAt(i);
                if(state == normal) {
                    if(c == delim) {
                        result.add(input.substring(start, i));
                        start = i + 1;
                    } else if(c == '"') {
                        state = inDoubleQuote;
                    } else if(c == '\'') {
                        state = inSingleQuote;
                    }
                    i++;
                } else if (state == inDoubleQuote) {
                    if (c == '"') { state = normal; }
                    i++;
                } else {
                    if (c == '\'') { state = normal; }
                    i++;
                }
            }
            // The last piece is always added, so "" gives one empty piece, "a;" gives a and an
            // empty piece, and an unclosed quote makes the rest of the input one piece.
            result.add(input.substring(start, i));
        }
        
        return result;
    }

    public void setUserDomainAuth(boolean userDomainAuth) {
        di.userDomainAuth = userDomainAuth;
    }
    
    public void setHost(String host) {
        di.host = host;
    }

    public void setUser(String username) {
        di.username = username;
    }

    public void setServerType(String serverType) {
    	di.serverType = serverType;
    }

    public void setPassword(String password) {
        di.password = password;
    }

    public void setInstance(String instance) {
        di.instance = instance;
    }

    public void setDatabase(String database) {
        di.database = database;
    }

    public void setSchema(String schema)
    {
    	di.schema = schema;
    }
    public void setPort(Integer port) {
        di.port = port;
    }
    
    public void setStorageGroup(String storageGroup) {
    	di.storageGroup = storageGroup;
    }
    
    public void setProtocol(String protocol) {
    	di.protocol = protocol;
    }

	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setTrustServerCertificate(Boolean trustServerCertificate) {
		di.trustServerCertificate = trustServerCertificate;
	}

	/**
	 * Like setTrustServerCertificate, a null argument fails on unboxing.
	 */
	public void setUseTLS(Boolean useTLS) {
		di.useTLS = useTLS;
	}

	public void setNodeName(String name) {
		di.nodeName = name;
	}
}
