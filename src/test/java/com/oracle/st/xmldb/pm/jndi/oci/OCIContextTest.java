/*
 * Exercises the JNDI provider opened through OCI_CONTEXT_FACTORY from end to end. Each test starts
 * with a new StandInStore for user SCOTT and a newly opened root context. It then binds, looks up,
 * lists, copies, versions and annotates resources through that context, and checks the results by
 * reading them back with StandInStore's helpers. The tests share only the context field and the
 * HOME constant. Every check goes through the JNDIResource and JNDIContext wrappers that lookups
 * return, including their XML views in the resource and XFILES namespaces.
 */
package com.oracle.st.xmldb.pm.jndi.oci;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;
import com.oracle.st.xmldb.pm.jndi.sql.SQLCache;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Binding;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.sql.BLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Element;

import static com.oracle.st.xmldb.pm.StandInStore.bind;
import static com.oracle.st.xmldb.pm.StandInStore.content;
import static com.oracle.st.xmldb.pm.StandInStore.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The OCI-flavour provider as a library caller runs it: an initial context opened through
 * OCI_CONTEXT_FACTORY over the stand-in XDBResourceContext, as the server-side user SCOTT.
 */
public class OCIContextTest
{
  /**
   * Home folder of the store's user. Most test paths are built under it, but the public folder
   * check spells out its own path.
   */
  private static final String HOME = "/home/SCOTT";

  private JNDIInitialContext context;

  @Before
  public void openContext() throws Exception
  {
    // The store is replaced before the context is opened, so the context sees no data bound by an
    // earlier test.
    StandInStore.useNewStore("SCOTT");
    context = open();
  }

  /**
   * Passes no connection, unlike the JDBC contexts elsewhere, so the user is not given here. One
   * test switches it with a system property before calling this again.
   */
  private static JNDIInitialContext open() throws NamingException
  {
    return StandInStore.open(JNDIInitialContext.OCI_CONTEXT_FACTORY, "/", null);
  }

  @Test
  public void staysOpenUntilEveryHolderHasClosedIt() throws Exception
  {
    // Two more holders are added and both closed, so only the opening holder remains and the
    // context must still be open.
    JNDIInitialContext first = context.useContext();
    context.useContext().close();
    first.close();
    assertFalse(context.isClosed());
    context.close();
    assertTrue(context.isClosed());
  }

  @Test
  public void lookupGivesResourcesAndContent() throws Exception
  {
    bind(context, HOME + "/a.txt", "hello");
    assertEquals("hello", content(context, HOME + "/a.txt"));

    JNDIResource file = resource(context, HOME + "/a.txt");
    assertFalse(file.isFolder());
    assertEquals("a.txt", file.getDisplayName());
    // The size is the byte count of the bound text: "hello" is five bytes.
    assertEquals(5, file.getSize());
    assertEquals("SCOTT", file.getOwner());
    assertEquals(HOME + "/a.txt", file.getResourcePath());
    JNDIResource folder = resource(context, HOME);
    assertTrue(folder instanceof JNDIContext && folder.isFolder());
    // /sys/oid/ followed by the resource ID reaches the same file by identity instead of by path.
    assertEquals("a.txt", resource(context, "/sys/oid/" + file.getResourceID()).getDisplayName());
    // A relative name resolves under the context's path.
    assertEquals("hello", StandInStore.content(((JNDIContext) folder).lookup("a.txt")));
    JNDIResource relative = resource((JNDIContext) folder, "a.txt");
    assertEquals(file.getResourceID(), relative.getResourceID());
    // The lock is set through the wrapper found by the relative name, yet shows on a new lookup by
    // absolute path, so both name forms address one stored resource.
    relative.lock();
    assertTrue(resource(context, HOME + "/a.txt").isLocked());
    // A missing path raises NameNotFoundException from this context instead of giving null.
    try
    {
      resource(context, HOME + "/missing.txt");
      fail("a missing path was found");
    }
    catch (NameNotFoundException nnfe)
    {
    }
  }

