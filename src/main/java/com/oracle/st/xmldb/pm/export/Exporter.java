/*
 * Writes a repository folder tree into a zip stream: first the XML of every resource, then the LOB
 * content. exportFolderTree prepares the shared statements and writes the root resource, and
 * zipFolder then walks the folders depth-first. For each row, zipResource first exports the
 * resource's ACL if it is not yet in aclList, and sends versioned resources to zipVersions.
 * zipContent then writes the stored content as sys/oid/<resid> entries. The statements and the
 * stream are fields set by exportFolderTree, so the private methods work only during that call.
 */
package com.oracle.st.xmldb.pm.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.RAW;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Exporter {

  public static boolean DEBUG = true;

  public static String RESOURCE_NAMESPACE    = "http://xmlns.oracle.com/xdb/XDBResource.xsd";
  public static String BINARY_CONTENT        = "http://xmlns.oracle.com/xdb/XDBSchema.xsd#binary";
  public static String TEXT_CONTENT          = "http://xmlns.oracle.com/xdb/XDBSchema.xsd#text";

public static String VERSION_ID_ELEMENT    = "VCRUID";  
  public static String LOOKUP_ROOT                  = "select p.resid, " +
                                                      "       p.path," +
                                                      "       extractValue(p.res,'/Resource/@Container'), " +
                                                      "       r.any_path," +
                                                      "       p.res.getClobVal() " +
                                                      " from path_view p, resource_view r where extractValue(r.res,'/Resource/XMLRef') = make_ref(xdb.xdb$ACL,extractValue(p.res,'/Resource/ACLOID'))" +
                                                      "    and equals_path(p.res,1,:1) = 1";  
  /**
   * Each lookup returns five columns in this order: resid, path, container flag, path of the
   * resource's ACL (joined through its ACLOID ref) and the resource XML as a CLOB; zipResource
   * reads them by position.
   */
  public static String LOOKUP_RESOURCE              = "select p.resid, " +
                                                      "       p.path," +
                                                      "       extractValue(p.res,'/Resource/@Container'), " +
                                                      "       r.any_path," +
                                                      "       p.res.getClobVal() " +
                                                      " from path_view p, resource_view r where extractValue(r.res,'/Resource/XMLRef') = make_ref(xdb.xdb$ACL,extractValue(p.res,'/Resource/ACLOID'))" +
                                                      "    and equals_path(p.res,:1) = 1";                                                      
  /**
   * Depth 1 returns only the direct children of the folder; deeper levels come from zipFolder's
   * recursion.
   */
  public static String LIST_FOLDER_CONTENTS         = "select p.resid, " +
                                                      "       p.path," +
                                                      "       extractValue(p.res,'/Resource/@Container'), " +
                                                      "       r.any_path," +
                                                      "       p.res.getClobVal() " +
                                                      " from path_view p, resource_view r where extractValue(r.res,'/Resource/XMLRef') = make_ref(xdb.xdb$ACL,extractValue(p.res,'/Resource/ACLOID'))" +
                                                      "    and under_path(p.res,1,:1) = 1";  
  /**
   * The container column is the constant 'false', so an ACL is never treated as a folder.
   */
  public static String LOOKUP_ACL                   = "select p.resid, " +
                                                      "       p.path," +
                                                      "       'false', " +
                                                      "       r.any_path," +
                                                      "       p.res.getClobVal() " +
                                                      " from path_view p, resource_view r where extractValue(r.res,'/Resource/XMLRef') = make_ref(xdb.xdb$ACL,extractValue(p.res,'/Resource/ACLOID'))" +
                                                      "    and equals_path(p.res,:1) = 1";  
  
  /**
   * hexToRaw turns the hex string from RAW.stringValue back into a RAW; each row is a version's
   * resid and its resource XML.
   */
  static String GET_VERSION_HISTORY_SQL             = "select RESID.COLUMN_VALUE, DBMS_XDB_VERSION.GETRESOURCEBYRESID(RESID.COLUMN_VALUE) " +
                                                      "  from table(xdb_utilities.getVersionsByResid(hexToRaw(:1))) RESID";

  /**
   * Selects every resource under the root whose XMLLob is set, with its content read as a BLOB
   * through its OID path.
   */
  public static String LOOKUP_CONTENT               = "select resid, xdburitype(dbms_xdb.createOidPath(resid)).getBlob() " +
                                                      "  from resource_view " +
                                                      " where under_path(res,:1) = 1 " +
                                                      "   and extractValue(res,'/Resource/XMLLob') is not null";
  
  /**
   * exportFolderTree runs with mode 1 while resource XML is written and switches to 0 before
   * zipContent; zipACL runs its query under 0 and restores 1.
   */
  public static String SET_PRINT_MODE               = "begin dbms_xdbutil_int.setPrintMode(:1); end;";
        
  private String exportRootFolder;
  private ZipOutputStream zos;
  
  private Hashtable aclList;
  private OraclePreparedStatement listFolderContents;
  private OraclePreparedStatement lookupACL;
  private OraclePreparedStatement lookupVersions;
  private OracleCallableStatement setPrintMode;
  private OracleConnection databaseConnection;
  
  public Exporter(OracleConnection connection) throws SAXException, IOException, SQLException
  {
    
    databaseConnection = connection;
    // Nothing else is prepared here; the statements come from exportFolderTree.
    databaseConnection.setAutoCommit(false);
  }

  private void setPrintMode(int mode) throws SQLException {
    setPrintMode.setInt(1,mode);
    setPrintMode.executeQuery();      
  }
  
  public void exportFolderTree(String path, OutputStream os) throws SQLException, IOException, SAXException
  {

    listFolderContents = (OraclePreparedStatement)databaseConnection.prepareStatement(LIST_FOLDER_CONTENTS);
    lookupACL          = (OraclePreparedStatement)databaseConnection.prepareStatement(LOOKUP_ACL);  
    lookupVersions     = (OraclePreparedStatement)databaseConnection.prepareStatement(GET_VERSION_HISTORY_SQL);
    setPrintMode       = (OracleCallableStatement)databaseConnection.prepareCall(SET_PRINT_MODE);
    
    // Keys are ACL paths already written or deliberately skipped; the values are unused.
    aclList = new Hashtable();
    
    // System ACLs are not exported
    aclList.put("/sys/acls/all_all_acl.xml","");
    aclList.put("/sys/acls/ro_all_acl.xml","");
    aclList.put("/sys/acls/bootstrap_acl.xml","");
    aclList.put("/sys/acls/all_owner_acl.xml","");

    exportRootFolder = path;
    zos = new ZipOutputStream(os);
    
    setPrintMode(1);
    // The root resource is written by itself first; if it is a folder, the folder list
    // zipResources returns is ignored, because zipFolder is called on the root directly below.
    OraclePreparedStatement statement = (OraclePreparedStatement)databaseConnection.prepareStatement(LOOKUP_RESOURCE);
    statement.setString(1,exportRootFolder);
    OracleResultSet resultSet = (OracleResultSet)statement.executeQuery();
    zipResources(resultSet);
    statement.close();
    zipFolder(exportRootFolder);

    setPrintMode(0);
    zipContent();
    zos.flush();
    // Closing the ZipOutputStream writes the central directory and also closes the caller's
    // stream.
    zos.close();

    listFolderContents.close();
    lookupACL.close();
    lookupVersions.close();
    setPrintMode.close();
  }
  
  
  private void zipFolder(String path) throws IOException, SQLException, SAXException
  {    
    listFolderContents.setString(1,path);
    OracleResultSet resultSet = (OracleResultSet)listFolderContents.executeQuery();

    // zipResources reads every row and closes the result set before recursing, which matters
    // because the recursive calls reuse the same listFolderContents statement.
    Vector folderList = zipResources(resultSet);
    
    for (int i = 0; i < folderList.size(); i++) {
      zipFolder((String)folderList.get(i));
    }
  }

  
  private void zipACL(String path) throws SAXException, SQLException, IOException {
    
    // The path is recorded before the query, so when the ACL's own row names itself or an already
    // seen ACL, zipResource does not recurse into it again.
    aclList.put(path,"");
    
    lookupACL.setString(1,path);
    setPrintMode(0);
    OracleResultSet resultSet = (OracleResultSet)lookupACL.executeQuery();
    setPrintMode(1);
    zipResources(resultSet);
  }

  private Vector zipResources(OracleResultSet resultSet) throws SAXException, SQLException, IOException{

    Vector folderList = new Vector();
    
    while (resultSet.next())
      zipResource(resultSet,folderList);
    
    resultSet.close();
    return folderList;
  }
  
  private String zipResource(OracleResultSet resultSet, Vector folderList) throws SAXException, SQLException, IOException 
  {
    
    // The resid as a hex string, later used in the Resid processing instruction and for the
    // version lookup.
    String resourceID = resultSet.getRAW(1).stringValue();
    String path           = resultSet.getString(2);
    
    String aclPath = resultSet.getString(4);
    if (!aclList.containsKey(aclPath))
      zipACL(aclPath);

    // A folder gets a directory entry ending in / and is queued for recursion, and its resource
    // XML is still written below under the same name without the slash.
    boolean isFolder = resultSet.getString(3).equalsIgnoreCase("TRUE");
    if (isFolder) {
      ZipEntry zipEntry = new ZipEntry(getRelativePath(path + "/"));
      System.out.println("Folder = " + zipEntry.getName());
      zos.putNextEntry(zipEntry);
      zos.closeEntry();
      folderList.add(path);
    }
        
    CLOB clob = resultSet.getCLOB(5);
    DOMParser parser = new DOMParser();
    parser.parse(clob.getCharacterStream(0));
    XMLDocument resource = parser.getDocument();
    
    XMLElement root = (XMLElement)resource.getDocumentElement();
    // The presence of a VCRUID child in the resource namespace marks the resource as versioned.
    NodeList nl = root.getChildrenByTagName(VERSION_ID_ELEMENT,RESOURCE_NAMESPACE);
    
    boolean isVersioned = (nl.getLength() > 0);

    if (isVersioned) {
      zipVersions(path, root, resourceID, zos);
    } else {
      ZipEntry zipEntry = new ZipEntry(getRelativePath(path));
      System.out.println("File = " + zipEntry.getName());
      zos.putNextEntry(zipEntry);
      
      // The resid and ACL path are put ahead of the root element as processing instructions, and
      // the RefCount and ACL elements are removed before printing.
      root.getParentNode().insertBefore(resource.createProcessingInstruction("Resid",resourceID),root);
      root.getParentNode().insertBefore(resource.createProcessingInstruction("AclPath",aclPath),root);

      Element element = null;
      element = (Element)root.getChildrenByTagName("RefCount").item(0);
      root.removeChild(element);
      element = (Element)root.getChildrenByTagName("ACL").item(0);
      root.removeChild(element);

      resource.print(zos);
      
      zos.flush();
      zos.closeEntry();
    }
    
    return path;
  }

  /**
   * Writes a directory entry for the versioned path, then one entry named by its relative path +
   * "/" + resid for each version returned.
   */
  private void zipVersions(String path, XMLElement root, String resourceID, ZipOutputStream zos) throws IOException, SQLException, SAXException
  {
    ZipEntry zipEntry = new ZipEntry(getRelativePath(path + "/"));
    System.out.println("VersionSeries = " + zipEntry.getName());

    // When called from zipResource, the parameter and the field are the same stream.
    this.zos.putNextEntry(zipEntry);
    zos.closeEntry();

    lookupVersions.setString(1, resourceID);
    OracleResultSet resultSet = (OracleResultSet)lookupVersions.executeQuery();
    while (resultSet.next()) {
               
      String resid = resultSet.getRAW(1).stringValue();
        
      // Each version is named by its own resid under the versioned path's folder, for example
      // data/doc.xml/<version resid>.
      zipEntry = new ZipEntry(getRelativePath(path + '/' + resid));
      System.out.println("Version = " + zipEntry.getName());
      this.zos.putNextEntry(zipEntry);
      
      CLOB clob = resultSet.getCLOB(2);
      DOMParser parser = new DOMParser();
      parser.parse(clob.getCharacterStream(0));
      XMLDocument resource = parser.getDocument();
      root = (XMLElement)resource.getDocumentElement();

      // The processing instruction carries the versioned resource's resid, not the version's, and
      // no AclPath is added here.
      root.getParentNode().insertBefore(resource.createProcessingInstruction("Resid",resourceID),root);

      Element element = null;
      element = (Element)root.getChildrenByTagName("RefCount").item(0);
      root.removeChild(element);
      element = (Element)root.getChildrenByTagName("ACL").item(0);
      root.removeChild(element);
      
      resource.print(this.zos);     
      zos.flush();
      zos.closeEntry();
    }
    
    resultSet.close();
  }
  
  private void zipContent() throws IOException, SQLException
  {
    OraclePreparedStatement statement = (OraclePreparedStatement)databaseConnection.prepareStatement(LOOKUP_CONTENT);
    statement.setString(1,exportRootFolder);
    OracleResultSet resultSet = (OracleResultSet)statement.executeQuery();
    while (resultSet.next()) {
      
      RAW resid = resultSet.getRAW(1);
      BLOB content = resultSet.getBLOB(2);
  
      // Content entries are named by resid under sys/oid/ rather than by path, so getRelativePath
      // is not applied.
      ZipEntry zipEntry = new ZipEntry("sys/oid/" + resid.stringValue());
      zos.putNextEntry(zipEntry);
      InputStream is = content.getBinaryStream();
      byte[] buffer = new byte[32*1024];
      int read;
      while (-1 != (read = is.read(buffer, 0, buffer.length))) {
        zos.write(buffer, 0, read);
      }
      is.close();

      zos.flush();
      zos.closeEntry(); 
    }
    
    resultSet.close();
    statement.close();
  }

  /**
   * Cuts the path to start at the root folder's last name. Example: root /home/app/data and path
   * /home/app/data/docs/a.xml give data/docs/a.xml, since the last / in the root is at index 9 and
   * the substring starts at 10. Paths outside the root, such as ACLs under /sys/acls, are returned
   * unchanged with their leading slash.
   */
  private String getRelativePath(String path) {

    if (path.startsWith(exportRootFolder)) {
      path = path.substring(exportRootFolder.lastIndexOf("/")+ 1);
    }
      
    return path;
  }
}
