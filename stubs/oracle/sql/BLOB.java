/*
 * Stand-in for the database client's BLOB value: bytes held in memory. The stand-in database
 * subclasses it and overrides store() so that a BLOB it hands out for a stored resource writes
 * the resource's content.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB
{
  public static final int DURATION_SESSION = 10;

  private byte[] data;
  private boolean open = true;
  private boolean freed = false;

  public BLOB()
  {
    this(new byte[0]);
  }

  public BLOB(byte[] data)
  {
    this.data = (data == null) ? new byte[0] : data.clone();
  }

  public static BLOB createTemporary(Connection connection, boolean cache, int duration) throws SQLException
  {
    return new BLOB();
  }

  /**
   * The whole content.
   */
  public byte[] getBytes()
  {
    return data.clone();
  }

  public InputStream getBinaryStream() throws SQLException
  {
    checkNotFreed();
    return new ByteArrayInputStream(getBytes());
  }

  /**
   * Returns a stream that writes from the 1-based position pos (0 and 1 both mean the start). A
   * write past the end extends the content, and a gap is filled with zero bytes. The bytes reach
   * the BLOB through store() on each flush() and on close().
   */
  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    checkNotFreed();
    if (pos < 0)
      throw new SQLException("Invalid LOB offset: " + pos);
    return new LocatorOutputStream(getBytes(), (int) Math.max(pos - 1, 0));
  }

  public void truncate(long len) throws SQLException
  {
    checkNotFreed();
    byte[] current = getBytes();
    if (len < 0 || len > current.length)
      throw new SQLException("Invalid LOB length for truncate: " + len);
    store(Arrays.copyOf(current, (int) len));
  }

  public boolean isOpen() throws SQLException
  {
    return open;
  }

  public void close() throws SQLException
  {
    open = false;
  }

  public void freeTemporary() throws SQLException
  {
    freed = true;
    open = false;
    data = new byte[0];
  }

  /**
   * Keeps the bytes written through setBinaryStream() or left by truncate() as the content.
   */
  protected void store(byte[] data) throws SQLException
  {
    this.data = data.clone();
  }

  private void checkNotFreed() throws SQLException
  {
    if (freed)
      throw new SQLException("Temporary LOB has been freed");
  }

  /**
   * Edits a copy of the content and hands the result to store() on flush and close.
   */
  private class LocatorOutputStream extends OutputStream
  {
    private byte[] buffer;
    private int size;
    private int position;
    private boolean closed = false;

    LocatorOutputStream(byte[] content, int position)
    {
      this.buffer = content;
      this.size = content.length;
      this.position = position;
    }

    public void write(int b) throws IOException
    {
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      if (closed)
        throw new IOException("Stream closed");
      int end = position + len;
      if (end > buffer.length)
        buffer = Arrays.copyOf(buffer, Math.max(end, buffer.length * 2));
      System.arraycopy(b, off, buffer, position, len);
      position = end;
      size = Math.max(size, end);
    }

    public void flush() throws IOException
    {
      if (closed)
        return;
      try
      {
        store(Arrays.copyOf(buffer, size));
      } catch (SQLException sqle)
      {
        throw new IOException(sqle.getMessage(), sqle);
      }
    }

    public void close() throws IOException
    {
      if (closed)
        return;
      flush();
      closed = true;
    }
  }
}
