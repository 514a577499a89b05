package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.UserFolderResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/** The pages of every user: the main page with his system messages, their acknowledgement, and his folders. */
class MainPages
{
  /** The system messages meant for the user or his group that he has not acknowledged. */
  static void index(IMSession s) throws IOException, SQLException
  {
    // Stays null when the user has no row in the access table; shouldShow then gets a null group.
    String group = null;
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, s.regID);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) group = rs.getString(1);
    }
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_MAIN"));
    String[] files = IMMessage.listMessageFiles();
    // Sorted by file name, so the messages always appear in the same order.
    Arrays.sort(files);
    for (String file : files) {
      // The message name is the file name without its last four characters; a file name shorter
      // than four characters throws StringIndexOutOfBoundsException.
      IMMessage message = new IMMessage(file.substring(0, file.length() - 4));
      if (message.shouldShow(s.regID, group)) s.out.println(message.getMessageHTML(s) + "<br>");
    }
    IMServlet.foot(s);
  }

  /** Acknowledges the message cMessage for the user (the OK of a shown message opens this in a popup). */
  static void acknowledge(IMSession s) throws IOException
  {
    String name = s.imRequest.getVal("cMessage");
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_ACKNOWLEDGE"));
    // The name is validated before exists is asked, so an invalid name is never looked up.
    if (name == null || !IMMessage.isMessageNameValid(name) || !IMMessage.exists(name)) {
      s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_NO_SUCH_MESSAGE") + "</p>");
    }
    else {
      IMMessage.doAcknowledge(name, s.regID);
      s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_ACKNOWLEDGED") + "</p>");
      // Reloading the opener drops the acknowledged message from the main page. Opened without an
      // opener, the window stays open.
      s.out.println("<script>if (window.opener) { window.opener.location.reload(); window.close(); }</script>");
    }
    IMServlet.foot(s);
  }

  /** The users' folders with their study counts: all users' for an admin, else the user's own. */
  static void folders(IMSession s) throws IOException, IMException
  {
    String[] fields = { "LUSR", "FLDR", "LITM" };
    IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, null, "UsersFolders");
    Properties filters = IMServlet.filters(s, fm, fields);
    TableParams params = new TableParams();
    params.setFields(fields);
    params.setFilters(filters);
    TableDescriptor td = new TableDescriptor("/main/folders.jsp", true, true, false, false);
    td.setFieldManager(fm);
    td.setTableParams(params);
    TableProperties props = new TableProperties();
    props.setProperty("Rights", s.regRights);
    td.setTableProperties(props);
    UserFolderResult rows = new UserFolderResult(td, s.regID);
    td.setResult(rows);
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_FOLDERS"));
    IMServlet.table(s, "/main/folders.jsp", fm, fields, filters, rows, props, null, null);
    IMServlet.foot(s);
  }
}
