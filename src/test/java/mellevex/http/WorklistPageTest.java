/*
 * Checks the worklist's status column on /cases/index.jsp for three users with rights A, T and C
 * and four studies with statuses 100, 101, 10 and -40. Before each test the users and studies are
 * deleted and inserted again. After each test they are deleted together with any report rows the
 * test made. One test covers the report link, the status filter and saving a status. The other
 * covers which statuses the edit combo offers each user, read from the form by options.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The worklist's status column (IMTypeSTAT): the report link, the filter and the edit combo. */
public class WorklistPageTest
{
  @Before
  public void addStudies() throws Exception
  {
    removeAll();
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('wtwadmin','A'),('wtwtrans','T'),('wtwcopy','C')");
    sql("INSERT INTO Dcstudy (STYIUID,PNAME,PID,MAINST) VALUES ('1.996.1','A^A','WT1',100),('1.996.2','B^B','WT2',101),"
        + "('1.996.3','C^C','WT3',10),('1.996.4','D^D','WT4',-40)");
  }

  @After
  public void removeAll() throws Exception
  {
    sql("DELETE FROM Access WHERE ID IN ('wtwadmin','wtwtrans','wtwcopy')");
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '1.996.%'");
    sql("DELETE FROM Dcreport WHERE SRCSTUDY LIKE '1.996.%'");
  }

  @Test
  public void statusColumnLinksFiltersAndEdits() throws Exception
  {
    String page = PageCall.call("wtwadmin", "/cases/index.jsp", "qf_PAID", "WT*");
    // A status 100 study is shown as "Approved", linked to its report view. cBack is the
    // URL-encoded worklist URL with its filter.
    assertTrue(page.contains("<td><A href=\"/cases/reportview.jsp?cGr=1.996.1&cBack=http%3A%2F%2Flocalhost%3A8080%2Fcases%2Findex.jsp"
        + "%3Fqf_PAID%3DWT*\">Approved</A></td>"));
    // The -40 study shows "Scheduled" as plain text with no link.
    assertTrue(page.contains("<td>Scheduled</td>"));

    // Filter 100 also matches the 101 study but not the status 10 one.
    String approved = PageCall.call("wtwadmin", "/cases/index.jsp", "qf_PAID", "WT*", "qf_STAT", "100");
    assertTrue(approved.contains("cGr=1.996.1&") && approved.contains("cGr=1.996.2&"));
    assertFalse(approved.contains("cGr=1.996.3&"));

    // The user with right T raises the status 10 study to 80.
    PageCall.call("wtwtrans", "/cases/index.jsp", "cEdit", "1.996.3", "cOper", "save", "qe_STAT", "80");
    assertEquals("80", query("SELECT MAINST FROM Dcstudy WHERE STYIUID='1.996.3'"));
    // the form was opened before the study got its report, whose status the combo no longer offers to change
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID) VALUES ('1.996.3','1.996.3','1.996.3.1')");
    // Once a report exists, the admin's save of 100 is not applied and the status stays 80.
    PageCall.call("wtwadmin", "/cases/index.jsp", "cEdit", "1.996.3", "cOper", "save", "qe_STAT", "100");
    assertEquals("80", query("SELECT MAINST FROM Dcstudy WHERE STYIUID='1.996.3'"));
  }

  /**
   * Returns "text" when the edit form has no select. Otherwise it returns the numeric option
   * values in page order, space-joined, for example "10 20 50 60 80".
   */
  private static String options(String user, String uid) throws Exception
  {
    String page = PageCall.call(user, "/cases/index.jsp", "cEdit", uid);
    // Cuts the page to the edit form; a page without it makes indexOf return -1 and substring
    // throw.
    page = page.substring(page.indexOf("<form method=post"), page.indexOf("</form>"));
    if (!page.contains("<SELECT")) return "text";
    StringBuilder values = new StringBuilder();
    Matcher m = Pattern.compile("<OPTION value='(-?\\d+)'").matcher(page);
    while (m.find()) values.append(values.length() == 0 ? "" : " ").append(m.group(1));
    return values.toString();
  }

  /** The combo offers the current status up to the highest the user's rights allow (conf/inputSTAT.conf). */
  @Test
  public void statusCeilingByRights() throws Exception
  {
    // For the status 10 study, the admin is offered 0 to 100 and the T user 10 to 80. The C user
    // gets a plain text field.
    assertEquals("0 10 20 50 60 80 100", options("wtwadmin", "1.996.3"));
    assertEquals("10 20 50 60 80", options("wtwtrans", "1.996.3"));
    assertEquals("text", options("wtwcopy", "1.996.3"));
    // The T user gets text for the status 100 study, which is above its highest allowed status.
    assertEquals("text", options("wtwtrans", "1.996.1"));
    // a study with a report: only an admin, and only up to 20
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID) VALUES ('1.996.3','1.996.3','1.996.3.1')");
    assertEquals("0 10 20", options("wtwadmin", "1.996.3"));
    assertEquals("text", options("wtwtrans", "1.996.3"));
  }
}
