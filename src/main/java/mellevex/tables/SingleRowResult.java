package mellevex.tables;

import java.util.Map;
import java.util.TreeMap;

/** One row of values (colid -&gt; value), read like any result. */
public class SingleRowResult extends Result
{
  private final Map<String, String> m_values = new TreeMap<String, String>();
  private boolean m_read;

  public SingleRowResult(Map<String, String> values)
  {
    // The values are copied, so later changes to the caller's map do not show.
    m_values.putAll(values);
  }

  public boolean next()
  {
    // There is exactly one row, even for an empty map, and it cannot be read again.
    if (m_read) return false;
    m_read = true;
    return true;
  }

  public String getValue(String colid)
  {
    return m_values.get(colid);
  }
}
