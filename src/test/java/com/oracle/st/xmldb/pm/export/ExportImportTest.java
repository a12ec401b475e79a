/*
 * Builds a folder tree holding a sub-folder, a file with a non-ASCII comment, a file under an ACL
 * that SYS created and a file with two versions, exports it with Exporter and checks the zip's
 * entry order, resource XML and content. A second test writes that export to a file and runs
 * ExportImport's Import command on it, then checks that folders, content, comment, ACL and version
 * history come back under the target folder. export() starts a fresh store on each call, so the
 * two tests do not share state. The last test hands Importer zips whose entry names contain a
 * parent segment and expects an IOException naming the entry.
 */
package com.oracle.st.xmldb.pm.export;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingEnumeration;

import oracle.jdbc.OracleConnection;
import oracle.xdb.spi.XDBContextFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Export and import as ExportImport joins them: an Exporter and an Importer on a connection of
 * the user.
 */
public class ExportImportTest
{
  /**
   * The folder being exported; its last segment, exp, becomes the first segment of every entry
   * name in the zip.
   */
  private static final String FOLDER = "/home/SCOTT/exp";
  /**
   * An ACL document under /sys/acls; SYS binds it, so SCOTT only refers to it from secret.txt.
   */
  private static final String ACL = "/sys/acls/scott_acl.xml";

  /**
   * A new store with FOLDER holding sub/a.txt, secret.txt under an ACL that SYS made, and v.txt
   * in two versions; returns FOLDER exported.
   */
  private byte[] export() throws Exception
  {
    // Fresh store with SCOTT as default user; SYS binds the ACL and commits before SCOTT's
    // connection sets it on secret.txt.
    StandInStore.useNewStore("SCOTT");
    JNDIInitialContext sys = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SYS"));
    sys.bind(ACL, StandInStore.stream("<acl xmlns=\"http://xmlns.oracle.com/xdb/acl.xsd\"/>"));
    sys.commit();
    OracleConnection connection = StandInStore.connect("SCOTT");
    JNDIInitialContext context = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", connection);
    context.createSubcontext(FOLDER);
    context.createSubcontext(FOLDER + "/sub");
    context.bind(FOLDER + "/sub/a.txt", StandInStore.stream("text a"));
    JNDIResource a = StandInStore.resource(context, FOLDER + "/sub/a.txt");
    // The accented characters check that the comment keeps its encoding through export and import.
    a.setComment("Caf\u00e9 cr\u00e8me");
    a.save();
    context.bind(FOLDER + "/secret.txt", StandInStore.stream("secret"));
    context.setACL(FOLDER + "/secret.txt", ACL);
    context.bind(FOLDER + "/v.txt", StandInStore.stream("one"));
    // makeVersioned, checkout, rebind and checkin, in that order, leave v.txt with two versions
    // holding "one" and "two".
    context.makeVersioned(FOLDER + "/v.txt");
    context.checkOutResource(FOLDER + "/v.txt");
    context.rebind(FOLDER + "/v.txt", StandInStore.stream("two"));
    context.checkInResource(FOLDER + "/v.txt");
    context.commit();

    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // The Exporter runs on the same connection that built and committed the tree, and writes the
    // zip into memory.
    new Exporter(connection).exportFolderTree(FOLDER, zip);
    return zip.toByteArray();
  }

  @Test
  public void exportWritesFoldersResourcesAclsVersionsAndContent() throws Exception
  {
    // LinkedHashMap keeps the zip's entry order, so the key set's string form can be compared with
    // one expected list; read stops at -1, which ZipInputStream returns at the end of each entry.
    Map<String, String> entries = new LinkedHashMap<String, String>();
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(export()));
    for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
    {
      entries.put(entry.getName(), StandInStore.read(zis));
    }

    // Each 32-character upper-case hex run becomes R, so names made from resource IDs compare
    // equal on every run; the order shows a folder entry followed by its resource XML, the ACL
    // written just before secret.txt, two entries under exp/v.txt/ and three sys/oid entries.
    assertEquals("[exp/, exp, " + ACL + ", exp/secret.txt, exp/sub/, exp/sub, exp/v.txt/, exp/v.txt/R, exp/v.txt/R, " +
                 "exp/sub/a.txt, sys/oid/R, sys/oid/R, sys/oid/R]",
                 entries.keySet().toString().replaceAll("[0-9A-F]{32}", "R"));
    // secret.txt's resource XML names its ACL by path in an AclPath processing instruction and
    // leaves out RefCount.
    assertTrue(entries.get("exp/secret.txt").contains("<?AclPath " + ACL + "?>"));
    assertFalse(entries.get("exp/secret.txt").contains("RefCount"));

