/*
 * Joins the DOM document extensions with the XML DB Resource interface and names the parts of a
 * resource document. It holds a namespace URI, two content-type URIs and one constant per child
 * element name. RESOURCE_CHILDREN gathers all 40 element-name constants, each exactly once.
 */
package com.oracle.st.xmldb.pm.jndi;

import java.io.IOException;
import java.io.OutputStream;

import javax.naming.NamingException;

import oracle.xdb.spi.Resource;

public interface ResourceExtensions extends DocumentExtensions, Resource {
  
  /**
   * Namespace URI for the element names below. The two URIs after it differ only in their
   * fragment, binary versus text.
   */
  public static final String RESOURCE_NAMESPACE  = "http://xmlns.oracle.com/xdb/XDBResource.xsd"; 
  public static final String BINARY_CONTENT  = "http://xmlns.oracle.com/xdb/XDBSchema.xsd#binary"; 
  public static final String TEXT_CONTENT  = "http://xmlns.oracle.com/xdb/XDBSchema.xsd#text"; 

  public static final String CREATION_DATE_ELEMENT  = "CreationDate"; 
  public static final String MODIFICATION_DATE_ELEMENT  = "ModificationDate"; 
  public static final String DISPLAY_NAME_ELEMENT  = "DisplayName"; 
  public static final String COMMENT_ELEMENT  = "Comment"; 
  public static final String AUTHOR_ELEMENT  = "Author"; 
  public static final String LANGUAGE_ELEMENT  = "Language";
  public static final String CHARACTER_SET_ELEMENT  = "CharacterSet"; 
  public static final String CONTENT_TYPE_ELEMENT  = "ContentType"; 
  public static final String ACL_ELEMENT  = "ACL"; 
  public static final String ACL_OID_ELEMENT  = "ACLOID"; 
  public static final String OWNER_ELEMENT  = "Owner"; 
  public static final String OWNER_ID_ELEMENT  = "OwnerID"; 
  public static final String CREATOR_ELEMENT  = "Creator"; 
  public static final String CREATOR_ID_ELEMENT  = "CreatorID"; 
  public static final String LAST_MODIFIER_ELEMENT  = "LastModifier"; 
  public static final String LAST_MODIFIER_ID_ELEMENT  = "LastModifierID"; 
  public static final String LOCK_ELEMENT  = "Lock"; 
  public static final String REF_COUNT_ELEMENT  = "RefCount"; 
  public static final String SCHEMA_ELEMENT_ELEMENT  = "SchemaElement"; 
  public static final String ELEMENT_NUMBER_ELEMENT  = "ElNum"; 
  public static final String SCHEMA_OID_ELEMENT  = "SchOID"; 
  public static final String CONTENTS_ELEMENT  = "Contents"; 
  public static final String XMLREF_ELEMENT  = "XMLRef"; 
  public static final String XMLLOB_ELEMENT  = "XMLLob"; 
  public static final String VERSION_ID_ELEMENT  = "VCRUID"; 
  public static final String FLAGS_ELEMENT  = "Flags"; 
  public static final String PARENTS_ELEMENT  = "Parents"; 
  public static final String SB_RESEXTRA_ELEMENT  = "SBResExtra"; 
  public static final String SNAPSHOT_ELEMENT  = "Snapshot"; 
  public static final String ATTR_COPY_ELEMENT  = "AttrCopy"; 
  public static final String CTS_COPY_ELEMENT  = "CtsCopy"; 
  public static final String NODE_NUM_ELEMENT  = "NodeNum"; 
  /**
   * Holds "ContentSize", the same value as CONTENT_SIZE_ELEMENT in JNDIResource, so both constants
   * name one element.
   */
  public static final String CONTNENT_SIZE_ELEMENT  = "ContentSize"; 
  public static final String SIZE_ON_DISK_ELEMENT  = "SizeOnDisk"; 
  public static final String RC_LIST_ELEMENT  = "RCList"; 
  public static final String BRANCH_ELEMENT  = "Branch"; 
  public static final String CHECKED_OUT_BY_ELEMENT  = "CheckedOutBy"; 
  public static final String CHECKED_OUT_BY_ID_ELEMENT  = "CheckedOutByID"; 
  public static final String BASE_VERSION_ELEMENT  = "BaseVersion"; 
  public static final String LOCKS_ELEMENT  = "Locks"; 
  
  /**
   * Lists every element-name constant above once, but not in declaration order. Author comes right
   * after ModificationDate, RefCount and Lock come before ACL, and Flags comes before VCRUID. Code
   * that relies on position must follow this array, not the declarations.
   */
  public static final String[] RESOURCE_CHILDREN = 
    new String[] {
      CREATION_DATE_ELEMENT,
      MODIFICATION_DATE_ELEMENT,
      AUTHOR_ELEMENT,
      DISPLAY_NAME_ELEMENT,
      COMMENT_ELEMENT,
      LANGUAGE_ELEMENT,
      CHARACTER_SET_ELEMENT,
      CONTENT_TYPE_ELEMENT,      
      REF_COUNT_ELEMENT,
      LOCK_ELEMENT,
      ACL_ELEMENT,
      ACL_OID_ELEMENT,
      OWNER_ELEMENT,
      OWNER_ID_ELEMENT,
      CREATOR_ELEMENT,
      CREATOR_ID_ELEMENT,
      LAST_MODIFIER_ELEMENT,
      LAST_MODIFIER_ID_ELEMENT,
      SCHEMA_ELEMENT_ELEMENT,
      ELEMENT_NUMBER_ELEMENT,
      SCHEMA_OID_ELEMENT,
      CONTENTS_ELEMENT,
      XMLREF_ELEMENT,
      XMLLOB_ELEMENT,
      FLAGS_ELEMENT,
      VERSION_ID_ELEMENT,
      PARENTS_ELEMENT,
      SB_RESEXTRA_ELEMENT,
      SNAPSHOT_ELEMENT,
      ATTR_COPY_ELEMENT,
      CTS_COPY_ELEMENT,
      NODE_NUM_ELEMENT,
      CONTNENT_SIZE_ELEMENT,
      SIZE_ON_DISK_ELEMENT,
      RC_LIST_ELEMENT,
      BRANCH_ELEMENT,     
      CHECKED_OUT_BY_ELEMENT,
      CHECKED_OUT_BY_ID_ELEMENT,
      BASE_VERSION_ELEMENT,
      LOCKS_ELEMENT
    };
    
    /**
     * save and close throw NamingException while write throws IOException, so callers must handle
     * each kind separately.
     */
    public void save() throws NamingException;
    public void close() throws NamingException;
    public void write(OutputStream dstOutStream, String encodingName, short compress) throws IOException;
}
