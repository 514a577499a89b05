package mellevex.scheduler;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the records of a table that match the request's values of some fields loosely, by the rules of a match
 * file (SCHEDULER_CONFIG/&lt;file&gt;, else SCHEDULER_HOME/cfg/&lt;file&gt;): lines <code>&lt;colid&gt;=&lt;rule&gt;</code>,
 * the rule <code>exact</code> (the default), <code>prefix N</code> (the first N characters) or <code>contains</code>
 * (one value contains the other). Values are compared in lower case, letters and digits only. A record matches on
 * each field whose request value and own value are filled and meet the rule; records that match on any field are
 * offered, those that match on more fields first.
 */
public class LooseMatching
{
  private final String[] m_colids;
  private final String m_idColid;
  private final String m_where;
  private final String[] m_joinTables;
  private final IMProperties m_rules = new IMProperties();

  public LooseMatching(String cfgFile, String[] matchColids, String idColid) throws IOException
  {
    this(cfgFile, matchColids, idColid, null, null);
  }

  /** Records of the table joined (naturally) with the join tables that meet the SQL condition where. */
  public LooseMatching(String cfgFile, String[] matchColids, String idColid, String where, String[] joinTables) throws IOException
  {
    m_colids = matchColids;
    m_idColid = idColid;
    m_where = where;
    // No join tables become an empty array, so the loop in getMatchingObjects needs no null check.
    m_joinTables = joinTables == null ? new String[0] : joinTables;
    String rules = SchedulerInterface.getConfigContent(cfgFile);
    // Without a match file there are no rules, and every field is compared exactly.
    if (rules != null) m_rules.load(new StringReader(rules));
  }

  private static String normalize(String value)
  {
    // null becomes "", which never matches; "Smith-Jones" gives "smithjones".
    return value == null ? "" : value.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
  }

  private boolean matches(String colid, String wanted, String value)
  {
    String rule = m_rules.getProperty(colid, "exact").trim();
    // Empty values never match; without this, "contains" would match every record on an unfilled
    // field.
    if (wanted.length() == 0 || value.length() == 0) return false;
    if (rule.equals("contains")) return wanted.contains(value) || value.contains(wanted);
    if (rule.startsWith("prefix")) {
      // N is capped at the shorter value: with "prefix 4", "abc" and "abcde" compare 3 characters
      // and match.
      int n = Math.min(Integer.parseInt(rule.substring(6).trim()), Math.min(wanted.length(), value.length()));
      return wanted.regionMatches(0, value, 0, n);
    }
    return wanted.equals(value);
  }

  /** The matching records: [0] their ids, [1] their labels (the values of the match fields). */
  public String[][] getMatchingObjects(IMRequest request, String table) throws IOException
  {
    // Column 1 is the id and columns 2 onward are the match fields in m_colids order; getString(i
    // + 2) relies on this.
    StringBuilder sql = new StringBuilder("SELECT DISTINCT ").append(IMBaseFieldManager.staticGetDbName(m_idColid));
    for (String colid : m_colids) sql.append(',').append(IMBaseFieldManager.staticGetDbName(colid));
    sql.append(" FROM ").append(table);
    for (String join : m_joinTables) sql.append(" NATURAL JOIN ").append(join);
    if (m_where != null && m_where.trim().length() > 0) sql.append(" WHERE ").append(m_where);
    List<Object[]> found = new ArrayList<Object[]>();
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
      while (rs.next()) {
        int score = 0;
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < m_colids.length; i++) {
          String value = rs.getString(i + 2);
          if (matches(m_colids[i], normalize(request.getVal(m_colids[i])), normalize(value))) score++;
          // The label shows every filled match field, including fields that did not match.
          if (value != null && value.length() > 0) {
            label.append(label.length() == 0 ? "" : ", ").append(IMType.getTypeForColid(m_colids[i]).displayText(value));
          }
        }
        // Records that match on no field are dropped.
        if (score > 0) found.add(new Object[] { score, rs.getString(1), label.toString() });
      }
    } catch (SQLException ex) {
      Helper.ERRORLOG("LooseMatching", sql + ": " + ex);
      throw new IOException("Looking for matching records failed: " + ex.getMessage());
    }
    // Higher scores come first, and equal scores are ordered by label, ignoring case.
    found.sort((a, b) -> (int) a[0] != (int) b[0] ? (int) b[0] - (int) a[0] : ((String) a[2]).compareToIgnoreCase((String) b[2]));
    // Ids and labels share an index; both arrays are empty when nothing matches.
    String[][] result = new String[2][found.size()];
    for (int i = 0; i < found.size(); i++) {
      result[0][i] = (String) found.get(i)[1];
      result[1][i] = (String) found.get(i)[2];
    }
    return result;
  }
}
