/*
 * Builds the initial naming context for a folder tree kept in the database. It takes the root path
 * from PROVIDER_URL and wraps either the supplied connection or a default one in a SQL service
 * object, which it stores back into the environment. It then runs the initial-context query and
 * hands the first row to the new context. An unknown root gives NameNotFoundException, and a
 * driver failure gives a NamingException carrying the SQL cause.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

public class JDBCContextFactoryImpl implements InitialContextFactory
{
  public static boolean DEBUG = true;

  public JDBCContextFactoryImpl()
  {
  }

  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    String root = (String)environment.get(Context.PROVIDER_URL);
    try
    {
      Context ctx = null;
      GenericSQLServices sqlManager;
      OracleConnection connection = (OracleConnection)environment.get("DATABASE_CONNECTION");
      if (connection == null)
      {
        sqlManager = new GenericSQLServices();
      }
      else
      {
        sqlManager = new GenericSQLServices(connection);
      }
      // The SQL manager goes into the caller's own table so contexts built from this environment
      // can fetch it under that key, as JDBCContextImpl's constructors do.
      environment.put("SQL_MANAGER", sqlManager);
  
      OraclePreparedStatement statement = sqlManager.getPreparedStatement(SQLCache.LOOKUP_INITIAL_CONTEXT);
      statement.setString(1, root);
      
      statement.setString(2, root);
      OracleResultSet resultSet = (OracleResultSet)statement.executeQuery();
            
      if (resultSet.next() == false)
      {
        resultSet.close();
        throw new NameNotFoundException(root);
      }
      // The result set is closed once the context has read its current row, and also when
      // construction throws.
      try
      {
        ctx = new JDBCInitialContextImpl(root, environment, sqlManager.getDatabaseConnection().getUserName(), resultSet);
      }
      finally
      {
        resultSet.close();
      }
      return ctx;
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException("Unexpected SQL Exception");
      ne.setRootCause(sqle);
      throw ne;
    }
  }
}
