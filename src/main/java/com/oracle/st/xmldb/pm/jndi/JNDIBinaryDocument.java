/*
 * Gives stream access to a binary document's content, with its content type and modification date
 * as strings.
 */
package com.oracle.st.xmldb.pm.jndi;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public interface JNDIBinaryDocument {
 
  public InputStream getStream() throws SQLException;
  public void setStream(InputStream is) throws IOException;
  public String getContentType();
  public String getModificationDate();
}
