/*
 * Wraps a database BLOB as an XDB binary document, together with the content type and modification
 * date read with it. getStream pulls a new binary stream from the BLOB, close releases it, and
 * writing a stream back is refused with an IOException.
 */
package com.oracle.st.xmldb.pm.jndi.jdbc;

import com.oracle.st.xmldb.pm.jndi.JNDIBinaryDocument;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.xdb.dom.XDBBinaryDocument;

import org.w3c.dom.DOMException;

public class JDBCBinaryDocumentImpl extends XDBBinaryDocument implements JNDIBinaryDocument
{
    String         contentType;
    String         modificationDate;
    BLOB           content;

    public JDBCBinaryDocumentImpl(BLOB content, String contentType, String modificationDate)
    {
      this.content = content;
      this.contentType = contentType;
      this.modificationDate = modificationDate;
    }

    public String getContentType()
    {
      return contentType;
    }

    public String getModificationDate()
    {
      return modificationDate;
    }
    
    /**
     * Closing is skipped when there is no BLOB or it is already closed, so a second call does
     * nothing. A driver failure is rethrown as a DOMException with INVALID_STATE_ERR, because
     * close declares no checked exceptions.
     */
    public void close()
    {
      try
      {
        if (content != null && content.isOpen())
        {
          content.close();
        }
      } catch (SQLException sqle)
      {
        throw new DOMException(DOMException.INVALID_STATE_ERR, sqle.getMessage());
      }
    }
    
    public InputStream getStream() throws SQLException
    {
      return content.getBinaryStream();
    }
    
    public void setStream(InputStream stream) throws IOException
    {
      throw new IOException("Unimplemented Feature");
    }
}
