/*
 * Builds the OCI-side JNDI initial context. The provider URL becomes the root name, and a new
 * GenericSQLServices is stored in the caller's environment under SQL_MANAGER. An
 * XDBResourceContext built from that environment is then wrapped in OCIInitialContextImpl.
 */
package com.oracle.st.xmldb.pm.jndi.oci;

import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.xdb.spi.XDBResourceContext;

public class OCIContextFactoryImpl implements InitialContextFactory
{
  public static boolean DEBUG = true;
  
  public Context getInitialContext (Hashtable environment) throws NamingException
  {
    String root = (String) environment.get(Context.PROVIDER_URL);
    try
    {
      GenericSQLServices sqlManager = new GenericSQLServices();
      // Stored before the XDBResourceContext is constructed, so the table it receives already
      // holds the entry; the caller's own Hashtable is changed.
      environment.put ("SQL_MANAGER", sqlManager);
      XDBResourceContext xdbContext = new XDBResourceContext(environment);
      return new OCIInitialContextImpl(root, xdbContext);
    } catch (SQLException sqle)
    {
      NamingException ne = new NamingException("Unexpected SQL Exception");
      ne.setRootCause(sqle);
      throw ne;
    }
  }
}
