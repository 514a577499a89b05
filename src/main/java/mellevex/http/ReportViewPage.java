package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.RadarElement;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * The report view of a study, /cases/reportview.jsp?cGr=&lt;study UID&gt;: the "report" layout over the study and
 * its reports. cOp=Edit shows it as a form, cOp=Save keeps the addendum note (right K) and shows it again, cOp=Print
 * for printing. The Radar link's popup asks /cases/radarsession.jsp?cGr=... for the Radar session (radarSession).
 */
public class ReportViewPage
{
  public static void show(IMSession session) throws IOException
  {
    String study = session.imRequest.getVal("cGr");
    String op = session.imRequest.getVal("cOp");
    // The anonymous subclass reads op and session, which must stay effectively final.
    ReportDataSource ds = new ReportDataSource(session, study) {
      // a refresh of the form (cOp=Edit, the note posted) shows the note as it was typed
      public String getValue(FieldPointer field)
      {
        // Only in Edit does the posted text win. On Save and in the view the stored note is shown,
        // after setAddendumNote has run on Save.
        String typed = "Edit".equals(op) && ADDENDUM_NOTE.equals(field) ? session.imRequest.getVal(getFormInputName(field)) : null;
        return typed != null ? typed : super.getValue(field);
      }
    };
    LayoutRoot layout = LayoutCache.getSystemLayout(session, "report");
    // study is tested for null before exists() is asked.
    if (study == null || !ds.exists() || layout == null) {
      session.out.println("<html><head><title>Report</title></head><body><p class=\"error\">"
          + (layout == null ? "The report layout is missing." : "No study " + Helper.htmlEncode(study) + ".") + "</p></body></html>");
      return;
    }
    // Without right K a Save is ignored and the stored report is shown.
    if ("Save".equals(op) && session.hasRight("K")) {
      ds.setAddendumNote(session.imRequest.getVal(ds.getFormInputName(ReportDataSource.ADDENDUM_NOTE)));
    }
    // Any other cOp, none and Save included, gives the view.
    OperatingMode mode = "Edit".equals(op) ? LayoutPart.EDITING : "Print".equals(op) ? LayoutPart.PRINTFRIENDLY : LayoutPart.VIEWING;
    // URL-encoded for the URLs in the script and the link; the hidden field below is HTML-encoded
    // instead.
    String uid = Helper.URLEncode(study);
    StringBuilder sb = new StringBuilder("<html><head><title>Report</title>\n<script language=javascript>\n");
    sb.append("var inputs = {};\n");
    sb.append("function registerInput(name, kind) { inputs[name] = kind; }\n");
    // in the edit form cOp is the submit button, which a script's submit() leaves out unless it is made a hidden field
    sb.append("function refresh(form, input) { form.cOp.type = 'hidden'; form.cOp.value = 'Edit'; form.submit(); }\n");
    // parseInt keeps the popup's size features numeric.
    sb.append("function openRadar(width, height) { window.open('/cases/radarsession.jsp?cGr=").append(uid)
        .append("', 'radar', 'width=' + parseInt(width) + ',height=' + parseInt(height) + ',resizable=yes'); }\n");
    sb.append("</script></head><body>\n");
    sb.append("<form name=\"saveForm\" method=\"post\" action=\"/cases/reportview.jsp\">\n");
    sb.append("<input type=\"hidden\" name=\"cGr\" value=\"").append(Helper.htmlEncode(study)).append("\">\n");
    sb.append(layout.getHtml("", mode, ds));
    if (mode == LayoutPart.EDITING) {
      sb.append("<input type=\"submit\" name=\"cOp\" value=\"Save\">\n");
    } else {
      // An empty cOp field outside the edit form, so refresh() always finds form.cOp.
      sb.append("<input type=\"hidden\" name=\"cOp\" value=\"\">\n");
      if (mode == LayoutPart.VIEWING && session.hasRight("K")) {
        sb.append("<a href=\"/cases/reportview.jsp?cGr=").append(uid).append("&amp;cOp=Edit\">Edit</a>\n");
      }
    }
    session.out.println(sb.append("</form></body></html>").toString());
  }

  /** The Radar session of the user for the study (JSON from the Radar API host); "" without right 6. */
  public static void radarSession(IMSession session) throws IOException
  {
    LayoutRoot layout = LayoutCache.getSystemLayout(session, "report");
    // Without right 6 or without the layout, the answer is the JSON empty string.
    if (!session.hasRight("6") || layout == null) {
      session.out.print("\"\"");
      return;
    }
    ReportDataSource ds = new ReportDataSource(session, session.imRequest.getVal("cGr"));
    session.out.print(RadarElement.getAuthJSON(ds, layout, session));
  }
}
