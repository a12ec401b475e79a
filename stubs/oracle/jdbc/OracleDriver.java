/*
 * Stand-in for the database client's JDBC driver: "jdbc:oracle:" urls open a session of the
 * stand-in database (package standin) for the "user" property, with no password check (sign-in
 * is not rebuilt); defaultConnection() is the server-side connection of the user named by the
 * system property xdb.user (default ANONYMOUS).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import standin.Jdbc;

public class OracleDriver implements Driver
{
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    return Jdbc.connect(info == null ? null : info.getProperty("user"), true);
  }

  public boolean acceptsURL(String url) throws SQLException
  {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  /** The server-side default connection; nothing is committed until commit(). */
  public OracleConnection defaultConnection() throws SQLException
  {
    return Jdbc.connect(System.getProperty("xdb.user", "ANONYMOUS"), false);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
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