  @Test
  public void bindRebindAndUnbind() throws Exception
  {
    bind(context, HOME + "/b.txt", "one");
    // Binding an existing name raises NameAlreadyBoundException.
    try
    {
      bind(context, HOME + "/b.txt", "again");
      fail("bound twice");
    }
    catch (NameAlreadyBoundException nabe)
    {
    }
    // rebind replaces the content and accepts both a BLOB and an input stream.
    context.rebind(HOME + "/b.txt", new BLOB("two".getBytes()));
    assertEquals("two", content(context, HOME + "/b.txt"));
    context.rebind(HOME + "/b.txt", StandInStore.stream("three"));
    assertEquals("three", content(context, HOME + "/b.txt"));
    context.unbind(HOME + "/b.txt");
    assertFalse(StandInStore.exists(context, HOME + "/b.txt"));

    context.createSubcontext(HOME + "/tree");
    context.createSubcontext(HOME + "/tree/sub");
    bind(context, HOME + "/tree/x.txt", "x");
    bind(context, HOME + "/tree/sub/y.txt", "y");
    // A plain unbind of a folder that still has children must fail and leave the whole tree in
    // place, down to the grandchild.
    try
    {
      context.unbind(HOME + "/tree");
      fail("a folder with children was unbound");
    }
    catch (NamingException ne)
    {
      assertTrue(StandInStore.exists(context, HOME + "/tree/sub/y.txt"));
    }
    // The form with true removes the folder together with everything under it.
    context.unbind(HOME + "/tree", true);
    assertFalse(StandInStore.exists(context, HOME + "/tree"));

    try
    {
      // /sys is not writeable for SCOTT. The NoPermissionException keeps the SQLException as its
      // root cause, with SQLCache.NO_PERMISSIONS as its error code.
      bind(context, "/sys/x.txt", "x");
      fail("wrote to a folder without write access");
    }
    catch (NoPermissionException npe)
    {
      assertEquals(SQLCache.NO_PERMISSIONS, ((java.sql.SQLException) npe.getRootCause()).getErrorCode());
    }
  }

  @Test
  public void listAndListBindings() throws Exception
  {
    bind(context, HOME + "/b.txt", "b");
    bind(context, HOME + "/a.xml", "<a/>");
    context.createSubcontext(HOME + "/c");
    // Children were bound in the order b, a, c, yet list gives them in name order, with the folder
    // among the files.
    assertEquals("[a.xml, b.txt, c]", StandInStore.names(context.list(HOME)).toString());

    JNDIContext home = (JNDIContext) resource(context, HOME);
    // Without a name, listBindings lists the folder's own children as Binding objects whose values
    // are JNDIResource wrappers.
    NamingEnumeration bindings = home.listBindings();
    List<String> paths = new ArrayList<String>();
    while (bindings.hasMore())
    {
      Binding binding = (Binding) bindings.next();
      JNDIResource child = (JNDIResource) binding.getObject();
      // A slash is added for folders, so the expected list shows c/ as the only folder.
      paths.add(child.getResourcePath() + (child.isFolder() ? "/" : ""));
    }
    assertEquals("[" + HOME + "/a.xml, " + HOME + "/b.txt, " + HOME + "/c/]", paths.toString());
    // Listed from another context, each wrapper still carries the resource's own path.
    ((JNDIResource) context.listBindings(HOME).next().getObject()).lock();
    // In name order the first binding is a.xml, so that is the file that must show as locked.
    assertTrue(resource(context, HOME + "/a.xml").isLocked());
    // Adds one Resource element per child to the folder's own document, which makes three here.
    home.appendDirectoryListing();
    assertEquals(3, home.getDocumentElement().getElementsByTagNameNS(JNDIResource.RESOURCE_NAMESPACE, "Resource").getLength());
  }

