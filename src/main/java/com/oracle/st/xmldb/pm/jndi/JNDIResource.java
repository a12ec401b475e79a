/*
 * Describes a repository resource as seen through JNDI: its identity and path, XML views, lock and
 * version state, and the operations that change them. It extends ResourceExtensions, so it also
 * carries the resource element names. The String constants give element and attribute names, a
 * namespace URI and two fixed strings.
 */
package com.oracle.st.xmldb.pm.jndi;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NodeList;

public interface JNDIResource extends ResourceExtensions {

  public static final String XFILES_INFO_ELEMENT = "ResourceStatus";
  public static final String DIRECTORY_CONTENTS_ELEMENT = "DirectoryContents";
  public static final String RESID_ELEMENT = "Resid";
  public static final String PARENT_PATH_ELEMENT = "ParentPath";
  public static final String PARENT_LIST_ELEMENT = "ParentList";
  public static final String FOLDER_ELEMENT = "Folder";
  public static final String NAME_ATTRIBUTE = "Name";
  public static final String PATH_ATTRIBUTE = "Path";
  public static final String CURRENT_PATH_ELEMENT = "CurrentPath"; 
  public static final String ENCODED_PATH_ATTRIBUTE = "EncodedPath";
  /**
   * Same value as CONTNENT_SIZE_ELEMENT inherited from ResourceExtensions. Both names are visible
   * here and both yield "ContentSize".
   */
  public static final String CONTENT_SIZE_ELEMENT = "ContentSize";
  public static final String CONNECTED_USER_ELEMENT = "ConnectedUser";
  public static final String PUBLIC_FOLDER_ATTRIBUTE = "PublicFolder";
  public static final String CHECKED_OUT_ELEMENT = "CheckedOut";
  public static final String LINK_NAME_ELEMENT = "LinkName";
  public static final String FOLDER_PERMISSIONS_ELEMENT = "folderPermissions";
  public static final String SELECTED_ITEMS_ELEMENT = "SelectedItems";
  public static final String TARGET_FOLDER_LIST_ELEMENT = "TargetFolderList";
  public static final String AVAILABLE_ACL_LIST_ELEMENT = "AvailableACLList";
  public static final String VERSION_HISTORY_ELEMENT = "VersionHistory";
  
  public static final String XFILES_NAMESPACE = "http://xmlns.oracle.com/xfiles"; 
  public static final String UNLOCKED_TOKEN = "000000000001";
  public static final String UNEXPECTED_IO_EXCEPTION = "Unexpected IOException Encountered";  

  public String getResourceID();
  public String getResourcePath();
  public String getLinkName();

  public XMLDocument getXMLDocument(boolean versionHistory) throws NamingException;
  public XMLType getXMLType() throws NamingException;
  
  public boolean hasBinaryContent() throws NamingException;

  public boolean isLocked() throws NamingException;
  public boolean isCheckedOut() throws NamingException;
  public boolean isVersioned() throws NamingException;
  public boolean isPreviousVersion() throws NamingException;

  /**
   * These no-argument operations act on this resource. JNDIInitialContext declares path-taking
   * versions with the same names.
   */
  public void lock() throws NamingException; 
  public void unlock() throws NamingException;
  public void makeVersioned() throws NamingException;
  public void checkOutResource() throws NamingException; 
  public void checkInResource() throws NamingException;
  /**
   * Takes the destination plus a recursive flag, matching copyResource(source, destination,
   * recursive) on JNDIInitialContext.
   */
  public void copyResource(String destinationPath, boolean isRecursive) throws NamingException;
  public void moveResource(String destinationPath) throws NamingException;
  public void renameResource(String newName) throws NamingException;
  public void linkResource(String destinationPath) throws NamingException;
  public void publishResource(String destinationPath) throws NamingException;
  
  public boolean isPropertiesUpdated() throws NamingException;
  public void appendVersionHistory() throws NamingException;
  /**
   * The append methods return nothing, while this get form returns the history as a
   * NamingEnumeration.
   */
  public NamingEnumeration getVersionHistory() throws NamingException;
  public void appendSelectedResources(NodeList selectedItemList) throws NamingException;
  public void appendTargetFolders() throws NamingException; 
  public void appendAvailableACLs() throws NamingException;
}
