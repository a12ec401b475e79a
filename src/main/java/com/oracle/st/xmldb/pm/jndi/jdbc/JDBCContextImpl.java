/*
 * Exposes a database-backed folder as a JNDI context. Each string-named operation normalizes the
 * name, fills a cached prepared or callable statement and runs it, while the Name-based overloads
 * throw NotImplementedException. Lookups return either folder and file resource objects or, when
 * no return type is set in the environment, the stored bytes as a binary document. The environment
 * table is passed on to folders found by lookup and changed in place, which createSubcontext
 * relies on for a temporary setting. SQL and I/O failures become NamingException with the cause
 * attached, and listing and content reads turn lock or permission error codes into
 * NoPermissionException.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.DocumentImpl;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;
import com.oracle.st.xmldb.pm.jndi.shared.XDBNamingEnumeration;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.xdb.dom.XDBBinaryDocument;
import oracle.xdb.spi.XDBContextFactory;

/**
 * Statement creation and execution, name normalization, the resource path and the initial context
 * are not declared here and come from JDBCResourceImpl or its ancestors; this class adds the
 * naming operations on top.
 */
public class JDBCContextImpl extends JDBCResourceImpl implements JNDIContext
{
    /**
     * Held by reference, not copied, so folders built by lookupResource get this same table and a
     * change made through one context is seen by all of them.
     */
    private Hashtable environment;
  
    /**
     * Both constructors read the SQL service object from the "SQL_MANAGER" entry to build the
     * folder-permissions element appended to the resource status, so the environment must carry
     * that entry before any context is made.
     */
    protected JDBCContextImpl(String path, Hashtable env, OracleResultSet resultSet) throws NamingException
    {
        super(path, (GenericSQLServices)env.get("SQL_MANAGER"), resultSet);
        environment = env;
        getResourceStatus().appendChild(getFolderPermissionsElement((GenericSQLServices)env.get("SQL_MANAGER")));
    }

    public JDBCContextImpl(String path, Hashtable env, JNDIInitialContext initialContext, OracleResultSet resultSet) throws NamingException
    {
        super(path, initialContext, resultSet);
        environment = env;
        getResourceStatus().appendChild(getFolderPermissionsElement((GenericSQLServices)env.get("SQL_MANAGER")));
    }

    public Object lookup(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * The order of cases is: a null name returns the initial context. With RETURN_OBJECT_TYPE set
     * to the resource type, a name matching this context's own path returns this, and any other
     * name is looked up as a resource. Any other return type is not implemented, and with no
     * return type the stored content comes back as a binary document.
     */
    public Object lookup(String name) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContextImpl.lookup(String)  : Name = "+name);
      
      if (name == null)
      {
        return initialContext;
      }
      
      name = normalizeName(name);
      // Read from the shared table on every call, so a value set through another context sharing
      // it changes what this lookup returns.
      String returnType = (String)environment.get(XDBContextFactory.RETURN_OBJECT_TYPE);
      
      if (returnType != null)
      {
        if (returnType.equals(XDBContextFactory.RETURN_TYPE_RESOURCE))
        {
          // The match is case-insensitive and made against the normalized name, so a folder's own
          // path returns this object without running a query.
          if (name.equalsIgnoreCase(getResourcePath()))
          {
            if (DocumentImpl.DEBUG) System.out.println("JDBCContextImpl.lookup(String)  : Matched "+getResourcePath());
            return this;
          }
          else
          {
            return lookupResource(name);
          }
        }
        else
        {
          throw new NotImplementedException();
        }
      }
      else
      {
        return getContent(name);
      }
    }
  
