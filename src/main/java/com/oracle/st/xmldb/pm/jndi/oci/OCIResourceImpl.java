package com.oracle.st.xmldb.pm.jndi.oci;

import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.DocumentImpl;
import com.oracle.st.xmldb.pm.jndi.shared.ResourceContextImpl;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.RAW;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;
import oracle.xdb.spi.XDBResource;
import oracle.xdb.spi.XDBResourceContext;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Resource implementation that represents its content and properties through an
 * underlying XDBResource obtained over OCI.
 */
public class OCIResourceImpl extends ResourceContextImpl implements JNDIResource {
  /**
   * Underlying XDBResource Object used to create this OCIResourceImpl.
   */
  protected XDBResource xdbResource;

  /**
   * Creates a new OCIResourceImpl with a given name, using an existing XDBResource
   * object and the supplied initial context.
   *
   * @param resourceName
   * @param ociResource
   * @param initialContext
   * @throws NamingException
   */
  public OCIResourceImpl(String resourceName, XDBResource ociResource, JNDIInitialContext initialContext) throws NamingException {
    super(resourceName, initialContext);


    // Assigned before the debug line and appendExtendedProperties, since both read the underlying
    // resource through getBaseResource().
    this.xdbResource = ociResource;

    
    // DEBUG defaults to true in DocumentImpl, so this line prints on every construction unless the
    // flag is turned off.
    if( DocumentImpl.DEBUG )
       System.out.println("OCIResource(name,xdbResource,initialContext) : BaseResource = " + getDisplayName());
    
    // This must come after xdbResource is assigned, because the recorded status includes
    // getSize(), which reads the underlying resource.
    appendExtendedProperties(this.initialContext.getSQLServiceProvider());
    
  }
  
  /**
   * Creates a new OCIResourceImpl from an XDBResourceContext, which is used as the
   * underlying resource. The SQL manager is taken from the context's environment
   * entry "SQL_MANAGER".
   *
   * @param resourceName
   * @param ociInitialContext
   * @throws NamingException
   */
  protected OCIResourceImpl(String resourceName, XDBResourceContext ociInitialContext) throws NamingException {
    // No initial context is passed to super here. The SQL manager comes from the context's
    // environment instead.
    super(resourceName);

    // The context itself becomes the underlying resource, so getBaseResource(), save() and close()
    // on this object act on the context.
    this.xdbResource = ociInitialContext;
    
    // A missing entry would leave sqlManager null, and appendExtendedProperties would then fail
    // with a NullPointerException at getPreparedStatement. An entry of another type fails this
    // cast with ClassCastException.
    GenericSQLServices sqlManager = (GenericSQLServices) (ociInitialContext.getEnvironment().get("SQL_MANAGER"));

    appendExtendedProperties(sqlManager);
    
  }
  
  /**
   * This internal method, is used to return the reference to the underlying XDBResource.
   *
   * This method performs some limited debug output, and should be invoked instead of the
   * direct use of the 'xdbResource' member variable.
   *
   * @return BaseResource
   */
  protected XDBResource getBaseResource() {
    // Debug output is suppressed for OCIInitialContextImpl instances; only ordinary resources are
    // traced.
    if ( !( this instanceof OCIInitialContextImpl ) ) {
      if( DocumentImpl.DEBUG )
        System.out.println("OCIResourceImpl.getBaseResource() : DisplayName = " + this.xdbResource.getDisplayName() +
                           ". Base document is an instance of " + xdbResource.getClass().getName());
    }
    return this.xdbResource;
  }

  /**
   * Looks up the resource ID and checked-out state of this resource and records
   * them, together with the resource size, as the resource status.
   * 
   * @param sqlManager
   * @throws NamingException
   */
  public void appendExtendedProperties(GenericSQLServices sqlManager) throws NamingException {
      try {
        OraclePreparedStatement statement = sqlManager.getPreparedStatement(SQLCache.LOOKUP_PROPERTIES);
        // The query takes the resource path twice, once for each bind parameter.
        statement.setString(1, getResourcePath());
        statement.setString(2, getResourcePath());
  
        OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
        
        RAW resourceID = null;
        boolean isCheckedOut = false;
        
        // Only the last row's values are kept. If no row matches, resourceID stays null and
        // isCheckedOut stays false, and that is the status recorded.
        while (resultSet.next() ) {
          resourceID = resultSet.getRAW(1);
          // Only a value of exactly 1 counts as checked out. Any other number is treated as not
          // checked out.
          isCheckedOut = resultSet.getNUMBER(2).intValue() == 1;
        }

        resultSet.close();
        
        // Set the resource Status, and notes the size of the resource.
        setResourceStatus(resourceID, getSize(), isCheckedOut);
      } catch (SQLException e) {
        // The SQLException is wrapped with its root cause so that callers only ever see
        // NamingException.
        NamingException ne = new NamingException("Unexpected Exception Encountered: " + e.getMessage());
        ne.setRootCause(e);
        
        throw ne;
      }
  }

  /**
   * This is the document that every DOM method inherited from DocumentImpl forwards to.
   */
  public XDBDocument getBaseDocument() {
    return getBaseResource();
  }

