/*
 * Runs one pass for each of the two JNDI context factories against a folder under the user's home.
 * In each pass it binds a text file, lists the folder, looks the file back up as a resource and
 * commits. After the loop it uses SQLContext's static entry points on the same folder: it binds a
 * file from disk as a BFILE and binds an in-memory zip. It then unzips that zip into a subfolder,
 * writes a looked-up document and directory to standard output, and commits on the driver's
 * default connection.
 */
package example;

import com.oracle.st.xmldb.pm.common.zip.XDBZipUtilities;
import com.oracle.st.xmldb.pm.demo.jndi.SQLContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.spi.NamingManager;

import oracle.jdbc.OracleDriver;
import oracle.sql.BFILE;
import oracle.xdb.spi.XDBContextFactory;

/**
 * A short example, run on the stand-in database as the user named by xdb.user. First a library
 * caller's part: both flavours of the JNDI provider bind, list and look up a file. Then the
 * database's part: it calls the stored procedures as the database would, and commits.
 */
public class RepositoryExample
{
  public static void main(String[] args) throws Exception
  {
    // The millisecond suffix gives each run its own folder. If xdb.user is unset, string
    // concatenation puts the text null into the path.
    String folder = "/home/" + System.getProperty("xdb.user") + "/example" + System.currentTimeMillis();
    // The loop index doubles as the file suffix, so the JDBC pass writes flavour0.txt and the OCI
    // pass writes flavour1.txt into the same folder.
    String[] factories = { JNDIInitialContext.JDBC_CONTEXT_FACTORY, JNDIInitialContext.OCI_CONTEXT_FACTORY };
    for (int i = 0; i < factories.length; i++)
    {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, factories[i]);
      env.put(Context.PROVIDER_URL, "/");
      // The cast requires that each factory returns a JNDIInitialContext; any other class fails
      // here with ClassCastException.
      JNDIInitialContext context = (JNDIInitialContext)NamingManager.getInitialContext(env);
      context.createFolderTree(folder);
      String path = folder + "/flavour" + i + ".txt";
      context.bind(path, new ByteArrayInputStream(("Bound through " + factories[i]).getBytes()));
      NamingEnumeration list = context.list(folder);
      while (list.hasMore())
        System.out.println("Listed " + ((NameClassPair)list.next()).getName());
      // Set before lookup because the JNDIResource cast on the next line relies on lookup
      // returning a resource.
      context.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
      JNDIResource resource = (JNDIResource)context.lookup(path);
      System.out.println("Looked up " + path + " : " + resource.getContentType() + ", " + resource.getSize() + " bytes");
      context.commit();
    }

    // The stored procedures, as the database calls them.
    SQLContext.bind(folder + "/README.md", new BFILE(new File("README.md")));
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(zip);
    // The entry name docs/notes/hello.xml matches the paths looked up below under the unzipped
    // folder.
    zos.putNextEntry(new ZipEntry("docs/notes/hello.xml"));
    zos.write("<hello>world</hello>".getBytes());
    // close writes the zip's central directory, so toByteArray must come after it or the bound
    // archive is incomplete.
    zos.close();
    SQLContext.getContext().bind(folder + "/upload.zip", new ByteArrayInputStream(zip.toByteArray()));
    XDBZipUtilities.unzip(folder + "/upload.zip", folder + "/unzipped");
    SQLContext.lookup(folder + "/unzipped/docs/notes/hello.xml").writeToOutputStream(System.out);
    SQLContext.lookupDirectory(folder + "/unzipped/docs").writeToOutputStream(System.out);
    // The database-side part ends with a commit on the driver's default connection.
    new OracleDriver().defaultConnection().commit();
    System.out.println();
    System.out.println("Example done in " + folder);
  }
}
