package mellevex.expression;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.SQLResult;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An expression over fields, written with colids in SQL syntax (e.g. <code>NUMOFIMG*2</code> as <code>NOIM*2</code>). */
public class IMExpression
{
  /**
   * A quoted string is one match, so a word inside quotes is never taken as a token of its own.
   */
  private static final Pattern WORD = Pattern.compile("'[^']*'|[A-Za-z0-9_]+");

  private final String m_text;

  public IMExpression(String text)
  {
    m_text = text;
  }

  /** The colids the expression reads. */
  public Set<String> getColids()
  {
    Set<String> colids = new HashSet<String>();
    Matcher m = WORD.matcher(m_text);
    while (m.find()) {
      if (IMBaseFieldManager.staticGetDbName(m.group()) != null) colids.add(m.group());
    }
    return colids;
  }

  /** The expression in SQL: each colid replaced by its column(s). */
  public String getSQL()
  {
    StringBuffer sb = new StringBuffer();
    Matcher m = WORD.matcher(m_text);
    while (m.find()) {
      // Quoted literals are left as they are; only bare words that are colids are replaced.
      String dbname = m.group().startsWith("'") ? null : IMBaseFieldManager.staticGetDbName(m.group());
      // quoteReplacement keeps any $ or \ in a column expression literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(dbname == null ? m.group() : SQLResult.columnExpression(dbname)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