  public void save() throws NamingException {
    getBaseResource().save();
  }
  
  public XMLType getXMLType() throws NamingException {
    try {
      GenericSQLServices sqlManager =  initialContext.getSQLServiceProvider();
  
      Connection connection = sqlManager.getDatabaseConnection();
  
      // The connection belongs to the SQL manager and is not closed here, because the returned
      // XMLType depends on it.
      return new XMLType(connection, getBaseResource());
    } catch ( SQLException e ) {
      NamingException ne = new NamingException("Unexpected Exception Encountered: " + e.getMessage());
      ne.setRootCause(e);
      
      throw ne;
    }
  }
  
  public XMLDocument getXMLDocument() throws NamingException {
     // Use getXMLDocument(boolean) to get a parsed document; this form goes through
     // throwNotYetImplemented.
     return (XMLDocument) throwNotYetImplemented();
  }

  /**
   * Gets the ACL on the resource.
   */
  public String getACL() {
    return getBaseResource().getACL();
  }

  /**
   * Gets the name of the author of the resource.
   */
  public String getAuthor() {
    return getBaseResource().getAuthor();
  }

  /**
   * Gets the character set of the resource.
   */
  public String getCharacterSet() {
    return getBaseResource().getCharacterSet();
  }

  /**
   * Gets the comment contained in the resource.
   */
  public String getComment() {
    return getBaseResource().getComment();
  }

  /**
   * Gets the content of this resource.
   * 
   * @return A binary stream of content.
   */
  public InputStream getContentBinary() {
    return getBaseResource().getContentBinary();
  }

  /**
   * Gets the MIME content-type of the content of the resource
   */
  public String getContentType() {
    return getBaseResource().getContentType();
  }

  /**
   * Gets the creation date of the resource.
   */
  public Timestamp getCreationDate() {
    return getBaseResource().getCreationDate();
  }

  /**
   * Gets the name of the user who created the resource.
   */
  public String getCreator() {
    return getBaseResource().getCreator();
  }
  
  /**
   * Returns the display name of the resource.
   */
  public String getDisplayName() {
    return getBaseResource().getDisplayName();
  }

  /**
   * Gets the language of the resource.
   */
  public String getLanguage() {
    return getBaseResource().getLanguage();
  }

  /**
   * Gets the name of the user who last modified the resource.
   */
  public String getLastModifier() {
    return getBaseResource().getLastModifier();
  }

  /**
   * Gets the last modification date of the resource.
   */
  public Timestamp getModificationDate() {
    return getBaseResource().getModificationDate();
  }
  
  /**
   * Gets the name of the owner of the resource.
   */
  public String getOwner() {
    return getBaseResource().getOwner();
  }

  /**
   * Gets the user ID of the resource owner.
   */
  public long getOwnerId() {
    return getBaseResource().getOwnerId();
  }
  
  /**
   * Gets the schema element attached to the resource.
   */
  public String getSchemaElement() {
    return getBaseResource().getSchemaElement();
  }

  /**
   * Gets the size of the resource.
   */
  public int getSize() {
    return getBaseResource().getSize();
  }

  /**
   * Gets the version ID of the resource.
   */
  public int getVersionId() {
    return getBaseResource().getVersionId();
  }

  /**
   * Indicates whether a resource is a folder.
   */
  public boolean isFolder() {
    return getBaseResource().isFolder();
  }

  
  /**
   * Sets the ACL on the resource.
   * 
   * @exception InvalidAttributeValueException
   */
  public void setACL(String aclName) throws InvalidAttributeValueException {
    getBaseResource().setACL(aclName);
  }

  /**
   * Sets the name of the author of the resource.
   * 
   * @param authorName
   *          Author of the resource.
   * 
   * @exception InvalidAttributeValueException
   */
  public void setAuthor(String authorName) throws InvalidAttributeValueException {
    getBaseResource().setAuthor(authorName);
  }

  /**
   * Sets the character-set of the resource.
   * 
   * @exception InvalidAttributeValueException
   */
  public void setCharacterSet(String characterSet) throws InvalidAttributeValueException {
    getBaseResource().setCharacterSet(characterSet);
  }

  /**
   * Sets the comment for the resource.
   * 
   * @exception InvalidAttributeValueException
   */
  public void setComment(String comment) throws InvalidAttributeValueException {
    getBaseResource().setComment(comment);
  }

  /**
   * Sets the content in the resource.
   * 
   * @param content
   *          Content to be updated.
   * @exception InvalidAttributeValueException
   * @exception OperationNotSupportedException
   */
  public void setContent(Object content) throws InvalidAttributeValueException, OperationNotSupportedException {
    getBaseResource().setContent(content);
  }

  /**
   * Sets the MIME type of the content.
   * 
   * @param contentType
   *          MIME type of the resource's content
   * @exception InvalidAttributeValueException
   * @see #getContentType() getContentType
   */
  public void setContentType(String contentType) throws InvalidAttributeValueException {
    getBaseResource().setContentType(contentType);

  }

