package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The worklist: rows of the PACS study layout (pacsStudy) that the user may see. A user who is not an admin
 * sees only the studies that pass his access filter (if he has one); a registered viewer without one sees none.
 * Global results ignore these restrictions. A row is one study, unless the study's id is left out of a distinct
 * result (setSkipMainIDField): then a row stands for all the studies with its values (isExpanded, expandRow).
 */
public class WorklistResult extends DBLDSWrapperNatSqlResult
{
  private static final String LAYOUT = "pacsStudy";

  private final IMSession m_session;
  private boolean m_global;

  public WorklistResult(IMSession session, TableDescriptor descriptor, boolean distinct, boolean customLoad)
  {
    // Join mode 2: only the tables that the fields, filters and sorts need are joined, outer.
    super(descriptor, DBLayoutFactory.getDefaultDBLDS(session, LAYOUT), 2, distinct, customLoad);
    m_session = session;
  }

  /** The worklist's rows of the descriptor's parameters; without a field manager, with the worklist's. */
  public WorklistResult(IMSession session, TableDescriptor descriptor)
  {
    this(session, withFieldManager(session, descriptor), false, false);
  }

  private static TableDescriptor withFieldManager(IMSession session, TableDescriptor descriptor)
  {
    if (descriptor.getFieldManager() == null) descriptor.setFieldManager(IMBaseFieldManager.createFieldManager(session, "/cases/index.jsp", null));
    return descriptor;
  }

  /**
   * The field's value in the current row; a calculated field that the result does not read is calculated for the
   * row if the parameters say so (WorklistTableParams.setCalcOnDemand).
   */
  public String getValue(String colid)
  {
    TableParams params = m_descriptor.getTableParams();
    String dbname = IMBaseFieldManager.staticGetDbName(colid);
    // Fields already read, non-calculated fields and parameters without on-demand calculation take
    // the normal path.
    if (!(params instanceof WorklistTableParams) || !((WorklistTableParams) params).isCalcOnDemand() || dbname == null
        || !dbname.startsWith("(") || Arrays.asList(getFields()).contains(colid)) {
      return super.getValue(colid);
    }
    String idColid = m_dblds.getIdColid();
    String id = super.getValue(idColid);
    // One query per call, over the full joins, for the current row's study id.
    String sql = "SELECT " + dbname + " FROM " + m_dblds.getJoinClause(true) + " WHERE " + m_dblds.getTable() + "."
        + IMBaseFieldManager.staticGetDbName(idColid) + "=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    } catch (SQLException ex) {
      // Errors are logged and give null, like a missing value.
      Helper.ERRORLOG("WorklistResult", sql + ": " + ex);
      return null;
    }
  }

  /** Runs the query now, so that an error reaches the caller instead of ending the rows early. */
  public void executeQuery() throws SQLException
  {
    // The query runs only once; a later call keeps the rows read so far.
    if (m_rs == null) execute();
  }

  /** True if a row stands for several studies (a distinct result without the study's id). */
  public boolean isExpanded()
  {
    return isSkipMainIDField() && isDistinct();
  }

  /**
   * The value of a column of the main table (by its DB name, e.g. STYIUID) in the current row, if the result reads
   * it: the study's id is always read unless the rows are folded.
   */
  public String getPrefetchFieldValue(String dbColumn)
  {
    for (String colid : getFields()) {
      // Only columns of the main table count; the same DB name in a joined table does not match.
      if (dbColumn.equals(IMBaseFieldManager.staticGetDbName(colid)) && m_dblds.getTable().equals(m_dblds.getTableFor(colid))) {
        return super.getValue(colid);
      }
    }
    return null;
  }

  /**
   * The studies the current row stands for, each a row of its id field: the row's own study, or for a folded row the
   * studies with the row's values that pass the filters (and, unless global, the user's restrictions).
   */
  public SingleRowResult[] expandRow(IMSession session, boolean global) throws SQLException
  {
    String idColid = m_dblds.getIdColid();
    List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
    if (!isExpanded()) {
      Map<String, String> row = new HashMap<String, String>();
      // An unfolded row stands only for its own study.
      row.put(idColid, super.getValue(idColid));
      rows.add(new SingleRowResult(row));
      return rows.toArray(new SingleRowResult[0]);
    }
    boolean wasGlobal = m_global;
    // m_global is lifted only while the conditions are built, then restored, so the result itself
    // keeps its restrictions.
    m_global = wasGlobal || global;
    Properties filters = m_descriptor.getTableParams().getFilters();
    // Filters and extra conditions each start with " AND ".
    StringBuilder where = new StringBuilder(filters == null ? "" : getFilterWhere(filters)).append(getExtraWhere());
    m_global = wasGlobal;
    List<String> values = new ArrayList<String>();
    for (String colid : getFields()) {
      String column = getColumn(colid);
      if (column == null) continue;
      where.append(" AND ").append(column).append("<=>?");
      values.add(super.getValue(colid));
    }
    // substring(5) cuts the leading " AND " of the first condition.
    String sql = "SELECT DISTINCT " + getColumn(idColid) + " FROM " + getFromClause() + " WHERE " + where.substring(5);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      // Values are bound in the order the columns were added above.
      for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(idColid, rs.getString(1));
        rows.add(new SingleRowResult(row));
      }
    }
    return rows.toArray(new SingleRowResult[0]);
  }

  /** Whether the user's restrictions are ignored. */
  public void setGlobal(boolean global)
  {
    m_global = global;
  }

  protected String getExtraWhere()
  {
    // This replaces the base conditions: neither the deleted-row condition nor added QueryParts
    // apply to the worklist.
    if (m_global) return "";
    TableParams params = m_descriptor.getTableParams();
    WorklistTableParams wtp = params instanceof WorklistTableParams ? (WorklistTableParams) params
        : new WorklistTableParams(m_session, m_session.getProfileUser(), m_session.hasRight("A"), m_session.isRegisteredViewer());
    if (wtp.isAdmin()) return "";
    // Without an access file a registered viewer sees nothing (1=0), and any other user sees
    // everything.
    if (!new File(wtp.getAccessFileName()).isFile()) return wtp.isRegisteredViewer() ? " AND 1=0" : "";
    Properties access = WorklistTableParams.readListFilters(wtp.getAccessFileName());
    return getFilterWhere(access);
  }

  protected String getOrderBy(String[] sorts)
  {
    String order = super.getOrderBy(sorts);
    TableParams params = m_descriptor.getTableParams();
    boolean priority = !(params instanceof WorklistTableParams) || ((WorklistTableParams) params).isPriorityFirst();
    boolean extra = !(params instanceof WorklistTableParams) || ((WorklistTableParams) params).hasExtraOrdering();
    String main = m_dblds.getTable();
    // Priority leads: with no sorts and main table T the order is "T.PRIORITY DESC, T.STYIUID".
    if (priority) order = main + ".PRIORITY DESC" + (order.length() > 0 ? ", " + order : "");
    // STYIUID last gives rows equal in every sort a fixed order, so pages do not overlap.
    if (extra) order += (order.length() > 0 ? ", " : "") + main + ".STYIUID";
    return order;
  }
}
