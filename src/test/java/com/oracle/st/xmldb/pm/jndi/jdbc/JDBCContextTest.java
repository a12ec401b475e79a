/*
 * Exercises the JDBC-flavour JNDI context end to end. Each test gets a fresh store with SCOTT as
 * default user and a SCOTT context on the root, then binds, looks up, lists, copies, locks,
 * versions and sets ACLs through it. Results are read back by path or through /sys/oid/ plus a
 * resource ID. Small helpers read the xfiles elements that resource documents carry, such as
 * folder permission and appended lists, and the SQL error code under a NamingException. The second
 * half checks refusals: missing paths, existing names, missing permission, another user's lock,
 * protected folders and unsupported bound objects, and that the context keeps its return type
 * after failures and stays open until every holder has closed it.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIBinaryDocument;
import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.shared.NotImplementedException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Binding;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.sql.BLOB;
import oracle.xdb.spi.XDBContextFactory;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.oracle.st.xmldb.pm.StandInStore.bind;
import static com.oracle.st.xmldb.pm.StandInStore.content;
import static com.oracle.st.xmldb.pm.StandInStore.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JDBC-flavour provider as a library caller runs it: an initial context opened through the
 * factory with a DATABASE_CONNECTION, on a new stand-in store.
 */
public class JDBCContextTest
{
  private static final String XFILES = JNDIResource.XFILES_NAMESPACE;
  private static final String RES = JNDIResource.RESOURCE_NAMESPACE;
  private static final String HOME = "/home/SCOTT";

  /**
   * SCOTT's context on the root, replaced before every test.
   */
  private JNDIInitialContext context;

  @Before
  public void openContext() throws Exception
  {
    // The store must be chosen before open connects, because the store property only affects later
    // connections.
    StandInStore.useNewStore("SCOTT");
    context = open("SCOTT", "/");
  }