  /**
   * Sets the creation date of the resource
   */
  public void setCreationDate(Timestamp creationDate) throws InvalidAttributeValueException {
    getBaseResource().setCreationDate(creationDate);
  }

  /**
   * Sets the name of the creator of the resource
   */
  public void setCreator(String creatorName) throws InvalidAttributeValueException {
    getBaseResource().setCreator(creatorName);
  }

  /**
   * Sets the display name for the resource.
   * 
   * @exception InvalidAttributeValueException
   */
  public void setDisplayName(String displayName) throws InvalidAttributeValueException {
    getBaseResource().setDisplayName(displayName);
  }

  /**
   * Sets the language of the resource.
   */
  public void setLanguage(String languageName) throws InvalidAttributeValueException {
    getBaseResource().setLanguage(languageName);
  }

  /**
   * Sets the name of the user who last modified the resource.
   */
  public void setLastModifier(String lastModifierName) throws InvalidAttributeValueException {
    getBaseResource().setLastModifier(lastModifierName);
  }

  /**
   * Sets the last modification date of the resource.
   */
  public void setModificationDate(Timestamp modificationDate) throws InvalidAttributeValueException {
    getBaseResource().setModificationDate(modificationDate);
  }

  /**
   * Sets the name of the owner of the resource.
   */
  public void setOwner(String ownerName) throws InvalidAttributeValueException {
    getBaseResource().setOwner(ownerName);
  }

  /**
   * Sets the ID of the owner of the resource.
   */
  public void setOwnerId(long ownerId) throws InvalidAttributeValueException {
    getBaseResource().setOwnerId(ownerId);
  }
  
  /**
   * Sets a schema element within the resource.
   */
  public void setSchemaElement(String schemaElement) throws InvalidAttributeValueException {
    getBaseResource().setSchemaElement(schemaElement);
  }

  /**
   * Sets the version ID of the resource.
   */
  public void setVersionId(int versionId) throws InvalidAttributeValueException {
    getBaseResource().setVersionId(versionId);
  }

  /**
   * Closes the underlying resource.
   */
  public void close() {
    // For an object built from a context, this closes the context itself.
    getBaseResource().close();
  }
  
  


  /**
   * Builds a separate DOM by parsing the underlying resource's string form. Edits to the returned
   * document therefore never reach the resource.
   */
  public XMLDocument getXMLDocument(boolean includeContents) throws NamingException {
    String xmlText = getBaseResource().toString();

    StringReader sr = new StringReader(xmlText);

    DOMParser parser = new DOMParser();

    try {
      // Parser errors and warnings are echoed to standard output, in addition to a failed parse
      // surfacing as SAXException.
      parser.setErrorStream(System.out);

      parser.showWarnings(true);

      parser.parse(sr);

      // If the parsing is all right, then get the Document and return it.
      return parser.getDocument();
    } catch (IOException ioe) {
      // Both parse failures become NamingException with the original exception kept as root cause,
      // so callers handle a single exception type.
      NamingException ne = new NamingException("Unexpected IO Exception");
      ne.setRootCause(ioe);
      throw ne;
    } catch (SAXException saxe) {
      NamingException ne = new NamingException("Unexpected SAX Exception");
      ne.setRootCause(saxe);
      throw ne;
    }
  }


  /**
   * The JNDIResource operations from here on forward to the shared implementations inherited from
   * ResourceContextImpl.
   */
  public String getResourceID() {
    return getResourceIDImpl();
  }


  public String getResourcePath() {
    return getResourcePathImpl();
  }


  public String getLinkName() {
    return getLinkNameImpl();
  }


  public void lock() throws NamingException {
   lockImpl();
  }

  public void unlock() throws NamingException {
    unlockImpl();
  }



  public void makeVersioned() throws NamingException {
    makeVersionedImpl();    
  }

  

  public void checkOutResource() throws NamingException {
    checkOutResourceImpl();    
  }

  public void checkInResource() throws NamingException {
    checkInResourceImpl();    
  }

  
  
  public void copyResource(String destinationPath, boolean isRecursive) throws NamingException {
    copyResourceImpl(destinationPath, isRecursive);
  }

  

  public void moveResource(String destinationPath) throws NamingException  {
    moveResourceImpl(destinationPath);
  }

  

  public void renameResource(String newResourceName) throws NamingException {
    renameResourceImpl(newResourceName);
  }

  public void linkResource(String linkedPath) throws NamingException {
    linkResourceImpl(linkedPath);
  }

  public void publishResource(String publishedPath) throws NamingException {
    publishResourceImpl(publishedPath);
  }

  
  
  public void appendVersionHistory() throws NamingException {
    appendVersionHistoryImpl();
  }  

  public NamingEnumeration getVersionHistory() throws NamingException {
    return getVersionHistoryImpl();
  }

  
  
  public void appendSelectedResources(NodeList nl) throws NamingException {
    appendSelectedResourcesImpl(nl);
  }

  public void appendTargetFolders() throws NamingException {
    appendTargetFoldersImpl();
  }

  public void appendAvailableACLs() throws NamingException {
    appendAvailableACLsImpl();
  }

}
