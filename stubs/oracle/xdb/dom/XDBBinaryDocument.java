/*
 * Stand-in for the database client's binary XML DB document: a document that carries bytes.
 */
package oracle.xdb.dom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class XDBBinaryDocument extends XDBDocument
{
  private byte[] content = new byte[0];

  public XDBBinaryDocument()
  {
    super();
  }

  public InputStream getStream() throws SQLException
  {
    return new ByteArrayInputStream(content);
  }

  /**
   * Reads the stream to its end and keeps the bytes as the content.
   */
  public void setStream(InputStream is) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[32768];
    int read;
    while (-1 != (read = is.read(buffer)))
      bos.write(buffer, 0, read);
    content = bos.toByteArray();
  }
}
