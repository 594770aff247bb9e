/*
 * Stand-in for Microsoft SQL Server (database forfuture, schema dbo), which does
 * not run here. A JDBC driver for URLs "jdbc:sqlserverstandin:<file>" that hands
 * every statement on to an embedded H2 database in SQL Server mode, with
 * case-insensitive identifiers and text (as the Chinese_PRC_CI_AS collation
 * compares, LIKE and unique indexes included), and rewrites only the T-SQL of
 * this code that H2 does not take:
 *  - CreateTableSql's DDL: bracketed type names, (max) lengths, CLUSTERED /
 *    NONCLUSTERED, WITH (...) index options, ON [PRIMARY] / TEXTIMAGE_ON, index
 *    names that SQL Server keeps per table, and two statements run together;
 *  - Hibernate's SQLServerDialect "insert ... select scope_identity()".
 * A fresh database gets the schema in forfuture.sql and a sysobjects view
 * (name, xtype 'U' for each user table). Pointing forfuture.properties at a real
 * SQL Server and its driver replaces all of this.
 */
package sqlserverstandin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerDriver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:sqlserverstandin:";
	private static final Pattern SCOPE_IDENTITY = Pattern.compile("(?is)(.*?)\\s*select\\s+scope_identity\\(\\)\\s*");
	private static final Pattern INDEX_NAME = Pattern.compile("(?i)INDEX\\s+\\[(\\w+)\\]\\s+ON\\s+\\[dbo\\]\\.(\\S+)");

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length())
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1", info);
		Statement st = h2.createStatement();
		st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
		st.execute("SET SCHEMA dbo");
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = 'NEWNEWSPAPERCONFIG'");
		rs.next();
		if (rs.getInt(1) == 0) {
			st.execute(rewrite(schema().replaceAll("--[^\n]*", "")));
			st.execute("CREATE VIEW IF NOT EXISTS sysobjects AS SELECT TABLE_NAME AS name, 'U' AS xtype"
					+ " FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA) = 'DBO' AND TABLE_TYPE = 'BASE TABLE'");
		}
		st.close();
		return (Connection) wrap(h2, Connection.class);
	}

	private static String schema() throws SQLException {
		InputStream in = SqlServerDriver.class.getResourceAsStream("/forfuture.sql");
		if (in == null) {
			throw new SQLException("forfuture.sql is not on the classpath");
		}
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing was written
			}
		}
	}

	/** T-SQL DDL that H2 does not take, turned into the H2 equivalent. */
	static String rewrite(String sql) {
		if (!sql.trim().toUpperCase().startsWith("CREATE")) {
			return sql;
		}
		sql = sql.replaceAll("(?i)\\[(int|varchar|nvarchar)\\]", "$1").replaceAll("(?i)\\(max\\)", "")
				.replaceAll("(?i)\\s+(NON)?CLUSTERED", "").replaceAll("(?i)\\)\\s*WITH\\s*\\([^)]*\\)", ")")
				.replaceAll("(?i)\\s*(TEXTIMAGE_)?ON\\s+\\[PRIMARY\\]", "").replaceAll("(?i)\\)\\s*CREATE\\s", ");CREATE ");
		Matcher m = INDEX_NAME.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("INDEX [" + m.group(1) + "_" + m.group(2).replaceAll("[\\[\\]\"]", "")
					+ "] ON [dbo]." + m.group(2)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A proxy that rewrites the SQL of every statement made from the connection. */
	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (name.startsWith("execute") || name.equals("addBatch") || name.startsWith("prepare"))) {
					Matcher m = SCOPE_IDENTITY.matcher((String) args[0]);
					if (name.equals("prepareStatement") && m.matches()) {
						PreparedStatement ps = ((Connection) target).prepareStatement(m.group(1), Statement.RETURN_GENERATED_KEYS);
						return identityInsert(ps);
					}
					args[0] = rewrite((String) args[0]);
				}
				try {
					Object result = method.invoke(target, args);
					if (name.equals("createStatement")) {
						return wrap(result, Statement.class);
					}
					return result;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	/** "insert ... select scope_identity()": the insert, then the new id as its result set. */
	private static Object identityInsert(final PreparedStatement ps) {
		return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							if (method.getName().equals("execute") && args == null) {
								ps.executeUpdate();
								return true;
							}
							if (method.getName().equals("getResultSet")) {
								return ps.getGeneratedKeys();
							}
							return method.invoke(ps, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
