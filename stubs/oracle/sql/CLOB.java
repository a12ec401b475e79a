/*
 * Stand-in for the database client's CLOB value: text held in memory.
 */
package oracle.sql;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB
{
  public static final int DURATION_SESSION = 10;

  private String text;
  private boolean open = true;
  private boolean freed = false;

  public CLOB()
  {
    this("");
  }

  public CLOB(String text)
  {
    this.text = (text == null) ? "" : text;
  }

  public static CLOB createTemporary(Connection connection, boolean cache, int duration) throws SQLException
  {
    return new CLOB();
  }

  public String stringValue()
  {
    return text;
  }

  public Reader getCharacterStream() throws SQLException
  {
    return getCharacterStream(1);
  }

  /**
   * Reads from the 1-based position pos; 0 and 1 both mean the start.
   */
  public Reader getCharacterStream(long pos) throws SQLException
  {
    checkNotFreed();
    String current = stringValue();
    int start = (int) Math.max(pos - 1, 0);
    if (pos < 0 || start > current.length())
      throw new SQLException("Invalid LOB offset: " + pos);
    return new StringReader(current.substring(start));
  }

  /**
   * Writes from the 1-based position pos (0 and 1 both mean the start), overwriting and then
   * extending the text; a gap is filled with spaces. The text is stored on flush() and close().
   */
  public Writer setCharacterStream(long pos) throws SQLException
  {
    final int start = startOf(pos);
    final String base = stringValue();
    return new Writer()
    {
      private StringBuilder written = new StringBuilder();
      private boolean closed = false;

      public void write(char[] cbuf, int off, int len) throws IOException
      {
        if (closed)
          throw new IOException("Stream closed");
        written.append(cbuf, off, len);
      }

      public void flush() throws IOException
      {
        if (!closed)
          storeOver(base, start, written.toString());
      }

      public void close() throws IOException
      {
        flush();
        closed = true;
      }
    };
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
    text = "";
  }

  /**
   * Keeps the text written through the streams as the content.
   */
  protected void store(String text) throws SQLException
  {
    this.text = text;
  }

  private int startOf(long pos) throws SQLException
  {
    checkNotFreed();
    if (pos < 0)
      throw new SQLException("Invalid LOB offset: " + pos);
    return (int) Math.max(pos - 1, 0);
  }

  private void storeOver(String base, int start, String written) throws IOException
  {
    StringBuilder result = new StringBuilder(base);
    while (result.length() < start)
      result.append(' ');
    int end = Math.min(start + written.length(), result.length());
    result.replace(start, end, written);
    try
    {
      store(result.toString());
    } catch (SQLException sqle)
    {
      throw new IOException(sqle.getMessage(), sqle);
    }
  }

  private void checkNotFreed() throws SQLException
  {
    if (freed)
      throw new SQLException("Temporary LOB has been freed");
  }
}
