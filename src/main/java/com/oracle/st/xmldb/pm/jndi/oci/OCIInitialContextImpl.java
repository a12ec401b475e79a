/*
 * Root of the OCI context tree over an XDBResourceContext. OCIContextFactoryImpl creates it, and
 * it registers itself as its own initial context. It exposes repository operations by forwarding
 * each to the matching inherited Impl method: locking, versioning, moving, copying, linking, ACLs,
 * folders, version history, statements and commit. A reference count lets several users share one
 * instance: useContext() adds a holder, and close() releases the base context only after the last
 * one.
 */
package com.oracle.st.xmldb.pm.jndi.oci;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.xdb.XMLType;
import oracle.xdb.spi.XDBResourceContext;

import org.w3c.dom.NodeList;

public class OCIInitialContextImpl extends OCIContextImpl implements JNDIInitialContext
{
  /**
   * Holders beyond the opener, zero after construction. With one useContext() call, the first
   * close() leaves 0 and the second drops the count to -1 and closes.
   */
  private int referenceCount = 0;
  
  /**
   * After super(), sets this object as the initial context, so the wrappers that its lookups and
   * listings create carry a reference back to this root.
   */
  public OCIInitialContextImpl (String name, XDBResourceContext root) throws NamingException
  {
    super(name, root);
    this.setInitialContext(this);    
  }

  /**
   * Always throws NotImplementedException, whatever the arguments; contexts come from
   * OCIContextFactoryImpl instead.
   */
  public XDBResourceContext getInitialContext(String name, Hashtable env) throws NamingException
  {
    throw new NotImplementedException();
  }
  
  /**
   * Returns this same instance; each caller owes one matching close().
   */
  public JNDIInitialContext useContext() 
  {
    referenceCount++;
    return this;
  }
  
  /**
   * Declares no checked exception, unlike the JDBC variant. Each call decrements the count, and
   * super.close() runs only once the count drops below zero, when the holder that opened the
   * context and each useContext() caller have closed it.
   */
  public void close()
  {
    referenceCount--;
    if (referenceCount < 0)
    {
      super.close();
    }
  }  
  
  /**
   * Reads the SQL_MANAGER entry from the base context's environment and casts it.
   * OCIContextFactoryImpl puts a GenericSQLServices under that key in the table it passes to
   * XDBResourceContext.
   */
  public GenericSQLServices getSQLServiceProvider() throws NamingException
  {
    return (GenericSQLServices) this.getEnvironment().get ("SQL_MANAGER");
  }
  

  /**
   * This and each method that follows pass their arguments unchanged to the inherited Impl
   * methods; any path checks or database work happen there.
   */
  public void lock (String sourcePath) throws NamingException 
  {
    this.lockImpl(sourcePath);
  }

  public void unlock(String sourcePath) throws NamingException 
  {
    this.unlockImpl(sourcePath);
  }

  public void makeVersioned(String sourcePath) throws NamingException 
  {
    this.makeVersionedImpl(sourcePath);
  }


  public void checkOutResource(String sourcePath) throws NamingException 
  {
    this.checkOutResourceImpl(sourcePath);
  }

  public void checkInResource(String sourcePath) throws NamingException 
  {
    this.checkInResourceImpl(sourcePath);
  }

  public void moveResource(String sourcePath, String targetFolderPath) throws NamingException 
  {
    this.moveResourceImpl(sourcePath, targetFolderPath);
  }

  public void copyResource(String sourcePath, String targetFolderPath, boolean isRecursive) throws NamingException 
  {
    this.copyResourceImpl(sourcePath, targetFolderPath, isRecursive);
  }
  
  public void linkResource (String sourcePath, String targetFolderPath) throws NamingException
  {
    this.linkResourceImpl (sourcePath, targetFolderPath);
  }
  
  public void setACL(String sourcePath, String aclPath) throws NamingException
  {
    this.setACLImpl (sourcePath, aclPath);
  }
  
  public void publishResource(String sourcePath, String targetFolderPath) throws NamingException
  {
    this.publishResourceImpl(sourcePath, targetFolderPath);
  }
  
  public JNDIContext createFolder(String folderPath, String folderDescription) throws NamingException
  {
    return this.createFolderImpl (folderPath, folderDescription);
  }
 
  public String getConnectedUsername() throws NamingException
  {
    return this.getConnectedUsernameImpl();
  }
  
  public void createPublicFolder() throws NamingException
  {
    this.createPublicFolderImpl();
  }  

  public void createFolderTree(String folderPath) throws NamingException
  {
    this.createFolderTreeImpl (folderPath);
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
  
  /**
   * Takes no path; which resource's history is listed is left to getVersionHistoryImpl.
   */
  public NamingEnumeration getVersionHistory() throws NamingException
  {
    return this.getVersionHistoryImpl();
  }  
  
  public NamingEnumeration getSelectedResources (NodeList selectedItemsList) throws NamingException
  {
    return this.getSelectedResourcesImpl (selectedItemsList);
  }

  public NamingEnumeration getWriteableFolders() throws NamingException
  {
    return this.getWriteableFoldersImpl();
  }

  public NamingEnumeration getAvailableACLs() throws NamingException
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
  
  /**
   * Unlike the two get methods above, which return a statement, this one yields an XMLType value
   * for the given key.
   */
  public XMLType executeCallableStatement (String statementKey) throws NamingException
  {
    return this.executeCallableStatementImpl (statementKey);
  }

  public void commit() throws NamingException
  {
    this.commitImpl();
  }
}