    List<String> versions = new ArrayList<String>();
    for (Map.Entry<String, String> e : entries.entrySet())
    {
      // The pattern needs at least one character after exp/v.txt/, so the bare folder entry
      // exp/v.txt/ is skipped and only the two version entries are collected.
      if (e.getKey().matches("exp/v\\.txt/.+"))
      {
        versions.add(e.getValue());
      }
    }
    // The version entries appear oldest first: the entry at index i carries VersionID i+1 and a
    // Resid instruction, and neither has a RefCount or ACL element.
    for (int i = 0; i < 2; i++)
    {
      String version = versions.get(i);
      assertTrue(version.contains("<?Resid ") && version.contains("VersionID=\"" + (i + 1) + "\""));
      assertFalse(version.contains("<RefCount>") || version.contains("<ACL>"));
    }
    // The file contents appear as plain entry values; the first version's "one" is not checked
    // here.
    assertTrue(entries.values().contains("two") && entries.values().contains("secret") &&
               entries.values().contains("text a"));
  }

  @Test
  public void importRecreatesTheTreeUnderTheTargetFolder() throws Exception
  {
    // Import is given a file path, so the exported bytes are written to a temporary file that is
    // deleted when the JVM ends.
    File zip = File.createTempFile("export", ".zip");
    zip.deleteOnExit();
    FileOutputStream fos = new FileOutputStream(zip);
    fos.write(export());
    fos.close();
    // As the program runs it: connected with connection.properties, as SCOTT.
    ExportImport program = new ExportImport();
    // Opens the program's connection, which doSomething then uses; the arguments are the command,
    // the zip path and the target folder.
    program.initializeConnection();
    program.doSomething(new String[] { "Import", zip.getPath(), "/home/SCOTT/imported" });

    // A new SCOTT connection reads the result; from here on, lookups give resources rather than
    // content.
    JNDIInitialContext context = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
    context.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
    // The imported tree keeps the exp segment, so the exported folder ends up at
    // /home/SCOTT/imported/exp and its sub-folder comes back as a context.
    assertTrue(context.lookup("/home/SCOTT/imported/exp/sub") instanceof JNDIContext);
    JNDIResource a = (JNDIResource)context.lookup("/home/SCOTT/imported/exp/sub/a.txt");
    assertEquals("text a", StandInStore.read(a.getContentBinary()));
    assertEquals("Caf\u00e9 cr\u00e8me", a.getComment());
    JNDIResource secret = (JNDIResource)context.lookup("/home/SCOTT/imported/exp/secret.txt");
    // The ACL path is restored from the exported AclPath, and it points at the same ACL document
    // in this store.
    assertEquals(ACL, secret.getACL());
    assertEquals("secret", StandInStore.read(secret.getContentBinary()));
    JNDIResource versioned = (JNDIResource)context.lookup("/home/SCOTT/imported/exp/v.txt");
    assertTrue(versioned.isVersioned());
    assertEquals("two", StandInStore.read(versioned.getContentBinary()));
    int count = 0;
    // Only counts the history entries without reading them; 2 matches the two versions that were
    // exported.
    for (NamingEnumeration history = versioned.getVersionHistory(); history.hasMore(); history.next())
    {
      count++;
    }
    assertEquals(2, count);
  }

  @Test
  public void importRefusesAnEntryWithAParentSegment() throws Exception
  {
    // No export is needed here: each zip is built by hand with a single entry.
    StandInStore.useNewStore("SCOTT");
    // A parent segment inside a forward-slash path and one written with a backslash separator, so
    // both separators must be checked.
    String[] names = { "exp/../x.txt", "..\\x.txt" };
    for (int i = 0; i < names.length; i++)
    {
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(zip);
      zos.putNextEntry(new ZipEntry(names[i]));
      // The entry holds a minimal non-container Resource document, so the entry name is the only
      // thing wrong.
      zos.write("<Resource xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\" Container=\"false\"/>".getBytes("UTF-8"));
      zos.close();
      try
      {
        new Importer(StandInStore.connect("SCOTT")).importFolderTree("/public/temp", new ByteArrayInputStream(zip.toByteArray()));
        fail(names[i]);
      }
      catch (IOException ioe)
      {
        // The message must include the offending entry name.
        assertTrue(ioe.getMessage().contains(names[i]));
      }
    }
  }
}
