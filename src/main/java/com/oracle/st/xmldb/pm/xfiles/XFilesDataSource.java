/*
 * Builds one JNDIInitialContext from an environment naming the JDBC context factory, the root "/"
 * and the given connection, and answers every lookup through it. Resource lookups switch the
 * context's RETURN_OBJECT_TYPE to resources for that one call, while getResourceContent looks up
 * with the default and expects a binary document. commit and close pass straight to the context.
 */
package com.oracle.st.xmldb.pm.xfiles;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import oracle.jdbc.OracleConnection;
import oracle.xdb.dom.XDBBinaryDocument;
import oracle.xdb.spi.XDBContextFactory;

/**
 * The repository as the servlets see it: a JDBC-flavour initial context on "/" over the request's
 * connection.
 */
public class XFilesDataSource
{
  private JNDIInitialContext initialContext;

  public XFilesDataSource(OracleConnection connection) throws NamingException
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, JNDIInitialContext.JDBC_CONTEXT_FACTORY);
    env.put(Context.PROVIDER_URL, "/");
    env.put(JNDIInitialContext.DATABASE_CONNECTION, connection);
    // The cast requires the configured factory to return a JNDIInitialContext; any other context
    // fails here with a ClassCastException.
    initialContext = (JNDIInitialContext)NamingManager.getInitialContext(env);
  }

  public JNDIInitialContext getInitialContext()
  {
    return initialContext;
  }

  /**
   * The resource at path. With includeContents a folder also carries its directory listing.
   */
  public JNDIResource getResourceDocument(String path, boolean includeContents) throws NamingException
  {
    JNDIResource res = lookupResource(path);
    // Files ignore includeContents; only a JNDIContext gets a listing.
    if (includeContents && res instanceof JNDIContext)
    {
      ((JNDIContext)res).appendDirectoryListing();
    }
    return res;
  }

  /**
   * The resource at path with its version history appended.
   */
  public JNDIResource getVersionedResource(String path) throws NamingException
  {
    JNDIResource res = lookupResource(path);
    res.appendVersionHistory();
    return res;
  }

  /**
   * The content of the file at path, or null when path names no file.
   */
  public InputStream getResourceContent(String path) throws NamingException
  {
    // Looked up without RETURN_OBJECT_TYPE set, unlike lookupResource, so the result is cast to
    // the binary document type.
    XDBBinaryDocument content = (XDBBinaryDocument)initialContext.lookup(path);
    if (content == null)
    {
      return null;
    }
    try
    {
      return content.getStream();
    }
    catch (SQLException sqle)
    {
      // The SQLException is wrapped so callers see only NamingException, with the original kept as
      // root cause.
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  public void commit() throws NamingException
  {
    initialContext.commit();
  }

  public void close() throws NamingException
  {
    initialContext.close();
  }

  private JNDIResource lookupResource(String path) throws NamingException
  {
    // Set just for this lookup and removed in finally, even when lookup throws, so later
    // getResourceContent lookups still get the default return type.
    initialContext.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
    try
    {
      return (JNDIResource)initialContext.lookup(path);
    }
    finally
    {
      initialContext.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
    }
  }
}
