/*
 * Stand-in for the database client's RAW value: bytes, written as upper-case hex.
 */
package oracle.sql;

import java.sql.SQLException;

public class RAW
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private byte[] bytes;

  public RAW(byte[] bytes)
  {
    this.bytes = (bytes == null) ? new byte[0] : bytes.clone();
  }

  /**
   * Takes hex text (an odd length gets a leading zero). Anything else, or text that is not hex,
   * gives an SQLException.
   */
  public static RAW newRAW(Object hexString) throws SQLException
  {
    if (!(hexString instanceof String))
      throw new SQLException("Invalid hex value: " + hexString);
    String hex = ((String) hexString).trim();
    if (hex.length() % 2 == 1)
      hex = "0" + hex;
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0)
        throw new SQLException("Invalid hex value: " + hexString);
      bytes[i] = (byte) ((high << 4) | low);
    }
    return new RAW(bytes);
  }

  public String stringValue()
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++)
    {
      sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
    }
    return sb.toString();
  }
}
