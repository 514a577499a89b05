package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.io.File;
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
