/*
 * Keeps a resource's path, an optional initial context, and an xfiles status element appended to
 * the document. Alongside it, cloned copies of the resource-namespace children are taken at that
 * moment so later edits can be detected. Statement helpers run prepared statements and turn SQL
 * failures into naming exceptions. The listing helpers run a path query, look each path up through
 * the initial context, and import each result's document element into an xfiles list here. The
 * boolean tests read only the document.
 */
package com.oracle.st.xmldb.pm.jndi.shared;

import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.sql.SQLException;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.RAW;
import oracle.xdb.spi.XDBContextFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A repository resource at a path: its status element, statement execution with the error
 * mapping shared by both flavours, and the single-resource operations, which hand this resource's
 * path to the initial context.
 */
public abstract class ResourceImpl extends DocumentImpl implements JNDIResource
{
  /**
   * This is null after the path-only constructor. Each operation that forwards to the context
   * needs it set first, through setInitialContext or the two-argument constructor.
   */
  protected JNDIInitialContext initialContext;

  private String resourcePath;
  /**
   * The element appended by the latest setResourceStatus, or null before the first call.
   */
  private Element resourceStatus;
  /**
   * Copies of the Resource properties taken when the status was set.
   */
  private Vector propertySnapshot = new Vector();

  protected ResourceImpl(String resourcePath, JNDIInitialContext initialContext) throws NamingException
  {
    this.resourcePath = resourcePath;
    this.initialContext = initialContext;
  }

  protected ResourceImpl(String resourcePath) throws NamingException
  {
    this(resourcePath, null);
  }

  public void setInitialContext(JNDIInitialContext initialContext)
  {
    this.initialContext = initialContext;
  }

  // ---------------------------------------------------------------------
  // -                       Status and xfiles elements                  -
  // ---------------------------------------------------------------------

  /**
   * Appends a new xfiles:ResourceStatus element (replacing an earlier one) to the document
   * element, and notes the current properties for isPropertiesUpdated.
   */
  protected void setResourceStatus(RAW resid, int size, boolean checkedOut)
  {
    Element status = createXFilesElement(XFILES_INFO_ELEMENT);
    // The resid is stored in its string form, or as an empty string when the id is null.
    status.appendChild(createXFilesElement(RESID_ELEMENT, resid == null ? "" : resid.stringValue()));
    status.appendChild(createXFilesElement(CURRENT_PATH_ELEMENT, resourcePath));
    status.appendChild(createXFilesElement(CONTENT_SIZE_ELEMENT, Integer.toString(size)));
    status.appendChild(createXFilesElement(CHECKED_OUT_ELEMENT, String.valueOf(checkedOut)));

    Element root = getDocumentElement();
    // Removed only while still attached to the root, so repeated calls leave one status element
    // from this object.
    if (resourceStatus != null && resourceStatus.getParentNode() == root)
    {
      root.removeChild(resourceStatus);
    }
    root.appendChild(status);
    resourceStatus = status;

    // Deep clones keep later edits to the live elements out of the snapshot. Their document order
    // matters because isPropertiesUpdated compares by position.
    propertySnapshot = new Vector();
    Vector properties = getResourceProperties();
    for (int i = 0; i < properties.size(); i++)
    {
      propertySnapshot.add(((Node) properties.get(i)).cloneNode(true));
    }
  }

  protected Element getResourceStatus()
  {
    return resourceStatus;
  }

  protected Element createXFilesElement(String name)
  {
    return createElementNS(XFILES_NAMESPACE, "xfiles:" + name);
  }

  protected Element createXFilesElement(String name, String text)
  {
    Element element = createXFilesElement(name);
    element.appendChild(createTextNode(text));
    return element;
  }

