package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * The type of a field: how its values are shown, edited and filtered. This base type treats values as text.
 * <p>
 * The type of a field is the class <code>IMType&lt;COLID&gt;</code>, else <code>IMType&lt;VR&gt;</code>, searched in
 * this package and its sub-packages; else a number type for numeric DB columns, else this text type.
 * <p>
 * Filter strings: <code>(from-to)(from-to)...</code> are ranges (either end may be empty; empty groups are
 * ignored; groups are or-ed). Otherwise items separated by ";": <code>value</code> (with * and ? as wildcards),
 * <code>from:to</code> (a range, either end may be empty) and <code>!item</code> (excluded). A row matches
 * one of the items and none of the excluded ones.
 */
public class IMType
{
  private static final String[] PACKAGES = { "mellevex.types.", "mellevex.types.enumeration.", "mellevex.types.flag.",
      "mellevex.types.string.", "mellevex.types.date.", "mellevex.types.number." };
  /**
   * One instance per key serves every caller, so a type keeps no state of one field. Two threads
   * may build the same key at once; the last put stays.
   */
  private static final Map<String, IMType> m_types = new ConcurrentHashMap<String, IMType>();
  private static final String FIELDCONF = "fieldconf.rec";

  public IMType() {}

  // ---------------------------------------------------------------- lookup

  public static IMType getTypeFor(String colid, String vr)
  {
    // getTypeFor(vr) caches under 'null|' followed by the vr.
    String key = colid + "|" + vr;
    IMType type = m_types.get(key);
    if (type == null) {
      // Order: the colid's class, the VR's class, a number type for numeric DB columns, then text.
      type = findType(colid);
      if (type == null) type = findType(vr);
      if (type == null) {
        String dbtype = colid == null ? null : IMBaseFieldManager.staticGetDbType(colid);
        type = dbtype != null && IMTypeNumber.isNumericDbType(dbtype) ? new IMTypeNumber() : new IMType();
      }
      m_types.put(key, type);
    }
    return type;
  }

  public static IMType getTypeFor(String vr)
  {
    return getTypeFor(null, vr);
  }

  /** The type of a field by its colid alone. */
  public static IMType getTypeForColid(String colid)
  {
    return getTypeFor(colid, IMBaseFieldManager.staticGetVR(colid));
  }

  private static IMType findType(String name)
  {
    // A name failing the character check is never looked up as a class.
    if (name == null || name.length() == 0 || !Helper.containsOnly(name, "0..9a..zA..Z_")) return null;
    for (String pkg : PACKAGES) {
      try {
        // The first package in PACKAGES with such a class wins; a class that is no IMType is
        // passed over.
        Class<?> c = Class.forName(pkg + "IMType" + name);
        if (IMType.class.isAssignableFrom(c)) return (IMType) c.getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException ex) {
        // not in this package
      } catch (ReflectiveOperationException ex) {
        Helper.ERRORLOG("IMType.getTypeFor", name + ": " + ex);
      }
    }
    return null;
  }

  /**
   * A setting of a field: key <code>&lt;colid&gt;.&lt;key&gt;</code> of CONF/fieldconf.rec, else of
   * CASES_HOME/cfg/fieldconf.rec; null if neither has it.
   */
  public static String getFieldConfProperty(String colid, String key)
  {
    String value = IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF") + "/" + FIELDCONF, colid + "." + key);
    if (value == null) {
      value = IMProperties.readValueFromFile(IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + FIELDCONF, colid + "." + key);
    }
    return value;
  }

  /** The value of the result set's column, "" for none. */
  public static String getValueFromRS(ResultSet rs, String dbColumn) throws SQLException
  {
    // A SQL NULL comes back as "".
    String value = rs.getString(dbColumn);
    return value == null ? "" : value;
  }

