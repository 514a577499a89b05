package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The rows of a layout's tables read with native SQL: the descriptor's fields, filters, sorts and page over the
 * data source's main table and its joins. joinMode 1 joins the other tables inner, 2 outer (LEFT JOIN) and then
 * only the tables that the fields, filters and sorts need (so a row of the main table is read once for each row of
 * those); distinct gives each combination of values once. Rows of the main table marked deleted are left out
 * unless the global restriction is ignored; conditions added to the WHERE clause must name columns of the main
 * table or of those tables.
 */
public class DBLDSWrapperNatSqlResult extends SQLResult
{
  protected final DBLayoutDataSource m_dblds;
  private final int m_joinMode;
  private final boolean m_distinct;
  private boolean m_skipMainIDField;
  private boolean m_globalRestriction = true;
  private final List<QueryPart> m_queryParts = new ArrayList<QueryPart>();

  public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dblds, int joinMode)
  {
    this(descriptor, dblds, joinMode, false, false);
  }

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

  protected boolean isSkipMainIDField()
  {
    return m_skipMainIDField;
  }

  /** Reads the rows marked deleted too. */
  public void ignoreGlobalRestriction()
  {
    m_globalRestriction = false;
  }

  public void addToWhereClause(QueryPart part)
  {
    m_queryParts.add(part);
  }

  protected String getFromClause()
  {
    // Modes other than 2 use the data source's full join clause, whatever the fields are.
    if (m_joinMode != 2) return m_dblds.getJoinClause(false);
    // Outer joins take only the tables named by fields, filters and sorts; a colid with no table
    // adds none.
    Set<String> tables = new HashSet<String>();
    List<String> colids = new ArrayList<String>(Arrays.asList(getFields()));
    Properties filters = m_descriptor.getTableParams().getFilters();
    if (filters != null) colids.addAll(filters.stringPropertyNames());
    String[] sorts = m_descriptor.getTableParams().getSorts();
    // Sorts are a_COLID or d_COLID; cutting the first two characters gives the colid.
    if (sorts != null) for (String sort : sorts) if (sort != null && sort.length() > 2) colids.add(sort.substring(2));
    for (String colid : colids) {
      String table = m_dblds.getTableFor(colid);
      if (table != null) tables.add(table);
    }
    return m_dblds.getJoinClause(true, tables);
  }

  protected String getExtraWhere()
  {
    StringBuilder sb = new StringBuilder();
    String main = m_dblds.getTable();
    // Without the IS NULL test, rows never marked would drop out, since NULL<>'yes' is not true in
    // SQL. For a main table T the condition is " AND (T.T_D IS NULL OR T.T_D<>'yes')".
    if (m_globalRestriction && IMBaseFieldManager.DELETABLETABLES.contains(main)) {
      sb.append(" AND (").append(main).append('.').append(main).append("_D IS NULL OR ").append(main).append('.').append(main).append("_D<>'yes')");
    }
    // Each part is appended as it stands, so it must begin with " AND ".
    for (QueryPart part : m_queryParts) sb.append(part.getSQL());
    return sb.toString();
  }

  protected String getColumn(String colid)
  {
    String table = m_dblds.getTableFor(colid);
    String dbname = IMBaseFieldManager.staticGetDbName(colid);
    // Null for a colid of no joined table or with no DB name; callers skip such fields.
    if (table == null || dbname == null) return null;
    return columnExpression(qualify(table, dbname));
  }

  private static String qualify(String table, String dbname)
  {
    // An expression in parentheses names its own columns and is left as is.
    if (dbname.startsWith("(")) return dbname;
    // Every column of a multi-column field gets the table: "A,B" over T gives "T.A,T.B".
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
      // Filters on colids of no joined table are dropped.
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
    // The id goes last, so each study gives its own row even in a distinct result.
    if (m_skipMainIDField || m_dblds.getIdColid() == null) return fields;
    String[] all = new String[fields.length + 1];
    System.arraycopy(fields, 0, all, 0, fields.length);
    all[fields.length] = m_dblds.getIdColid();
    return all;
  }
}
