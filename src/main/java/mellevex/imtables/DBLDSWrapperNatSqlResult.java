package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.util.Properties;

/**
 * The rows of a layout's tables read with native SQL: the descriptor's fields, filters, sorts and page over the
 * data source's main table and its joins. joinMode 1 joins the other tables inner, 2 outer (LEFT JOIN);
 * distinct gives each combination of values once.
 */
public class DBLDSWrapperNatSqlResult extends SQLResult
{
  protected final DBLayoutDataSource m_dblds;
  private final int m_joinMode;
  private final boolean m_distinct;
  private boolean m_skipMainIDField;

  public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dblds, int joinMode, boolean distinct,
      boolean customLoad)
  {
    super(descriptor);
    m_dblds = dblds;
    m_joinMode = joinMode;
    m_distinct = distinct;
  }

  /** With the main table's id field left out, distinct rows are distinct values of the fields asked for. */
  public void setSkipMainIDField(boolean skip)
  {
    m_skipMainIDField = skip;
  }

  protected String getFromClause()
  {
    return m_dblds.getJoinClause(m_joinMode == 2);
  }

  protected String getColumn(String colid)
  {
    String table = m_dblds.getTableFor(colid);
    String dbname = IMBaseFieldManager.staticGetDbName(colid);
    if (table == null || dbname == null) return null;
    return columnExpression(qualify(table, dbname));
  }

  private static String qualify(String table, String dbname)
  {
    if (dbname.startsWith("(")) return dbname;
    return table + "." + dbname.replace(",", "," + table + ".");
  }

  protected String getFilterWhere(Properties filters)
  {
    IMBaseFieldManager fields = (IMBaseFieldManager) m_descriptor.getFieldManager();
    StringBuilder sb = new StringBuilder();
    // over one table the columns stay unqualified, as the types' own filter rules write them (IMTypeSTAT)
    boolean qualify = m_dblds.getTables().length > 1;
    for (String colid : filters.stringPropertyNames()) {
      String table = m_dblds.getTableFor(colid);
      if (table != null) sb.append(fields.getFilterAndClause(filters.getProperty(colid), colid, qualify ? table + "." : null));
    }
    return sb.toString();
  }

  protected boolean isDistinct()
  {
    return m_distinct;
  }

  protected String[] getFields()
  {
    String[] fields = super.getFields();
    if (m_skipMainIDField || m_dblds.getIdColid() == null) return fields;
    String[] all = new String[fields.length + 1];
    System.arraycopy(fields, 0, all, 0, fields.length);
    all[fields.length] = m_dblds.getIdColid();
    return all;
  }
}
