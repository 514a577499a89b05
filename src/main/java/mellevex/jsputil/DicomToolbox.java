package mellevex.jsputil;

import mellevex.dcprocessing.StudyCoercer;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The DICOM coercion rules of the list actions (StudyCoercer): their editor and their check. */
public class DicomToolbox
{
  /**
   * The editor of a coercion file: a text area "content" of the form with the file's rules, a link that empties it,
   * and with help a line on the rules' syntax; read-only shows the rules only.
   */
  public static String getMappingForm(IMSession session, String actionName, String formName, boolean readOnly, boolean help,
      String coercionFile)
  {
    String rules = Helper.readTextFile(coercionFile);
    StringBuilder sb = new StringBuilder("<b>" + Helper.htmlEncode(actionName) + ": DICOM coercion</b><br>");
    // Read-only shows the rules encoded as preformatted text; a file that is missing or cannot be
    // read shows as empty.
    if (readOnly) return sb.append("<pre>").append(Helper.htmlEncode(rules == null ? "" : rules)).append("</pre>").toString();
    sb.append("<textarea name=\"content\" rows=6 cols=60>").append(Helper.htmlEncode(rules == null ? "" : rules)).append("</textarea><br>");
    // formName is put into the script as it stands, so it must be a plain form name without
    // quotes.
    sb.append("<a href=\"javascript:document.forms['").append(formName).append("'].content.value='';void(0);\">Clear</a>");
    if (help) sb.append("<br>One rule a line: <code>(gggg,eeee)=value</code>, e.g. <code>(0008,0080)=Other Hospital</code>; # starts a comment.");
    return sb.toString();
  }

  /** True if every rule of the file is right; otherwise the bad lines are shown on the session's page. */
  public static boolean isSyntaxOK(String coercionFile, IMSession session)
  {
    List<String> errors = new ArrayList<String>();
    // Only the errors that readRules collects are used here; the rules it returns are not needed
    // for the check.
    StudyCoercer.readRules(coercionFile, errors);
    if (errors.isEmpty()) return true;
    try {
      for (String error : errors) session.out.println("<p class=error>Coercion rule " + Helper.htmlEncode(error) + "</p>");
    } catch (IOException ex) {
      // If the page cannot be written, the errors go to the error log instead, and the answer is
      // still false.
      Helper.ERRORLOG("DicomToolbox.isSyntaxOK", coercionFile + ": " + errors);
    }
    return false;
  }
}
