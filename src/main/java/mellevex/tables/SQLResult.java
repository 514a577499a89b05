package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The rows of a table page read with one SELECT: the fields, filters, sorts and page of the descriptor's
 * parameters over the tables of its field manager (which must be an SQLFilter). The query runs at the first
 * next(). A field over several DB columns reads them joined with "_".
 */
public class SQLResult extends Result
{
  protected TableDescriptor m_descriptor;
  protected ResultSet m_rs;
  protected String m_query;

  public SQLResult(TableDescriptor descriptor)
  {
    m_descriptor = descriptor;
  }

  protected SQLFilter getSQLFilter()
  {
    // This cast fails if the descriptor's field manager is not an SQLFilter.
    return (SQLFilter) m_descriptor.getFieldManager();
  }

  /** The SQL expression of a field: its column (or calculated expression), or its columns joined with "_". */
  public static String columnExpression(String dbname)
  {
    // A single column, or a parenthesised expression that may hold commas, is used as it stands;
    // "a,b" gives CONCAT_WS('_',a,b).
    if (dbname.indexOf(',') < 0 || dbname.startsWith("(")) return dbname;
    return "CONCAT_WS('_'," + dbname + ")";
  }

  protected String getFromClause()
  {
    String[] tables = getSQLFilter().getTableNames();
    StringBuilder sb = new StringBuilder();
    for (String table : tables) {
      // Tables are joined on their columns of equal name; the first table needs no JOIN keyword.
      sb.append(sb.length() == 0 ? "" : " NATURAL JOIN ").append(table);
    }
    return sb.toString();
  }

  /** " AND ..." conditions that every row must meet besides the filters. */
  protected String getExtraWhere()
  {
    // Overrides must start each condition with " AND ", because buildQuery cuts the first four
    // characters.
    return "";
  }

  /** The field's SQL expression, or null if the result cannot read it. */
  protected String getColumn(String colid)
  {
    String dbname = getSQLFilter().getDbName(colid);
    return dbname == null ? null : columnExpression(dbname);
  }

  /** True if each combination of values is read once. */
  protected boolean isDistinct()
  {
    return false;
  }

  /** The fields the result reads. */
  protected String[] getFields()
  {
    return m_descriptor.getTableParams().getFields();
  }

  /** The " AND ..." clauses of the filters. */
  protected String getFilterWhere(Properties filters)
  {
    SQLFilter filter = getSQLFilter();
    return filter.createFilterClause(filters, filter.getTableNames());
  }

  /** The ORDER BY list of the sorts (a_COLID ascending, d_COLID descending); "" for none. */
  protected String getOrderBy(String[] sorts)
  {
    StringBuilder order = new StringBuilder();
    if (sorts == null) return "";
    for (String sort : sorts) {
      // Shorter entries have no colid after the two-character prefix.
      if (sort == null || sort.length() < 3) continue;
      String column = getColumn(sort.substring(2));
      if (column == null) continue;
      // Any prefix other than "d_" sorts ascending.
      order.append(order.length() == 0 ? "" : ", ").append(column).append(sort.startsWith("d_") ? " DESC" : "");
    }
    return order.toString();
  }

  /** Builds the SELECT of the descriptor. */
  protected String buildQuery()
  {
    TableParams params = m_descriptor.getTableParams();
    StringBuilder select = new StringBuilder();
    for (String colid : getFields()) {
      String column = getColumn(colid);
      // A field without a column is left out of the SELECT, and getValue then returns null for it.
      if (column == null) continue;
      // The alias is the colid, so getValue reads columns by field name.
      select.append(select.length() == 0 ? "" : ", ").append(column).append(" AS `").append(colid).append('`');
    }
    Properties filters = params.getFilters();
    String where = (filters == null ? "" : getFilterWhere(filters)) + getExtraWhere();
    StringBuilder query = new StringBuilder(isDistinct() ? "SELECT DISTINCT " : "SELECT ").append(select).append(" FROM ").append(getFromClause());
    // substring(4) cuts " AND" off the first clause: " AND a=1 AND b=2" gives " a=1 AND b=2".
    if (where.length() > 0) query.append(" WHERE ").append(where.substring(4));
    String order = getOrderBy(params.getSorts());
    if (order.length() > 0) query.append(" ORDER BY ").append(order);
    int size = params.getPageSize();
    // Page 3 of 20 rows gives LIMIT 40,20, and a page below 1 counts as 1; a size of 0 or -1 reads
    // all rows.
    if (size > 0) query.append(" LIMIT ").append((long) (Math.max(params.getPage(), 1) - 1) * size).append(',').append(size);
    return query.toString();
  }

  protected void execute() throws SQLException
  {
    m_query = buildQuery();
    Helper.DEBUG("SQLResult", m_query);
    // The statement stays open with the result set; close() closes it through m_rs.getStatement().
    Statement st = IMEnv.getDB().createStatement();
    m_rs = st.executeQuery(m_query);
  }

  public boolean next()
  {
    try {
      // The query runs once, at the first call; later calls only move the cursor.
      if (m_rs == null) execute();
      return m_rs.next();
    } catch (SQLException ex) {
      Helper.ERRORLOG("SQLResult", m_query + ": " + Helper.throwable2String(ex));
      // A failed query reads as no rows, and the error is only logged.
      return false;
    }
  }

  /** The field's value in the current row, "" for an SQL NULL; null if the result has no such field. */
  public String getValue(String colid)
  {
    try {
      String value = m_rs.getString(colid);
      // SQL NULL gives "", while an unknown field gives null in the catch below.
      return value == null ? "" : value;
    } catch (SQLException ex) {
      return null;
    }
  }

  /** Goes back before the first row (the query is not run again, so later changes of the filters do not count). */
  public void reset()
  {
    try {
      if (m_rs != null) m_rs.beforeFirst();
    } catch (SQLException ex) {
      Helper.ERRORLOG("SQLResult", m_query + ": " + Helper.throwable2String(ex));
    }
  }

  public void close()
  {
    try {
      // Closing the statement also closes its result set.
      if (m_rs != null) m_rs.getStatement().close();
    } catch (SQLException ex) {
      Helper.DEBUG("SQLResult", Helper.throwable2String(ex));
    }
    // Cleared so that a later next() runs the query again.
    m_rs = null;
  }
}
