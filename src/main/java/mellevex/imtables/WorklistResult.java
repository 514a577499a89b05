package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The worklist: rows of the PACS study layout (pacsStudy) that the user may see. A user who is not an admin
 * sees only the studies that pass his access filter (if he has one); a registered viewer without one sees none.
 * Global results ignore these restrictions.
 */
public class WorklistResult extends DBLDSWrapperNatSqlResult
{
  private static final String LAYOUT = "pacsStudy";

  private final IMSession m_session;
  private boolean m_global;

  public WorklistResult(IMSession session, TableDescriptor descriptor, boolean distinct, boolean customLoad)
  {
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
    if (!(params instanceof WorklistTableParams) || !((WorklistTableParams) params).isCalcOnDemand() || dbname == null
        || !dbname.startsWith("(") || Arrays.asList(getFields()).contains(colid)) {
      return super.getValue(colid);
    }
    String idColid = m_dblds.getIdColid();
    String id = super.getValue(idColid);
    String sql = "SELECT " + dbname + " FROM " + m_dblds.getJoinClause(true) + " WHERE " + m_dblds.getTable() + "."
        + IMBaseFieldManager.staticGetDbName(idColid) + "=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    } catch (SQLException ex) {
      Helper.ERRORLOG("WorklistResult", sql + ": " + ex);
      return null;
    }
  }

  /** Whether the user's restrictions are ignored. */
  public void setGlobal(boolean global)
  {
    m_global = global;
  }

  protected String getExtraWhere()
  {
    if (m_global) return "";
    TableParams params = m_descriptor.getTableParams();
    WorklistTableParams wtp = params instanceof WorklistTableParams ? (WorklistTableParams) params
        : new WorklistTableParams(m_session, m_session.getProfileUser(), m_session.hasRight("A"), m_session.isRegisteredViewer());
    if (wtp.isAdmin()) return "";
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
    if (priority) order = main + ".PRIORITY DESC" + (order.length() > 0 ? ", " + order : "");
    if (extra) order += (order.length() > 0 ? ", " : "") + main + ".STYIUID";
    return order;
  }
}
