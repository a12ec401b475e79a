package com.oracle.st.xmldb.pm.jndi.shared;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.NUMBER;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBBinaryDocument;
import oracle.xdb.spi.XDBContextFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Shared implementation of resource and folder operations for the JNDI layer. Each operation runs
 * a statement looked up by key in SQLCache through the initial context. Any SQLException is
 * rethrown as a NamingException carrying it as root cause, so callers only handle naming errors.
 */
public abstract class ResourceContextImpl extends ResourceImpl
{
  // *********************************************************************
  // *                           Constructors                            *
  // *********************************************************************
  protected ResourceContextImpl(String resourcePath, JNDIInitialContext
          initialContext) throws NamingException
  {
    super(resourcePath, initialContext);
  }

  protected ResourceContextImpl(String resourcePath) throws NamingException
  {
    super(resourcePath);
  }

  /**
   * Locks the Resource at the specified path
   *
   * @param  path  path of the resource to lock
   * @throws  NamingException
   */
  protected void lockImpl(String path) throws NamingException {
    if (DocumentImpl.DEBUG){
      System.out.println("ResourceImpl.lockImpl(): Path = " + path);
    }

    try
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.LOCK_RESOURCE);
      // Index 1 is an output and the path goes in at 2. The indexes must match the placeholders of
      // the LOCK_RESOURCE statement text, and the output value is not read here.
      statement.registerOutParameter(1, Types.VARCHAR); 
      statement.setString(2, path);
      
