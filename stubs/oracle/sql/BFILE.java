/*
 * Stand-in for the database client's BFILE value: a read-only file outside the database. The
 * host side builds it from a java.io.File.
 */
package oracle.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BFILE
{
  private File file;
  private boolean opened = false;

  public BFILE(File file)
  {
    this.file = file;
  }

  /**
   * The file must exist and be readable.
   */
  public void openFile() throws SQLException
  {
    if (file == null || !file.isFile() || !file.canRead())
      throw new SQLException("Cannot open file: " + file);
    opened = true;
  }

  /**
   * Only after openFile().
   */
  public InputStream getBinaryStream() throws SQLException
  {
    if (!opened)
      throw new SQLException("File is not open: " + file);
    try
    {
      return new FileInputStream(file);
    } catch (IOException ioe)
    {
      throw new SQLException("Cannot read file: " + file, ioe);
    }
  }

  public void close() throws SQLException
  {
    opened = false;
  }
}
