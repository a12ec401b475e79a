/*
 * Stand-in for the database client's type codes used when registering out parameters.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int OPAQUE = 2007;
  public static final int NUMBER = Types.NUMERIC;
  public static final int CLOB = Types.CLOB;
}
