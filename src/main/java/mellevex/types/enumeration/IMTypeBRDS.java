package mellevex.types.enumeration;

import java.util.Vector;

import mellevex.types.IMType;

/**
 * The BI-RADS assessment of a study (Dcstudy.SBIRADS), cumulated from those of its report interpretations
 * (Dcreport.RBIRADS). An interpretation gives one category for both breasts ("4A"), or one for each,
 * "&lt;left&gt;\&lt;right&gt;" ("2\4B"), either of which may be empty or "-" (none). The study's value is
 * "&lt;overall&gt;_&lt;left&gt;\&lt;right&gt;": for each breast the category of the last interpretation that gives
 * one, overall the more severe of the two ("-" when there is none); a study without any is "-_\".
 * Severity, lowest first: 1, 2, 3, 0 (incomplete), 4, 4A, 4B, 4C, 5, 6.
 */
public class IMTypeBRDS extends IMType
{
  /**
   * The order is the ranking used by severity(); a category's rank is its index plus one.
   */
  private static final String[] SEVERITY = { "1", "2", "3", "0", "4", "4A", "4B", "4C", "5", "6" };

  /** The study's value from its interpretations' values, in the order they were given. */
  public static String cummulate(Vector<String> values)
  {
    String left = "";
    String right = "";
    for (String value : values) {
      if (value == null) continue;
      // Without a backslash, the one category counts for both breasts.
      int sep = value.indexOf('\\');
      String l = category(sep < 0 ? value : value.substring(0, sep));
      String r = category(sep < 0 ? value : value.substring(sep + 1));
      // An empty or "-" category keeps the earlier interpretation's value for that breast.
      if (l.length() > 0) left = l;
      if (r.length() > 0) right = r;
    }
    // On equal rank the left wins. An unlisted category ranks 0: below every listed one, above
    // none.
    String overall = severity(left) >= severity(right) ? left : right;
    // Example: "2\4B" then "\-" give left 2, right 4B, overall 4B: "4B_2\4B".
    return (overall.length() == 0 ? "-" : overall) + "_" + left + "\\" + right;
  }

  /** A category in its canonical form; "" for none. */
  private static String category(String s)
  {
    s = s.trim().toUpperCase();
    return "-".equals(s) ? "" : s;
  }

  /** The rank of a category in SEVERITY; -1 for none, 0 for one not listed. */
  private static int severity(String category)
  {
    if (category.length() == 0) return -1;
    for (int i = 0; i < SEVERITY.length; i++) {
      if (SEVERITY[i].equals(category)) return i + 1;
    }
    return 0;
  }
}