      executeStatement(statement, path);      
    } 
    catch (SQLException sqle)
    {
      // Every SQLException becomes the same generic message, and the database error survives only
      // as the root cause.
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }      
  }

  /**
   * Unlocks the Resource at the specified path
   *
   * @param  path  the path of the Resource to unlock
   * @throws  NamingException
   */
  protected void unlockImpl(String path) throws NamingException
  {
    if (DocumentImpl.DEBUG){
      System.out.println("ResourceImpl.unlockImpl(): Path = " + path);
    }
    
    try 
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.UNLOCK_RESOURCE);
      // The path is bound twice, at 1 and 3, with the output between them at 2. Leaving any of the
      // three unset makes JDBC reject the call.
      statement.setString(1, path);
      statement.registerOutParameter(2, Types.VARCHAR);
      statement.setString(3, path);

      executeStatement(statement, path);
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Enable Versioning on the Resource at the specified path
   *
   * @param  path  the path of the Resource to version enable
   * @throws  NamingException
   */
  protected void makeVersionedImpl(String path) throws NamingException
  {
    if (DocumentImpl.DEBUG){
      System.out.println("ResourceImpl.makeVersionedImpl(): Path = " + path);
    }

    try 
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.MAKE_VERSIONED);
      statement.setString(2, path);
      // The BINARY output at index 1 must be registered before execution even though its value is
      // never read.
      statement.registerOutParameter(1, Types.BINARY);

      executeStatement(statement, path);
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * CheckOut a Resource at the specified path
   *
   * @param  path  the path of the Resource to checkOut
   * @throws  NamingException
   */
  protected void checkOutResourceImpl(String path) throws NamingException
  {
     try
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.CHECKOUT_RESOURCE);
      
      if (DocumentImpl.DEBUG)
        System.out.println("SQLManager.checkOutResource(): Path = " + path);

      statement.setString(1, path);

      executeStatement(statement, path);
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Checkin the Resource at the specified path
   *
   * @param  path  the path of the Resource to checkIn
   * @throws  NamingException
   */
  protected void checkInResourceImpl(String path) throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.checkInResource(): Path = " + path);

    try
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.CHECKIN_RESOURCE);
      // Same parameter layout as makeVersionedImpl, with the output at 1 and the path at 2.
      statement.setString(2, path);
      statement.registerOutParameter(1, Types.BINARY);

      executeStatement(statement, path);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

 /**
  * Append Contents of an Container
  *
  * @param  bindings NamingEnumeration listing the folder contents
  */
  protected void appendDirectoryListingImpl(NamingEnumeration bindings)
          throws NamingException
  {
    // Each call appends another DirectoryContents element under the document element.
    getDocumentElement().appendChild(getDirectoryListingElement(bindings));
  }

  private Element getDirectoryListingElement(NamingEnumeration bindings)
          throws NamingException
  {
    Element directoryContentsElement=
          createXFilesElement("DirectoryContents");
    appendNamingEnumeration(directoryContentsElement, bindings);

    return directoryContentsElement;
  }

  /**
   * Gets availableACL's
   *
   * @return the available ACLs
   * @throws  NamingException
   */
  protected NamingEnumeration getAvailableACLsImpl() throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.getAvailableAcls(): " +
            "Entered Method ");

    OraclePreparedStatement statement =
            getPreparedStatement(SQLCache.GET_AVAILABLE_ACLS);
    return createNamingEnumeration(statement);
  }

  /**
   * Add (XMLize) The Selected Resources
   *
   * @param selectedItemList list of selected Resources
   * @throws  NamingException
   */
  protected NamingEnumeration getSelectedResourcesImpl(
          NodeList selectedItemList) throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.getSelectedItems(): Adding 'selectedItems' to Resource.");

    // Each item must be an Element whose first child is a Text node holding a resource path.
    // Anything else fails with a ClassCastException or NullPointerException. An empty list gives
    // an empty enumeration.
    Vector nameList = new Vector();
    for (int i=0; i < selectedItemList.getLength(); i++){
      Element element = (Element) selectedItemList.item(i);
      Text text = (Text) element.getFirstChild();
      String targetPath = text.getData();
      if (DocumentImpl.DEBUG){
        System.out.println("ResourceImpl.addSelectedItemList(): " +
          "CurrentPath [" + i + "] value is: " + targetPath);
      }
      
      // The return type is set only around the lookup so that it yields a JNDIResource. It is
      // removed again, also when the lookup fails, so later lookups on the shared context get
      // their default object type.
      initialContext.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE,
              XDBContextFactory.RETURN_TYPE_RESOURCE);
      JNDIResource childResource;
      try
      {
        childResource = (JNDIResource)
            initialContext.lookup(targetPath);
      }
      finally
      {
        initialContext.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
      }
      // Each binding is keyed by the resource's link name, not by the path it was looked up with.
      Binding binding = new Binding(childResource.getLinkName(),
              childResource);
      nameList.add(binding);
    }
    
    return new XDBNamingEnumeration(nameList);
  }

  /**
   * Get Writeable Folders
   *
   * @return the writeable folders
   * @throws  NamingException
   */
  protected NamingEnumeration getWriteableFoldersImpl() throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.getWriteableFolders(): " +
            "Entered Method ");

    OraclePreparedStatement statement =
            getPreparedStatement(SQLCache.GET_WRITEABLE_FOLDERS);
    return createNamingEnumeration(statement);
  }

  /**
   * Obtain the username that the Context is currently connected with
   *
   * @return the username
   * @throws  NamingException
   */
  protected String getConnectedUsernameImpl() throws NamingException
  {
    try
    {
      return initialContext.getSQLServiceProvider().getDatabaseConnection().
          getUserName();
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Creates the Public Folder for the currently connected user
   *
   * @throws  NamingException
   */
  protected void createPublicFolderImpl() throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.createPublicFolder(): User = " +
              initialContext.getConnectedUsername());

    OracleCallableStatement statement =
            getCallableStatement(SQLCache.CREATE_PUBLIC_FOLDER);
    // No parameters are bound here, and the public folder path is passed to executeStatement as
    // the path of the operation.
    executeStatement(statement, initialContext.getPublicFolderPath());
  }

  /**
   * Creates the Folder Tree at the specified path
   *
   * @param path the path of the Folder Tree to create
   * @throws  NamingException
   */
  protected void createFolderTreeImpl(String path) throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("SQLManager.createFolderTree(): path = " +
              path);

     try
    {
      OracleCallableStatement statement =
              getCallableStatement(SQLCache.CREATE_FOLDER_TREE);
      statement.setString(1, path);
      
      executeStatement(statement, path);
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Sets the ACL of a Resource
   *
   * @param  sourcePath      path of the resource to set
   * @param  aclPath path of the ACL to apply to the source
   * @throws  NamingException
   */
  protected void setACLImpl(String sourcePath, String aclPath)
          throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.setACL(): " +
            "SourcePath = " + sourcePath +
            ". ACL Path = " + aclPath);
      try
    {
      OracleCallableStatement statement =
              getCallableStatement(SQLCache.SET_ACL);
      statement.setString(1, sourcePath);
      statement.setString(2, aclPath);

      executeStatement(statement, sourcePath);      
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

 /**
  * Moves a Resource from one folder to another
  *
  * @param  sourcePath path of the resource to move
  * @param  targetFolderPath path of the target folder
  * @throws  NamingException
  */
  protected void moveResourceImpl(String sourcePath, String targetFolderPath)
          throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.moveResource(): Path = " +
              sourcePath);

    // The resource name is the text after the last '/', so "/home/U/a.xml" gives "a.xml". With no
    // '/', lastIndexOf returns -1 and the whole path is used.
    String targetResourceName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);

    try 
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.MOVE_RESOURCE);
      // The source path is bound at both 1 and 4. The target folder and the name are passed
      // separately rather than as one joined path.
      statement.setString(1, sourcePath);
      statement.setString(2, targetFolderPath);
      statement.setString(3, targetResourceName);
      statement.setString(4, sourcePath);

      executeStatement(statement, sourcePath);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
    	ne.setRootCause(sqle);
      throw ne;
    }
  }

 /**
  * Copy a Resource from one folder to another
  *
  * @param   sourcePath path of the resource to copy
  * @param   targetFolderPath path of the target folder
  * @param   isRecursive whether folder contents are copied as well
  * @throws   NamingException
  */
  protected void copyResourceImpl(String sourcePath, String targetFolderPath,
          boolean isRecursive) throws NamingException
  {
    try 
    {
	    if (DocumentImpl.DEBUG)
	      System.out.println("ResourceImpl.copyResource(): Path = " +
	              sourcePath);
    
      // The lookup must return the resource, not its content, so that isFolder can be checked. The
      // setting is removed right after, also when the lookup fails, so the second lookup below
      // returns the document instead.
      initialContext.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE,
             XDBContextFactory.RETURN_TYPE_RESOURCE);
      JNDIResource res;
      try
      {
        res = (JNDIResource) initialContext.lookup(sourcePath);
      }
      finally
      {
        initialContext.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
      }
    
      // Every folder takes this branch; its children are copied only when isRecursive is set.
      if (res.isFolder())
      {          
        // The new folder keeps the source folder's name under the target, so copying "/a/b" to
        // "/c" creates "/c/b".
        String newFolderPath = targetFolderPath + "/" +
                sourcePath.substring(sourcePath.lastIndexOf("/") + 1);

        JNDIContext newFolder = initialContext.createFolder(newFolderPath, null);

        if (DocumentImpl.DEBUG)
          System.out.println("ResourceImpl.copyResource(): Found a Folder.");
        
        // The listing is of the source folder, named by its full path. Each child is copied into
        // the new folder by calling back through the initial context with the same recursion flag,
        // so nested folders are copied the same way.
        NamingEnumeration list = null;
        try
        {
          if (isRecursive)
          {
            list = newFolder.list(sourcePath);
            while (list.hasMore()) {
              NameClassPair nc = (NameClassPair) list.next();
              String name = nc.getName();
              String childPath = sourcePath + "/" + name;
              initialContext.copyResource(childPath, newFolderPath, isRecursive);
            }
          }
        }
        finally
        {
          if (list != null)
          {
            list.close();
          }
          newFolder.close();
        }
        
        // Returning here keeps a folder from also being copied as a document below.
        return;
      }
      
      // Without the return-type setting this lookup gives the stored document, which must be an
      // XDBBinaryDocument. Its stream is bound under the same file name in the target folder.
      XDBBinaryDocument content = (XDBBinaryDocument) initialContext.lookup(sourcePath);
      String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1); 
      initialContext.bind(targetFolderPath + "/" + filename, content.getStream());
    }
	  catch (SQLException sqle)
	  {
		  // A permission failure and a locked resource are both reported as NoPermissionException
		  // naming the source path. Any other error code becomes the generic naming error.
		  if (sqle.getErrorCode() == SQLCache.NO_PERMISSIONS)
		  {
      			NoPermissionException npe=
                		new NoPermissionException(sourcePath);
       		npe.setRootCause(sqle);
       		throw npe;
		  }
      if (sqle.getErrorCode() == SQLCache.RESOURCE_LOCKED)
      {
            NoPermissionException npe=
                          new NoPermissionException(sourcePath);
         npe.setRootCause(sqle);
         throw npe;
      }
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;		  
	  }
  }

  /**
   * Link a Resource into a folder to another
   *
   * @param  sourcePath path of the resource to link
   * @param  targetFolderPath path of the target folder
   * @throws  NamingException
   */
  protected void linkResourceImpl(String sourcePath, String targetFolderPath)
          throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.linkResource(): Path = " +
              sourcePath);

      String targetResourceName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);

    try
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.LINK_RESOURCE);
      // Unlike move and publish, the link call takes no second copy of the source path, only
      // source, target folder and name.
      statement.setString(1, sourcePath);
      statement.setString(2, targetFolderPath);
      statement.setString(3, targetResourceName);

      executeStatement(statement, sourcePath);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Publishes a resource into a folder
   *
   * @param  sourcePath path of the resource to publish
   * @param  targetFolderPath path of the target folder
   * @throws  NamingException
   */
  protected void publishResourceImpl(String sourcePath, String targetFolderPath)
          throws NamingException
  {
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.publishResource(): Path = " + sourcePath);

    String targetResourceName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);

    try
    {
      OracleCallableStatement statement = getCallableStatement(SQLCache.PUBLISH_RESOURCE);
      // Same four-parameter layout as moveResourceImpl, with the source path at 1 and 4.
      statement.setString(1, sourcePath);
      statement.setString(2, targetFolderPath);
      statement.setString(3, targetResourceName);
      statement.setString(4, sourcePath);

      executeStatement(statement, sourcePath);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * Creates a Folder
   *
   * @param  targetPath targetPath for folder creation
   * @param  folderDescription used to create the initial comment
   * @throws  NamingException
   */
  protected JNDIContext createFolderImpl(String targetPath, String folderDescription)
          throws NamingException
  {
    JNDIContext newFolder = (JNDIContext)
          initialContext.createSubcontext(targetPath);
    if (DocumentImpl.DEBUG)
      System.out.println("ResourceImpl.createFolder() : created resource " +
              targetPath);

    // With a description the folder is saved and closed before it is returned, so the caller gets
    // a closed context. Without one it is returned open.
    if (folderDescription != null)
    {
      newFolder.setComment(folderDescription);
      newFolder.save();
      newFolder.close();

      if (DocumentImpl.DEBUG)
        System.out.println("ResourceImpl.CreateFolder() : added Description  for " +
                targetPath);
    }

    return(newFolder);
   }

  protected String getPublicFolderPathImpl() throws NamingException
  {
    // For connected user U this gives "/home/PUBLIC/U", while the home folder below is "/home/U".
    return("/home/PUBLIC/" + initialContext.getConnectedUsername());
  }

  protected String getHomeFolderPathImpl() throws NamingException
  {
    return("/home/" + initialContext.getConnectedUsername());
  }

  protected String getSharedFoldersPathImpl() throws NamingException
  {
    // With the home folder "/home/U" this gives "/home/U/mySharedFolders".
    return(initialContext.getHomeFolderPath() + "/mySharedFolders");
  }

 /**
  * GetFolderPermissions
  *
  * @param  sqlInterface - the connection
  * @throws  NamingException
  */
  protected Element getFolderPermissionsElement(GenericSQLServices sqlInterface)
          throws NamingException
  {
    try 
    {
      // The statement comes from the given service interface rather than the initial context, but
      // it is still run through executeStatement.
      OracleCallableStatement statement= sqlInterface.getCallableStatement(SQLCache.GET_FOLDER_PERMISSIONS);

      statement.setString(2, getResourcePath());
      statement.registerOutParameter(1, java.sql.Types.NUMERIC);

      executeStatement(statement, getResourcePath());

      NUMBER result = statement.getNUMBER(1);
      String textValue;

      // Only a result of 1 means write access. Any other value, including 0, is reported as read.
      if (result.intValue() == 1)
        textValue = "write";
      else
        textValue = "read";

      Element permissions =
              createXFilesElement("folderPermissions", textValue);

      return(permissions);
    } 
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  // ---------------------------------------------------------------------
  // -                  Protected methods and Wrappers                   -
  // ---------------------------------------------------------------------
  protected OracleCallableStatement getCallableStatementImpl(String statementID)
          throws NamingException
  {
    // Fetches the statement directly from the SQL service provider. The getCallableStatement
    // wrapper below goes through the initial context instead, and the operations above all use the
    // wrappers.
    try
    {
      return(initialContext.getSQLServiceProvider().
              getCallableStatement(statementID));
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  protected OraclePreparedStatement getPreparedStatementImpl(String statementID)
          throws NamingException
  {
    try
    {
      return(initialContext.getSQLServiceProvider().
              getPreparedStatement(statementID));
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  protected XMLType executeCallableStatementImpl(String statementID)
          throws NamingException
  {
    try
    {
      return(initialContext.getSQLServiceProvider().
              executeCallableStatement(statementID));
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  protected OracleCallableStatement getCallableStatement(String key)
          throws NamingException
  {
    return(initialContext.getCallableStatement(key));
  }

  protected OraclePreparedStatement getPreparedStatement(String key)
          throws NamingException
  {
    return(initialContext.getPreparedStatement(key));
  }

  protected XMLType executeCallableStatement(String statementId)
          throws NamingException
  {
    return(initialContext.executeCallableStatement(statementId));
  }

	protected void commitImpl() throws NamingException {
    try {
      // Commits the connection of the SQL service provider. None of the operations above commit on
      // their own.
      initialContext.getSQLServiceProvider().commit();
    } catch( SQLException e )
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(e);
      throw ne;
    }
	}

}
