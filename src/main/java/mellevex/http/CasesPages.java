package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/** The worklist: the studies the user may see, filtered, with the status of one of them to edit (cEdit). */
class CasesPages
{
  private static final String PAGE = "/cases/index.jsp";
  /**
   * The order is the order of the filter form's rows and of the table's columns.
   */
  private static final String[] FIELDS = { "PANM", "PAID", "SYDT", "MODY", "DSCR", "STAT" };

  static void worklist(IMSession s) throws IOException, IMException, SQLException
  {
    IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, PAGE, null);
    Properties filters = IMServlet.filters(s, fm, FIELDS);
    TableProperties props = new TableProperties();
    props.setProperty("Rights", s.regRights);
    // The filter parameters, each led by "&", e.g. "&qf_PANM=Ann", go to the field types as
    // "Fields".
    String query = IMServlet.query(s, "&");
    if (query.length() > 0) props.setProperty("Fields", query);

    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_WORKLIST"));
    String edit = s.imRequest.getVal("cEdit");
    // Runs before the table is drawn, so a status saved here already shows in the table below.
    if (edit != null) editStatus(s, fm, edit, props);
    IMServlet.table(s, PAGE, fm, FIELDS, filters, rows(s, fm, FIELDS, filters, props), props, "cEdit", "SYUI");
    IMServlet.foot(s);
  }

  /** The worklist rows of the user: the fields, with the filters. */
  private static WorklistResult rows(IMSession s, IMBaseFieldManager fm, String[] fields, Properties filters, TableProperties props)
  {
    WorklistTableParams params = new WorklistTableParams(s, s.getProfileUser(), s.hasRight("A"), s.isRegisteredViewer());
    params.setFieldsDirectly(fields);
    params.setFiltersDirectly(filters);
    TableDescriptor td = new TableDescriptor(PAGE, true, true, true, false);
    td.setFieldManager(fm);
    td.setTableParams(params);
    td.setTableProperties(props);
    WorklistResult rows = new WorklistResult(s, td, false, false);
    td.setResult(rows);
    return rows;
  }

  /**
   * Saves the posted status of the study (cOper=save) if the user sees it on his worklist and the combo offers it,
   * then shows the status combo of the study. Its type limits the choice by the user's rights, by whether the study
   * has a report, and shows a shortcut's status fixed.
   */
  private static void editStatus(IMSession s, IMBaseFieldManager fm, String uid, TableProperties props)
      throws IOException, SQLException, IMException
  {
    Properties filter = new Properties();
    filter.setProperty("SYUI", uid);
    // The study is looked up through the user's own worklist, so one he cannot see there is "no
    // such study" and cannot be saved.
    WorklistResult study = rows(s, fm, new String[] { "PANM", "STAT", "SSUI" }, filter, props);
    if (!study.next()) {
      s.out.println("<p class=error>" + LocalizedMessage.getSimpleMessage("WEB_NO_SUCH_STUDY") + "</p>");
      study.close();
      return;
    }
    String name = study.getValue("PANM");
    String status = study.getValue("STAT");
    String source = study.getValue("SSUI");
    study.close();
    // Backed by props, so Rights and Fields still resolve. HasReport and IsShortcut are set only
    // for this combo.
    Properties edit = new Properties(props);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE SRCSTUDY=?")) {
      ps.setString(1, uid);
      ResultSet rs = ps.executeQuery();
      // COUNT(*) always gives one row, so next() is not checked.
      rs.next();
      edit.setProperty("HasReport", String.valueOf(rs.getInt(1) > 0));
    }
    // A shortcut is a study whose SSUI is set and differs from its own uid.
    edit.setProperty("IsShortcut", String.valueOf(source != null && source.length() > 0 && !source.equals(uid)));
    if ("save".equals(s.imRequest.getVal("cOper"))) {
      String value = fm.convertInputField(s.request, "STAT");
      // only a status that the combo offers the user for the study's status
      if (value != null && value.matches("-?[0-9]+")
          && IMType.getTypeForColid("STAT").inputField("STAT", status, edit, fm, false, s).contains("<OPTION value='" + value + "'")) {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("STUDYTBL") + " SET "
            + fm.createUpdateClause("STAT", value) + " WHERE STYIUID=?")) {
          ps.setString(1, uid);
          ps.executeUpdate();
        }
        // The combo below then shows the saved status.
        status = value;
      }
    }
    s.out.println("<form method=post action=\"" + PAGE + "\"><input type=hidden name=cEdit value=\"" + Helper.htmlEncode(uid) + "\">"
        + "<input type=hidden name=cOper value=save>");
    // The filters go back as hidden fields so that saving keeps the worklist's filters. The first
    // piece is empty because of the leading "&", and eq > 0 skips it. Values are URL-decoded, then
    // HTML-encoded.
    for (String param : IMServlet.query(s, "&").split("&")) {
      int eq = param.indexOf('=');
      if (eq > 0) s.out.println("<input type=hidden name=\"" + param.substring(0, eq) + "\" value=\""
          + Helper.htmlEncode(Helper.URLDecode(param.substring(eq + 1))) + "\">");
    }
    s.out.println(Helper.htmlEncode(fm.displayText(name, "PANM")) + ": ");
    fm.inputField(s, "STAT", status, edit);
    s.out.println("<input type=submit value=\"" + LocalizedMessage.getSimpleMessage("BUTTON_SAVE") + "\"></form>");
  }
}
