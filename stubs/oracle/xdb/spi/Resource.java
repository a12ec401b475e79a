/*
 * Stand-in for the database client's repository resource interface: the resource properties.
 */
package oracle.xdb.spi;

import java.io.InputStream;
import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;

public interface Resource
{
  public String getACL();
  public String getAuthor();
  public String getCharacterSet();
  public String getComment();
  public InputStream getContentBinary();
  public String getContentType();
  public Timestamp getCreationDate();
  public String getCreator();
  public String getDisplayName();
  public String getLanguage();
  public String getLastModifier();
  public Timestamp getModificationDate();
  public String getOwner();
  public long getOwnerId();
  public String getSchemaElement();
  public int getSize();
  public int getVersionId();
  public boolean isFolder();

  public void setACL(String aclName) throws InvalidAttributeValueException;
  public void setAuthor(String authorName) throws InvalidAttributeValueException;
  public void setCharacterSet(String characterSet) throws InvalidAttributeValueException;
  public void setComment(String comment) throws InvalidAttributeValueException;
  public void setContent(Object content) throws InvalidAttributeValueException, OperationNotSupportedException;
  public void setContentType(String contentType) throws InvalidAttributeValueException;
  public void setCreationDate(Timestamp creationDate) throws InvalidAttributeValueException;
  public void setCreator(String creatorName) throws InvalidAttributeValueException;
  public void setDisplayName(String displayName) throws InvalidAttributeValueException;
  public void setLanguage(String languageName) throws InvalidAttributeValueException;
  public void setLastModifier(String lastModifierName) throws InvalidAttributeValueException;
  public void setModificationDate(Timestamp modificationDate) throws InvalidAttributeValueException;
  public void setOwner(String ownerName) throws InvalidAttributeValueException;
  public void setOwnerId(long ownerId) throws InvalidAttributeValueException;
  public void setSchemaElement(String schemaElement) throws InvalidAttributeValueException;
  public void setVersionId(int versionId) throws InvalidAttributeValueException;
}
