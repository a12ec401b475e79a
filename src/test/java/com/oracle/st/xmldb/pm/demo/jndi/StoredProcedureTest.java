/*
 * Tests the static SQLContext entry points and XDBZipUtilities.unzip as the database would call
 * them, with no context argument, so they act for the user named in the xdb.user system property.
 * Each test starts from a fresh store file with xdb.user set to SCOTT, plus a separate SCOTT
 * context that binds the inputs and reads the results back. Results that must outlast a commit are
 * checked by switching to a copy of the store file and reopening a context, so that only committed
 * state is visible. Missing paths and bad zips surface as SQLException; a default user without
 * write access gets NoPermissionException.
 */
package com.oracle.st.xmldb.pm.demo.jndi;

import com.oracle.st.xmldb.pm.StandInStore;
import com.oracle.st.xmldb.pm.common.zip.XDBZipUtilities;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NoPermissionException;

import oracle.jdbc.OracleDriver;
import oracle.sql.BFILE;
import oracle.xdb.XMLType;

import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.oracle.st.xmldb.pm.StandInStore.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The Java stored procedures as the database calls them: static methods on the server-side
 * default connection, whose user is xdb.user.
 */
public class StoredProcedureTest
{
  /**
   * SCOTT's home folder, where the default user reports write permission (see
   * looksUpAFileAndAFolder), so every test that writes puts its files here.
   */
  private static final String HOME = "/home/SCOTT";

  /**
   * SCOTT's context on the root, opened on its own connection from StandInStore.connect; it sets
   * up inputs and reads results but is not the connection SQLContext uses.
   */
  private JNDIInitialContext scott;

  /**
   * Runs before every test. useNewStore must come before connect, because the store property only
   * affects connections made after it is set; it also resets xdb.user to SCOTT after a test that
   * changed it.
   */
  @Before
  public void newStore() throws Exception
  {
    StandInStore.useNewStore("SCOTT");
    scott = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
  }

  /**
   * Text of the first element with that namespace and local name anywhere in the document; if
   * there is none, item(0) is null and the call throws NullPointerException, which fails the test.
   */
  private static String text(Document document, String namespace, String name)
  {
    return document.getElementsByTagNameNS(namespace, name).item(0).getTextContent();
  }

  @Test
  public void looksUpAFileAndAFolder() throws Exception
  {
    // The file is bound through scott without a commit, yet the SQLContext lookup on the next line
    // is expected to find it.
    scott.bind(HOME + "/a.xml", StandInStore.stream("<a/>"));
    // The lookup gives the resource as an XMLType whose root is Resource; DisplayName is in the
    // resource namespace and the current path in the xfiles namespace.
    Document file = SQLContext.lookup(HOME + "/a.xml").getDOM();
    assertEquals("Resource", file.getDocumentElement().getLocalName());
    assertEquals("a.xml", text(file, JNDIResource.RESOURCE_NAMESPACE, "DisplayName"));
    assertEquals(HOME + "/a.xml", text(file, JNDIResource.XFILES_NAMESPACE, JNDIResource.CURRENT_PATH_ELEMENT));

    // A folder lookup marks its root Container="true" and reports the default user's permission on
    // the folder: write here, since xdb.user is SCOTT and HOME is SCOTT's home.
    Document folder = SQLContext.lookup(HOME).getDOM();
    assertEquals("true", folder.getDocumentElement().getAttribute("Container"));
    assertEquals("write", text(folder, JNDIResource.XFILES_NAMESPACE, JNDIResource.FOLDER_PERMISSIONS_ELEMENT));
  }

  @Test
  public void looksUpADirectoryWithItsListing() throws Exception
  {
    scott.bind(HOME + "/a.txt", StandInStore.stream("a"));
    scott.createSubcontext(HOME + "/sub");
    XMLType directory = SQLContext.lookupDirectory(HOME);
    // The listing sits in its own directory-contents element, and names are searched only inside
    // it, so the folder's own DisplayName is not counted; the expected count of 2 is the file plus
    // the sub-folder.
    Element contents = (Element) directory.getDOM().getElementsByTagNameNS(JNDIResource.XFILES_NAMESPACE,
                                                                           JNDIResource.DIRECTORY_CONTENTS_ELEMENT).item(0);
    NodeList names = contents.getElementsByTagNameNS(JNDIResource.RESOURCE_NAMESPACE, "DisplayName");
    assertEquals(2, names.getLength());
    assertEquals("a.txt", names.item(0).getTextContent());
    assertEquals("sub", names.item(1).getTextContent());
  }

