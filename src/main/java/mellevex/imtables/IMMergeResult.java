package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of several results one after the other, each row once: a row whose values of the unique fields were
 * already read is left out. The parts are read when the result is made, with the fields of the parameters.
 */
public class IMMergeResult extends Result
{
  private final List<Map<String, String>> m_rows = new ArrayList<Map<String, String>>();
  private int m_row = -1;

  public IMMergeResult(SQLResult[] parts, FieldManager fieldManager, TableParams params, String[] uniqueFields)
  {
    // Only the parameters' fields are stored; the unique fields are read for the key but kept only
    // if listed there too.
    String[] fields = params.getFields();
    Set<String> seen = new HashSet<String>();
    for (SQLResult part : parts) {
      while (part.next()) {
        Map<String, String> row = new HashMap<String, String>();
        for (String field : fields) row.put(field, part.getValue(field));
        StringBuilder key = new StringBuilder();
        // Values joined with newlines: "1" and "2" give "1\n2\n". With no unique fields every key
        // is empty and only the first row is kept.
        for (String field : uniqueFields) key.append(part.getValue(field)).append('\n');
        // The first row with a key wins, so earlier parts take precedence.
        if (seen.add(key.toString())) m_rows.add(row);
      }
      // Each part is closed once read through.
      part.close();
    }
  }

  public int getRowNum()
  {
    return m_rows.size();
  }

  public boolean next()
  {
    if (m_row + 1 >= m_rows.size()) return false;
    m_row++;
    return true;
  }

  public String getValue(String colid)
  {
    return m_row >= 0 && m_row < m_rows.size() ? m_rows.get(m_row).get(colid) : null;
  }
}
