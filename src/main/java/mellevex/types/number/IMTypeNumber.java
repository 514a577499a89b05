package mellevex.types.number;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterNumber;
import mellevex.types.IMType;

import java.math.BigDecimal;

/** Numbers (INT, BIGINT, DOUBLE, DECIMAL columns): compared by value, no wildcards. */
public class IMTypeNumber extends IMType
{
  /** True for the SQL types of numeric columns. */
  public static boolean isNumericDbType(String dbtype)
  {
    // dbtype must not be null. Matching "INT" anywhere takes in INT, BIGINT, SMALLINT and the
    // like.
    String t = dbtype.toUpperCase();
    return t.contains("INT") || t.startsWith("FLOAT") || t.startsWith("DOUBLE") || t.startsWith("DECIMAL");
  }

  public IMFilter getFilter(int mode)
  {
    return new IMFilterNumber();
  }

  protected boolean hasWildcards()
  {
    return false;
  }

  protected int compare(String a, String b, boolean ignoreCase)
  {
    try {
      // Compares by value, so "10" sorts after "9" and "1.0" equals "1". If either value is not a
      // number, IMType's own comparison is used.
      return new BigDecimal(a).compareTo(new BigDecimal(b));
    } catch (NumberFormatException ex) {
      return super.compare(a, b, ignoreCase);
    }
  }
}
