/*
 * Stand-in for SQLite.JDBCDriver, the JDBC driver of the old SQLite Java wrapper, which no
 * registry here serves. It registers itself when loaded, takes jdbc:sqlite: URLs and hands the
 * real work on to xerial's sqlite-jdbc for the same file, with the result columns named
 * table.column ("measure.clip"), as Service reads them.
 */
package SQLite;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

public class JDBCDriver implements Driver
{
	private static final Driver sqlite = new org.sqlite.JDBC();

	static
	{
		try
		{
			// xerial's driver registers itself for the same URLs: take it out so they reach this one.
			for(Driver d : Collections.list(DriverManager.getDrivers()))
			{
				if(d instanceof org.sqlite.JDBC)
					DriverManager.deregisterDriver(d);
			}
			DriverManager.registerDriver(new JDBCDriver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url))
			return null;
		Connection con = sqlite.connect(url, info);
		try(Statement st = con.createStatement())
		{
			st.execute("PRAGMA short_column_names = 0;");
			st.execute("PRAGMA full_column_names = 1;");
		}
		return con;
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith("jdbc:sqlite:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		return sqlite.getPropertyInfo(url, info);
	}

	public int getMajorVersion()
	{
		return sqlite.getMajorVersion();
	}

	public int getMinorVersion()
	{
		return sqlite.getMinorVersion();
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
