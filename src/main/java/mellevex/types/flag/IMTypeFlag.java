package mellevex.types.flag;

import mellevex.types.enumeration.IMTypeEnum;
import mellevex.util.Helper;

/**
 * A set of flags written as letters (e.g. the rights "ASBQ"); the values are the single letters. A filter
 * value matches the fields that have that letter; letters are case-sensitive.
 */
public abstract class IMTypeFlag extends IMTypeEnum
{
  protected String itemSQL(String column, String[] item)
  {
    // When item[2] is set, the base handling applies; otherwise the letter is searched anywhere in
    // the column.
    if (item[2] != null) return super.itemSQL(column, item);
    // LIKE wildcards are escaped so "%" and "_" match only themselves; BINARY makes the match
    // case-sensitive.
    return "(" + column + " LIKE BINARY '%" + Helper.sqlEncode(item[1]).replace("%", "\\%").replace("_", "\\_") + "%')";
  }

  protected int compare(String a, String b, boolean ignoreCase)
  {
    // A field holding the letter counts as equal, e.g. "ASBQ" against "S".
    return a.contains(b) ? 0 : super.compare(a, b, ignoreCase);
  }
}