  @Test
  public void createFolders() throws Exception
  {
    // The second argument becomes the folder's comment.
    context.createFolder(HOME + "/f", "A folder");
    assertEquals("A folder", resource(context, HOME + "/f").getComment());
    // Builds the missing levels t and u as well as v; createSubcontext is always given an existing
    // parent.
    context.createFolderTree(HOME + "/t/u/v");
    assertTrue(resource(context, HOME + "/t/u/v").isFolder());
    // Takes no path, because the public folder is named after the user under /home/PUBLIC.
    context.createPublicFolder();
    assertEquals("/home/PUBLIC/SCOTT", context.getPublicFolderPath());
    assertTrue(resource(context, "/home/PUBLIC/SCOTT").isFolder());
  }

  @Test
  public void renameMoveCopyLinkAndPublish() throws Exception
  {
    context.createFolderTree(HOME + "/src/sub");
    context.createSubcontext(HOME + "/dst");
    bind(context, HOME + "/src/a.txt", "a");
    bind(context, HOME + "/src/sub/b.txt", "b");

    // renameResource takes only a new leaf name, so the file stays in src.
    resource(context, HOME + "/src/a.txt").renameResource("r.txt");
    assertEquals("a", content(context, HOME + "/src/r.txt"));
    // The boolean selects a deep copy. False copies the one file into dst; true copies src with
    // its subfolder to dst/src.
    context.copyResource(HOME + "/src/r.txt", HOME + "/dst", false);
    assertEquals("a", content(context, HOME + "/dst/r.txt"));
    context.copyResource(HOME + "/src", HOME + "/dst", true);
    assertEquals("b", content(context, HOME + "/dst/src/sub/b.txt"));
    assertEquals("a", content(context, HOME + "/dst/src/r.txt"));

    // The target of a move is a folder, and the file keeps its name r.txt.
    context.moveResource(HOME + "/src/r.txt", HOME + "/dst/src/sub");
    assertFalse(StandInStore.exists(context, HOME + "/src/r.txt"));
    assertEquals("a", content(context, HOME + "/dst/src/sub/r.txt"));
    // Adds a second path in HOME to the same resource, so its RefCount in the resource document
    // reads 2.
    context.linkResource(HOME + "/src/sub/b.txt", HOME);
    assertEquals("2", resource(context, HOME + "/b.txt").getDocumentElement()
                     .getElementsByTagNameNS(JNDIResource.RESOURCE_NAMESPACE, "RefCount").item(0).getTextContent());
    // The published file under /public carries the ACL path /sys/acls/ro_all_acl.xml.
    context.publishResource(HOME + "/dst/r.txt", "/public");
    assertEquals("/sys/acls/ro_all_acl.xml", resource(context, "/public/r.txt").getACL());
  }

  @Test
  public void lockVersionsAndHistory() throws Exception
  {
    bind(context, "/public/p.txt", "v1");
    context.lock("/public/p.txt");
    assertTrue(resource(context, "/public/p.txt").isLocked());
    // The next context's server-side user is ADAMS.
    System.setProperty("xdb.user", "ADAMS");
    try
    {
      // A lock held by SCOTT makes ADAMS's rebind fail with NoPermissionException.
      open().rebind("/public/p.txt", StandInStore.stream("theirs"));
      fail("changed a resource another user locked");
    }
    catch (NoPermissionException npe)
    {
    }
    context.unlock("/public/p.txt");
    assertFalse(resource(context, "/public/p.txt").isLocked());

    JNDIResource file = resource(context, "/public/p.txt");
    // Make versioned, check out, rewrite, check in. After one check-in the current version ID is
    // 2.
    file.makeVersioned();
    file.checkOutResource();
    assertTrue(resource(context, "/public/p.txt").isCheckedOut());
    context.rebind("/public/p.txt", StandInStore.stream("v2"));
    file.checkInResource();
    // The history gives the earlier version first and then the current one, and nothing else.
    NamingEnumeration history = resource(context, "/public/p.txt").getVersionHistory();
    JNDIResource previous = (JNDIResource) ((Binding) history.next()).getObject();
    assertEquals(2, resource(context, "/public/p.txt").getVersionId());
    assertTrue(previous.isPreviousVersion());
    assertEquals("v1", content(context, "/sys/oid/" + previous.getResourceID()));
    // The second binding's name works as an ID under /sys/oid/, so binding names in a version
    // history are resource IDs.
    assertEquals("v2", content(context, "/sys/oid/" + ((Binding) history.next()).getName()));
    assertFalse(history.hasMore());
  }

