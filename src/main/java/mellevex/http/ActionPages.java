package mellevex.http;

import mellevex.actions.DcAction;
import mellevex.actions.DcActionManager;
import mellevex.actions.DcDelete;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.UserListResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The pages of the list actions. A list is named by its owner cUser (a user, #group or @system) and its name cList;
 * its owner or an admin may work on it, on a group's or the system's list only an admin.
 * <ul><li>/cases/listop.jsp: the list's operations: cOper "Configure &lt;action&gt;" (the action's form), save (the form's
 * submit, cAction), edit (new filters qf_&lt;colid&gt;), rename (cNewList), delete, addmember (cMember, a new member of
 * the group);</li>
 * <li>/cases/viewobjs.jsp (the list's saved Purge filters) and /cases/viewobjs0.jsp (the filters the action form posts):
 * the objects of the list's studies that Purge would remove;</li>
 * <li>/cases/checkactions.jsp: runs the checker (admins);</li>
 * <li>/main/lists.jsp: the UsersLists table, each action on or off with its configure link.</li></ul>
 */
class ActionPages
{
  private static final String LISTOP = "/cases/listop.jsp";
  private static final String LISTS = "/main/lists.jsp";

  /** The list's file if the user may work on it; else an error on the page (after its head) and null. */
  private static File list(IMSession s, String owner, String list) throws IOException
  {
    // An admin may work on any list. Any other user may work only on his own lists, never a
    // #group's or @system's.
    boolean mayDo = owner != null && (s.hasRight("A") || (owner.equals(s.regID) && !owner.startsWith("#") && !owner.startsWith("@")));
    File f = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + list + ".rec");
    // The name must not hold '/' or start with a dot, and must name an existing file in the
    // owner's filters folder.
    if (mayDo && list != null && list.indexOf('/') < 0 && !list.startsWith(".") && f.isFile()) return f;
    // The error tells a missing list apart from one the user may not work on.
    s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage(mayDo ? "WEB_NO_SUCH_LIST" : "WEB_NOT_YOUR_LIST") + "</p>");
    return null;
  }

  /**
   * Writes one page: head, one operation by cOper, foot. An unknown cOper shows the rename and
   * delete forms.
   */
  static void listop(IMSession s) throws IOException, SQLException
  {
    String owner = s.imRequest.getVal("cUser"), name = s.imRequest.getVal("cList"), oper = s.imRequest.getVal("cOper");
    if (oper == null) oper = "";
    // The head comes before the check, so list() can print its error inside the page.
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_LIST_ACTIONS") + ": " + owner + "/" + name);
    File file = list(s, owner, name);
    if (file == null) {
      IMServlet.foot(s);
      return;
    }
    String executor = s.regID;
    if (oper.startsWith("Configure ") || oper.equals("save")) {
      // save names the action in cAction. Configure puts the name after the 10 characters of
      // "Configure ".
      DcAction action = DcActionManager.getActionForName(oper.equals("save") ? s.imRequest.getVal("cAction") : oper.substring(10));
      String req = action == null ? null : action.getReqRights();
      // A group's list allows only Notify. An action with required rights needs hasRight on those
      // rights with "A" appended.
      if (action == null || (owner.startsWith("#") && !"Notify".equals(action.getName()))
          || (req != null && req.length() > 0 && !s.hasRight(req + "A"))) {
        s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_NO_ACTION") + "</p>");
        IMServlet.foot(s);
        return;
      }
      // Binds the action to this list before input is processed or its form printed.
      action.setList(owner, name);
      if (oper.equals("save")) {
        action.processInput(s, s.request.getParameterMap(), executor);
        s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_SAVED") + " " + action.getName() + ": "
            + LocalizedMessage.getSimpleMessage(action.isEnable() ? "termON" : "termOFF") + "</p>");
      }
      // The form follows a save too, showing the result above it.
      form(s, action, owner, name);
    }
    else if (oper.equals("edit")) {
      IMProperties rec = new IMProperties();
      rec.recRead(file.getPath());
      // All old filters are removed first, so a filter cleared on the form is dropped, not kept.
      for (String key : rec.stringPropertyNames()) if (key.startsWith(WorklistTableParams.FILTER_PREFIX)) rec.remove(key);
      for (Map.Entry<String, String[]> p : s.request.getParameterMap().entrySet()) {
        // Only non-empty qf_ fields become filters; qf_X is stored as FILTER_PREFIX followed by X.
        if (p.getKey().startsWith("qf_") && p.getValue()[0].length() > 0) rec.setProperty(WorklistTableParams.FILTER_PREFIX + p.getKey().substring(3), p.getValue()[0]);
      }
      rec.recWrite(file.getPath());
      // what the changed filters bring in now is taken as handled: only studies that come later start the actions
      List<DcAction> enabled = new ArrayList<DcAction>();
      for (DcAction a : DcActionManager.getActions()) {
        a.setList(owner, name);
        if (a.isEnable()) {
          a.generateCurrentStateTmpFile(s);
          enabled.add(a);
        }
      }
      // All temporary state files are written before any is renamed, so the actions switch over
      // together.
      for (DcAction a : enabled) a.renameStateTmpFile(s);
      s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_SAVED") + "</p>");
    }
    else if (oper.equals("rename")) {
      String newName = s.imRequest.getVal("cNewList");
      File to = new File(file.getParentFile(), newName + ".rec");
      // The new name follows the rules of list(). A list that already has that name is never
      // overwritten.
      if (newName == null || newName.length() == 0 || newName.indexOf('/') >= 0 || newName.startsWith(".") || to.exists()) {
        s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_BAD_LIST_NAME") + "</p>");
      } else {
        // Each action is moved while still bound to the old name, before the list file itself is
        // renamed.
        for (DcAction a : DcActionManager.getActions()) {
          a.setList(owner, name);
          a.rename(newName);
        }
        Helper.renameTo(file, to);
        Helper.INFOLOG("list " + owner + "/" + name + " renamed to " + newName + " by " + executor);
        s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_SAVED") + "</p>");
      }
    }
    else if (oper.equals("delete")) {
      // Every action is bound to the list and deleted before the list file goes.
      for (DcAction a : DcActionManager.getActions()) {
        a.setList(owner, name);
        a.delete();
      }
      file.delete();
      Helper.INFOLOG("list " + owner + "/" + name + " deleted by " + executor);
      s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_DELETED") + "</p>");
    }
    else if (oper.equals("addmember") && owner.startsWith("#")) {
      // the group's actions take the new member in: what he has not been told of yet waits in his add file
      String member = s.imRequest.getVal("cMember");
      for (DcAction a : DcActionManager.getActions()) {
        a.setList(owner, name);
        // Only enabled actions take the member in, and none when no member is given.
        if (!a.isEnable() || member == null) continue;
        // The group's name goes in without its leading '#'.
        a.setGroupList(member, name, owner.substring(1));
        a.generateAddList(s);
      }
    }
    else {
      // No known operation: the rename and delete forms of the list.
      s.out.println("<form method=post action=\"" + LISTOP + "\">" + hidden(owner, name) + "<input type=hidden name=cOper value=rename>"
          + "<input name=cNewList value=\"" + Helper.htmlEncode(name) + "\"><input type=submit value=\""
          + LocalizedMessage.getSimpleMessage("WEB_RENAME") + "\"></form>");
      s.out.println("<form method=post action=\"" + LISTOP + "\">" + hidden(owner, name) + "<input type=hidden name=cOper value=delete>"
          + "<input type=submit value=\"" + LocalizedMessage.getSimpleMessage("WEB_DELETE") + "\"></form>");
    }
    IMServlet.foot(s);
  }

  private static String hidden(String owner, String list)
  {
    // Owner and list come from the request, so both are encoded.
    return "<input type=hidden name=cUser value=\"" + Helper.htmlEncode(owner) + "\"><input type=hidden name=cList value=\""
        + Helper.htmlEncode(list) + "\">";
  }

  /** The action's form (operForm, id listopForm), posted to save. */
  private static void form(IMSession s, DcAction action, String owner, String list) throws IOException
  {
    action.printScripts(s);
    s.out.println("<form name=\"operForm\" id=\"listopForm\" method=post action=\"" + LISTOP + "\">" + hidden(owner, list)
        + "<input type=hidden name=cOper value=save><table>");
    action.printInput(s);
    // If the action's scripts define doSubmit, it takes over the submit.
    s.out.println("</table><input type=submit value=\"" + LocalizedMessage.getSimpleMessage("BUTTON_SAVE")
        + "\" onclick=\"if (typeof doSubmit == 'function') { doSubmit(); return false; }\">");
    action.printExtraButtons(s);
    s.out.println("</form>");
    action.printMisc(s);
  }

  /** The objects that Purge would remove from the studies now on the list: filters saved (viewobjs) or posted (viewobjs0). */
  static void purgePreview(IMSession s, boolean posted) throws IOException, SQLException
  {
    String owner = s.imRequest.getVal("cUser"), name = s.imRequest.getVal("cList");
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_PURGE_PREVIEW"));
    s.out.println("<p><a href=\"javascript:parent.hidePreview();\">" + LocalizedMessage.getSimpleMessage("WEB_CLOSE") + "</a></p>");
    if (list(s, owner, name) == null) {
      IMServlet.foot(s);
      return;
    }
    Properties filter;
    // viewobjs0 previews the filters on the action form before they are saved.
    if (posted) filter = DcDelete.getObjectFilters(s.request.getParameterMap());
    else {
      DcAction purge = new DcDelete();
      purge.setList(owner, name);
      IMProperties cfg = new IMProperties();
      cfg.recRead(purge.getStudyFileName() + ".cfg");
      filter = new Properties();
      // Saved Purge filters are the Filter_ keys of its .cfg; the prefix is stripped.
      for (String key : cfg.stringPropertyNames()) if (key.startsWith("Filter_")) filter.setProperty(key.substring(7), cfg.getProperty(key));
    }
    // With no object filter nothing is listed, rather than every object of the list's studies.
    if (filter.isEmpty()) {
      s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_NO_OBJECT_FILTER") + "</p>");
      IMServlet.foot(s);
      return;
    }
    String user = s.getRegID();
    // The list's studies are fetched as its owner. The finally block restores the user even if the
    // fetch fails.
    s.setRegID(owner);
    WorklistResult studies;
    try {
      studies = WorklistToolbox.getListContentForAction(s, owner, name);
    } finally {
      s.setRegID(user);
    }
    IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    String[] fields = { "SYUI", "MODA", "SRDS", "CVTP", "DOCT", "SPID" };
    s.out.print("<table border=1 cellspacing=0><tr>");
    for (String colid : fields) s.out.print("<th>" + Helper.htmlEncode(fm.getHeaderName(colid)) + "</th>");
    s.out.println("<th>FNAME</th></tr>");
    while (studies.next()) {
      try (Statement st = IMEnv.getDB().createStatement();
          ResultSet rs = st.executeQuery(DcDelete.getObjectPurgeQuery(filter, studies.getPrefetchFieldValue("STYIUID")))) {
        while (rs.next()) {
          s.out.print("<tr>");
          for (String colid : fields) s.out.print("<td>" + Helper.htmlEncode(rs.getString(IMBaseFieldManager.staticGetDbName(colid))) + "</td>");
          s.out.println("<td>" + Helper.htmlEncode(rs.getString("FNAME")) + "</td></tr>");
        }
      }
    }
    studies.close();
    s.out.println("</table>");
    IMServlet.foot(s);
  }

  /** Runs the checker of the list actions (admins). */
  static void checkActions(IMSession s) throws IOException
  {
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_CHECK_ACTIONS"));
    if (!s.hasRight("A")) s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_ADMIN_ONLY") + "</p>");
    else DcActionManager.checkActions(s);
    IMServlet.foot(s);
  }

  /** The UsersLists table (filters qf_LUSR, qf_LLST), with the script of its configure links (IMTypeac). */
  static void lists(IMSession s) throws IOException, IMException
  {
    IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, null, "UsersLists");
    List<String> columns = new ArrayList<String>(Arrays.asList("LUSR", "LLST"));
    for (DcAction action : DcActionManager.getActions()) {
      // Only actions whose FID is a field of UsersLists get a column.
      if (fm.getVR(action.getFID()) != null) columns.add(action.getFID());
    }
    String[] fields = columns.toArray(new String[0]);
    Properties filters = IMServlet.filters(s, fm, fields);
    TableParams params = new TableParams();
    params.setFields(fields);
    params.setFilters(filters);
    TableDescriptor td = new TableDescriptor(LISTS, true, true, false, false);
    td.setFieldManager(fm);
    td.setTableParams(params);
    TableProperties props = new TableProperties();
    props.setProperty("Rights", s.regRights);
    td.setTableProperties(props);
    UserListResult rows = new UserListResult(td, s);
    td.setResult(rows);
    // The head is written only after the field manager and result are set up.
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_LISTS"));
    IMServlet.table(s, LISTS, fm, fields, filters, rows, props, null, null);
    IMServlet.foot(s);
  }
}
