/*
 * Checks that the Select input of the system schOrder layout renders a select box for an inserted
 * order. The stored value is marked selected and the input is registered for quick edit, while the
 * viewing form shows the plain value and no select. It also checks that parsing a layout refuses a
 * Select whose range is missing or is not a file or database source. The After method deletes
 * every order whose accession starts with "lytsel", so inserts must use that prefix.
 */
package mellevex.layout.macro.input;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;

import org.junit.After;
import org.junit.Test;

/** The select box of an order's form, with options from a .lst file and from the column's values. */
public class SelectInputMacroTest
{
  @After
  public void removeOrders() throws Exception
  {
    sql("DELETE FROM SchedulerOrder WHERE ACCESSION LIKE 'lytsel%'");
  }

  @Test
  public void orderFormHasSelectsFromListFileAndDatabase() throws Exception
  {
    // The second order's laterality lyt-right is what makes that value appear as an option without
    // selected; its NULL change reason adds nothing to the change reason box.
    sql("INSERT INTO SchedulerOrder (ACCESSION,LATERALITY,CHANGEREASON) VALUES ('lytsela','lyt-left','Emergency'),('lytselb','lyt-right',NULL)");
    String id = query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='lytsela'");
    IMSession session = new IMSession("system");
    LayoutRoot layout = LayoutCache.getSystemLayout(session, "schOrder");
    DBLayoutDataSource ds = new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", id, "schOrder");

    String form = layout.getHtml("", LayoutPart.EDITING, ds);
    // The field name joins the prefix qe_, the table, the order id and the field code 0ZLA, and
    // the select's id adds "sel" to it.
    String laterality = "qe_SchedulerOrder:" + id + ":0ZLA";
    assertTrue(form, form.contains("<select name=\"" + laterality + "\" id=\"" + laterality + "sel\" justselect=true origval=\"lyt-left\">"));
    assertTrue(form.contains("<option value=\"lyt-left\" selected>lyt-left</option>"));
    assertTrue(form.contains("<option value=\"lyt-right\">lyt-right</option>"));
    assertTrue(form.contains("registerInput(\"SchedulerOrder:" + id + ":0ZLA\",\"selectQE\")"));
    assertTrue(form.contains("<option value=\"Device failure\">Device failure</option>"));
    assertTrue(form.contains("<option value=\"Emergency\" selected>Emergency</option>"));

    String view = layout.getHtml("", LayoutPart.VIEWING, ds);
    assertFalse(view.contains("<select"));
    assertTrue(view.contains("lyt-left"));
  }

  @Test
  public void rangeMustBeFileOrDB() throws Exception
  {
    // An empty range tests a Select without the attribute and "SQL:x" one with a malformed range,
    // so the expected message is chosen by the range's length.
    for (String range : new String[] { " range=\"SQL:x\"", "" }) {
      String xml = "<layout type=\"schOrder\">\n<input type=\"Select\" field=\"0ZLA\"" + range + "/>\n</layout>\n";
      try {
        LayoutRoot.parse("schOrder", new BufferedReader(new StringReader(xml)));
        fail("accepted" + range);
      } catch (IMException ex) {
        assertTrue(ex.getMessage(), ex.getMessage().contains(range.length() == 0 ? "is missing" : "is malformed (SQL:x)"));
      }
    }
  }
}
