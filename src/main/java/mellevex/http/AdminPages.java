/*
 * Renders the two administrator pages, each starting with refused, which writes the page head and,
 * for a user without right A, ends the page with an error. messages dispatches on cOper: it
 * previews posted content, shows a new or existing message's edit form, saves a posted form, shows
 * a quick view, or deletes and then lists the message files. rights either lists the users the
 * admin may administer or shows one user's RIGHTS in a form. When that form is posted back, it
 * first updates the user's rights through the access table's field manager.
 */
package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/** The admin's pages (right A): the system messages and the rights of the users. */
class AdminPages
{
  private static final String MESSAGES = "/imadmin/messages.jsp";
  private static final String RIGHTS = "/imadmin/rights.jsp";

  /**
   * Returns true when the caller must stop. The head is written in both cases, so on refusal this
   * method finishes the page with the error and foot. On success the caller writes the rest and
   * must call foot itself.
   */
  private static boolean refused(IMSession s, String title) throws IOException
  {
    IMServlet.head(s, title);
    if (s.hasRight("A")) return false;
    s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_ADMIN_ONLY") + "</p>");
    IMServlet.foot(s);
    return true;
  }

  /**
   * The system messages: the list (no cOper), a new message's form (new), a message's form (edit), its overview
   * (view), delete, save (what the form posts) and preview (the posted content as it will show).
   */
  static void messages(IMSession s) throws IOException
  {
    String oper = s.imRequest.getVal("cOper");
    String name = s.imRequest.getVal(IMMessage.MESSAGENAME);
    if (refused(s, LocalizedMessage.getSimpleMessage("WEB_MESSAGES"))) return;
    // Edit, view and delete need a valid name that exists. With a missing or malformed name they
    // fall through to the list branch and show the no-such-message error there.
    boolean known = name != null && IMMessage.isMessageNameValid(name) && IMMessage.exists(name);
    if ("preview".equals(oper)) {
      // Several CONTENT values are joined with newlines before rendering, and only the rendered
      // content is written; no form or list follows.
      s.out.println(IMMessage.getPlainMessageHTML(String.join("\n", s.imRequest.getVals(IMMessage.CONTENT))));
    }
    else if ("new".equals(oper) || "edit".equals(oper) && known) {
      s.out.println("<form name=messageForm method=post action=\"" + MESSAGES + "\"><input type=hidden name=cOper value=save>");
      // A new message's form gets the admin's ID, while an existing message's form gets null.
      s.out.println("new".equals(oper) ? new IMMessage().getEditForm(s, s.regID) : new IMMessage(name).getEditForm(s, null));
      s.out.println("</form>");
    }
    else if ("save".equals(oper)) {
      // The name is checked before anything is parsed or saved. A bad name gets an error and a
      // back link instead of the list.
      if (name == null || name.length() == 0 || !IMMessage.isMessageNameValid(name)) {
        s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_BAD_MESSAGE_NAME") + "</p>");
        s.out.println("<a href=\"JavaScript:history.back()\">" + LocalizedMessage.getSimpleMessage("BUTTON_BACK") + "</a>");
      }
      else {
        IMMessage message = new IMMessage();
        message.parseEditResult(s.imRequest);
        message.save();
        // After saving, the message is loaded anew by the posted name for the quick view.
        s.out.println(new IMMessage(name).generateQuickView(s));
      }
    }
    else if ("view".equals(oper) && known) {
      s.out.println(new IMMessage(name).generateQuickView(s));
    }
    else {
      // The delete runs before the listing, so the deleted message no longer appears. Any other
      // non-null cOper, including edit, view or delete of an unknown name, reports the error and
      // then lists.
      if ("delete".equals(oper) && known) IMMessage.delete(name);
      else if (oper != null) s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_NO_SUCH_MESSAGE") + "</p>");
      s.out.println("<p><a href=\"" + MESSAGES + "?cOper=new\">" + LocalizedMessage.getSimpleMessage("WEB_NEW_MESSAGE") + "</a></p><table>");
      String[] files = IMMessage.listMessageFiles();
      // Sorting keeps the listed names in alphabetical order.
      Arrays.sort(files);
      for (String file : files) {
        // Each name is the file name without its last four characters; for example "intro.msg"
        // (length 9) gives substring(0, 5) = "intro". The name is URL-encoded in links and
        // HTML-encoded in the cell.
        String link = MESSAGES + "?" + IMMessage.MESSAGENAME + "=" + Helper.URLEncode(file.substring(0, file.length() - 4)) + "&cOper=";
        s.out.println("<tr><td>" + Helper.htmlEncode(file.substring(0, file.length() - 4)) + "</td>"
            + "<td><a href=\"" + link + "view\">" + LocalizedMessage.getSimpleMessage("WEB_VIEW") + "</a></td>"
            + "<td><a href=\"" + link + "edit\">" + LocalizedMessage.getSimpleMessage("GENERIC_EDIT") + "</a></td>"
            + "<td><a href=\"" + link + "delete\">" + LocalizedMessage.getSimpleMessage("WEB_DELETE") + "</a></td></tr>");
      }
      s.out.println("</table>");
    }
    IMServlet.foot(s);
  }

