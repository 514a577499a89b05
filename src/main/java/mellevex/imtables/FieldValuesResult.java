package mellevex.imtables;

import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

/**
 * The distinct values of a field in its table, sorted (rows marked deleted left out), with the filters and page of
 * the parameters; empty values only when asked for.
 */
public class FieldValuesResult extends SQLResult
{
  private final String m_table;
  private final String m_colid;
  private final boolean m_withEmpty;

  public FieldValuesResult(TableParams params, String table, String colid, boolean withEmpty)
  {
    // A fresh descriptor whose field manager knows only this table.
    super(new TableDescriptor());
    m_descriptor.setTableParams(params);
    m_descriptor.setFieldManager(new IMBaseFieldManager(new String[] { table }));
    m_table = table;
    m_colid = colid;
    m_withEmpty = withEmpty;
  }

  protected String[] getFields()
  {
    return new String[] { m_colid };
  }

  protected boolean isDistinct()
  {
    return true;
  }

  protected String getExtraWhere()
  {
    String where = "";
    String column = getColumn(m_colid);
    // Empty means both NULL and the empty string; with no column no condition is added.
    if (!m_withEmpty && column != null) where += " AND " + column + " IS NOT NULL AND " + column + "<>''";
    // Unqualified, since the query reads one table.
    if (IMBaseFieldManager.DELETABLETABLES.contains(m_table)) where += " AND (" + m_table + "_D IS NULL OR " + m_table + "_D<>'yes')";
    return where;
  }

  protected String getOrderBy(String[] sorts)
  {
    String order = super.getOrderBy(sorts);
    String column = getColumn(m_colid);
    // Without sorts the values are ordered by the field itself; with no column the order stays
    // empty.
    return order.length() > 0 || column == null ? order : column;
  }
}
