package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The worklists of the saved lists. */
public class WorklistToolbox
{
  /**
   * The studies of a saved list (USERS_DATA/&lt;owner&gt;/filters/&lt;list&gt;.rec) as its owner sees them, one row per
   * study in the order of their UIDs: a user with his rights and access filter; a group (#group) or the system
   * (@system) without restrictions. A user who has no list of that name gets his group's list, seen with his own
   * rights. The query has run when the result comes back, so a failing list throws here.
   */
  public static WorklistResult getListContentForAction(IMSession session, String user, String list) throws SQLException
  {
    // A name starting with "#" is a group and one starting with "@" is the system; only persons
    // fall back to their group's list and are seen with their own rights.
    boolean person = !user.startsWith("#") && !user.startsWith("@");
    String path = IMType.getFilterDirectoryName(3, user) + "/" + list + ".rec";
    if (person && !new File(path).isFile()) {
      // ACCESSTBL gives the user's group in AGROUP; a null or empty group leaves the person's own
      // path unchanged.
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
        ps.setString(1, user);
        ResultSet rs = ps.executeQuery();
        if (rs.next() && rs.getString(1) != null && rs.getString(1).length() > 0) {
          path = IMType.getFilterDirectoryName(3, "#" + rs.getString(1)) + "/" + list + ".rec";
        }
      }
    }
    WorklistTableParams params = person ? new WorklistTableParams(user) : new WorklistTableParams(session, user, true, false);
    // Only the study UID column is fetched: one row per study.
    params.setFieldsDirectly(new String[] { "SYUI" });
    params.setFiltersDirectly(WorklistTableParams.readListFilters(path));
    // With the priority not put first, the rows keep the order the list itself gives.
    params.setDefaultPriorityFirst("false");
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(params);
    WorklistResult result = new WorklistResult(session, td);
    // The query runs here, so an SQL error reaches the caller of this method and not a later
    // reader of the result.
    result.executeQuery();
    return result;
  }
}
