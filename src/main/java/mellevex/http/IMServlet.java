/*
 * Handles every signed-in request by picking the page method from the servlet path. Calls from
 * other servers to RMISubstitute's page are served before any session is built. Pages share head
 * and foot, plus three helpers for lists. filters reads the posted filter of each field, table
 * draws the filter form and the rows with optional edit links, and query turns the qf_ parameters
 * back into a string so links keep the current filter. SQL and IMException failures are logged and
 * written into the page in the format its content type calls for.
 */
package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web pages of the program (WEB-INF/web.xml sends every *.jsp here). A request gets an IMSession (the
 * signed-in user, his rights, the parameters, the page writer); its path picks the page.
 */
public class IMServlet extends HttpServlet
{
  /** the content type of the scheduler's text protocol (#Key=value lines) */
  private static final String TEXT = "text/plain; charset=UTF-8";

  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // The encoding has to be set before any parameter is read; once the servlet API has parsed the
    // parameters, setting it has no effect.
    req.setCharacterEncoding("UTF-8");
    // the calls of the other servers of the enterprise carry no user
    if (RMISubstitute.PAGE.equals(req.getServletPath())) {
      // This runs before IMSession is built, so these calls need no sign-in.
      RMISubstitute.serve(req, resp);
      return;
    }
    IMSession session = new IMSession(req, resp);
    // A request without a signed-in user gets a 401 and no page at all.
    if (session.regID == null) {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, LocalizedMessage.getSimpleMessage("WEB_SIGN_IN"));
      return;
    }
    try {
      // Text-protocol pages set their content type before the page method writes anything. HTML
      // pages leave it unset.
      switch (req.getServletPath()) {
        case "/main/index.jsp": MainPages.index(session); break;
        case "/main/acknowledge.jsp": MainPages.acknowledge(session); break;
        case "/main/folders.jsp": MainPages.folders(session); break;
        case "/cases/index.jsp": CasesPages.worklist(session); break;
        case "/cases/listop.jsp": ActionPages.listop(session); break;
        case "/cases/viewobjs.jsp": ActionPages.purgePreview(session, false); break;
        case "/cases/viewobjs0.jsp": ActionPages.purgePreview(session, true); break;
        case "/cases/checkactions.jsp": ActionPages.checkActions(session); break;
        case "/main/lists.jsp": ActionPages.lists(session); break;
        case "/imadmin/messages.jsp": AdminPages.messages(session); break;
        case "/imadmin/rights.jsp": AdminPages.rights(session); break;
        case "/cases/reportview.jsp": ReportViewPage.show(session); break;
        case "/cases/radarsession.jsp": resp.setContentType("application/json; charset=UTF-8"); ReportViewPage.radarSession(session); break;
        case "/dotcom/deleteFromHub.jsp": resp.setContentType("text/plain; charset=UTF-8"); DotcomPages.deleteFromHub(session); break;
        case "/scheduler/getstate.jsp": resp.setContentType(TEXT); SchedulerPages.calendar(session); break;
        case "/scheduler/schedule.jsp": resp.setContentType(TEXT); SchedulerPages.schedule(session); break;
        case "/scheduler/unschedule.jsp": resp.setContentType(TEXT); SchedulerPages.unschedule(session); break;
        case "/scheduler/createblock.jsp": resp.setContentType(TEXT); SchedulerPages.createBlock(session); break;
        case "/scheduler/deleteblocks.jsp": resp.setContentType(TEXT); SchedulerPages.deleteBlocks(session); break;
        case "/scheduler/table.jsp": resp.setContentType(TEXT); SchedulerPages.table(session); break;
        case "/scheduler/init.jsp": resp.setContentType(TEXT); SchedulerPages.init(session); break;
        case "/scheduler/config.jsp": resp.setContentType(TEXT); SchedulerInterface.sendConfig(session); break;
        case "/scheduler/calendarsettings.jsp": resp.setContentType(TEXT); SchedulerInterface.sendCalendarSettings(session); break;
        case "/scheduler/savecalendarsettings.jsp": resp.setContentType(TEXT); SchedulerInterface.setCalendarSettings(session); break;
        case "/scheduler/orderchangestate.jsp": resp.setContentType(TEXT); SchedulerPages.orderChangeState(session); break;
        case "/scheduler/orderdelete.jsp": resp.setContentType(TEXT); SchedulerPages.orderDelete(session); break;
        case "/scheduler/correction.jsp": SchedulerPages.correction(session); break;
        case "/scheduler/correctiondone.jsp": SchedulerPages.correctionDone(session); break;
        case "/scheduler/orders.jsp": SchedulerPages.orders(session); break;
        case "/scheduler/valueSelectorPopupTable.jsp": SchedulerPages.valueSelector(session); break;
        case "/scheduler/patients.jsp": SchedulerPages.patients(session); break;
        // Unknown paths get a 404; the return also skips the final flush.
        default: resp.sendError(HttpServletResponse.SC_NOT_FOUND); return;
      }
    } catch (SQLException | IMException ex) {
      Helper.ERRORLOG("IMServlet", req.getServletPath() + ": " + Helper.throwable2String(ex));
      // Only SQLException and IMException are caught here, so an IOException propagates to the
      // container. For a null content type (HTML pages), String.valueOf gives "null" and the HTML
      // branch is taken. Text pages, including deleteFromHub, get #Result=ERROR lines with
      // newlines flattened so the error stays on one line.
      if (String.valueOf(resp.getContentType()).startsWith("text/plain")) session.out.println("#Result=ERROR\n#Error=" + ex.toString().replace('\n', ' '));
      else session.out.println("<p class=error>" + Helper.htmlEncode(ex.toString()) + "</p>");
    }
    // Whatever the page or the error branch wrote is flushed to the client.
    session.out.flush();
  }

  /** The top of a page: its title, the pages' script and the menu of the signed-in user. */
  static void head(IMSession s, String title) throws IOException
  {
    // The title is HTML-encoded both here and in the h1 below.
    s.out.println("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + Helper.htmlEncode(title) + "</title>");
    s.out.println("<script src=\"/js/pages.js\"></script></head><body>");
    s.out.print("<p>" + Helper.htmlEncode(s.regID) + ": <a href=\"/main/index.jsp\">" + LocalizedMessage.getSimpleMessage("WEB_MAIN")
        + "</a> | <a href=\"/cases/index.jsp\">" + LocalizedMessage.getSimpleMessage("WEB_WORKLIST")
        + "</a> | <a href=\"/main/folders.jsp\">" + LocalizedMessage.getSimpleMessage("WEB_FOLDERS") + "</a>");
    // The admin links appear only with right A, the same right the admin pages check.
    if (s.hasRight("A")) {
      s.out.print(" | <a href=\"/imadmin/messages.jsp\">" + LocalizedMessage.getSimpleMessage("WEB_MESSAGES")
          + "</a> | <a href=\"/imadmin/rights.jsp\">" + LocalizedMessage.getSimpleMessage("WEB_RIGHTS") + "</a>");
    }
    s.out.println("</p>\n<h1>" + Helper.htmlEncode(title) + "</h1>");
  }

  static void foot(IMSession s) throws IOException
  {
    // Closes the html opened by head, so each page must call head first.
    s.out.println("</body></html>");
  }

  /** The filters of the fields that the filter form posted (colid -&gt; filter string). */
  static Properties filters(IMSession s, IMBaseFieldManager fm, String[] fields)
  {
    Properties filters = new Properties();
    for (String colid : fields) {
      // Each field's filter is built from the whole parameter map. Null or empty results are left
      // out, so the result holds only fields that have a filter.
      String qs = fm.processFilter(colid, s.request.getParameterMap());
      if (qs != null && qs.length() > 0) filters.setProperty(colid, qs);
    }
    return filters;
  }

  /** The filter form of the fields, then a table of the rows, each cell drawn by the field's type. */
  static void table(IMSession s, String page, IMBaseFieldManager fm, String[] fields, Properties filters, Result rows,
      Properties props, String editParam, String editColid) throws IOException, IMException
  {
    s.out.println("<form method=get action=\"" + page + "\"><table>");
    // Each field's filter input is pre-filled with its current filter string, or null if it has
    // none.
    for (String colid : fields) s.out.print(fm.inputFilter(s, colid, filters.getProperty(colid), props));
    s.out.println("</table><input type=submit value=\"" + LocalizedMessage.getSimpleMessage("termFILTER") + "\"></form>");
    s.out.print("<table border=1 cellspacing=0><tr>");
    for (String colid : fields) s.out.print("<th>" + Helper.htmlEncode(fm.getHeaderName(colid)) + "</th>");
    // The extra empty header cell matches the edit column that the rows add when editParam is set.
    s.out.println(editParam == null ? "</tr>" : "<th>&nbsp;</th></tr>");
    while (rows.next()) {
      s.out.print("<tr>");
      // display gets the row and the properties along with the raw value, so a cell can depend on
      // other columns.
      for (String colid : fields) s.out.print("<td>" + fm.display(rows.getValue(colid), colid, rows, props, s) + "</td>");
      if (editParam != null) {
        // The edit link carries the row's editColid value and the current qf_ parameters, so the
        // filter survives the click. For example: page?cEdit=1.2.3&qf_MODY=CT.
        s.out.print("<td><a href=\"" + page + "?" + editParam + "=" + Helper.URLEncode(rows.getValue(editColid)) + query(s, "&")
            + "\">" + LocalizedMessage.getSimpleMessage("GENERIC_EDIT") + "</a></td>");
      }
      s.out.println("</tr>");
    }
    // rows is closed only once it has been read to the end.
    rows.close();
    s.out.println("</table>");
  }

  /** The filter form's parameters of the request (qf_...), each led by the separator; "" for none. */
  static String query(IMSession s, String separator)
  {
    StringBuilder sb = new StringBuilder();
    // The TreeMap sorts parameter names so the string is always in the same order. Each value of a
    // multi-valued parameter repeats its name; for example qf_A with x and y and separator "&"
    // gives "&qf_A=x&qf_A=y".
    for (Map.Entry<String, String[]> param : new TreeMap<String, String[]>(s.request.getParameterMap()).entrySet()) {
      if (!param.getKey().startsWith("qf_")) continue;
      for (String value : param.getValue()) {
        sb.append(separator).append(param.getKey()).append('=').append(Helper.URLEncode(value));
      }
    }
    return sb.toString();
  }
}
