package mellevex.http;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMJspWriter;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The report view with the Radar link and the addendum note, and the Radar session through the stand-in. */
public class ReportViewPageTest
{
  private static final String STUDY = "9.9.424.1";

  @Before
  public void createRows() throws Exception
  {
    removeRows();
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('lytradar','6K'),('lytplain','T')");
    sql("INSERT INTO Dcstudy (STYIUID,PNAME,PID,MAINST) VALUES ('" + STUDY + "','Lyt^Jane','LYT1',100)");
  }

  @After
  public void removeRows() throws Exception
  {
    sql("DELETE FROM Access WHERE ID IN ('lytradar','lytplain')");
    sql("DELETE FROM Dcstudy WHERE STYIUID='" + STUDY + "'");
    new File(IMEnvBase.getEnv("MAIN_DATA") + "/addenda/" + STUDY + ".txt").delete();
  }

  private static IMSession session(String user, StringWriter page, String... params)
  {
    IMSession session = new IMSession(user);
    session.out = new IMJspWriter(page);
    // Parameters are name and value pairs, set one by one as request properties.
    for (int i = 0; i < params.length; i += 2) session.imRequest.setProperty(params[i], params[i + 1]);
    return session;
  }

  private static String page(String user, String... params) throws Exception
  {
    StringWriter page = new StringWriter();
    ReportViewPage.show(session(user, page, params));
    return page.toString();
  }

  @Test
  public void reportViewShowsRadarLinkAndNoteByRights() throws Exception
  {
    String saved = page("lytradar", "cGr", STUDY, "cOp", "Save", "addendum_note", "Seen again <b>");
    assertTrue(saved.contains("Lyt, Jane") && saved.contains("Approved"));
    assertTrue(saved.contains("javascript:openRadar( \"530px\", \"620px\" )"));
    // The saved note is shown with its angle brackets escaped.
    assertTrue(saved.contains("Seen again &lt;b&gt;"));

    assertTrue(page("lytradar", "cGr", STUDY, "cOp", "Edit").contains("<textarea name=\"addendum_note\""));
    // a refresh of the form shows the note as it was typed, not yet saved
    assertTrue(page("lytradar", "cGr", STUDY, "cOp", "Edit", "addendum_note", "Seen twice").contains(">Seen twice</textarea>"));
    String plain = page("lytplain", "cGr", STUDY, "cOp", "Edit");
    assertFalse(plain.contains("javascript:openRadar"));
    assertFalse(plain.contains("<textarea"));
    // The user with rights T still sees the saved note, but without the Radar link or the edit
    // box.
    assertTrue(plain.contains("Seen again"));

    // without right K the note is not saved
    page("lytplain", "cGr", STUDY, "cOp", "Save", "addendum_note", "changed");
    assertTrue(page("lytplain", "cGr", STUDY).contains("Seen again"));
    // An unknown study gives a message naming it.
    assertTrue(page("lytplain", "cGr", "9.9.424.0").contains("No study 9.9.424.0"));
  }

  @Test
  public void radarSessionComesFromTheStandIn() throws Exception
  {
    // The port is read from radar.conf, so the process started below and the page use the same
    // one.
    int port = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/radar.conf", "port"));
    Process radar = new ProcessBuilder("python3", "stubs/radar/radar.py", "--port", String.valueOf(port)).inheritIO().start();
    try {
      // Waits up to 50 times 100 ms for the port to answer; the loop ends either way.
      for (int i = 0; i < 50; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException ex) {
          Thread.sleep(100);
        }
      }
      StringWriter json = new StringWriter();
      ReportViewPage.radarSession(session("lytradar", json, "cGr", STUDY));
      assertTrue(json.toString(), json.toString().contains("\"account\": \"imagemedical\", \"user\": \"lytradar\", \"ipAddress\": \"127.0.0.1\""));
      // The token is checked only for its form: 64 lowercase hex characters.
      assertTrue(json.toString().matches(".*\"sessionToken\": \"[0-9a-f]{64}\".*"));

      StringWriter refused = new StringWriter();
      ReportViewPage.radarSession(session("lytplain", refused, "cGr", STUDY));
      // For the user without the right, the page writes an empty JSON string.
      assertEquals("\"\"", refused.toString());
    } finally {
      radar.destroy();
      // waitFor after destroy makes sure the process has ended before the next test.
      radar.waitFor();
    }
  }

  @Test
  public void partsWithTheSameIdAreRefused() throws Exception
  {
    String xml = "<layout type=\"report\">\n  <radarelement id=\"radar\"/>\n  <radarelement id=\"radar\"/>\n</layout>\n";
    try {
      // Parsing must throw IMException naming the repeated id; fail catches a parse that succeeds.
      LayoutRoot.parse("report", new BufferedReader(new StringReader(xml)));
      fail("two parts with one id");
    } catch (IMException ex) {
      assertEquals("Duplicate ID: \"radar\"!", ex.getMessage());
    }
  }
}
