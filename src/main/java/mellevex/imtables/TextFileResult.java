package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A table whose rows a subclass writes into a text file, TMP/txt.&lt;result id&gt;.content: a line per row, the
 * URL-encoded values of the fields of m_metaData separated by blanks. objectInit() has the file written, reads
 * it back and keeps the rows that pass the table's filters, in the table's order (else the default one) and cut
 * to the table's page.
 */
public abstract class TextFileResult extends Result
{
  /** The fields of the file's columns and the default order (a_COLID ascending, d_COLID descending). */
  protected static class MetaData
  {
    String[] m_fields = new String[0];
    String[] m_sorts = new String[0];

    public void setFields(String[] fields) { m_fields = fields; }

    public void setSorts(String[] sorts) { m_sorts = sorts; }
  }

  protected TableDescriptor m_descriptor;
  protected final String m_resultID;
  protected final MetaData m_metaData = new MetaData();
  private final List<String[]> m_rows = new ArrayList<String[]>();
  private int m_row = -1;

  public TextFileResult(TableDescriptor descriptor)
  {
    m_descriptor = descriptor;
    // Process id and counter, e.g. 4711_3, name the content file read in objectInit.
    m_resultID = ProcessHandle.current().pid() + "_" + Helper.getCounter();
  }

  /** Writes the content file and sets the fields; false if it could not. */
  protected abstract boolean createTextFile();

  /** The fields that identify a row. */
  public abstract String[] getIDFields();

  protected void DEBUG(String msg)
  {
    Helper.DEBUG(getClass().getSimpleName(), msg);
  }

  protected void objectInit()
  {
    // Subclasses call this from their constructor, after setting what createTextFile uses. If the
    // file cannot be written, the result has no rows.
    if (!createTextFile()) return;
    String path = IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content";
    String text = Helper.readTextFile(path);
    // The file is deleted once read; the rows live only in memory.
    new File(path).delete();
    if (text == null) return;
    String[] fields = m_metaData.m_fields;
    TableParams params = m_descriptor.getTableParams();
    Properties filters = m_descriptor.getFilters();
    for (String line : text.split("\n")) {
      if (line.length() == 0) continue;
      // The limit -1 keeps trailing empty values; values missing from a short line become "".
      String[] parts = line.split(" ", -1);
      String[] row = new String[fields.length];
      boolean passes = true;
      for (int i = 0; i < fields.length; i++) {
        row[i] = i < parts.length ? Helper.URLDecode(parts[i]) : "";
        String filter = filters.getProperty(fields[i]);
        // Every filtered column must match; a column without a filter, or with an empty one,
        // passes.
        if (filter != null && filter.length() > 0) passes &= IMType.getTypeForColid(fields[i]).isMatching(row[i], filter, true);
      }
      if (passes) m_rows.add(row);
    }
    // The parameters' sorts replace the default ones entirely.
    String[] sorts = params != null && params.getSorts() != null ? params.getSorts() : m_metaData.m_sorts;
    // The sort is stable, so rows equal in every sort key keep the file's order.
    Collections.sort(m_rows, (a, b) -> compareRows(a, b, sorts));
    int size = params == null ? -1 : params.getPageSize();
    if (size > 0) {
      // Pages count from 1, lower ones read as 1: with size 20, page 3 is rows 40 to 59, cut to
      // what exists.
      int from = Math.min(m_rows.size(), (Math.max(params.getPage(), 1) - 1) * size);
      List<String[]> page = new ArrayList<String[]>(m_rows.subList(from, Math.min(m_rows.size(), from + size)));
      m_rows.clear();
      m_rows.addAll(page);
    }
  }

  private int compareRows(String[] a, String[] b, String[] sorts)
  {
    for (String sort : sorts) {
      // Sorts on colids the file lacks are ignored.
      int i = indexOf(sort.substring(2));
      if (i < 0) continue;
      // numbers in their order before the other values, which compare as text
      Double x = number(a[i]), y = number(b[i]);
      // So "9" comes before "10", and "3" before "abc".
      int c = x != null && y != null ? Double.compare(x, y) : x != null ? -1 : y != null ? 1 : a[i].compareToIgnoreCase(b[i]);
      if (c != 0) return sort.startsWith("d_") ? -c : c;
    }
    return 0;
  }

  private static Double number(String s)
  {
    try {
      return Double.valueOf(s);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  private int indexOf(String colid)
  {
    for (int i = 0; i < m_metaData.m_fields.length; i++) {
      if (m_metaData.m_fields[i].equals(colid)) return i;
    }
    return -1;
  }

  public boolean next()
  {
    if (m_row + 1 >= m_rows.size()) return false;
    m_row++;
    return true;
  }

  public String getValue(String colid)
  {
    int i = indexOf(colid);
    return i < 0 || m_row < 0 || m_row >= m_rows.size() ? null : m_rows.get(m_row)[i];
  }
}