  @Test
  public void aclsFoldersAndSelectedResources() throws Exception
  {
    bind(context, HOME + "/s.txt", "s");
    context.setACL(HOME + "/s.txt", "/sys/acls/all_all_acl.xml");
    assertEquals("/sys/acls/all_all_acl.xml", resource(context, HOME + "/s.txt").getACL());
    // The four ACL files come back by name, in name order.
    assertEquals("[all_all_acl.xml, all_owner_acl.xml, bootstrap_acl.xml, ro_all_acl.xml]",
                 StandInStore.names(context.getAvailableACLs()).toString());
    List<String> folders = StandInStore.names(context.getWriteableFolders());
    // The writeable folders include SCOTT's home and public but not sys, which matches the refused
    // bind into /sys.
    assertTrue(folders.contains("SCOTT") && folders.contains("public") && !folders.contains("sys"));

    JNDIResource home = resource(context, HOME);
    // The items element is built from the resource's own document. Each item's text is a path that
    // appendSelectedResources resolves.
    Element items = home.createElementNS(null, "items");
    items.appendChild(home.createElementNS(null, "item")).appendChild(home.createTextNode(HOME + "/s.txt"));
    home.appendSelectedResources(items.getChildNodes());
    home.appendAvailableACLs();
    home.appendTargetFolders();
    Element root = home.getDocumentElement();
    String[] lists = { "SelectedItems", "AvailableACLList", "TargetFolderList" };
    // Expected Resource counts per list: one selected item, the four ACLs, and one per writeable
    // folder.
    int[] sizes = { 1, 4, folders.size() };
    for (int i = 0; i < lists.length; i++)
    {
      Element list = (Element) root.getElementsByTagNameNS(JNDIResource.XFILES_NAMESPACE, lists[i]).item(0);
      // The list name serves as the assertion message, so a wrong count names its list.
      assertEquals(lists[i], sizes[i], list.getElementsByTagNameNS(JNDIResource.RESOURCE_NAMESPACE, "Resource").getLength());
    }
  }

  @Test
  public void propertiesSavedAndReadBackAfterCommit() throws Exception
  {
    bind(context, HOME + "/p.xml", "<p/>");
    JNDIResource file = resource(context, HOME + "/p.xml");
    file.setComment("A comment");
    file.setAuthor("Scott");
    file.setDisplayName("Shown");
    // The setters mark the properties as updated. save and commit then write them.
    assertTrue(file.isPropertiesUpdated());
    file.save();
    context.commit();
    // Drop what is only in memory: the next context reads the store file.
    context.getSQLServiceProvider().getDatabaseConnection().rollback();
    // A newly opened context reads the values back, so they reached the store file and not just
    // memory.
    JNDIResource again = StandInStore.resource(open(), HOME + "/p.xml");
    assertEquals("A comment", again.getComment());
    assertEquals("Scott", again.getAuthor());
    assertEquals("Shown", again.getDisplayName());
  }

  @Test
  public void xmlTypeAndXmlDocument() throws Exception
  {
    bind(context, HOME + "/d.xml", "<d/>");
    JNDIResource file = resource(context, HOME + "/d.xml");
    // getXMLType wraps the resource document, whose root element is Resource.
    assertEquals("Resource", file.getXMLType().getDOM().getDocumentElement().getLocalName());
    XMLDocument document = file.getXMLDocument(false);
    assertEquals("d.xml", document.getElementsByTagNameNS(JNDIResource.RESOURCE_NAMESPACE, "DisplayName").item(0).getTextContent());
    // Even with false as its argument, getXMLDocument carries exactly one ResourceStatus element
    // in the XFILES namespace.
    assertEquals(1, document.getElementsByTagNameNS(JNDIResource.XFILES_NAMESPACE, "ResourceStatus").getLength());
  }
}
