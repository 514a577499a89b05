/*
 * Lists every saved list of the owners the session may see as a line of the content file: the
 * URL-encoded owner and list name, then "on" or "off" for each list action in DcActionManager
 * order. TextFileResult reads the lines back as rows of LUSR, LLST and the action FIDs.
 */
package mellevex.imtables;

import mellevex.actions.DcAction;
import mellevex.actions.DcActionManager;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The UsersLists table: the saved lists (LUSR the owner, LLST the list) and, for each list action (its column is its
 * FID), "on" or "off". An admin sees the lists of the users he may administer, of the groups (#group) and of the
 * system (@system), anyone else his own.
 */
public class UserListResult extends TextFileResult
{
  private final IMSession m_session;

  public UserListResult(TableDescriptor td, IMSession session)
  {
    super(td);
    m_session = session;
    // Runs after m_session is set, since createTextFile reaches the session through owners().
    objectInit();
  }

  private List<String> owners() throws SQLException
  {
    List<String> owners = new ArrayList<String>();
    // A non-admin gets only his own regID, with no query.
    if (!m_session.hasRight("A")) {
      owners.add(m_session.regID);
      return owners;
    }
    String where = IMSession.getQueryPartForLegalUsers(m_session.regID);
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("SELECT ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + (where.length() > 0 ? " WHERE " + where : ""))) {
      while (rs.next()) owners.add(rs.getString(1));
    }
    // list() gives null for a missing or unreadable folder; then only the Access table users are
    // owners.
    String[] dirs = new File(IMEnvBase.getEnv("USERS_DATA")).list();
    if (dirs != null) for (String d : dirs) if (d.startsWith("#") || d.equals("@system")) owners.add(d);
    return owners;
  }

  protected boolean createTextFile()
  {
    DcAction[] actions = DcActionManager.getActions();
    String[] fields = new String[2 + actions.length];
    fields[0] = "LUSR";
    fields[1] = "LLST";
    // The columns must follow the order of the values appended below.
    for (int i = 0; i < actions.length; i++) fields[2 + i] = actions[i].getFID();
    StringBuilder text = new StringBuilder();
    try {
      for (String owner : owners()) {
        for (String list : DcActionManager.getLists(owner)) {
          text.append(Helper.URLEncode(owner)).append(' ').append(Helper.URLEncode(list));
          for (DcAction a : actions) {
            // Each action is pointed at this list before isEnable is asked.
            a.setList(owner, list);
            text.append(a.isEnable() ? " on" : " off");
          }
          text.append('\n');
        }
      }
    } catch (SQLException ex) {
      DEBUG("owners: " + ex);
      // With false, objectInit keeps no rows.
      return false;
    }
    Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content", text.toString());
    m_metaData.setFields(fields);
    m_metaData.setSorts(new String[] { "a_LUSR", "a_LLST" });
    return true;
  }

  public String[] getIDFields()
  {
    return new String[] { "LUSR", "LLST" };
  }
}
