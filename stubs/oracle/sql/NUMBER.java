/*
 * Stand-in for the database client's NUMBER value: a decimal number.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NUMBER
{
  private BigDecimal value;

  /**
   * Text that is not a number gives an SQLException.
   */
  public NUMBER(String s) throws SQLException
  {
    if (s == null)
      throw new SQLException("Invalid number: null");
    try
    {
      value = new BigDecimal(s.trim());
    } catch (NumberFormatException nfe)
    {
      throw new SQLException("Invalid number: " + s, nfe);
    }
  }

  public NUMBER(int i)
  {
    value = BigDecimal.valueOf(i);
  }

  public int intValue()
  {
    return value.intValue();
  }

  public String stringValue()
  {
    return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
  }
}