  /** The value of the field's column in the result set, as the field's type displays it; "" for none. */
  public static String getValueDispFromRS(ResultSet rs, String colid) throws SQLException
  {
    return getTypeForColid(colid).displayText(getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(colid)));
  }

  /** The folder of the saved lists (listType 3) of a user or of a group ("#group"): USERS_DATA/&lt;owner&gt;/filters. */
  public static String getFilterDirectoryName(int listType, String owner)
  {
    return IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters";
  }

  /** The SET part of an UPDATE that gives the field the value, led by a separator: ",COL='value'". */
  public static String createSQLUpdateCommandFromColid(String colid, String value)
  {
    return "," + getTypeForColid(colid).createUpdateClause(colid, value, IMBaseFieldManager.DEFAULTFIELDMANAGER);
  }

  // ---------------------------------------------------------------- display

  /** The value as plain text. */
  public String displayText(String value)
  {
    return value == null ? "" : value;
  }

  /** The text of a table cell. */
  public String displayFieldText(String value, String colid, Result record, Properties properties)
  {
    return displayText(value);
  }

  /** The HTML of a table cell. */
  public String displayField(String value, String colid, Result record, Properties properties, IMSession session)
  {
    // Encoding follows displayFieldText, so subtypes return plain text there.
    return Helper.htmlEncode(displayFieldText(value, colid, record, properties));
  }

  /** A value in the form it is stored and compared in. */
  public String canonize(String value)
  {
    // Filter items, compared values and posted values all pass here, so outer blanks never count.
    return value == null ? "" : value.trim();
  }

  /** A value in the form a user types it. */
  public String displayProcessable(String value)
  {
    return displayText(value);
  }

  /** The filter string in words. */
  public String displayFilter(String qs)
  {
    StringBuilder sb = new StringBuilder();
    for (String[] item : parseFilter(qs)) {
      // Excluded items join with ' and ', others with ' or ', as isMatching combines them:
      // 'a;b;!c' reads '= a or = b and not = c'.
      if (sb.length() > 0) sb.append(item[0] != null ? " and " : " or ");
      if (item[0] != null) sb.append("not ");
      // An open end shows as a bound: ':5' reads '<= 5', '3:' reads '>= 3'.
      if (item[2] == null) sb.append("= ").append(displayText(item[1]));
      else if (item[1].length() == 0) sb.append("<= ").append(displayText(item[2]));
      else if (item[2].length() == 0) sb.append(">= ").append(displayText(item[1]));
      else sb.append(displayText(item[1])).append(" - ").append(displayText(item[2]));
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- filter

  /** The filter widget of this type. */
  public IMFilter getFilter(int mode)
  {
    return new IMFilterString();
  }

  /**
   * The filter string as items {excluded ("!" or null), from or value, to (null for a single value)}, ends
   * normalised by {@link #filterFrom} and {@link #filterTo}.
   */
  protected List<String[]> parseFilter(String qs)
  {
    List<String[]> items = new ArrayList<String[]>();
    if (qs == null) return items;
    qs = qs.trim();
    // '(1-5)(8-)' gives 1 to 5 and 8 upward; this form has no exclusions, and a group without a
    // dash is a single value.
    if (qs.startsWith("(")) {
      for (String group : qs.substring(1).split("\\(")) {
        int end = group.lastIndexOf(')');
        String range = (end < 0 ? group : group.substring(0, end)).trim();
        if (range.length() == 0) continue;
        // The base dash is the first '-', so '(a-b-c)' runs from a to b-c; subtypes may choose
        // another.
        int dash = rangeDash(range);
        if (dash < 0) items.add(new String[] { null, canonize(range), null });
        else items.add(new String[] { null, filterFrom(canonize(range.substring(0, dash))),
            filterTo(canonize(range.substring(dash + 1))) });
      }
      return items;
    }
    for (String item : qs.split(";")) {
      String not = null;
      item = item.trim();
      // '!' excludes the item; an item left empty, as in 'a;;b', is skipped.
      if (item.startsWith("!")) {
        not = "!";
        item = item.substring(1).trim();
      }
      if (item.length() == 0) continue;
      // The first ':' splits, and '3:' has an open upper end; filterFrom and filterTo apply only
      // to range ends.
      int colon = item.indexOf(':');
      if (colon < 0) items.add(new String[] { not, canonize(item), null });
      else items.add(new String[] { not, filterFrom(canonize(item.substring(0, colon))),
          filterTo(canonize(item.substring(colon + 1))) });
    }
    return items;
  }

  /** The dash between from and to of a "(from-to)" range; -1 for none. */
  public int rangeDash(String range)
  {
    return range.indexOf('-');
  }

  /** The lower end of a range as it is compared. */
  protected String filterFrom(String from)
  {
    return from;
  }

  /** The upper end of a range as it is compared. */
  protected String filterTo(String to)
  {
    return to;
  }

  /** True if * and ? in a value are wildcards. */
  protected boolean hasWildcards()
  {
    return true;
  }

  /** The SQL condition of one filter item on the column expression. */
  protected String itemSQL(String column, String[] item)
  {
    if (item[2] == null) {
      String value = item[1];
      if (hasWildcards() && (value.indexOf('*') >= 0 || value.indexOf('?') >= 0)) {
        // Literal \, % and _ are escaped before * and ? become % and _, else the new wildcards
        // would be escaped too: 'a_b*' becomes 'a\_b%'.
        String like = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
        return "(" + column + " LIKE '" + Helper.sqlEncode(like) + "')";
      }
      return "(" + column + "='" + Helper.sqlEncode(value) + "')";
    }
    String sql = "";
    if (item[1].length() > 0) sql = column + ">='" + Helper.sqlEncode(item[1]) + "'";
    if (item[2].length() > 0) sql += (sql.length() > 0 ? " AND " : "") + column + "<='" + Helper.sqlEncode(item[2]) + "'";
    // With both ends empty, as in ':', the item matches any non-null value.
    return "(" + (sql.length() == 0 ? column + " IS NOT NULL" : sql) + ")";
  }

  /**
   * The filter as an SQL condition on the column(s) (several joined by ","), in the form " AND (...)";
   * "" for an empty filter.
   */
  public String filterSQLClauseAND(String dbname, String qs)
  {
    String column = SQLResult.columnExpression(dbname);
    StringBuilder in = new StringBuilder();
    StringBuilder out = new StringBuilder();
    for (String[] item : parseFilter(qs)) {
      String sql = itemSQL(column, item);
      // Included items are or-ed; an excluded one becomes 'IS NULL OR NOT', since NOT alone is not
      // true for NULL and would drop those rows.
      if (item[0] == null) in.append(in.length() == 0 ? "(" : " OR (").append(sql).append(')');
      else out.append(out.length() == 0 ? "" : " AND ").append("(").append(column).append(" IS NULL OR NOT ").append(sql).append(')');
    }
    // An empty filter gives "", so callers can append the result unchecked.
    if (in.length() == 0 && out.length() == 0) return "";
    String clause = in.length() == 0 ? out.toString() : out.length() == 0 ? in.toString() : "(" + in + ") AND " + out;
    return " AND (" + clause + ")";
  }

  /** Compares two values of this type; text compares as text. */
  protected int compare(String a, String b, boolean ignoreCase)
  {
    // Text order puts '10' before '5', so the range '1:5' matches '10'; subtypes compare in their
    // own order.
    return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
  }

  /** True if the value passes the filter string (compared ignoring case when asked). */
  public boolean isMatching(String value, String filter, boolean ignoreCase)
  {
    value = canonize(value);
    boolean any = false;
    boolean in = false;
    for (String[] item : parseFilter(filter)) {
      boolean match;
      if (item[2] == null) {
        if (hasWildcards() && (item[1].indexOf('*') >= 0 || item[1].indexOf('?') >= 0)) {
          // The pattern must cover the whole value, other characters quoted: 'a*' matches 'abc'
          // but not 'xabc'.
          StringBuilder re = new StringBuilder(ignoreCase ? "(?i)" : "");
          for (char c : item[1].toCharArray()) {
            re.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
          }
          match = value.matches(re.toString());
        }
        else {
          match = compare(value, item[1], ignoreCase) == 0;
        }
      }
      else {
        match = (item[1].length() == 0 || compare(value, item[1], ignoreCase) >= 0)
            && (item[2].length() == 0 || compare(value, item[2], ignoreCase) <= 0);
      }
      if (item[0] != null) {
        // An excluded match rejects at once, whatever the other items say.
        if (match) return false;
      }
      else {
        any = true;
        in |= match;
      }
    }
    // A filter of only exclusions, or none, passes every value not excluded: '!b' passes 'a'.
    return !any || in;
  }

  // ---------------------------------------------------------------- edit

  /** The edit widget of a field. */
  public String inputField(String colid, String value, Properties properties, IMBaseFieldManager fields, boolean multiline,
      IMSession session) throws IOException
  {
    String v = Helper.htmlEncode(value == null ? "" : value);
    // The 'qe_' name is the parameter convertNewValue reads back.
    if (multiline) return "<TEXTAREA name=\"qe_" + colid + "\" rows=4 cols=40>" + v + "</TEXTAREA>";
    return "<INPUT type=text name=\"qe_" + colid + "\" value=\"" + v + "\">";
  }

  /** The value posted by the edit widget. */
  public String convertInputField(HttpServletRequest request, String colid) throws IMException
  {
    return convertNewValue(request, colid);
  }

  /** The value posted by the edit widget; null if none was posted. */
  public String convertNewValue(HttpServletRequest request, String colid)
  {
    String value = request.getParameter("qe_" + colid);
    // Null when not posted, unlike "" for an empty posted value, so callers can tell them apart.
    return value == null ? null : canonize(value);
  }

  /** A select box named <code>name</code> with the values of the field's filter string. */
  public String selectField(String colid, String qs, String name, IMBaseFieldManager fields) throws IOException
  {
    StringBuilder sb = new StringBuilder("<SELECT name=\"" + Helper.htmlEncode(name) + "\">\n");
    for (String[] item : parseFilter(qs)) {
      // Only single included values become options; ranges and exclusions are skipped.
      if (item[0] != null || item[2] != null) continue;
      sb.append(" <OPTION value=\"").append(Helper.htmlEncode(item[1])).append("\">")
          .append(Helper.htmlEncode(displayText(item[1]))).append('\n');
    }
    return sb.append("</SELECT>").toString();
  }

  /** Prints a select box of the field with the rows of a value list as options. */
  public void printSelectField(JspWriter out, String colid, ConfigFileResult values) throws IOException
  {
    out.println("<SELECT name=\"qe_" + colid + "\">");
    while (values.next()) {
      String value = values.getValue(colid);
      out.println(" <OPTION value=\"" + Helper.htmlEncode(value) + "\">" + Helper.htmlEncode(displayText(value)));
    }
    out.println("</SELECT>");
  }

  /** A value in the form the database stores it (to be escaped and quoted by the caller). */
  public String convertSQL(String value)
  {
    return canonize(value);
  }

  /** The SET part of an UPDATE for the field ("COL='value'"; several columns get the "_"-separated parts). */
  public String createUpdateClause(String colid, String value, IMBaseFieldManager fields)
  {
    String[] columns = fields.getDbName(colid).split(",");
    // Several columns take the '_' parts in order, the last keeping further '_': x_y_z on columns
    // A,B gives A x and B y_z. Missing parts give '', and a null value gives NULL only for one
    // column.
    String[] parts = columns.length == 1 ? new String[] { value } : (value == null ? "" : value).split("_", columns.length);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      String part = i < parts.length ? parts[i] : "";
      sb.append(i == 0 ? "" : ",").append(columns[i]).append('=')
          .append(part == null ? "NULL" : "'" + Helper.sqlEncode(convertSQL(part)) + "'");
    }
    return sb.toString();
  }

  /** The line of a .mod file (DICOM edit script) that sets the field's DICOM tag; "" if it has none. */
  public String createModFileEntry(String colid, String value, IMBaseFieldManager fields)
  {
    return modEntry(fields.getDicomTag(colid), value);
  }

  /** The line of a .mod file that sets the field's custom (private) tag; "" if it has none. */
  public String createCustomFieldModEntry(String colid, String value, IMBaseFieldManager fields)
  {
    return modEntry(fields.getCustomField(colid), value);
  }

  private static String modEntry(String tag, String value)
  {
    // Only four hex digits, a comma and four more yield a line, written in lower case.
    if (tag == null || !tag.matches("[0-9A-Fa-f]{4},[0-9A-Fa-f]{4}")) return "";
    // Backslashes are doubled first, then quotes and line breaks escaped, so the value stays one
    // quoted line: a"b is written a\"b.
    return "-t \"(" + tag.toLowerCase() + ")\" -v \"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")) + "\"\n";
  }
}
