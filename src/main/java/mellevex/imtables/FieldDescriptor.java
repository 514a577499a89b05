package mellevex.imtables;

import java.util.Set;

/** What the field manager knows of one field (colid): its DB column(s), type, name and tables. */
public abstract class FieldDescriptor
{
  protected String m_colid;
  /**
   * One column, several joined with ",", or an SQL expression in parentheses, which queries use
   * without a table prefix.
   */
  protected String m_dbname;
  protected String m_dbtype;
  protected String m_uiname;
  protected String m_vr;
  protected String m_defsort;
  /**
   * The tables that hold the field.
   */
  protected Set<String> m_tableNames;

  public String getVR() { return m_vr; }

  public String getUiName() { return m_uiname; }

  public String getDbName() { return m_dbname; }

  public String getDbType() { return m_dbtype; }

  public String getDefSort() { return m_defsort; }

  public Set<String> getTableNames() { return m_tableNames; }
}
