/*
 * Loads a zip archive into the XML DB repository under a given folder. importFolderTree creates
 * that folder and a side folder named "OID" plus the current time in milliseconds, stores both
 * paths in fields, then calls unzipArchive, which reads the shared ZipInputStream entry by entry.
 * Plain file entries are read as UTF-8 text into a temporary CLOB and passed to an import
 * procedure together with the side folder path. Entries under sys/oid are copied as raw bytes into
 * the XMLLob of a side-folder resource named after the entry. Each entry is committed on its own,
 * and a final delete runs against the side folder.
 */
package com.oracle.st.xmldb.pm.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.xml.sax.SAXException;

public class Importer {

  public static boolean DEBUG = true;
  public static String UPDATE_FOLDER_METADATA =    
   "update resource_view "   +
   "   set res = xmltype(:1) " +
   " where equals_path(res,:2);";

  /**
   * PL/SQL block that takes a resource path as :1 and returns that resource's XMLLob BLOB locator
   * in :2, with the row selected for update. It then calls dbms_xdb.deleteResource on the same
   * path.
   */
  public static String GET_LOB_LOCATOR =   
   "declare" +
   "  resourcePath varchar2(512) := :1;" +
   "begin" +
   "  select extractValue(res,'/Resource/XMLLob')" +
   "    into :2" +
   "    from resource_view" +
   "   where equals_path(res,resourcePath) = 1 " +
   "    for update;" +
   "  dbms_xdb.deleteResource(resourcePath);" +
   "end;";
   
  /**
   * Named-parameter call bound in unzipArchive: :1 is the parent folder, :2 the link name, :3 a
   * CLOB with the entry text and :4 the side folder path.
   */
  public static String CREATE_EMPTY_RESOURCE = 
     "begin xdb_repository_import.importResource " +
     "                           (" +
     "                              targetFolder   => :1," +
     "                               linkName       => :2," +
     "                               exportResource => :3," +
     "                               residFolder    => :4" +
     "                            ); end;";
    
  /**
   * Deletes path_view entries directly under folder :1 (depth 1) that are containers with a
   * RefCount above 1. A folder is therefore only unlinked here when another link to it remains.
   */
  public static String DELETE_FOLDER_LINK = 
    "begin " +
    "  delete from path_view" +
    "    where under_path (res,1,:1) = 1" +  
    "      and extractValue(res,'/Resource/RefCount') > 1" +
    "      and existsNode(res,'/Resource[@Container=\"true\"]') = 1;" +
    "end;";

  static String CREATE_FOLDER_TREE = "begin xdb_utilities.createDirectoryTree(:1); end;";

  private String importRootFolder;
  private String residFolderPath;
  /**
   * Set by importFolderTree and read by unzipArchive and unzipContent, so those two must only run
   * from inside importFolderTree.
   */
  private ZipInputStream zis;
  private OracleConnection databaseConnection;
    
  public Importer (OracleConnection conn) throws SAXException, IOException, SQLException {
    databaseConnection = conn;
    // With auto-commit off, nothing becomes permanent until the explicit commits in unzipArchive
    // and importFolderTree.
    databaseConnection.setAutoCommit(false);
  }
  
  public void importFolderTree(String path, InputStream is) throws IOException, SQLException {
    zis = new ZipInputStream(is);
    OracleCallableStatement createFolderTree = (OracleCallableStatement)databaseConnection.prepareCall(CREATE_FOLDER_TREE);
    createFolderTree.setString(1, path);
    createFolderTree.execute();
    // The side folder sits under the import root: root /public/in gives /public/in/OID followed by
    // the millisecond count. It is created with the same statement before any entry is read.
    residFolderPath = path + "/OID" + System.currentTimeMillis();
    createFolderTree.setString(1, residFolderPath);
    createFolderTree.execute();
    createFolderTree.close();
    // Must be set before unzipArchive, which prefixes every entry name with it.
    importRootFolder = path;
    unzipArchive();
    databaseConnection.commit();
    zis.close();
  }
  
