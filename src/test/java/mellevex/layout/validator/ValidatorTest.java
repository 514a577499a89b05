package mellevex.layout.validator;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Collections;

import mellevex.imsession.IMJspWriter;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;

import org.junit.After;
import org.junit.Test;

/** How a validation answers (TextOnly or HTML), when warnings may be passed, and how passed warnings are logged. */
public class ValidatorTest
{
  @After
  public void removeRows() throws Exception
  {
    sql("DELETE FROM SchedulerOrder WHERE ACCESSION='lytval'");
    sql("DELETE FROM SchedulerLog WHERE LOGUSER='lytval'");
  }

  @Test
  public void errorsFailWarningsFailUnlessIgnored() throws Exception
  {
    sql("INSERT INTO SchedulerOrder (ACCESSION,BLOCK) VALUES ('lytval','yes')");
    String id = query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='lytval'");
    IMSession session = new IMSession("lytval");
    StringWriter page = new StringWriter();
    session.out = new IMJspWriter(page);
    session.imRequest.setProperty("cDisplayType", "TextOnly");
    DBLayoutDataSource ds = new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", id, "lytest");

    assertFalse(Validator.doValidation(session, "lytest", ds, null, null));
    assertEquals("#Result=ERROR\n#Error=Order patient must be filled.\n#Warning=lyt block\n", page.toString());

    ds.getEntry().getRootRecord().setValue("0ZPI", "4711");
    page.getBuffer().setLength(0);
    assertFalse(Validator.doValidation(session, "lytest", ds, null, null));
    assertEquals("#Result=WARNING\n#Warning=lyt block\n", page.toString());

    session.imRequest.setProperty("cDisplayType", "");
    page.getBuffer().setLength(0);
    assertFalse(Validator.doValidation(session, "lytest", ds, null, null));
    assertTrue(page.toString().contains("<ul class=\"warnings\">\n<li>lyt block</li>"));

    session.imRequest.setProperty("cIgnoreWarns", "true");
    assertTrue(Validator.doValidation(session, "lytest", ds, null, null));
    assertEquals(Collections.singletonList("lyt block"), ds.getPassedWarnings());
    Validator.makeLogs(session, ds, "schOrder");
    assertEquals("Order|PassWarning|lyt block", query("SELECT CONCAT_WS('|',LOGENTITY,LOGACTION,LOGINFO) FROM SchedulerLog"
        + " WHERE LOGUSER='lytval' AND ORDERID=" + id));
    // a layout without a validator needs no checks
    assertTrue(Validator.doValidation(session, "lytnone", ds, null, null));
  }
}
