/*
 * Stand-in for the database client's connection type: a java.sql.Connection that also names the
 * user it is connected as.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  public String getUserName() throws SQLException;
}
