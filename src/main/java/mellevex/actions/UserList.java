package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.sql.SQLException;

/**
 * A saved list (a worklist filter) of an owner (a user, "#group" or "@system"): the file
 * USERS_DATA/&lt;owner&gt;/filters/&lt;list&gt;.rec, whose keys Filter_&lt;colid&gt; are the list's filters.
 */
public class UserList
{
  private String m_listUserRights;
  private String m_user;
  private String m_list;

  public UserList() {}

  /** The rights of the user who owns the list. */
  public void setListUserRights(String rights)
  {
    m_listUserRights = rights;
  }

  /** True if the list's user has any of the rights letters. */
  public boolean hasListUserRight(String letters)
  {
    // Null rights grant nothing, and empty letters give false.
    for (char c : letters.toCharArray()) {
      if (m_listUserRights != null && m_listUserRights.indexOf(c) >= 0) return true;
    }
    return false;
  }

  /** The owner of the list. */
  public void setUser(String user)
  {
    m_user = user;
  }

  /** The name of the list. */
  public void setList(String list)
  {
    m_list = list;
  }

  /** The list's file. */
  public String getListFileName()
  {
    return IMType.getFilterDirectoryName(3, m_user) + "/" + m_list + ".rec";
  }

  /**
   * True when the study passes the list's filters, run over the worklist's tables (whatever the owner's access
   * restrictions; a list without filters passes every study of the study table).
   * @throws IMException when the list's file is missing
   */
  public boolean isMatching(String study) throws SQLException, IMException
  {
    String file = getListFileName();
    // Checked first, before a session is made for the owner.
    if (!new File(file).isFile()) throw new IMException("no list " + file);
    IMSession session = new IMSession(m_user);
    WorklistTableParams params = new WorklistTableParams(session, m_user, true, false);
    // A single field is enough: the method only asks whether any row comes back.
    params.setFieldsDirectly(new String[] { "SYUI" });
    params.setFiltersDirectly(WorklistTableParams.readListFilters(file));
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(IMBaseFieldManager.createFieldManager(session, "/cases/index.jsp", null));
    td.setTableParams(params);
    // The study UID is escaped with sqlEncode because it goes into the SQL text rather than a
    // parameter.
    final String where = " AND " + IMEnvBase.getEnv("STUDYTBL") + ".STYIUID='" + Helper.sqlEncode(study) + "'";
    // This adds the study's clause to the worklist query, so at most that study's rows come back.
    WorklistResult result = new WorklistResult(session, td, true, false) {
      protected String getExtraWhere()
      {
        return where;
      }
    };
    try {
      // True when at least one row matches.
      return result.next();
    } finally {
      // Closed even when next throws.
      result.close();
    }
  }
}
