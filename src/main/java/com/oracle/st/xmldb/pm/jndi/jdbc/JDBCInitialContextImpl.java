/*
 * Root of a JDBC-backed context tree. The constructor registers the object as its own initial
 * context. Every repository operation here forwards to the matching inherited Impl method with its
 * arguments unchanged: locking, versioning, moving, copying, linking, ACLs, folder creation,
 * statement lookup and commit. The class adds only a reference count, which decides when close()
 * really releases the context.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.xdb.XMLType;

import org.w3c.dom.NodeList;

public class JDBCInitialContextImpl extends JDBCContextImpl implements JNDIInitialContext
{
  /**
   * Number of extra holders added through useContext(), starting at zero for the opener. Example:
   * open, then two useContext() calls (count 2), then three close() calls give 1, 0 and -1, and
   * only the third one releases.
   */
  private int referenceCount = 0;
  
  /**
   * Hands the name, environment and result set to JDBCContextImpl, then registers this same object
   * as the initial context, so it serves both as the root folder context and as the
   * JNDIInitialContext.
   */
  public JDBCInitialContextImpl (String name, Hashtable env, String connectedUsername, OracleResultSet  resultSet) throws NamingException
  {
    super(name, env, resultSet);
    this.setInitialContext (this);   
  }

  
  /**
   * Returns the same instance, not a new one. Every caller that takes it here must later call
   * close() once, or the count never falls below zero and the release never happens.
   */
  public JNDIInitialContext useContext() 
  {
    referenceCount++;
    return this;
  }
  
  /**
   * Every call decrements the count. Only once the count drops below zero, when the holder that
   * opened the context and each useContext() caller have closed it, do super.close() and
   * closeImpl() run.
   */
  public void close() throws NamingException
  {
    referenceCount--;
    if (referenceCount < 0)
    {
      super.close();
      closeImpl();
    }
  }

  
  /**
   * Fetches whatever the environment holds under the key SQL_MANAGER and casts it to
   * GenericSQLServices; a value of another type raises ClassCastException at this cast.
   */
  public GenericSQLServices getSQLServiceProvider() throws NamingException
  {
    return (GenericSQLServices) this.getEnvironment().get ("SQL_MANAGER");
  }
  

  /**
   * This and each method that follows pass their arguments straight through; any path checks or
   * database work happen in the inherited Impl method.
   */
  public void lock (String sourcePath) throws NamingException 
  {
    this.lockImpl(sourcePath);
  }

  public void unlock (String sourcePath) throws NamingException 
  {
    this.unlockImpl(sourcePath);
  }

  public void makeVersioned (String sourcePath) throws NamingException 
  {
    this.makeVersionedImpl(sourcePath);
  }


  public void checkOutResource (String sourcePath) throws NamingException 
  {
    this.checkOutResourceImpl(sourcePath);
  }

  public void checkInResource (String sourcePath) throws NamingException 
  {
    this.checkInResourceImpl(sourcePath);
  }

  public void moveResource (String sourcePath, String targetFolderPath) throws NamingException 
  {
    this.moveResourceImpl(sourcePath, targetFolderPath);
  }

  public void copyResource (String sourcePath, String targetFolderPath, boolean isRecursive) throws NamingException 
  {
    this.copyResourceImpl(sourcePath, targetFolderPath, isRecursive);
  }
  
  public void linkResource (String sourcePath, String targetFolderPath) throws NamingException
  {
    this.linkResourceImpl (sourcePath, targetFolderPath);
  }
  
  public void setACL (String sourcePath, String aclPath) throws NamingException
  {
    this.setACLImpl (sourcePath, aclPath);
  }
  
  public void publishResource (String sourcePath, String targetFolderPath) throws NamingException
  {
    this.publishResourceImpl(sourcePath, targetFolderPath);
  }
  
  public JNDIContext createFolder (String folderPath, String folderDescription) throws NamingException
  {
    return this.createFolderImpl (folderPath, folderDescription);
  }

  public void createPublicFolder() throws NamingException
  {
    this.createPublicFolderImpl();
  }  

  public void createFolderTree (String folderPath) throws NamingException
  {
    this.createFolderTreeImpl (folderPath);
  }  
  
  public String getConnectedUsername() throws NamingException
  {
    return this.getConnectedUsernameImpl();
  }
  
  public String getPublicFolderPath() throws NamingException
  {
    return this.getPublicFolderPathImpl();
  }

  public String getHomeFolderPath() throws NamingException
  {
    return this.getHomeFolderPathImpl();
  }

  public String getSharedFoldersPath() throws NamingException
  {
    return this.getSharedFoldersPathImpl();
  } 
  
  public NamingEnumeration getSelectedResources (NodeList selectedItemsList) throws NamingException
  {
    return this.getSelectedResourcesImpl (selectedItemsList);
  }

  public NamingEnumeration getWriteableFolders () throws NamingException
  {
    return this.getWriteableFoldersImpl();
  }

  public NamingEnumeration getAvailableACLs () throws NamingException
  {
    return this.getAvailableACLsImpl();
  }

  public OracleCallableStatement getCallableStatement (String statementKey) throws NamingException
  {
    return this.getCallableStatementImpl (statementKey);
  }

  public OraclePreparedStatement getPreparedStatement (String statementKey) throws NamingException
  {
    return this.getPreparedStatementImpl (statementKey);
  }
  
  public XMLType executeCallableStatement (String statementKey) throws NamingException
  {
    return this.executeCallableStatementImpl (statementKey);
  }

  public void commit () throws NamingException
  {
    this.commitImpl();
  }
}
