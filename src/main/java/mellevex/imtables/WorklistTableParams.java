package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The parameters of a worklist (the study list of a user): besides fields, filters, sorts and page, whose rows the
 * user may see, and the worklist's ordering (most urgent first, then by study, unless switched off).
 * A saved list or access filter is a .rec file of USERS_DATA/&lt;user&gt;/filters with a key
 * Filter_&lt;colid&gt; per filtered field.
 */
public class WorklistTableParams extends TableParams
{
  public static final String FILTER_PREFIX = "Filter_";

  private final String m_user;
  private final boolean m_isAdmin;
  private final boolean m_isRegisteredViewer;
  private boolean m_priorityFirst = true;
  private boolean m_extraOrdering = true;
  private boolean m_calcOnDemand;

  public WorklistTableParams(IMSession session, String user, boolean isAdmin, boolean isRegisteredViewer)
  {
    m_user = user;
    m_isAdmin = isAdmin;
    m_isRegisteredViewer = isRegisteredViewer;
  }

  /** The worklist of the user, as his rights in the Access table make it. */
  public WorklistTableParams(String user)
  {
    // The session is built for the user, so the admin and viewer flags come from his rights.
    this(new IMSession(user), user);
  }

  private WorklistTableParams(IMSession session, String user)
  {
    this(session, user, session.hasRight("A"), session.isRegisteredViewer());
  }

  /** The worklist of the user with the sorts the request asks for (cSort: a_COLID or d_COLID, one or more). */
  public WorklistTableParams(IMRequest request, String user)
  {
    this(user);
    // Without cSort the sorts stay as they are.
    if (request != null && request.size("cSort") > 0) setSort(request.getVals("cSort"));
  }

  /** The filters saved in a list file (colid -&gt; filter string); empty if the file is missing. */
  public static Properties readListFilters(String path)
  {
    IMProperties list = new IMProperties();
    list.recRead(path);
    Properties filters = new Properties();
    for (String key : list.stringPropertyNames()) {
      // Keys without the prefix are skipped; "Filter_PNAME" gives the filter of PNAME.
      if (key.startsWith(FILTER_PREFIX)) filters.setProperty(key.substring(FILTER_PREFIX.length()), list.getProperty(key));
    }
    return filters;
  }

  /**
   * Takes the filters of the list the session's request names (see IMRequest.getListDescriptor) as the defaults: a
   * saved or default list's from its file in the owner's filter folder, the unnamed list's from the request's
   * qf_&lt;colid&gt; values. The lists of every page are kept in the same folder.
   */
  public void setDefaults(String pageID, IMSession session)
  {
    ListDescriptor list = session.imRequest.getListDescriptor();
    Properties filters = new Properties();
    // A named list takes its filters only from its file; the request's qf_ values are then
    // ignored.
    if (list.getListName() != null) {
      filters = readListFilters(IMType.getFilterDirectoryName(3, list.getListOwner()) + "/" + list.getListName() + ".rec");
    } else {
      for (Enumeration<String> e = session.imRequest.getParameterNames(); e.hasMoreElements();) {
        String name = e.nextElement();
        String value = session.imRequest.getVal(name);
        // Empty qf_ values set no filter; qf_PNAME=x filters PNAME by x.
        if (name.startsWith("qf_") && value != null && value.length() > 0) filters.setProperty(name.substring(3), value);
      }
    }
    setDefaultFilters(filters);
  }

  /** The access filter file of the user. */
  public String getAccessFileName()
  {
    // Its filters restrict users who are not admins in WorklistResult.getExtraWhere.
    return IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters/.access.rec";
  }

  public boolean isAdmin() { return m_isAdmin; }

  public boolean isRegisteredViewer() { return m_isRegisteredViewer; }

  public void setFieldsDirectly(String[] fields) { setFields(fields); }

  public void setFiltersDirectly(Properties filters) { setFilters(filters); }

  public void setPageDirectly(int page) { m_page = page; }

  public void setSortsDirectly(String[] sorts) { setSort(sorts); }

  /** "false" switches off the ordering of the most urgent studies first. */
  public void setDefaultPriorityFirst(String priorityFirst) { m_priorityFirst = !"false".equals(priorityFirst); }

  public boolean isPriorityFirst() { return m_priorityFirst; }

  /** Switches off the final ordering by study that keeps pages stable. */
  public void disableExtraOrdering() { m_extraOrdering = false; }

  public boolean hasExtraOrdering() { return m_extraOrdering; }

  /** Calculated fields that the result does not read are calculated when they are asked for (WorklistResult.getValue). */
  public void setCalcOnDemand() { m_calcOnDemand = true; }

  public boolean isCalcOnDemand() { return m_calcOnDemand; }
}
