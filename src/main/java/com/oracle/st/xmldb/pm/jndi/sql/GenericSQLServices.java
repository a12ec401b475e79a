package com.oracle.st.xmldb.pm.jndi.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;
import oracle.xdb.XMLType;

/**
 * Runs the SQLCache statements over one connection. Each statement text is prepared once and kept
 * until close(), which also releases the LOBs handed to this object. The connection itself is
 * never closed here: it belongs to whoever opened it.
 */
public class GenericSQLServices
{
  private OracleConnection connection;
  private Hashtable statements = new Hashtable();
  private Vector temporaryLobs = new Vector();
  private Vector inputStreams = new Vector();

  /**
   * Uses the server-side default connection of the session this code runs in.
   */
  public GenericSQLServices() throws SQLException
  {
    this(new OracleDriver().defaultConnection());
  }

  public GenericSQLServices(OracleConnection connection)
  {
    this.connection = connection;
  }

  public OracleConnection getDatabaseConnection()
  {
    return connection;
  }

  /**
   * key is the statement text itself (an SQLCache constant).
   */
  public OraclePreparedStatement getPreparedStatement(String key) throws SQLException
  {
    OraclePreparedStatement statement = (OraclePreparedStatement) statements.get(key);
    if (statement == null)
    {
      statement = (OraclePreparedStatement) connection.prepareStatement(key);
      statements.put(key, statement);
    }
    return statement;
  }

  /**
   * A text kept as a plain prepared statement is prepared again as a call and replaces it.
   */
  public OracleCallableStatement getCallableStatement(String key) throws SQLException
  {
    Object statement = statements.get(key);
    if (statement instanceof OracleCallableStatement)
    {
      return (OracleCallableStatement) statement;
    }
    if (statement != null)
    {
      ((OraclePreparedStatement) statement).close();
    }
    OracleCallableStatement callable = (OracleCallableStatement) connection.prepareCall(key);
    statements.put(key, callable);
    return callable;
  }

  /**
   * Runs a call whose result, at 1, is an XMLType. Any other binds must already be set.
   */
  public XMLType executeCallableStatement(String key) throws SQLException
  {
    OracleCallableStatement statement = getCallableStatement(key);
    statement.registerOutParameter(1, OracleTypes.OPAQUE, "SYS.XMLTYPE");
    statement.execute();
    return (XMLType) statement.getObject(1);
  }

  /**
   * Copies the stream into a new temporary BLOB, which close() frees. The stream is read to its
   * end but not closed.
   */
  public BLOB readInputStream(InputStream is) throws SQLException, IOException
  {
    BLOB blob = BLOB.createTemporary(connection, true, BLOB.DURATION_SESSION);
    temporaryLobs.add(blob);
    OutputStream os = blob.setBinaryStream(0L);
    byte[] buffer = new byte[32768];
    int read;
    while ((read = is.read(buffer)) != -1)
    {
      os.write(buffer, 0, read);
    }
    os.close();
    return blob;
  }

  /**
   * Keeps a BLOB that is being read, so that close() closes it.
   */
  public void addInputStream(BLOB blob)
  {
    inputStreams.add(blob);
  }

  public void setPrintMode(int mode) throws SQLException
  {
    OracleCallableStatement statement = getCallableStatement(SQLCache.SET_PRINT_MODE);
    statement.setInt(1, mode);
    statement.execute();
  }

  public void commit() throws SQLException
  {
    connection.commit();
  }

  /**
   * Closes the kept statements and BLOBs and frees the temporary ones. Statements asked for later
   * are prepared again.
   */
  public void close() throws SQLException
  {
    Enumeration kept = statements.elements();
    while (kept.hasMoreElements())
    {
      ((OraclePreparedStatement) kept.nextElement()).close();
    }
    statements.clear();

    for (int i = 0; i < inputStreams.size(); i++)
    {
      BLOB blob = (BLOB) inputStreams.get(i);
      if (blob.isOpen())
      {
        blob.close();
      }
    }
    inputStreams.clear();

    for (int i = 0; i < temporaryLobs.size(); i++)
    {
      ((BLOB) temporaryLobs.get(i)).freeTemporary();
    }
    temporaryLobs.clear();
  }
}