  /**
   * Each call makes a new connection for user, so contexts for different users, or a second one
   * for the same user, never share a connection.
   */
  private static JNDIInitialContext open(String user, String root) throws Exception
  {
    return StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, root, StandInStore.connect(user));
  }

  /**
   * Text of the first xfiles element named name in the resource's document, or null when there is
   * none, so callers can tell a missing element from an empty one.
   */
  private static String status(JNDIResource resource, String name)
  {
    NodeList nodes = resource.getDocumentElement().getElementsByTagNameNS(XFILES, name);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  /** The DisplayName of each Resource element directly under the xfiles element name. */
  private static List<String> listed(JNDIResource resource, String name)
  {
    List<String> names = new ArrayList<String>();
    NodeList lists = resource.getDocumentElement().getElementsByTagNameNS(XFILES, name);
    // Exactly one list element is required, so a list that was appended twice or not at all fails
    // here.
    assertEquals(1, lists.getLength());
    // DisplayName elements are searched only inside that list, which leaves out the resource's own
    // DisplayName.
    NodeList entries = ((Element) lists.item(0)).getElementsByTagNameNS(RES, "DisplayName");
    for (int i = 0; i < entries.getLength(); i++)
    {
      names.add(entries.item(i).getTextContent());
    }
    return names;
  }

  private static void assertRootCause(int code, NamingException ne)
  {
    // The provider is expected to put an SQLException as the root cause; any other cause type
    // throws ClassCastException and fails the test, as does a different vendor error code.
    assertEquals(code, ((SQLException) ne.getRootCause()).getErrorCode());
  }

  // ---------------------------------------------------------------------
  // -                              The jobs                             -
  // ---------------------------------------------------------------------

  @Test
  public void opensOnTheRootAndOnAFolder() throws Exception
  {
    // The root context reports path "/" and read-only folder permission for SCOTT.
    assertEquals("/", context.getResourcePath());
    assertTrue(context.isFolder());
    assertEquals("read", status(context, JNDIResource.FOLDER_PERMISSIONS_ELEMENT));

    // A context rooted at HOME resolves relative names against its root: "relative.txt" lands at
    // HOME/relative.txt, where the root context finds it.
    JNDIInitialContext home = open("SCOTT", HOME);
    assertEquals(HOME, home.getResourcePath());
    assertEquals("write", status(home, JNDIResource.FOLDER_PERMISSIONS_ELEMENT));
    home.bind("relative.txt", StandInStore.stream("under the folder"));
    assertEquals("under the folder", content(context, HOME + "/relative.txt"));
  }

  @Test
  public void looksUpContentAndResourcesByPathAndByResid() throws Exception
  {
    bind(context, HOME + "/a.txt", "some text");
    // With the default return type, lookup gives the file's content as a JNDIBinaryDocument; a
    // folder has no content, so looking it up gives null.
    JNDIBinaryDocument document = (JNDIBinaryDocument) context.lookup(HOME + "/a.txt");
    assertEquals("some text", StandInStore.read(document.getStream()));
    assertEquals("text/plain", document.getContentType());
    assertNull(context.lookup(HOME));

    // resource() switches the return type only for one lookup; a file comes back as a plain
    // JNDIResource, and /sys/oid/ plus its resource ID reaches the same resource.
    JNDIResource file = resource(context, HOME + "/a.txt");
    assertFalse(file instanceof JNDIContext);
    assertEquals("a.txt", file.getDisplayName());
    JNDIResource byResid = resource(context, "/sys/oid/" + file.getResourceID());
    assertEquals(file.getResourceID(), byResid.getResourceID());
    assertEquals("a.txt", byResid.getDisplayName());

    // A folder comes back as a JNDIContext both by path and by resource ID.
    JNDIResource folder = resource(context, HOME);
    assertTrue(folder instanceof JNDIContext);
    assertTrue(resource(context, "/sys/oid/" + folder.getResourceID()) instanceof JNDIContext);
  }

  @Test
  public void bindsAndRebindsFromAStreamAndFromABlob() throws Exception
  {
    bind(context, HOME + "/stream.txt", "from a stream");
    // A session-duration temporary BLOB on the context's own database connection, filled before it
    // is bound.
    BLOB blob = BLOB.createTemporary(context.getSQLServiceProvider().getDatabaseConnection(), true, BLOB.DURATION_SESSION);
    OutputStream os = blob.setBinaryStream(0L);
    os.write("from a blob".getBytes());
    os.close();
    context.bind(HOME + "/blob.txt", blob);
    assertEquals("from a stream", content(context, HOME + "/stream.txt"));
    assertEquals("from a blob", content(context, HOME + "/blob.txt"));

    // One BLOB can serve as content for a second file; rebind replaces existing content and
    // creates a file whose name does not exist yet.
    context.rebind(HOME + "/stream.txt", blob);
    context.rebind(HOME + "/blob.txt", StandInStore.stream("rebound"));
    context.rebind(HOME + "/new.txt", StandInStore.stream("created by rebind"));
    assertEquals("from a blob", content(context, HOME + "/stream.txt"));
    assertEquals("rebound", content(context, HOME + "/blob.txt"));
    assertEquals("created by rebind", content(context, HOME + "/new.txt"));
  }

  @Test
  public void unbindsAFileAndAFolderTree() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    // createFolderTree creates both tree and deeper; unbind with true then removes the folder
    // together with everything under it, leaving HOME with no children.
    context.createFolderTree(HOME + "/tree/deeper");
    bind(context, HOME + "/tree/deeper/b.txt", "b");
    context.unbind(HOME + "/a.txt");
    context.unbind(HOME + "/tree", true);
    assertFalse(StandInStore.exists(context, HOME + "/a.txt"));
    assertFalse(StandInStore.exists(context, HOME + "/tree"));
    assertEquals(0, StandInStore.names(context.list(HOME)).size());
  }

  @Test
  public void listsAFolder() throws Exception
  {
    bind(context, HOME + "/b.txt", "b");
    context.createSubcontext(HOME + "/a");
    JNDIContext home = (JNDIContext) resource(context, HOME);
    List<String> expected = new ArrayList<String>();
    expected.add("a");
    expected.add("b.txt");
    // list gives names in a fixed order that is not creation order: b.txt was bound first, yet a
    // comes first.
    assertEquals(expected, StandInStore.names(home.list()));

    // listBindings gives objects in the same order: the folder as a JNDIContext and the file as a
    // JNDIResource whose link name is its name in HOME.
    NamingEnumeration bindings = home.listBindings();
    Binding first = (Binding) bindings.next();
    assertEquals("a", first.getName());
    assertTrue(first.getObject() instanceof JNDIContext);
    assertEquals("b.txt", ((JNDIResource) ((Binding) bindings.next()).getObject()).getLinkName());

    // appendDirectoryListing writes the same names into home's own document, inside the
    // directory-contents element.
    home.appendDirectoryListing();
    assertEquals(expected, listed(home, JNDIResource.DIRECTORY_CONTENTS_ELEMENT));
  }

  @Test
  public void createsFolders() throws Exception
  {
    // createSubcontext returns the new folder's context; createFolder stores its description as
    // the comment; createFolderTree creates every missing level; createPublicFolder creates the
    // folder at getPublicFolderPath.
    JNDIContext sub = (JNDIContext) context.createSubcontext(HOME + "/sub");
    assertEquals(HOME + "/sub", sub.getResourcePath());
    assertTrue(sub.isFolder());

    context.createFolder(HOME + "/described", "A folder with a description");
    assertEquals("A folder with a description", resource(context, HOME + "/described").getComment());

    context.createFolderTree(HOME + "/x/y/z");
    assertTrue(resource(context, HOME + "/x/y/z").isFolder());

    context.createPublicFolder();
    assertTrue(StandInStore.exists(context, context.getPublicFolderPath()));
  }

  @Test
  public void renamesMovesLinksAndPublishes() throws Exception
  {
    context.createSubcontext(HOME + "/target");
    bind(context, HOME + "/a.txt", "a");
    // rename takes two full paths, and the old path no longer resolves; moveResource takes the
    // target folder and keeps the name.
    context.rename(HOME + "/a.txt", HOME + "/renamed.txt");
    assertEquals("a", content(context, HOME + "/renamed.txt"));
    assertFalse(StandInStore.exists(context, HOME + "/a.txt"));

    context.moveResource(HOME + "/renamed.txt", HOME + "/target");
    assertEquals("a", content(context, HOME + "/target/renamed.txt"));
    assertFalse(StandInStore.exists(context, HOME + "/renamed.txt"));

    bind(context, HOME + "/b.txt", "b");
    // A link gives the same resource a second path, as the equal resource IDs show, rather than
    // making a copy.
    context.linkResource(HOME + "/b.txt", "/public");
    assertEquals(resource(context, HOME + "/b.txt").getResourceID(), resource(context, "/public/b.txt").getResourceID());

    bind(context, HOME + "/c.txt", "c");
    // After publishResource the content is readable under /public, and the resource at its
    // original path carries ro_all_acl.xml.
    context.publishResource(HOME + "/c.txt", "/public");
    assertEquals("c", content(context, "/public/c.txt"));
    assertEquals("/sys/acls/ro_all_acl.xml", resource(context, HOME + "/c.txt").getACL());

    // renameResource on the resource object changes only the name within its folder.
    resource(context, HOME + "/b.txt").renameResource("d.txt");
    assertTrue(StandInStore.exists(context, HOME + "/d.txt"));
  }

  @Test
  public void copiesAFileAndAFolderWithItsSubfolders() throws Exception
  {
    context.createSubcontext(HOME + "/target");
    bind(context, HOME + "/a.txt", "a");
    // A file copy is a new resource with its own ID; the original stays in place with its content.
    context.copyResource(HOME + "/a.txt", HOME + "/target", false);
    assertEquals("a", content(context, HOME + "/target/a.txt"));
    assertEquals("a", content(context, HOME + "/a.txt"));
    assertFalse(resource(context, HOME + "/a.txt").getResourceID().equals(resource(context, HOME + "/target/a.txt").getResourceID()));

    context.createFolderTree(HOME + "/tree/sub");
    bind(context, HOME + "/tree/top.txt", "top");
    bind(context, HOME + "/tree/sub/deep.txt", "deep");
    // With true, the folder and its whole subtree are copied under the target, keeping the
    // folder's name.
    context.copyResource(HOME + "/tree", HOME + "/target", true);
    assertEquals("top", content(context, HOME + "/target/tree/top.txt"));
    assertEquals("deep", content(context, HOME + "/target/tree/sub/deep.txt"));

    // Without the flag a folder is copied without its children.
    context.copyResource(HOME + "/tree", "/public", false);
    assertTrue(resource(context, "/public/tree").isFolder());
    assertEquals(0, StandInStore.names(context.list("/public/tree")).size());
  }

  @Test
  public void locksAndUnlocks() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    // Each check looks the resource up again, so isLocked reflects the stored state; the lock can
    // be set through the context or through the resource object.
    context.lock(HOME + "/a.txt");
    assertTrue(resource(context, HOME + "/a.txt").isLocked());
    context.unlock(HOME + "/a.txt");
    assertFalse(resource(context, HOME + "/a.txt").isLocked());
    resource(context, HOME + "/a.txt").lock();
    assertTrue(resource(context, HOME + "/a.txt").isLocked());
  }

  @Test
  public void versionsAResourceAndKeepsItsHistory() throws Exception
  {
    bind(context, HOME + "/v.txt", "first");
    context.makeVersioned(HOME + "/v.txt");
    assertTrue(resource(context, HOME + "/v.txt").isVersioned());
    context.checkOutResource(HOME + "/v.txt");
    assertTrue(resource(context, HOME + "/v.txt").isCheckedOut());
    context.rebind(HOME + "/v.txt", StandInStore.stream("second"));
    context.checkInResource(HOME + "/v.txt");

    JNDIResource current = resource(context, HOME + "/v.txt");
    assertFalse(current.isCheckedOut());
    // After one checkout and checkin the version ID is 2.
    assertEquals(2, current.getVersionId());
    // The history has exactly two entries, oldest first; the second has the current resource ID,
    // so the current version keeps its ID while the earlier one gets its own, reachable through
    // /sys/oid/.
    NamingEnumeration history = current.getVersionHistory();
    JNDIResource previous = (JNDIResource) ((Binding) history.next()).getObject();
    assertEquals(current.getResourceID(), ((JNDIResource) ((Binding) history.next()).getObject()).getResourceID());
    assertFalse(history.hasMore());
    assertTrue(previous.isPreviousVersion());
    assertFalse(current.isPreviousVersion());
    assertEquals("first", content(context, "/sys/oid/" + previous.getResourceID()));
    assertEquals("second", content(context, HOME + "/v.txt"));

    // appendVersionHistory adds one list with both versions; after that, getXMLDocument(true)
    // gives a document with two version-history elements.
    current.appendVersionHistory();
    assertEquals(2, listed(current, JNDIResource.VERSION_HISTORY_ELEMENT).size());
    XMLDocument withHistory = current.getXMLDocument(true);
    assertEquals(2, withHistory.getElementsByTagNameNS(XFILES, JNDIResource.VERSION_HISTORY_ELEMENT).getLength());
  }

  @Test
  public void setsAclsAndListsAclsFoldersAndSelectedResources() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    context.setACL(HOME + "/a.txt", "/sys/acls/all_all_acl.xml");
    assertEquals("/sys/acls/all_all_acl.xml", resource(context, HOME + "/a.txt").getACL());

    // This store offers four ACLs; appendAvailableACLs lists them by name in the folder's
    // document.
    assertEquals(4, StandInStore.names(context.getAvailableACLs()).size());
    JNDIResource home = resource(context, HOME);
    home.appendAvailableACLs();
    assertTrue(listed(home, JNDIResource.AVAILABLE_ACL_LIST_ELEMENT).contains("ro_all_acl.xml"));

    // Writeable folders are returned by name: SCOTT's home and public, but not sys, matching the
    // permission statuses checked just after.
    List<String> writeable = StandInStore.names(context.getWriteableFolders());
    assertTrue(writeable.contains("SCOTT"));
    assertTrue(writeable.contains("public"));
    assertFalse(writeable.contains("sys"));
    home.appendTargetFolders();
    assertTrue(listed(home, JNDIResource.TARGET_FOLDER_LIST_ELEMENT).contains("SCOTT"));
    assertEquals("write", status(resource(context, "/public"), JNDIResource.FOLDER_PERMISSIONS_ELEMENT));
    assertEquals("read", status(resource(context, "/sys"), JNDIResource.FOLDER_PERMISSIONS_ELEMENT));

    // A selection is a NodeList of Item elements holding paths; getSelectedResources returns their
    // names in Item order, and appendSelectedResources writes the same list into the folder's
    // document.
    XMLDocument selection = new XMLDocument();
    Element items = selection.createElementNS(null, "Items");
    selection.appendChild(items);
    items.appendChild(selection.createElementNS(null, "Item")).appendChild(selection.createTextNode(HOME + "/a.txt"));
    items.appendChild(selection.createElementNS(null, "Item")).appendChild(selection.createTextNode("/public"));
    NodeList selected = items.getElementsByTagName("Item");
    List<String> expected = new ArrayList<String>();
    expected.add("a.txt");
    expected.add("public");
    assertEquals(expected, StandInStore.names(context.getSelectedResources(selected)));
    home.appendSelectedResources(selected);
    assertEquals(expected, listed(home, JNDIResource.SELECTED_ITEMS_ELEMENT));
  }

  @Test
  public void savesPropertiesThatANewRunReadsAfterCommit() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    // The server-side default connection (xdb.user) commits only when told to.
    JNDIInitialContext server = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", null);
    JNDIResource file = StandInStore.resource(server, HOME + "/a.txt");
    assertEquals("SCOTT", file.getOwner());
    assertEquals("text/plain", file.getContentType());
    // isPropertiesUpdated changes from false to true only after the setters run; save stores the
    // changes and commit makes them visible to the copied store.
    assertFalse(file.isPropertiesUpdated());
    file.setDisplayName("A file");
    file.setComment("A comment");
    file.setAuthor("An author");
    assertTrue(file.isPropertiesUpdated());
    file.save();
    server.commit();
    server.close();

    // The copy holds only committed data, so a new context reading the new values shows the save
    // and commit took effect.
    StandInStore.useCopyOfStore();
    JNDIResource reread = resource(open("SCOTT", "/"), HOME + "/a.txt");
    assertEquals("A file", reread.getDisplayName());
    assertEquals("A comment", reread.getComment());
    assertEquals("An author", reread.getAuthor());
  }

  @Test
  public void givesTheResourceAsXml() throws Exception
  {
    bind(context, HOME + "/a.xml", "<a/>");
    JNDIResource file = resource(context, HOME + "/a.xml");
    // getXMLDocument(false) returns a separate document: changing its root leaves the resource's
    // own document unchanged, and its RESID element holds the resource ID.
    XMLDocument copy = file.getXMLDocument(false);
    assertEquals("Resource", copy.getDocumentElement().getLocalName());
    assertEquals("a.xml", copy.getElementsByTagNameNS(RES, "DisplayName").item(0).getTextContent());
    assertEquals(file.getResourceID(), copy.getElementsByTagNameNS(XFILES, JNDIResource.RESID_ELEMENT).item(0).getTextContent());
    copy.getDocumentElement().setAttribute("Changed", "true");
    assertFalse(file.getDocumentElement().hasAttribute("Changed"));

    // cloneNode, getXMLType and write each give the same Resource document; write with UTF-8
    // writes DisplayName as plain element text.
    assertEquals("Resource", ((Document) file.cloneNode(true)).getDocumentElement().getLocalName());
    assertEquals("Resource", file.getXMLType().getDOM().getDocumentElement().getLocalName());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    file.write(written, "UTF-8", (short) 0);
    assertTrue(written.toString("UTF-8").contains("<DisplayName>a.xml</DisplayName>"));
  }

  // ---------------------------------------------------------------------
  // -                   Rules and error paths                           -
  // ---------------------------------------------------------------------

  @Test
  public void reportsAPathThatDoesNotExist() throws Exception
  {
    try
    {
      // A missing resource and a context opened on a missing root both give NameNotFoundException;
      // unbinding a missing path instead wraps an SQLException with error code 31001.
      resource(context, HOME + "/missing.txt");
      fail();
    }
    catch (NameNotFoundException expected)
    {
    }
    try
    {
      open("SCOTT", "/nowhere");
      fail();
    }
    catch (NameNotFoundException expected)
    {
    }
    try
    {
      context.unbind(HOME + "/missing.txt");
      fail();
    }
    catch (NamingException ne)
    {
      assertRootCause(31001, ne);
    }
  }

  @Test
  public void refusesANameThatExists() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    try
    {
      // Binding a name that already exists wraps error code 31003; creating a folder over an
      // existing file fails with its own message, and in both cases the first content is kept.
      bind(context, HOME + "/a.txt", "again");
      fail();
    }
    catch (NamingException ne)
    {
      assertRootCause(31003, ne);
    }
    try
    {
      context.createSubcontext(HOME + "/a.txt");
      fail();
    }
    catch (NamingException ne)
    {
      assertEquals("Create Folder Failed", ne.getMessage());
    }
    assertEquals("a", content(context, HOME + "/a.txt"));
  }

  @Test
  public void refusesAWriteWithoutPermission() throws Exception
  {
    open("ADAMS", "/").close();
    // Writes under /sys and into another user's home are refused, and so is setting the ACL on
    // that user's folder.
    for (String path : new String[] { "/sys/a.txt", "/home/ADAMS/a.txt" })
    {
      try
      {
        bind(context, path, "a");
        fail(path);
      }
      catch (NoPermissionException expected)
      {
      }
    }
    try
    {
      context.setACL("/home/ADAMS", "/sys/acls/all_all_acl.xml");
      fail();
    }
    catch (NoPermissionException expected)
    {
    }
  }

  @Test
  public void refusesAChangeToAResourceAnotherUserLocked() throws Exception
  {
    bind(context, "/public/a.txt", "a");
    context.lock("/public/a.txt");
    // The lock owner may still rebind; another user can neither rebind nor unbind until the lock
    // is released, after which ADAMS's rebind succeeds and SCOTT sees it.
    context.rebind("/public/a.txt", StandInStore.stream("by the lock owner"));
    JNDIInitialContext adams = open("ADAMS", "/");
    try
    {
      adams.rebind("/public/a.txt", StandInStore.stream("changed"));
      fail();
    }
    catch (NoPermissionException expected)
    {
    }
    try
    {
      adams.unbind("/public/a.txt");
      fail();
    }
    catch (NoPermissionException expected)
    {
    }
    assertEquals("by the lock owner", content(context, "/public/a.txt"));
    context.unlock("/public/a.txt");
    adams.rebind("/public/a.txt", StandInStore.stream("changed"));
    assertEquals("changed", content(context, "/public/a.txt"));
  }

  @Test
  public void refusesToUnbindAProtectedFolderEvenForItsOwner() throws Exception
  {
    JNDIInitialContext sys = open("SYS", "/");
    // Even SYS cannot unbind these folders, with or without the recursive flag; each one must
    // still exist afterwards, as SCOTT sees it.
    for (String path : new String[] { "/public", "/sys/schemas", "/home" })
    {
      try
      {
        sys.unbind(path);
        fail(path);
      }
      catch (NoPermissionException expected)
      {
      }
      try
      {
        sys.unbind(path, true);
        fail(path);
      }
      catch (NoPermissionException expected)
      {
      }
      assertTrue(StandInStore.exists(context, path));
    }
  }

  @Test
  public void leavesTheReturnTypeAsItWasWhenALookupFails() throws Exception
  {
    bind(context, HOME + "/a.txt", "a");
    XMLDocument selection = new XMLDocument();
    Element items = selection.createElementNS(null, "Items");
    selection.appendChild(items);
    items.appendChild(selection.createElementNS(null, "Item")).appendChild(selection.createTextNode(HOME + "/missing.txt"));
    try
    {
      // content() casts the lookup result to a binary document, so it only works while the return
      // type is the default; calling it after each failure shows that the failed lookup put the
      // return type back.
      context.getSelectedResources(items.getElementsByTagName("Item"));
      fail();
    }
    catch (NameNotFoundException expected)
    {
    }
    assertEquals("a", content(context, HOME + "/a.txt"));
    try
    {
      context.copyResource(HOME + "/missing.txt", "/public", false);
      fail();
    }
    catch (NameNotFoundException expected)
    {
    }
    assertEquals("a", content(context, HOME + "/a.txt"));

    // A return type the caller sets itself stays in force across a later createSubcontext.
    context.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
    context.createSubcontext(HOME + "/sub");
    assertTrue(context.lookup(HOME + "/a.txt") instanceof JNDIResource);
  }

  @Test
  public void staysOpenUntilEveryHolderHasClosedIt() throws Exception
  {
    // useContext registers another holder; closing one extra holder leaves the connection open, so
    // the BLOB made by readInputStream can still be bound.
    JNDIInitialContext first = context.useContext();
    BLOB blob = first.getSQLServiceProvider().readInputStream(StandInStore.stream("kept"));
    context.useContext().close();
    first.bind(HOME + "/a.txt", blob);
    assertEquals("kept", content(first, HOME + "/a.txt"));
    first.close();
    context.close();
    // Once first and context are both closed, the connection is closed and reading the session
    // BLOB throws SQLException.
    try
    {
      blob.getBinaryStream();
      fail();
    }
    catch (SQLException expected)
    {
    }
  }

  @Test
  public void refusesToBindAnythingButAStreamOrABlob() throws Exception
  {
    try
    {
      // Binding a String throws NotImplementedException, and no file is left at the path.
      context.bind(HOME + "/a.txt", "text");
      fail();
    }
    catch (NotImplementedException expected)
    {
    }
    assertFalse(StandInStore.exists(context, HOME + "/a.txt"));
  }
}