    /**
     * Runs the path or resource-id lookup and builds the object from the first row. Column 5 holds
     * the container flag: "TRUE" in any case gives a folder context sharing this environment, and
     * anything else gives a plain resource. When no row is found, the result set is closed and
     * NameNotFoundException is thrown.
     */
    private JNDIResource lookupResource(String name) throws NamingException
    {
      try
      {
        JDBCResourceImpl xdbResource = null;
  
        OraclePreparedStatement statement;
        
        // Support /sys/oid/<resid> as well as filename. Need to change the PreparedStatement we execute
        // if request was for /sys/oid/<resid>
        if (name.indexOf("/sys/oid/") == 0)
        {
          // The id is whatever follows the last slash; for example "/sys/oid/ABC123" queries with
          // "ABC123".
          String resid = name.substring(name.lastIndexOf('/') + 1);
          statement = initialContext.getPreparedStatement(SQLCache.LOOKUP_BY_RESID);
          statement.setString(1, resid);
        }
        else
        {
          statement = initialContext.getPreparedStatement(SQLCache.LOOKUP);
          statement.setString(1, name);
        }
        
        OracleResultSet resultSet = executeQuery(statement, name); 
        
        if (resultSet.next() == false)
        {
          if (DocumentImpl.DEBUG) System.out.println("JDBCContext.lookupResource(String)  : No Match for "+name);
          resultSet.close();
          throw new NameNotFoundException(name);
        }
        
        String isContainer = resultSet.getString(5);
        
        if (isContainer.equalsIgnoreCase("TRUE"))
        {
          if (DocumentImpl.DEBUG) System.out.println("JDBContext.lookupResource() : Found a Folder");
          
          xdbResource = new JDBCContextImpl(name, getEnvironment(), initialContext, resultSet);
          xdbResource.setInitialContext(initialContext);
        }
        else
        {
          if (DocumentImpl.DEBUG) System.out.println("JDBContext.lookupResource() : Found a File");
          xdbResource = new JDBCResourceImpl(name, initialContext, resultSet);
        }
        
        // Closed only after the constructor has read the current row, because both resource types
        // are built from that row.
        resultSet.close();
        return xdbResource;
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }

    public void bind(Name name, Object obj) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * validateBindObject limits obj to a BLOB or an InputStream. A stream is copied into a new
     * BLOB by the SQL service provider before the call, and a BLOB is bound as it is. I/O failures
     * while copying and SQL failures both surface as NamingException.
     */
    public void bind(String name, Object obj) throws NamingException
	{
      validateBindObject(obj);

      name = normalizeName(name);
      BLOB newContent = null;
      
      try
      {
        if (obj instanceof InputStream)
        {
          InputStream is = (InputStream)obj;
          newContent = initialContext.getSQLServiceProvider().readInputStream(is);
        }
        
        if (obj instanceof BLOB)
        {
          newContent = (BLOB)obj;
        }
            
        // Parameter 1 is registered as a VARCHAR out value, which shifts the name and content to
        // positions 2 and 3; the out value is not read after execution.
        OracleCallableStatement bind = getCallableStatement(SQLCache.BIND);
        bind.registerOutParameter(1, Types.VARCHAR);
        bind.setString(2, name);
        bind.setBLOB(3, newContent);
        executeStatement(bind, name);
      }
      catch (java.io.IOException io)
      {
        NamingException ne = new NamingException("Unexpected IOException Encountered");
        ne.setRootCause(io);
        throw ne;
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * Same flow as bind(String, Object), but the REBIND statement takes the name and content at
     * positions 1 and 2 and has no out parameter.
     */
    public void rebind(String name, Object obj) throws NamingException
    {
      validateBindObject(obj);
      
      name = normalizeName(name);
      BLOB newContent = null;
      
      try
      {
        if (obj instanceof InputStream)
        {
          InputStream is = (InputStream)obj;
          newContent = initialContext.getSQLServiceProvider().readInputStream(is);
        }
        
        if (obj instanceof BLOB)
        {
          newContent = (BLOB)obj;
        }
            
        OracleCallableStatement rebind = getCallableStatement(SQLCache.REBIND);
        rebind.setString(1, name);
        rebind.setBLOB(2, newContent);
        executeStatement(rebind, name);
      }
      catch (java.io.IOException io)
      {
        NamingException ne = new NamingException("Unexpected IOException Encountered");
        ne.setRootCause(io);
        throw ne;
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }   
    }

    public void unbind(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * Names judged protected by isProtectedResource are refused with NoPermissionException before
     * any SQL runs; otherwise the UNBIND statement is run with the normalized path alone.
     */
    public void unbind(String name) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.unbind(name) : Unbinding Subcontext : "+name);
      
      name = normalizeName(name);
      if (isProtectedResource(name))
      {
        throw new NoPermissionException("Unbind not supported for "+name);
      }
      
      try
      {
        OraclePreparedStatement unbind = getPreparedStatement(SQLCache.UNBIND);
        unbind.setString(1, name);
        executeStatement(unbind, name);
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }
    
    /**
     * Applies the same protected-name check as unbind(String), then runs the UNBIND_RECURSIVE
     * statement with the normalized path.
     */
    public void unbind(String name, boolean isRecursive) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.unbind(name,isRecursive) : Unbinding Subcontext : "+name);
      
      name = normalizeName(name);
      if (isProtectedResource(name))
      {
        throw new NoPermissionException("Unbind not supported for "+name);
      }
      
      try
      {
        OraclePreparedStatement unbind = getPreparedStatement(SQLCache.UNBIND_RECURSIVE);
        unbind.setString(1, name);
        executeStatement(unbind, name);
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }    

    public void rename(Name oldName, Name newName) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * The new name is split at its last slash into a parent folder and a leaf name, and both are
     * passed with the old path to RENAME. For example, "/home/docs/b.xml" gives parent
     * "/home/docs" and leaf "b.xml", and "/b.xml" gives an empty parent and leaf "b.xml".
     */
    public void rename(String oldName, String newName) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.rename() : Renaming : "+oldName+" to "+newName);
      
      oldName = normalizeName(oldName);
      newName = normalizeName(newName);

      int index = newName.lastIndexOf("/");
      String parentFolder = newName.substring(0,index);
      newName = newName.substring(index+1);
      
      try
      {
        OracleCallableStatement rename = getCallableStatement(SQLCache.RENAME);
        rename.setString(1, oldName);
        rename.setString(2, parentFolder);
        rename.setString(3, newName);
        
        executeStatement(rename, oldName);
      } 
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * Lists this context's own folder by passing its resource path to list(String).
     */
    public NamingEnumeration list() throws NamingException
    {
      return list(getResourcePath());
    }

    /**
     * Column 1 of each row is a full path, and only the part after its last slash is kept as the
     * entry name, with a null class name. For example, "/home/docs/a.xml" becomes "a.xml". Entries
     * keep the query's row order, and an empty folder gives an empty enumeration.
     */
    public NamingEnumeration list(String name) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.list() : Processing "+name);
      
      name = normalizeName(name);
      Vector nameList = new Vector();
      
      try
      {
        OraclePreparedStatement list = getPreparedStatement(SQLCache.LIST);
        list.setString(1, name);
        OracleResultSet resultSet = executeQuery(list, name);

        while (resultSet.next())
        {
          String path = resultSet.getString(1);
          
          if (DocumentImpl.DEBUG) System.out.println("JDBCContext.list() : Found "+path);
   
          NameClassPair ncp = new NameClassPair(path.substring(path.lastIndexOf("/") + 1), null);
          nameList.add(ncp);
        }
        resultSet.close();
      }
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }      

      return new XDBNamingEnumeration(nameList);
    }
       
    public NamingEnumeration listBindings(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * Lists the bindings of this context's own folder by passing its resource path to
     * listBindings(String).
     */
    public NamingEnumeration listBindings() throws NamingException
    {
      return listBindings(getResourcePath());
    }

    /**
     * createNamingEnumeration builds the result from the filled statement. A RESOURCE_LOCKED or
     * NO_PERMISSIONS error code from the driver becomes NoPermissionException naming the path, and
     * any other SQL error becomes a plain NamingException.
     */
    public NamingEnumeration listBindings(String name) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.listBindings() : Processing "+name);

      name = normalizeName(name);

      try
      {
        OraclePreparedStatement listBindings = getPreparedStatement(SQLCache.LIST_BINDINGS);
        listBindings.setString(1, name);
        return createNamingEnumeration(listBindings);
      }
      catch (SQLException sqle)
      {
        if (sqle.getErrorCode() == SQLCache.RESOURCE_LOCKED)
        {
          NoPermissionException npe = new NoPermissionException(name);
          npe.setRootCause(sqle);
          throw npe;
        }

        if (sqle.getErrorCode() == SQLCache.NO_PERMISSIONS)
        {
          NoPermissionException npe = new NoPermissionException(name);
          npe.setRootCause(sqle);
          throw npe;
        }
        
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }

    public void destroySubcontext(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public void destroySubcontext(String name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public Context createSubcontext(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * The CREATE_SUBCONTEXT call reports success as a string in out parameter 1, and "FALSE" in
     * any case fails with a NamingException. On success the new folder is fetched through lookup
     * while the resource return type is set, so a context comes back instead of content.
     */
    public Context createSubcontext(String name) throws NamingException
	{
      if (DocumentImpl.DEBUG) System.out.println("JDBCContext.createSubcontext() : Creating Subcontext : "+name);
      
      name = normalizeName(name);
      try
      {
        OracleCallableStatement createSubcontext = getCallableStatement(SQLCache.CREATE_SUBCONTEXT);
        createSubcontext.registerOutParameter(1, Types.VARCHAR);
        createSubcontext.setString(2, name);
        executeStatement(createSubcontext, name);
        String result = createSubcontext.getString(1);
        if (result.equalsIgnoreCase("FALSE"))
        {
          throw new NamingException("Create Folder Failed");
        }
        
        // Need to invoke lookup with RETURN_OBJECT_TYPE so we send back folder as opposed to its content
        Object returnType = this.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
        Context newFolderCtx;
        try
        {
          // With the resource return type set, a folder path other than this context's own goes to
          // lookupResource, which builds a JDBCContextImpl when the row marks a container; the
          // cast relies on that.
          newFolderCtx = (Context)lookup(name);
        }
        finally
        {
          // Puts back the RETURN_OBJECT_TYPE the caller had set, if any, also when lookup throws.
          if (returnType != null)
          {
            addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, returnType);
          }
          else
          {
            removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
          }
        }
        return newFolderCtx;
      } 
      catch (SQLException sqle)
      {
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      }
    }

    public Object lookupLink(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public Object lookupLink(String name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public NameParser getNameParser(String name) throws NamingException
    {
      throw new NotImplementedException();
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
      throw new NotImplementedException();
    }

    public String composeName(String name, String prefix) throws NamingException
   {
     throw new NotImplementedException();
   }
        
    /**
     * The old entry is removed first so its value can be returned, and null is returned when there
     * was none. A null propVal makes Hashtable.put throw NullPointerException after the old value
     * has already been removed.
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
      Object oldValue = removeFromEnvironment(propName);
      environment.put(propName, propVal);
      return oldValue;
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
      return environment.remove(propName);
    }

    /**
     * Returns the live table, so changes made by callers affect this context and every context
     * sharing the table.
     */
    public Hashtable getEnvironment() throws NamingException
    {
      return environment;
    }

    /**
     * Defers to the resource superclass; no environment-specific cleanup happens here.
     */
    public void close() throws NamingException
    {
      super.close();
    }
    
    public String getNameInNamespace() throws NamingException
    {
      throw new NotImplementedException();
    }

    /**
     * The normalized name fills all three placeholders. When several rows come back, the last one
     * decides the result, and a null BLOB gives empty content. No rows gives null.
     */
    private XDBBinaryDocument getContent(String name) throws NamingException
    {
      name = normalizeName(name);
      
      // Columns: 1 = content, 2 = content type, 3 = modification date
      try
      {
        XDBBinaryDocument binaryContent = null;
        
        // A SQLException while preparing or filling the statement reaches the outer handler, which
        // maps lock and permission codes. A SQLException from running the query or reading rows is
        // caught by the inner handler and always becomes a plain NamingException.
        OraclePreparedStatement lookupContent = getPreparedStatement(SQLCache.LOOKUP_CONTENT);
        lookupContent.setString(1, name);
        lookupContent.setString(2, name);
        lookupContent.setString(3, name);
        try
        {
          OracleResultSet resultSet = executeQuery(lookupContent, name);
          BLOB blob = null;
          while (resultSet.next())
          {
            blob = resultSet.getBLOB(1);
            if (blob != null)
            {
              binaryContent = new JDBCBinaryDocumentImpl(blob,resultSet.getString(2),resultSet.getString(3));
              // The same BLOB is registered with the SQL service provider through addInputStream
              // and kept by the document for getStream and close.
              initialContext.getSQLServiceProvider().addInputStream(blob);
            } else
            {
              // A null BLOB gives a plain XDBBinaryDocument over a zero-length stream, so the
              // caller gets empty content instead of null; that row's content type and date are
              // not kept.
              byte[] emptyArray = new byte[0];
              ByteArrayInputStream bis = new ByteArrayInputStream(emptyArray);
              binaryContent = new XDBBinaryDocument();
              binaryContent.setStream(bis);
            }
          }
          resultSet.close();
          return binaryContent;
        } catch (SQLException sqle)
        {
          NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
          ne.setRootCause(sqle);
          throw ne;
        }
      } catch (SQLException sqle)
      {
        if (sqle.getErrorCode() == SQLCache.RESOURCE_LOCKED)
        {
          NoPermissionException npe = new NoPermissionException(name);
          npe.setRootCause(sqle);
          throw npe;
        }
        if (sqle.getErrorCode() == SQLCache.NO_PERMISSIONS)
        {
          NoPermissionException npe = new NoPermissionException(name);
          npe.setRootCause(sqle);
          throw npe;
        } 
        NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
        ne.setRootCause(sqle);
        throw ne;
      } catch (java.io.IOException ioe)
      {
        NamingException ne = new NamingException("Unexpected IOException Encountered");
        ne.setRootCause(ioe);
        throw ne;
      }
    }
    
    /**
     * Lists the bindings of this folder's own path and passes that enumeration to
     * appendDirectoryListingImpl.
     */
    public void appendDirectoryListing() throws NamingException
    {
      appendDirectoryListingImpl(listBindings(getResourcePath()));
    }    
   
    /**
     * Accepts only a BLOB or an InputStream, the two kinds bind and rebind know how to turn into
     * content; any other object gives NotImplementedException carrying its class name.
     */
    private void validateBindObject(Object dataSource) throws NamingException
    {
      if (dataSource instanceof BLOB)
      {
        return;
      }
      
      if (dataSource instanceof InputStream)
      {
        return;
      }
      
      throw new NotImplementedException(dataSource.getClass().getName());
    }
}