  /**
   * The Resource element's child in the resource namespace with this local name, or null.
   */
  protected Element getResourceElement(String name)
  {
    // Only direct children of the document element are searched, and the first match wins.
    for (Node child = getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && RESOURCE_NAMESPACE.equals(child.getNamespaceURI())
          && name.equals(child.getLocalName()))
      {
        return (Element) child;
      }
    }
    return null;
  }

  private Vector getResourceProperties()
  {
    Vector properties = new Vector();
    for (Node child = getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && RESOURCE_NAMESPACE.equals(child.getNamespaceURI()))
      {
        properties.add(child);
      }
    }
    return properties;
  }

  // ---------------------------------------------------------------------
  // -                       Names and statements                        -
  // ---------------------------------------------------------------------

  /**
   * A relative name resolves under this resource's path; "//" folds to "/" and a trailing "/" is
   * dropped.
   */
  protected String normalizeName(String name)
  {
    // Example: with resourcePath /a, the name b//c/ becomes /a/b//c/, then /a/b/c/, then /a/b/c.
    // With resourcePath /, the name b gives //b and then /b. The length check keeps a lone /
    // intact.
    if (!name.startsWith("/"))
    {
      name = resourcePath + "/" + name;
    }
    // A loop is needed because one replace pass turns /// into //, not /.
    while (name.indexOf("//") >= 0)
    {
      name = name.replace("//", "/");
    }
    if (name.length() > 1 && name.endsWith("/"))
    {
      name = name.substring(0, name.length() - 1);
    }
    return name;
  }

  /**
   * The repository's own folders, which may not be removed.
   */
  protected boolean isProtectedResource(String path)
  {
    // /, /home and /public match exactly, so their children are not covered; under /sys every path
    // is.
    return path.equals("/") || path.equals("/home") || path.equals("/public") || path.equals("/sys")
        || path.startsWith("/sys/");
  }

  protected void executeStatement(OraclePreparedStatement statement, String path) throws NamingException
  {
    try
    {
      statement.execute();
    }
    catch (SQLException sqle)
    {
      throw toNamingException(sqle, path);
    }
  }

  protected OracleResultSet executeQuery(OraclePreparedStatement statement, String path) throws NamingException
  {
    try
    {
      return (OracleResultSet) statement.executeQuery();
    }
    catch (SQLException sqle)
    {
      throw toNamingException(sqle, path);
    }
  }

  private NamingException toNamingException(SQLException sqle, String path)
  {
    NamingException ne;
    // Only these two SQLCache codes become a NoPermissionException naming the path. Every other
    // code gets the generic message, and both kinds keep the SQL error as root cause.
    if (sqle.getErrorCode() == SQLCache.NO_PERMISSIONS || sqle.getErrorCode() == SQLCache.RESOURCE_LOCKED)
    {
      ne = new NoPermissionException(path);
    }
    else
    {
      ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
    }
    ne.setRootCause(sqle);
    return ne;
  }

  /**
   * Runs a query whose first column is a path, and binds each path's last segment to the resource
   * looked up there.
   */
  protected NamingEnumeration createNamingEnumeration(OraclePreparedStatement statement) throws NamingException
  {
    Vector paths = new Vector();
    // All paths are read and the result set closed before any lookup, so the lookups never run
    // while this cursor is open.
    OracleResultSet resultSet = executeQuery(statement, resourcePath);
    try
    {
      while (resultSet.next())
      {
        paths.add(resultSet.getString(1));
      }
      resultSet.close();
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }

    Vector bindings = new Vector();
    for (int i = 0; i < paths.size(); i++)
    {
      String path = (String) paths.get(i);
      if (DocumentImpl.DEBUG) System.out.println("ResourceImpl.createNamingEnumeration() : Found " + path);
      // The return type is set only around each lookup and removed in finally, so the context
      // loses that key afterwards even if the caller had set it before.
      initialContext.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
      JNDIResource resource;
      try
      {
        resource = (JNDIResource) initialContext.lookup(path);
      }
      finally
      {
        initialContext.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
      }
      // Each resource is bound under the text after its last slash: /a/b/c.xml binds as c.xml, and
      // a path with no slash binds whole.
      bindings.add(new Binding(path.substring(path.lastIndexOf("/") + 1), resource));
    }
    return new XDBNamingEnumeration(bindings);
  }

  /**
   * Copies each bound resource's document element into this document under parent.
   */
  protected void appendNamingEnumeration(Element parent, NamingEnumeration bindings) throws NamingException
  {
    while (bindings.hasMore())
    {
      Binding binding = (Binding) bindings.next();
      JNDIResource resource = (JNDIResource) binding.getObject();
      // Consumes the enumeration; importNode places a deep copy of each document element in this
      // document.
      parent.appendChild(importNode(resource.getDocumentElement(), true));
    }
  }

  protected void closeImpl() throws NamingException
  {
    try
    {
      // Needs initialContext, and closes the provider that the context returns rather than any
      // XMLType.
      initialContext.getSQLServiceProvider().close();
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  protected Object throwNotYetImplemented() throws NamingException
  {
    // Never returns normally; the Object return type lets a call stand in a return statement.
    throw new NotImplementedException();
  }

  // ---------------------------------------------------------------------
  // -                   Operations on this resource                     -
  // ---------------------------------------------------------------------

  protected String getResourceIDImpl()
  {
    // Null before setResourceStatus has run. Otherwise it is the resid text, which is empty when
    // the id was null.
    if (resourceStatus == null)
    {
      return null;
    }
    NodeList resid = resourceStatus.getElementsByTagNameNS(XFILES_NAMESPACE, RESID_ELEMENT);
    return resid.getLength() == 0 ? null : resid.item(0).getTextContent();
  }

  protected String getResourcePathImpl()
  {
    return resourcePath;
  }

  protected String getLinkNameImpl()
  {
    // Example: /a/b.txt gives b.txt, and / gives an empty string.
    return resourcePath.substring(resourcePath.lastIndexOf("/") + 1);
  }

  protected void lockImpl() throws NamingException
  {
    initialContext.lock(resourcePath);
  }

  protected void unlockImpl() throws NamingException
  {
    initialContext.unlock(resourcePath);
  }

  protected void makeVersionedImpl() throws NamingException
  {
    initialContext.makeVersioned(resourcePath);
  }

  protected void checkOutResourceImpl() throws NamingException
  {
    initialContext.checkOutResource(resourcePath);
  }

  protected void checkInResourceImpl() throws NamingException
  {
    initialContext.checkInResource(resourcePath);
  }

  protected void copyResourceImpl(String destinationPath, boolean isRecursive) throws NamingException
  {
    initialContext.copyResource(resourcePath, destinationPath, isRecursive);
  }

  protected void moveResourceImpl(String destinationPath) throws NamingException
  {
    initialContext.moveResource(resourcePath, destinationPath);
  }

  /**
   * Renames within the same folder.
   */
  protected void renameResourceImpl(String newLeafName) throws NamingException
  {
    // Example: /a/b.txt renamed to c.txt goes to /a/c.txt. For /b.txt the parent is empty, so the
    // target is /c.txt.
    String parentFolder = resourcePath.substring(0, resourcePath.lastIndexOf("/"));
    initialContext.rename(resourcePath, parentFolder + "/" + newLeafName);
  }

  protected void linkResourceImpl(String destinationPath) throws NamingException
  {
    initialContext.linkResource(resourcePath, destinationPath);
  }

  protected void publishResourceImpl(String destinationPath) throws NamingException
  {
    initialContext.publishResource(resourcePath, destinationPath);
  }

  /**
   * The previous versions, oldest first, then the current one, each bound under its resid.
   */
  protected NamingEnumeration getVersionHistoryImpl() throws NamingException
  {
    try
    {
      // The statement comes from the initial context, so this fails when the context is unset.
      OraclePreparedStatement statement = initialContext.getPreparedStatement(SQLCache.GET_VERSION_HISTORY);
      statement.setString(1, resourcePath);
      return createNamingEnumeration(statement);
    }
    catch (SQLException sqle)
    {
      NamingException ne = new NamingException(SQLCache.UNEXPECTED_SQL_EXCEPTION);
      ne.setRootCause(sqle);
      throw ne;
    }
  }

  /**
   * A new xfiles:VersionHistory element, not yet placed in the document.
   */
  protected Element createVersionHistoryElement() throws NamingException
  {
    // Created in this document, so placing it in another document requires an import, as
    // getXMLDocument in the JDBC form does.
    Element versionHistory = createXFilesElement(VERSION_HISTORY_ELEMENT);
    appendNamingEnumeration(versionHistory, getVersionHistoryImpl());
    return versionHistory;
  }

  protected void appendVersionHistoryImpl() throws NamingException
  {
    getDocumentElement().appendChild(createVersionHistoryElement());
  }

  protected void appendSelectedResourcesImpl(NodeList selectedItemList) throws NamingException
  {
    appendXFilesList(SELECTED_ITEMS_ELEMENT, initialContext.getSelectedResources(selectedItemList));
  }

  protected void appendTargetFoldersImpl() throws NamingException
  {
    appendXFilesList(TARGET_FOLDER_LIST_ELEMENT, initialContext.getWriteableFolders());
  }

  protected void appendAvailableACLsImpl() throws NamingException
  {
    appendXFilesList(AVAILABLE_ACL_LIST_ELEMENT, initialContext.getAvailableACLs());
  }

  private void appendXFilesList(String name, NamingEnumeration bindings) throws NamingException
  {
    // Each call appends a new list after the existing children, so repeated calls leave duplicate
    // lists.
    Element list = createXFilesElement(name);
    appendNamingEnumeration(list, bindings);
    getDocumentElement().appendChild(list);
  }

  // ---------------------------------------------------------------------
  // -                  Tests read from the document                     -
  // ---------------------------------------------------------------------

  public boolean hasBinaryContent() throws NamingException
  {
    Element schemaElement = getResourceElement(SCHEMA_ELEMENT_ELEMENT);
    // Trimmed before comparing, so whitespace around the schema element text is ignored.
    return schemaElement != null && BINARY_CONTENT.equals(schemaElement.getTextContent().trim());
  }

  public boolean isLocked() throws NamingException
  {
    Element locks = getResourceElement(LOCKS_ELEMENT);
    // Needs at least one resource-namespace lock element somewhere under the locks element; an
    // empty locks element means unlocked.
    return locks != null && locks.getElementsByTagNameNS(RESOURCE_NAMESPACE, LOCK_ELEMENT).getLength() > 0;
  }

  public boolean isCheckedOut() throws NamingException
  {
    return getResourceElement(CHECKED_OUT_BY_ELEMENT) != null;
  }

  public boolean isVersioned() throws NamingException
  {
    return getResourceElement(VERSION_ID_ELEMENT) != null;
  }

  /**
   * A previous version keeps its VCRUID but has no links.
   */
  public boolean isPreviousVersion() throws NamingException
  {
    Element refCount = getResourceElement(REF_COUNT_ELEMENT);
    // Requires versioned, a RefCount element, and a trimmed count of exactly 0; a missing RefCount
    // means not a previous version.
    return isVersioned() && refCount != null && refCount.getTextContent().trim().equals("0");
  }

  public boolean isPropertiesUpdated() throws NamingException
  {
    // Compares by position, so a count change, a reordering or any change to text, attributes or
    // descendants reports true. Example: setting a property that was absent adds one element, so
    // the sizes differ. Before setResourceStatus the snapshot is empty, so any resource element
    // counts as an update.
    Vector properties = getResourceProperties();
    if (properties.size() != propertySnapshot.size())
    {
      return true;
    }
    for (int i = 0; i < properties.size(); i++)
    {
      if (!((Node) properties.get(i)).isEqualNode((Node) propertySnapshot.get(i)))
      {
        return true;
      }
    }
    return false;
  }
}