  private static BFILE bfile(String text) throws Exception
  {
    // The stream is closed before the BFILE wraps the file, so all bytes are on disk when bind
    // reads them; deleteOnExit removes the file when the JVM ends.
    File file = File.createTempFile("bfile", ".txt");
    file.deleteOnExit();
    FileOutputStream fos = new FileOutputStream(file);
    fos.write(text.getBytes());
    fos.close();
    return new BFILE(file);
  }

  @Test
  public void bindsABfile() throws Exception
  {
    // SQLContext.bind copies the BFILE's bytes into a new repository file at the path, and scott
    // must read back exactly the same text.
    SQLContext.bind(HOME + "/bfile.txt", bfile("from the file system"));
    assertEquals("from the file system", content(scott, HOME + "/bfile.txt"));
  }

  @Test
  public void unzipsAZipFromTheRepositoryIntoAFolder() throws Exception
  {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(zip);
    // One file entry, one explicit folder entry sub/ with no data (a null second element skips the
    // write), and a nested entry whose parent sub/deep/ has no entry of its own, so unzip has to
    // create that folder itself.
    String[][] entries = { { "top.txt", "a longer first entry" }, { "sub/", null }, { "sub/deep/b.txt", "b" } };
    for (String[] entry : entries)
    {
      zos.putNextEntry(new ZipEntry(entry[0]));
      if (entry[1] != null)
      {
        zos.write(entry[1].getBytes());
      }
      zos.closeEntry();
    }
    zos.close();
    // The zip is stored in the repository first, because unzip takes repository paths, not
    // file-system paths.
    scott.bind(HOME + "/files.zip", new ByteArrayInputStream(zip.toByteArray()));

    XDBZipUtilities.unzip(HOME + "/files.zip", HOME + "/out");
    // A copy of the store file holds only what was committed.
    StandInStore.useCopyOfStore();
    // scott is reopened after the switch, so reads go to the copied file; finding both entries
    // there shows unzip's output was committed.
    scott = StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT"));
    assertEquals("a longer first entry", content(scott, HOME + "/out/top.txt"));
    assertEquals("b", content(scott, HOME + "/out/sub/deep/b.txt"));
  }

  @Test
  public void keepsNothingOfAZipThatIsCutShort() throws Exception
  {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(zip);
    zos.putNextEntry(new ZipEntry("top.txt"));
    zos.write("first".getBytes());
    zos.putNextEntry(new ZipEntry("noise.bin"));
    // 4096 bytes from Random seeded with 1 are the same on every run and do not compress, so this
    // entry makes up most of the zip; cutting the bytes in half therefore ends the stream inside
    // noise.bin, after top.txt is already complete.
    byte[] noise = new byte[4096];
    new Random(1).nextBytes(noise);
    zos.write(noise);
    zos.close();
    scott.bind(HOME + "/cut.zip", new ByteArrayInputStream(Arrays.copyOf(zip.toByteArray(), zip.size() / 2)));

    try
    {
      // Unzipping the truncated stream must throw SQLException; fail() is reached only if it
      // returns.
      XDBZipUtilities.unzip(HOME + "/cut.zip", HOME + "/out");
      fail();
    }
    catch (SQLException expected)
    {
    }
    // A later commit of the session keeps nothing of the failed unzip.
    new OracleDriver().defaultConnection().commit();
    StandInStore.useCopyOfStore();
    // top.txt was whole before the cut, so its absence after the commit shows the failed unzip
    // left nothing that the commit could keep.
    assertFalse(StandInStore.exists(StandInStore.open(JNDIInitialContext.JDBC_CONTEXT_FACTORY, "/", StandInStore.connect("SCOTT")), HOME + "/out/top.txt"));
  }

  @Test
  public void failsForAMissingPathAndWithoutTheDefaultUsersPermission() throws Exception
  {
    try
    {
      // A missing path is reported to the caller as SQLException, not as a naming exception.
      SQLContext.lookup(HOME + "/missing.xml");
      fail();
    }
    catch (SQLException expected)
    {
    }
    // The default connection's user becomes ANONYMOUS for the calls that follow; newStore sets it
    // back to SCOTT before the next test.
    System.setProperty("xdb.user", "ANONYMOUS");
    try
    {
      SQLContext.bind(HOME + "/bfile.txt", bfile("anonymous"));
      fail();
    }
    catch (NoPermissionException expected)
    {
    }
  }
}
