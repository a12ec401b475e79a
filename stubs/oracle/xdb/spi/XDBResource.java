/*
 * Stand-in for the database client's repository resource: a resource document whose properties
 * are the child elements of its root element Resource (namespace XDBResource.xsd, no prefix).
 * A resource handed out by XDBResourceContext also works on the stand-in database's repository
 * (standin.Repository) as its session user: save, content.
 */
package oracle.xdb.spi;

import com.oracle.st.xmldb.pm.jndi.ResourceExtensions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;

import oracle.sql.BLOB;
import oracle.xdb.dom.XDBDocument;

import standin.Repository;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XDBResource extends XDBDocument implements Resource
{
  public static final String RESOURCE_NAMESPACE = ResourceExtensions.RESOURCE_NAMESPACE;
  public static final String RESOURCE_ELEMENT = "Resource";
  public static final String CONTAINER_ATTRIBUTE = "Container";
  public static final String VERSION_ID_ATTRIBUTE = "VersionID";
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  private static final List CHILD_ORDER = Arrays.asList(ResourceExtensions.RESOURCE_CHILDREN);

  /** The repository, session user and resid of a resource handed out by XDBResourceContext. */
  protected Repository repository;
  protected String user;
  protected String resid;

  public XDBResource()
  {
    super();
  }

  XDBResource(Repository repository, String user, Repository.Res r) throws NamingException
  {
    super();
    load(repository, user, r);
  }

  /**
   * Becomes the resource XML document of r.
   */
  protected void load(Repository repository, String user, Repository.Res r) throws NamingException
  {
    this.repository = repository;
    this.user = user;
    this.resid = r.resid;
    try
    {
      appendChild(importNode(Repository.parse(repository.resourceXml(r)).getDocumentElement(), true));
    } catch (SQLException sqle)
    {
      throw naming(sqle, resid);
    }
  }

  /**
   * Stores the changed properties of this document (the repository ignores unknown children).
   */
  public void save() throws NamingException
  {
    try
    {
      repository.update(user, "/sys/oid/" + resid, toString());
    } catch (SQLException sqle)
    {
      throw naming(sqle, "/sys/oid/" + resid);
    }
  }

  /**
   * The stored content; null for a folder.
   */
  public InputStream getContentBinary()
  {
    Repository.Res r = repository.byResid(resid);
    return (r == null || r.folder) ? null : new ByteArrayInputStream(r.content);
  }

  /**
   * Replaces the content (an InputStream or a BLOB).
   */
  public void setContent(Object content) throws InvalidAttributeValueException, OperationNotSupportedException
  {
    try
    {
      repository.writeContent(user, resid, bytes(content));
    } catch (Exception e)
    {
      OperationNotSupportedException onse = new OperationNotSupportedException(e.getMessage());
      onse.setRootCause(e);
      throw onse;
    }
  }

  /**
   * The bytes of an InputStream or a BLOB.
   */
  static byte[] bytes(Object content) throws NamingException
  {
    if (content instanceof BLOB)
      return ((BLOB) content).getBytes();
    try
    {
      InputStream is = (InputStream) content;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[32768];
      for (int read = is.read(buffer); read != -1; read = is.read(buffer))
        bos.write(buffer, 0, read);
      return bos.toByteArray();
    } catch (IOException ioe)
    {
      NamingException ne = new NamingException(ioe.getMessage());
      ne.setRootCause(ioe);
      throw ne;
    }
  }

  /**
   * The repository's error as a NamingException: 31050 and 31101 NoPermissionException, 31001
   * NameNotFoundException, 31003 NameAlreadyBoundException; the SQLException is the root cause.
   */
  static NamingException naming(SQLException sqle, String name)
  {
    int code = sqle.getErrorCode();
    NamingException ne = (code == 31050 || code == 31101) ? new NoPermissionException(name)
        : (code == 31001) ? new NameNotFoundException(name)
        : (code == 31003) ? new NameAlreadyBoundException(name) : new NamingException(sqle.getMessage());
    ne.setRootCause(sqle);
    return ne;
  }

  public String getACL()
  {
    return getProperty(ResourceExtensions.ACL_ELEMENT);
  }

  public String getAuthor()
  {
    return getProperty(ResourceExtensions.AUTHOR_ELEMENT);
  }

  public String getCharacterSet()
  {
    return getProperty(ResourceExtensions.CHARACTER_SET_ELEMENT);
  }

  public String getComment()
  {
    return getProperty(ResourceExtensions.COMMENT_ELEMENT);
  }

  public String getContentType()
  {
    return getProperty(ResourceExtensions.CONTENT_TYPE_ELEMENT);
  }

  public Timestamp getCreationDate()
  {
    return getDateProperty(ResourceExtensions.CREATION_DATE_ELEMENT);
  }

  public String getCreator()
  {
    return getProperty(ResourceExtensions.CREATOR_ELEMENT);
  }

  public String getDisplayName()
  {
    return getProperty(ResourceExtensions.DISPLAY_NAME_ELEMENT);
  }

  public String getLanguage()
  {
    return getProperty(ResourceExtensions.LANGUAGE_ELEMENT);
  }

  public String getLastModifier()
  {
    return getProperty(ResourceExtensions.LAST_MODIFIER_ELEMENT);
  }

  public Timestamp getModificationDate()
  {
    return getDateProperty(ResourceExtensions.MODIFICATION_DATE_ELEMENT);
  }

  public String getOwner()
  {
    return getProperty(ResourceExtensions.OWNER_ELEMENT);
  }

  /**
   * OwnerID as a decimal number; 0 when absent.
   */
  public long getOwnerId()
  {
    String value = getProperty(ResourceExtensions.OWNER_ID_ELEMENT);
    return (value == null || value.trim().length() == 0) ? 0 : Long.parseLong(value.trim());
  }

  public String getSchemaElement()
  {
    return getProperty(ResourceExtensions.SCHEMA_ELEMENT_ELEMENT);
  }

  /**
   * ContentSize; 0 when absent.
   */
  public int getSize()
  {
    String value = getProperty(ResourceExtensions.CONTNENT_SIZE_ELEMENT);
    return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
  }

  /**
   * The root's VersionID attribute; 0 when absent.
   */
  public int getVersionId()
  {
    Element root = getResourceElement(false);
    String value = (root == null) ? "" : root.getAttribute(VERSION_ID_ATTRIBUTE).trim();
    return (value.length() == 0) ? 0 : Integer.parseInt(value);
  }

  /**
   * The root's Container attribute is true.
   */
  public boolean isFolder()
  {
    Element root = getResourceElement(false);
    return root != null && "true".equalsIgnoreCase(root.getAttribute(CONTAINER_ATTRIBUTE).trim());
  }

  public void setACL(String aclName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.ACL_ELEMENT, aclName, false);
  }

  /**
   * Null removes the Author element.
   */
  public void setAuthor(String authorName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.AUTHOR_ELEMENT, authorName, true);
  }

  public void setCharacterSet(String characterSet) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.CHARACTER_SET_ELEMENT, characterSet, false);
  }

  /**
   * Null removes the Comment element.
   */
  public void setComment(String comment) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.COMMENT_ELEMENT, comment, true);
  }

  public void setContentType(String contentType) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.CONTENT_TYPE_ELEMENT, contentType, false);
  }

  public void setCreationDate(Timestamp creationDate) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.CREATION_DATE_ELEMENT, formatDate(creationDate), false);
  }

  public void setCreator(String creatorName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.CREATOR_ELEMENT, creatorName, false);
  }

  public void setDisplayName(String displayName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.DISPLAY_NAME_ELEMENT, displayName, false);
  }

  public void setLanguage(String languageName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.LANGUAGE_ELEMENT, languageName, false);
  }

  public void setLastModifier(String lastModifierName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.LAST_MODIFIER_ELEMENT, lastModifierName, false);
  }

  public void setModificationDate(Timestamp modificationDate) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.MODIFICATION_DATE_ELEMENT, formatDate(modificationDate), false);
  }

  public void setOwner(String ownerName) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.OWNER_ELEMENT, ownerName, false);
  }

  public void setOwnerId(long ownerId) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.OWNER_ID_ELEMENT, Long.toString(ownerId), false);
  }

  public void setSchemaElement(String schemaElement) throws InvalidAttributeValueException
  {
    setProperty(ResourceExtensions.SCHEMA_ELEMENT_ELEMENT, schemaElement, false);
  }

  public void setVersionId(int versionId) throws InvalidAttributeValueException
  {
    getResourceElement(true).setAttribute(VERSION_ID_ATTRIBUTE, Integer.toString(versionId));
  }

  /**
   * The text of the root's child element name, or null when there is none.
   */
  protected String getProperty(String name)
  {
    Element child = getPropertyElement(name);
    return (child == null) ? null : child.getTextContent();
  }

  /**
   * Sets the text of the root's child element name, adding the element (and the root, when the
   * document has none) where RESOURCE_CHILDREN puts it. Null removes the element where optional,
   * and is refused otherwise.
   */
  protected void setProperty(String name, String value, boolean optional) throws InvalidAttributeValueException
  {
    Element child = getPropertyElement(name);
    if (value == null)
    {
      if (!optional)
        throw new InvalidAttributeValueException(name + " may not be null");
      if (child != null)
        child.getParentNode().removeChild(child);
      return;
    }
    if (child == null)
    {
      Element root = getResourceElement(true);
      child = createElementNS(RESOURCE_NAMESPACE, name);
      int position = CHILD_ORDER.indexOf(name);
      Node before = null;
      Node lastEarlier = null;
      for (Node node = root.getFirstChild(); node != null && before == null; node = node.getNextSibling())
      {
        int index = indexOf(node);
        if (index > position)
          before = node;
        else if (index >= 0)
          lastEarlier = node;
      }
      if (before == null && lastEarlier != null)
        before = lastEarlier.getNextSibling();
      root.insertBefore(child, before);
    }
    child.setTextContent(value);
  }

  /**
   * The root element, made when asked for and missing.
   */
  protected Element getResourceElement(boolean create)
  {
    Element root = getDocumentElement();
    if (root == null && create)
    {
      root = createElementNS(RESOURCE_NAMESPACE, RESOURCE_ELEMENT);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", RESOURCE_NAMESPACE);
      appendChild(root);
    }
    return root;
  }

  protected Element getPropertyElement(String name)
  {
    Element root = getResourceElement(false);
    if (root == null)
      return null;
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())
          && RESOURCE_NAMESPACE.equals(node.getNamespaceURI()))
        return (Element) node;
    }
    return null;
  }

  /**
   * Position of a resource property element in RESOURCE_CHILDREN, or -1 for any other node.
   */
  private static int indexOf(Node node)
  {
    if (node.getNodeType() != Node.ELEMENT_NODE || !RESOURCE_NAMESPACE.equals(node.getNamespaceURI()))
      return -1;
    return CHILD_ORDER.indexOf(node.getLocalName());
  }

  private Timestamp getDateProperty(String name)
  {
    String value = getProperty(name);
    if (value == null)
      return null;
    try
    {
      return new Timestamp(new SimpleDateFormat(DATE_FORMAT).parse(value.trim()).getTime());
    } catch (ParseException pe)
    {
      return null;
    }
  }

  private static String formatDate(Timestamp date)
  {
    return (date == null) ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
  }
}
