package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** The pages that the other servers of the enterprise ask of this one. */
class DotcomPages
{
  /**
   * /dotcom/deleteFromHub.jsp: a server that keeps only the database asks this one, which holds the studies, to
   * delete them (StudyToolbox.deleteStudiesFromChildren): cOper=Del, cStudy (one or more), the user cUser,
   * cForce=true (shortcuts too), cRule (rules of the objects to delete, one or more; none: the whole study),
   * cInvalidate=true. Answers a line for each study, "OK &lt;uid&gt;" or "ERROR &lt;uid&gt;: &lt;reason&gt;".
   */
  static void deleteFromHub(IMSession s) throws IOException
  {
    // Any other operation answers one ERROR line and deletes nothing.
    if (!"Del".equals(s.imRequest.getVal("cOper"))) {
      s.out.println("ERROR unknown operation " + s.imRequest.getVal("cOper"));
      return;
    }
    // getVals never returns null. No cRule becomes null, which means the whole study.
    String[] rules = s.imRequest.getVals("cRule");
    // print, not println: the answer brings its own lines, one per study.
    s.out.print(DotcomToolbox.deleteStudiesHere(s.imRequest.getVals("cStudy"), s.regID, "true".equals(s.imRequest.getVal("cForce")),
        rules.length == 0 ? null : new Vector<String>(Arrays.asList(rules)), "true".equals(s.imRequest.getVal("cInvalidate"))));
  }
}
