/*
 * Wraps one looked-up row as a JNDI resource whose state lives in an in-memory DOM. Construction
 * pulls the XMLType, its DOM and the status columns from the row. The typed getters and setters
 * edit that DOM in place, and nothing reaches the database until save writes a stripped copy back
 * by path. Content is queried separately on demand and replaced through the initial context's
 * rebind. The remaining JNDIResource operations forward to the superclass's Impl forms, which hand
 * this path to the initial context.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.DocumentImpl;
import com.oracle.st.xmldb.pm.jndi.shared.ResourceContextImpl;
import com.oracle.st.xmldb.pm.jndi.sql.GenericSQLServices;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Resource implementation over a row of the LOOKUP statements: 1 path, 2 resid, 3 res, 4 content
 * size, 5 container, 6 checked out. Its document is the row's res DOM, and the Resource
 * properties read and write that document's Resource children.
 */
public class JDBCResourceImpl extends ResourceContextImpl implements JNDIResource
{
  /**
   * The pattern has no zone field, so values are read and written in the JVM's default time zone,
   * and parse ignores any text after the milliseconds.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  /**
   * A name's position in this list decides where setProperty inserts a missing element; names
   * absent from the list get index -1.
   */
  private static final List CHILD_ORDER = Arrays.asList(RESOURCE_CHILDREN);

  /**
   * Supplies the prepared statements and the database connection used by save, getXMLType and
   * getContentBinary.
   */
  private GenericSQLServices sqlManager;
  /**
   * After construction this is used only by close.
   */
  private XMLType resourceXML;
  private XDBDocument resourceDocument;

  /**
   * Root-context constructor: there is no initial context yet, so the SQL manager is given.
   */
  protected JDBCResourceImpl(String path, GenericSQLServices sqlManager, OracleResultSet resultSet) throws NamingException
  {
    super(path);
    this.sqlManager = sqlManager;
    readResourceRow(resultSet);
  }

  public JDBCResourceImpl(String path, JNDIInitialContext initialContext, OracleResultSet resultSet) throws NamingException
  {
    super(path, initialContext);
    // Statements and the connection then come from whatever service provider the context returns.
    this.sqlManager = initialContext.getSQLServiceProvider();
    readResourceRow(resultSet);
  }

