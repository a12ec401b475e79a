/*
 * Entry point of the JNDI layer, adding path-based repository operations, folder and user lookups,
 * and SQL access. Its lock, unlock, versioning, check-in and check-out, move, copy, link and
 * publish methods take explicit paths. The inherited JNDIResource forms of the same names act on
 * the resource itself. SQL statements are fetched and run by key, and commit is explicit.
 */
package com.oracle.st.xmldb.pm.jndi;

import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.xdb.XMLType;

import org.w3c.dom.NodeList;

public interface JNDIInitialContext extends JNDIContext {

  /**
   * Interface fields are implicitly public, static and final, so these two keys are constants even
   * without final.
   */
  public static String SQL_MANAGER = "SQL_MANAGER";
  public static String DATABASE_CONNECTION = "DATABASE_CONNECTION";  
  /**
   * Fully qualified factory class names are kept as strings, so neither class is referenced at
   * compile time.
   */
  public final static String JDBC_CONTEXT_FACTORY = "com.oracle.st.xmldb.pm.jndi.jdbc.JDBCContextFactoryImpl";
  public final static String OCI_CONTEXT_FACTORY = "com.oracle.st.xmldb.pm.jndi.oci.OCIContextFactoryImpl";

  public void lock(String pathToLock) throws NamingException;
  public void unlock(String pathToUnlock) throws NamingException;
  public void makeVersioned(String pathToVersion) throws NamingException;
  public void checkOutResource(String pathToCheckOut) throws NamingException;
  public void checkInResource(String pathToCheckIn) throws NamingException;
  public void moveResource(String sourcePath, String destinationPath) throws NamingException;
  public void copyResource(String sourcePath, String destinationPath, boolean isRecursive) throws NamingException;
  public void linkResource(String sourcePath, String destinationPath) throws NamingException;
  public void setACL(String pathForACL, String aclName) throws NamingException;
  /**
   * sourcePath is the resource to publish, and destinationPath the folder it is published into.
   */
  public void publishResource(String sourcePath, String destinationPath) throws NamingException;
  public void createPublicFolder() throws NamingException;
  public void createFolderTree(String path) throws NamingException;
  
  public String getConnectedUsername() throws NamingException;
  public String getPublicFolderPath() throws NamingException;
  public String getHomeFolderPath() throws NamingException;
  public String getSharedFoldersPath() throws NamingException;
  
  public JNDIInitialContext useContext();
  
  public JNDIContext createFolder(String path, String folderName) throws NamingException;
  /**
   * Takes a DOM NodeList of selected items and returns an enumeration, whereas
   * appendSelectedResources on JNDIResource takes the same argument and returns nothing.
   */
  public NamingEnumeration getSelectedResources(NodeList selectedItemList) throws NamingException;
  public NamingEnumeration getWriteableFolders() throws NamingException;
  public NamingEnumeration getAvailableACLs() throws NamingException;
  
  public GenericSQLServices getSQLServiceProvider() throws NamingException;
  public void commit() throws NamingException;
  /**
   * Statements are looked up by a string key, not by SQL text.
   */
  public OracleCallableStatement getCallableStatement(String statementKey)  throws NamingException;
  public OraclePreparedStatement getPreparedStatement(String statementKey)  throws NamingException;
  public XMLType executeCallableStatement(String statementKey) throws NamingException;
}