  /**
   * The rights of a user (cEditUser) in the rights editor, saved when posted (cOper=save); without cEditUser the
   * users the admin may administer.
   */
  static void rights(IMSession s) throws IOException, SQLException, IMException
  {
    if (refused(s, LocalizedMessage.getSimpleMessage("WEB_RIGHTS"))) return;
    String user = s.imRequest.getVal("cEditUser");
    String legal = IMSession.getQueryPartForLegalUsers(s.regID);
    // With cEditUser, the query selects just that ID through a bound parameter; without it, 1=1
    // selects every row. A non-empty legal-users clause is ANDed in parentheses so its own ORs
    // stay inside it, which limits both the list and the edited user to that clause.
    String sql = "SELECT ID, RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE " + (user == null ? "1=1" : "ID=?")
        + (legal.length() > 0 ? " AND (" + legal + ")" : "") + " ORDER BY ID";
    IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, null, IMEnvBase.getEnv("ACCESSTBL"));
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      if (user != null) ps.setString(1, user);
      ResultSet rs = ps.executeQuery();
      if (user == null) {
        while (rs.next()) {
          s.out.println("<a href=\"" + RIGHTS + "?cEditUser=" + Helper.URLEncode(rs.getString("ID")) + "\">"
              + Helper.htmlEncode(rs.getString("ID")) + "</a><br>");
        }
      }
      else if (!rs.next()) {
        s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_NO_SUCH_USER") + "</p>");
      }
      else {
        String rights = rs.getString("RIGHTS");
        // The save happens only after the row was found under the legal clause, so only a user the
        // list would show can be updated.
        if ("save".equals(s.imRequest.getVal("cOper"))) {
          String value = fm.convertInputField(s.request, "URIG");
          // A null conversion leaves the stored rights unchanged.
          if (value != null) {
            try (PreparedStatement up = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET "
                + fm.createUpdateClause("URIG", value) + " WHERE ID=?")) {
              up.setString(1, user);
              up.executeUpdate();
            }
            // The form shows the value just written without reading the row again.
            rights = value;
          }
        }
        s.out.println("<h2>" + Helper.htmlEncode(user) + "</h2>");
        // The hidden fields post the user and cOper=save back to this page.
        s.out.println("<form method=post action=\"" + RIGHTS + "\" onsubmit=\"enableRights(this)\">"
            + "<input type=hidden name=cEditUser value=\"" + Helper.htmlEncode(user) + "\"><input type=hidden name=cOper value=save>");
        fm.inputField(s, "URIG", rights, new Properties());
        s.out.println("<input type=submit value=\"" + LocalizedMessage.getSimpleMessage("BUTTON_SAVE") + "\"></form>");
      }
    }
    // foot also runs after the list and after the no-such-user error.
    IMServlet.foot(s);
  }
}
