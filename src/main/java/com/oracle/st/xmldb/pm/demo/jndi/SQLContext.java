package com.oracle.st.xmldb.pm.demo.jndi;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import oracle.sql.BFILE;
import oracle.xdb.XMLType;
import oracle.xdb.spi.XDBContextFactory;

/**
 *    Common SQL Interface to XML DB Resources.
 *
 *    Provides methods that facilitate the reading and writing of a Resource using
 *    the XML DB JNDI interface to the repository
 *
 *  NOTE: All methods are static.
 *
 **/

public class SQLContext {
        
  /**
   * DEBUG is on by default, so every call prints trace lines to System.out.
   */
  public static boolean DEBUG = true;

  public SQLContext()
  {
    super();
  }
  
  
  /**
   * Builds a fresh initial context on each call, using the JDBC-backed factory, the provider URL
   * "/", and a request for Resource objects.
   */
  public static Context getContext() throws NamingException
  {
      if (DEBUG) System.out.println("SQLInterface.getContext() : Entered Method.");
      String XDB_CONTEXT_FACTORY = "com.oracle.st.xmldb.pm.jndi.jdbc.JDBCContextFactoryImpl";
      String XDB_PROVIDER_URL    = "/";
      
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, XDB_CONTEXT_FACTORY);
      env.put(Context.PROVIDER_URL, XDB_PROVIDER_URL);
      env.put(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
    
      Context context = NamingManager.getInitialContext(env);
      if (DEBUG) System.out.println("Initial Context is a " + context.getClass().getName());
      return context;
  }

  
  /**
   * @param name input parameter of type String
   * @return out parameter of type XmlType
   */
  public static XMLType lookup(String name) throws SQLException
  {
    try {
      if (DEBUG) System.out.println("SQLContext.lookup() : Entering method.");

      // This cast throws ClassCastException if the factory returns another type. The lookup gives a
      // file or a folder, so the resource is taken as a JNDIResource.
      JNDIInitialContext context = (JNDIInitialContext)getContext();
    
      JNDIResource resource = (JNDIResource)context.lookup(name);
      context.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);          
        
      if (DEBUG) System.out.println("SQLContext.lookup() : Resource is a " + resource.getClass().getName());
        
      XMLType result = resource.getXMLType();
       
      // When the lookup returns the initial context itself, only its SQL service provider is
      // closed. Otherwise the context is closed.
      if (context.equals(resource))
        context.getSQLServiceProvider().close();
      else
        context.close();
        
      if (DEBUG) System.out.println("SQLContext.lookup() : Processing Complete.");
      return result;
    } catch (NamingException ne) {
      ne.printStackTrace(System.out);
      // The NamingException is printed and replaced by a SQLException that has no message or
      // cause.
      throw new SQLException();
    }
      
  }
    

  public static XMLType lookupDirectory(String name) throws SQLException
  {
    try {
      if (DEBUG) System.out.println("SQLContext.lookupDirectory() : Entering method.");
      JNDIInitialContext context = (JNDIInitialContext)getContext();
      // The return type is set just for this lookup and removed right after it, so later calls on
      // the context do not carry it.
      context.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);

      JNDIContext resource = (JNDIContext)context.lookup(name);
      context.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);          
      // The directory listing must be appended before getXMLType reads the resource.
      resource.appendDirectoryListing();
        
      if (DEBUG) System.out.println("SQLOperations.lookupDirectory() : Resource is a " + resource.getClass().getName());
      XMLType result = resource.getXMLType();
      if (context.equals(resource))
        context.getSQLServiceProvider().close();
      else
        context.close();
        
      if (DEBUG) System.out.println("SQLContext.lookupDirectory() : Processing Complete.");
      return result;
    } catch (NamingException ne) {
      ne.printStackTrace(System.out);
      throw new SQLException();
    }
  }

  /**
   * @param name input parameter of type String
   * @param content input parameter of type BFILE
   */
  public static void bind(String name, BFILE content) throws NamingException, SQLException 
  {
    if (DEBUG) System.out.println("SQLContext.lookup() : Entering method.");
    JNDIInitialContext context = (JNDIInitialContext)getContext();
    content.openFile();
    try
    {
      context.bind(name, content.getBinaryStream());
    }
    finally
    {
      content.close();
      context.close();
    }
  }

}
