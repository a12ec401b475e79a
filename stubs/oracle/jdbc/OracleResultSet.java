/*
 * Stand-in for the database client's result set: columns read as the client's own value types.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.RAW;

public interface OracleResultSet extends ResultSet
{
  public BLOB getBLOB(int columnIndex) throws SQLException;
  public CLOB getCLOB(int columnIndex) throws SQLException;
  public RAW getRAW(int columnIndex) throws SQLException;
  public NUMBER getNUMBER(int columnIndex) throws SQLException;
}
