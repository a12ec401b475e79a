package com.oracle.st.xmldb.pm;

import com.oracle.st.xmldb.pm.jndi.JNDIContext;
import com.oracle.st.xmldb.pm.jndi.JNDIInitialContext;
import com.oracle.st.xmldb.pm.jndi.JNDIResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.xdb.dom.XDBBinaryDocument;
import oracle.xdb.spi.XDBContextFactory;

/**
 * Test helper: points the stand-in database at a new, empty store file and opens connections and
 * initial contexts on it as a caller of the provider does.
 */
public class StandInStore
{
  public static final String URL = "jdbc:oracle:thin:@//localhost:1521/ORCL";

  /**
   * A new store file for the next connections; the server-side default connection is user's.
   */
  public static void useNewStore(String user) throws IOException
  {
    File store = File.createTempFile("xdb-store", ".ser");
    store.delete();
    store.deleteOnExit();
    System.setProperty("xdb.store", store.getPath());
    System.setProperty("xdb.user", user);
  }

  /** A copy of the store file for the next connections, as a new run would read it: only what was committed. */
  public static void useCopyOfStore() throws IOException
  {
    File copy = File.createTempFile("xdb-store", ".ser");
    copy.deleteOnExit();
    Files.copy(new File(System.getProperty("xdb.store")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.setProperty("xdb.store", copy.getPath());
  }

  public static OracleConnection connect(String user) throws SQLException
  {
    DriverManager.registerDriver(new OracleDriver());
    Properties properties = new Properties();
    properties.put("user", user);
    properties.put("password", "");
    return (OracleConnection)DriverManager.getConnection(URL, properties);
  }

  /**
   * An initial context opened through the given factory on root; a JDBC-flavour context uses the
   * connection when one is given.
   */
  public static JNDIInitialContext open(String factory, String root, OracleConnection connection) throws NamingException
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
    env.put(Context.PROVIDER_URL, root);
    if (connection != null)
    {
      env.put(JNDIInitialContext.DATABASE_CONNECTION, connection);
    }
    return (JNDIInitialContext)NamingManager.getInitialContext(env);
  }

  public static ByteArrayInputStream stream(String text)
  {
    return new ByteArrayInputStream(text.getBytes());
  }

  public static String read(InputStream is) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int b = is.read(); b != -1; b = is.read())
    {
      bytes.write(b);
    }
    return bytes.toString("UTF-8");
  }

  /**
   * The text of content that a lookup without a return type gave.
   */
  public static String content(Object document) throws Exception
  {
    return read(((XDBBinaryDocument) document).getStream());
  }

  /**
   * The text of the file at path.
   */
  public static String content(JNDIContext context, String path) throws Exception
  {
    return content(context.lookup(path));
  }

  public static void bind(JNDIContext context, String path, String text) throws NamingException
  {
    context.bind(path, stream(text));
  }

  /**
   * The resource at path, looked up as a resource rather than as its content.
   */
  public static JNDIResource resource(JNDIContext context, String path) throws NamingException
  {
    context.addToEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE, XDBContextFactory.RETURN_TYPE_RESOURCE);
    try
    {
      return (JNDIResource) context.lookup(path);
    }
    finally
    {
      context.removeFromEnvironment(XDBContextFactory.RETURN_OBJECT_TYPE);
    }
  }

  public static boolean exists(JNDIInitialContext context, String path) throws NamingException
  {
    try
    {
      resource(context, path);
      return true;
    }
    catch (NameNotFoundException nnfe)
    {
      return false;
    }
  }

  public static List<String> names(NamingEnumeration enumeration) throws NamingException
  {
    List<String> names = new ArrayList<String>();
    while (enumeration.hasMore())
    {
      names.add(((NameClassPair) enumeration.next()).getName());
    }
    return names;
  }
}