  private void unzipArchive() throws SQLException, IOException {
    getResourceSchemaID();
    OracleCallableStatement createResource = (OracleCallableStatement)databaseConnection.prepareCall(Importer.CREATE_EMPTY_RESOURCE);
    OracleCallableStatement getLobLocator = (OracleCallableStatement)databaseConnection.prepareCall(Importer.GET_LOB_LOCATOR);
    OraclePreparedStatement updateFolderMetadata = (OraclePreparedStatement)databaseConnection.prepareStatement(UPDATE_FOLDER_METADATA);
    
    BLOB content;
    ZipEntry zipEntry = null;
    while ((zipEntry = zis.getNextEntry()) != null) {
      System.out.println("Processing " + zipEntry.getName());
      // Any entry with a .. segment stops the whole import, so target paths cannot climb above the
      // import root.
      if (hasParentSegment(zipEntry.getName())) {
        throw new IOException("Invalid entry name in archive: " + zipEntry.getName());
      }
      // For root /public/in and entry docs/a.xml this yields /public/in/docs/a.xml.
      String targetResourcePath = importRootFolder + "/" + zipEntry.getName();
      // Directory entries make no database call; only file entries are imported.
      if (zipEntry.isDirectory()) {
        zis.closeEntry();
      }
      else {
        if (!zipEntry.getName().startsWith("sys/oid")) {
          CLOB clob = CLOB.createTemporary(databaseConnection, true, CLOB.DURATION_SESSION);
          // The reader is never closed, because closing it would close the zip stream. Reads end
          // at the current entry's end.
          Reader reader = new InputStreamReader(zis, "UTF-8");
          Writer writer = clob.setCharacterStream(1L);
          char[] buffer = new char[32768];
          int read;
          while(-1 != (read = reader.read(buffer))) {
             writer.write(buffer,0,read);
          }
          writer.flush();
          writer.close();
          // Splits at the last slash: /public/in/docs/a.xml gives folder /public/in/docs and link
          // name a.xml. A slash is always present because of the root prefix.
          String targetFolder = targetResourcePath.substring(0, targetResourcePath.lastIndexOf("/"));
          String linkName     = targetResourcePath.substring(targetResourcePath.lastIndexOf("/")+1);
          createResource.setString(1, targetFolder);
          createResource.setString(2, linkName);
          createResource.setCLOB(3, clob);
          createResource.setString(4, residFolderPath);
          createResource.execute();
          // The temporary CLOB has session duration, so it is freed after each entry rather than
          // left until the session ends.
          clob.freeTemporary();
        }
        else {
          // Uses only the last name segment, so sys/oid/X9 maps to the side folder path followed
          // by /X9.
          String resid = zipEntry.getName().substring(zipEntry.getName().lastIndexOf("/")+1);
          targetResourcePath = residFolderPath + "/" + resid;
          System.out.println("Target Resource = " + targetResourcePath);
          
          getLobLocator.setString(1, targetResourcePath);
          getLobLocator.registerOutParameter(2, Types.BLOB);
          getLobLocator.execute();
          // The locator points at the row locked by the block, and unzipContent writes the entry's
          // bytes into it.
          content = getLobLocator.getBLOB(2); 
          unzipContent(content);
        }
      }
      zis.closeEntry();
      // Committing per entry keeps already imported entries if a later entry throws.
      databaseConnection.commit();
    }  
    createResource.close();
    getLobLocator.close();
    updateFolderMetadata.close();
    // Runs once, after every entry is done, against the side folder only.
    OracleCallableStatement statement = (OracleCallableStatement)databaseConnection.prepareCall(Importer.DELETE_FOLDER_LINK);
    statement.setString(1, residFolderPath);
    statement.execute();
    statement.close();
  }
  
  /**
   * Splits on both slash and backslash and matches only a whole .. segment. So a/../b gives true,
   * a..b and ..x give false, and an empty name gives one empty segment and false.
   */
  private static boolean hasParentSegment(String entryName) {
    String[] segments = entryName.split("[/\\\\]");
    for (int i = 0; i < segments.length; i++) {
      if ("..".equals(segments[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the rest of the current zip entry into the given BLOB in 32768-byte chunks.
   * ZipInputStream returns -1 at the entry's end, so later entries are left unread. The LOB stream
   * is flushed and closed before returning.
   */
  private void unzipContent(BLOB content) throws SQLException, IOException {
    OutputStream os = content.setBinaryStream(0L);
    byte[] buffer = new byte[32768];
    int read;
    while(-1 != (read = zis.read(buffer, 0, buffer.length))) {
      os.write(buffer,0,read);
    }
    os.flush();
    os.close();
  }

  /**
   * Runs a parameterless procedure and reads no output back in Java. unzipArchive calls it before
   * preparing its own statements.
   */
  private void getResourceSchemaID() throws SQLException {
    // Determine the Schema OID for the root resource schema [XDBResource.xsd].
    OracleCallableStatement getResourceSchemaID = (OracleCallableStatement)databaseConnection.prepareCall("begin xdb_repository_import.getResourceSchemaInfo(); end;");
    getResourceSchemaID.execute();
    getResourceSchemaID.close();
  }
}
