package cases;

import java.util.ArrayList;
import java.util.List;

/**
 * One index of a table as SqlTables compares them: its name, its type (UNIQUE or INDEX) and its columns
 * in order. Two indexes are equal when they have the same type and the same columns (not the same name),
 * case-insensitively, so that an unnamed index of the metadata matches the index MySQL named itself.
 */
class IndexProp
{
  private String m_name = "";
  private String m_type = "INDEX";
  private final List<String> m_columns = new ArrayList<String>();
  private boolean m_matched = false;

  /**
   * Trimmed, so " A" and "A" compare as the same column.
   */
  void addColumn(String col) { m_columns.add(col.trim()); }

  /**
   * Column order counts: (A,B) and (B,A) are different indexes.
   */
  String getColumns() { return String.join(",", m_columns); }

  /** A null type is a plain INDEX, as in the metadata. */
  void setType(String t) { m_type = t == null ? "INDEX" : t; }

  String getType() { return m_type; }

  void setName(String n) { m_name = n; }

  String getName() { return m_name; }

  void setMatched(boolean matched) { m_matched = matched; }

  boolean isMatched() { return m_matched; }

  public boolean equals(Object o)
  {
    // The name and the matched flag take no part in equality.
    if (!(o instanceof IndexProp)) return false;
    IndexProp x = (IndexProp) o;
    return m_type.equalsIgnoreCase(x.m_type) && getColumns().equalsIgnoreCase(x.getColumns());
  }

  public int hashCode()
  {
    // Upper-cased to stay consistent with the case-insensitive equals.
    return (m_type + " " + getColumns()).toUpperCase().hashCode();
  }
}
