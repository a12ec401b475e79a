/*
 * Stand-in for the database client's prepared statement: binds of the client's own value types.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.RAW;

public interface OraclePreparedStatement extends PreparedStatement
{
  public void setBLOB(int parameterIndex, BLOB value) throws SQLException;
  public void setCLOB(int parameterIndex, CLOB value) throws SQLException;
  public void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;
  public void setRAW(int parameterIndex, RAW value) throws SQLException;
}
