/*
 * Stand-in for the database client's callable statement: out values of the client's own types.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  public BLOB getBLOB(int parameterIndex) throws SQLException;
  public CLOB getCLOB(int parameterIndex) throws SQLException;
  public NUMBER getNUMBER(int parameterIndex) throws SQLException;
}