  /**
   * Column 3 must hold an XMLType whose DOM is an XDBDocument, or the casts fail. Checked out is
   * true only when column 6 holds exactly 1. setResourceStatus runs last because it appends to and
   * snapshots the document just read.
   */
  private void readResourceRow(OracleResultSet resultSet) throws NamingException
  {
    try
    {
      resourceXML = (XMLType) resultSet.getObject(3);
      resourceDocument = (XDBDocument) resourceXML.getDOM();
      if (DocumentImpl.DEBUG) System.out.println("JDBCResourceImpl() : Path = " + getResourcePath());
      setResourceStatus(resultSet.getRAW(2), resultSet.getNUMBER(4).intValue(), resultSet.getNUMBER(6).intValue() == 1);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  public XDBDocument getBaseDocument()
  {
    return resourceDocument;
  }

  /**
   * Stores the changed properties. The xfiles elements added to the document are left out.
   */
  public void save() throws NamingException
  {
    if (DocumentImpl.DEBUG) System.out.println("JDBCResourceImpl.save() : Path = " + getResourcePath());

    // Works on a deep copy so the xfiles elements stay in the live document for later reads; only
    // the copy is stripped and sent.
    XDBDocument copy = new XDBDocument();
    Element root = (Element) copy.importNode(getDocumentElement(), true);
    copy.appendChild(root);
    Node child = root.getFirstChild();
    while (child != null)
    {
      // The next sibling is read before removal because removeChild detaches the child and clears
      // its sibling link.
      Node next = child.getNextSibling();
      // Only direct children of the root are checked; xfiles elements nested deeper are sent as
      // they are.
      if (XFILES_NAMESPACE.equals(child.getNamespaceURI()))
      {
        root.removeChild(child);
      }
      child = next;
    }

    try
    {
      // Parameter 1 is the serialized resource and parameter 2 the path that picks the row. The
      // property snapshot is not retaken here, so isPropertiesUpdated keeps comparing against the
      // values read at construction.
      OraclePreparedStatement statement = sqlManager.getPreparedStatement(SQLCache.UPDATE_RESOURCE);
      statement.setString(1, copy.toString());
      statement.setString(2, getResourcePath());
      executeStatement(statement, getResourcePath());
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  public XMLType getXMLType() throws NamingException
  {
    try
    {
      // Built from the DOM as it stands, including unsaved edits and xfiles elements, not from the
      // stored row.
      return new XMLType(sqlManager.getDatabaseConnection(), getBaseDocument());
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * A separate DOM parsed from this document's text; edits to it never reach the resource. With
   * versionHistory the copy also gets an xfiles:VersionHistory element.
   */
  public XMLDocument getXMLDocument(boolean versionHistory) throws NamingException
  {
    DOMParser parser = new DOMParser();
    try
    {
      // Parser warnings and errors are printed to standard output; malformed text ends in a
      // NamingException wrapping the SAXException.
      parser.setErrorStream(System.out);
      parser.showWarnings(true);
      parser.parse(new StringReader(getBaseDocument().toString()));
    }
    catch (IOException ioe)
    {
      NamingException ne = new NamingException("Unexpected IO Exception");
      ne.setRootCause(ioe);
      throw ne;
    }
    catch (SAXException saxe)
    {
      NamingException ne = new NamingException("Unexpected SAX Exception");
      ne.setRootCause(saxe);
      throw ne;
    }
    XMLDocument document = parser.getDocument();
    if (versionHistory)
    {
      // The history element is created in this resource's document, so it must be imported into
      // the parsed copy before appending. Building it runs one query plus one lookup per version.
      document.getDocumentElement().appendChild(document.importNode(createVersionHistoryElement(), true));
    }
    return document;
  }

  /**
   * The stored content, or null for a folder. The BLOB is kept by the SQL manager until it closes.
   */
  public InputStream getContentBinary()
  {
    // Decided from the Container attribute, so no query runs for a folder.
    if (isFolder())
    {
      return null;
    }
    try
    {
      // The same path is bound to all three placeholders of LOOKUP_CONTENT.
      OraclePreparedStatement statement = sqlManager.getPreparedStatement(SQLCache.LOOKUP_CONTENT);
      statement.setString(1, getResourcePath());
      statement.setString(2, getResourcePath());
      statement.setString(3, getResourcePath());
      OracleResultSet resultSet = (OracleResultSet) statement.executeQuery();
      InputStream content = null;
      // Finding no row or a null BLOB both yield null, the same result as for a folder.
      if (resultSet.next())
      {
        BLOB blob = resultSet.getBLOB(1);
        if (blob != null)
        {
          // Registration comes before the stream is opened, so the BLOB is tracked even if
          // getBinaryStream fails.
          sqlManager.addInputStream(blob);
          content = blob.getBinaryStream();
        }
      }
      resultSet.close();
      return content;
    }
    catch (SQLException sqle)
    {
      // Reported as an unchecked DOMException because this method declares no checked exceptions.
      throw new DOMException(DOMException.INVALID_STATE_ERR, sqle.getMessage());
    }
  }

  /**
   * Replaces the content (a BLOB or an InputStream) through the initial context.
   */
  public void setContent(Object content) throws InvalidAttributeValueException, OperationNotSupportedException
  {
    try
    {
      // Needs initialContext to be set. The size and status held in this object's DOM are not
      // reread afterwards.
      initialContext.rebind(getResourcePath(), content);
    }
    catch (NamingException ne)
    {
      // Every naming failure, permission errors included, surfaces as
      // OperationNotSupportedException with the original as root cause.
      OperationNotSupportedException onse = new OperationNotSupportedException(ne.getMessage());
      onse.setRootCause(ne);
      throw onse;
    }
  }

  /**
   * Releases the row's XMLType; the document stays usable.
   */
  public void close() throws NamingException
  {
    // Unlike closeImpl in the superclass, this leaves the SQL service provider open.
    resourceXML.close();
  }

  // ---------------------------------------------------------------------
  // -                     Resource properties                           -
  // ---------------------------------------------------------------------

  private String getProperty(String name)
  {
    Element element = getResourceElement(name);
    // Returns the text of the first matching child only, untrimmed. It is null when the element is
    // absent and an empty string when the element is present but empty.
    return element == null ? null : element.getTextContent();
  }

  /**
   * A missing element is inserted before the first later Resource child (or the first element of
   * another namespace); null removes the element.
   */
  private void setProperty(String name, String value)
  {
    Element root = getDocumentElement();
    Element element = getResourceElement(name);
    if (value == null)
    {
      if (element != null)
      {
        root.removeChild(element);
      }
      return;
    }
    if (element == null)
    {
      // Example: with CHILD_ORDER a, b, c and only c present, setting b stops at c (index 2 > 1)
      // and inserts before it. A name missing from the list has position -1, so it goes before the
      // first listed resource element. If no element qualifies, next ends null and insertBefore
      // appends at the end.
      int position = CHILD_ORDER.indexOf(name);
      Node next = root.getFirstChild();
      while (next != null)
      {
        // Text and comment nodes are passed over. The first xfiles element also stops the scan, so
        // new properties land before the status element.
        if (next.getNodeType() == Node.ELEMENT_NODE
            && (!RESOURCE_NAMESPACE.equals(next.getNamespaceURI()) || CHILD_ORDER.indexOf(next.getLocalName()) > position))
        {
          break;
        }
        next = next.getNextSibling();
      }
      element = createElementNS(RESOURCE_NAMESPACE, name);
      root.insertBefore(element, next);
    }
    // setTextContent replaces all existing children of the element with a single text node.
    element.setTextContent(value);
  }

  private Timestamp getDateProperty(String name)
  {
    String value = getProperty(name);
    if (value == null)
    {
      return null;
    }
    try
    {
      // Text that fails to parse returns null, the same as a missing element, so callers cannot
      // tell the two apart.
      return new Timestamp(new SimpleDateFormat(DATE_FORMAT).parse(value.trim()).getTime());
    }
    catch (ParseException pe)
    {
      return null;
    }
  }

  private void setDateProperty(String name, Timestamp value)
  {
    // A null date removes the element through setProperty.
    setProperty(name, value == null ? null : new SimpleDateFormat(DATE_FORMAT).format(value));
  }

  private int getIntegerValue(String value)
  {
    // Blank or missing text counts as 0. Non-numeric text throws NumberFormatException, which
    // getSize and getVersionId do not catch.
    return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
  }

  public String getACL()
  {
    return getProperty(ACL_ELEMENT);
  }

  public String getAuthor()
  {
    return getProperty(AUTHOR_ELEMENT);
  }

  public String getCharacterSet()
  {
    return getProperty(CHARACTER_SET_ELEMENT);
  }

  public String getComment()
  {
    return getProperty(COMMENT_ELEMENT);
  }

  public String getContentType()
  {
    return getProperty(CONTENT_TYPE_ELEMENT);
  }

  public Timestamp getCreationDate()
  {
    return getDateProperty(CREATION_DATE_ELEMENT);
  }

  public String getCreator()
  {
    return getProperty(CREATOR_ELEMENT);
  }

  public String getDisplayName()
  {
    return getProperty(DISPLAY_NAME_ELEMENT);
  }

  public String getLanguage()
  {
    return getProperty(LANGUAGE_ELEMENT);
  }

  public String getLastModifier()
  {
    return getProperty(LAST_MODIFIER_ELEMENT);
  }

  public Timestamp getModificationDate()
  {
    return getDateProperty(MODIFICATION_DATE_ELEMENT);
  }

  public String getOwner()
  {
    return getProperty(OWNER_ELEMENT);
  }

  public long getOwnerId()
  {
    String value = getProperty(OWNER_ID_ELEMENT);
    return (value == null || value.trim().length() == 0) ? 0 : Long.parseLong(value.trim());
  }

  public String getSchemaElement()
  {
    return getProperty(SCHEMA_ELEMENT_ELEMENT);
  }

  public int getSize()
  {
    // Read from the resource's own size element, not from the content-size value kept in the
    // xfiles status.
    return getIntegerValue(getProperty(CONTNENT_SIZE_ELEMENT));
  }

  public int getVersionId()
  {
    // getAttribute returns an empty string when VersionID is absent, which counts as 0.
    return getIntegerValue(getDocumentElement().getAttribute("VersionID"));
  }

  public boolean isFolder()
  {
    // Only the text true, in any case, marks a folder; a missing Container attribute means not a
    // folder.
    return "true".equalsIgnoreCase(getDocumentElement().getAttribute("Container"));
  }

  public void setACL(String aclName) throws InvalidAttributeValueException
  {
    setProperty(ACL_ELEMENT, aclName);
  }

  public void setAuthor(String authorName) throws InvalidAttributeValueException
  {
    setProperty(AUTHOR_ELEMENT, authorName);
  }

  public void setCharacterSet(String characterSet) throws InvalidAttributeValueException
  {
    setProperty(CHARACTER_SET_ELEMENT, characterSet);
  }

  public void setComment(String comment) throws InvalidAttributeValueException
  {
    setProperty(COMMENT_ELEMENT, comment);
  }

  public void setContentType(String contentType) throws InvalidAttributeValueException
  {
    setProperty(CONTENT_TYPE_ELEMENT, contentType);
  }

  public void setCreationDate(Timestamp creationDate) throws InvalidAttributeValueException
  {
    setDateProperty(CREATION_DATE_ELEMENT, creationDate);
  }

  public void setCreator(String creatorName) throws InvalidAttributeValueException
  {
    setProperty(CREATOR_ELEMENT, creatorName);
  }

  public void setDisplayName(String displayName) throws InvalidAttributeValueException
  {
    setProperty(DISPLAY_NAME_ELEMENT, displayName);
  }

  public void setLanguage(String languageName) throws InvalidAttributeValueException
  {
    setProperty(LANGUAGE_ELEMENT, languageName);
  }

  public void setLastModifier(String lastModifierName) throws InvalidAttributeValueException
  {
    setProperty(LAST_MODIFIER_ELEMENT, lastModifierName);
  }

  public void setModificationDate(Timestamp modificationDate) throws InvalidAttributeValueException
  {
    setDateProperty(MODIFICATION_DATE_ELEMENT, modificationDate);
  }

  public void setOwner(String ownerName) throws InvalidAttributeValueException
  {
    setProperty(OWNER_ELEMENT, ownerName);
  }

  public void setOwnerId(long ownerId) throws InvalidAttributeValueException
  {
    // The value is never null, so this always writes the element, even for 0.
    setProperty(OWNER_ID_ELEMENT, Long.toString(ownerId));
  }

  public void setSchemaElement(String schemaElement) throws InvalidAttributeValueException
  {
    setProperty(SCHEMA_ELEMENT_ELEMENT, schemaElement);
  }

  public void setVersionId(int versionId) throws InvalidAttributeValueException
  {
    // Unlike the other setters this edits an attribute, so it never inserts or removes an element.
    getDocumentElement().setAttribute("VersionID", Integer.toString(versionId));
  }

  // ---------------------------------------------------------------------
  // -     The JNDIResource operations forward to the shared forms       -
  // ---------------------------------------------------------------------

  public String getResourceID()
  {
    return getResourceIDImpl();
  }

  public String getResourcePath()
  {
    return getResourcePathImpl();
  }

  public String getLinkName()
  {
    return getLinkNameImpl();
  }

  public void lock() throws NamingException
  {
    // Only the path is passed on, so this object's document, and the isLocked answer read from it,
    // is not updated by these operations.
    lockImpl();
  }

  public void unlock() throws NamingException
  {
    unlockImpl();
  }

  public void makeVersioned() throws NamingException
  {
    makeVersionedImpl();
  }

  public void checkOutResource() throws NamingException
  {
    checkOutResourceImpl();
  }

  public void checkInResource() throws NamingException
  {
    checkInResourceImpl();
  }

  public void copyResource(String destinationPath, boolean isRecursive) throws NamingException
  {
    copyResourceImpl(destinationPath, isRecursive);
  }

  public void moveResource(String destinationPath) throws NamingException
  {
    moveResourceImpl(destinationPath);
  }

  public void renameResource(String newResourceName) throws NamingException
  {
    renameResourceImpl(newResourceName);
  }

  public void linkResource(String linkedPath) throws NamingException
  {
    linkResourceImpl(linkedPath);
  }

  public void publishResource(String publishedPath) throws NamingException
  {
    publishResourceImpl(publishedPath);
  }

  public void appendVersionHistory() throws NamingException
  {
    // Each call appends another history element and leaves earlier ones in place; save strips them
    // all.
    appendVersionHistoryImpl();
  }

  public NamingEnumeration getVersionHistory() throws NamingException
  {
    return getVersionHistoryImpl();
  }

  public void appendSelectedResources(NodeList nl) throws NamingException
  {
    appendSelectedResourcesImpl(nl);
  }

  public void appendTargetFolders() throws NamingException
  {
    appendTargetFoldersImpl();
  }

  public void appendAvailableACLs() throws NamingException
  {
    appendAvailableACLsImpl();
  }
}
