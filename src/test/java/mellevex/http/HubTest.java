/*
 * Runs the study toolbox on a hub whose self.rec says DbOnly=yes, while an in-process HttpServer
 * on HTTP_PORT plays the owner device named in each study's .info/storestate.rec. The server
 * decodes the form body into name, value pairs and records the path asked for. It then runs the
 * page itself through PageCall with self.rec removed, so the page acts as a full server, and
 * writes the hub's self.rec back afterwards. Setup and teardown share removeAll, which stops the
 * server and restores the saved self.rec.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.jsputil.StudyToolboxTest;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The study toolbox on a server that keeps only the database (CONF/self.rec DbOnly=yes): the deletion and the web viewer's XML
 * go to the study's owner device (a row of Target at 127.0.0.1), whose pages /dotcom/deleteFromHub.jsp and
 * /dotcom/rmi.jsp this servlet answers, reached over HTTP on the tests' HTTP_PORT.
 */
public class HubTest
{
  static final String SELF = IMEnvBase.getEnv("CONF") + "/self.rec";
  /** The installation's own self.rec, given back after the test. */
  static final String SAVED = Helper.readTextFile(SELF);
  static final String HUB = "DbOnly=yes\n";
  HttpServer m_owner;
  /**
   * Synchronized because the HttpServer handler adds to it from the server's threads while the
   * test reads it.
   */
  final List<String> m_asked = Collections.synchronizedList(new ArrayList<String>());

  @Before
  public void hubAndOwner() throws Exception
  {
    // Clears leftovers of an aborted earlier run first.
    removeAll();
    Helper.writeTextFile(SELF, HUB);
    sql("INSERT INTO Target (ID,HOST,PORT,TYPE) VALUES ('zsthubowner','127.0.0.1',104,'C')");
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('zsthubuser','A')");
    // the owner device: this servlet behind an HTTP server
    m_owner = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"))), 0);
    m_owner.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      List<String> params = new ArrayList<String>();
      for (String p : body.split("&")) {
        int eq = p.indexOf('=');
        // Pairs without a name or without '=' are dropped, so an empty body gives no parameters.
        if (eq > 0) {
          params.add(URLDecoder.decode(p.substring(0, eq), "UTF-8"));
          params.add(URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
      }
      // The body is logged for every page except rmi.jsp, so calls to that page are checked by
      // path alone.
      m_asked.add(ex.getRequestURI().getPath() + (ex.getRequestURI().getPath().endsWith("rmi.jsp") ? "" : "?" + body));
      String page;
      // the owner keeps its studies: while it answers, this server has no self.rec
      new File(SELF).delete();
      try {
        page = PageCall.call(null, ex.getRequestURI().getPath(), params.toArray(new String[0]));
      } catch (Exception e) {
        page = "error 500 " + e;
      } finally {
        // Restored in finally so the hub setting comes back even when the page fails.
        Helper.writeTextFile(SELF, HUB);
      }
      byte[] reply = page.getBytes(StandardCharsets.UTF_8);
      // A page text such as "error 403" becomes status 403, taken from its characters 6 to 8; any
      // other text goes out with 200.
      ex.sendResponseHeaders(page.startsWith("error ") ? Integer.parseInt(page.substring(6, 9)) : 200, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    m_owner.start();
  }

  @After
  public void removeAll() throws Exception
  {
    // Stopping with no delay frees HTTP_PORT for the next test's server.
    if (m_owner != null) m_owner.stop(0);
    Helper.writeTextFile(SELF, SAVED);
    sql("DELETE FROM Target WHERE ID='zsthubowner'");
    sql("DELETE FROM Access WHERE ID='zsthubuser'");
    for (String table : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + table + " WHERE STYIUID LIKE '1.993.%'");
    for (int n = 1; n <= 3; n++) StudyToolboxTest.deleteTree(new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/dicom/1.993." + n));
  }

  static String ownedStudy(String uid) throws Exception
  {
    StudyToolboxTest.study(uid, "zsthub-" + uid, "zsthub");
    String dir = StudyToolboxTest.studyDir(uid);
    // Names the Target row zsthubowner as the study's owner device.
    Helper.writeTextFile(dir + "/.info/storestate.rec", "OwnerDevice=zsthubowner\n");
    return dir;
  }

  @Test
  public void hubSendsTheDeletionToTheOwner() throws Exception
  {
    String kept = ownedStudy("1.993.1");
    String gone = ownedStudy("1.993.2");
    StudyToolbox.deleteStudies(new String[] { "1.993.1" }, "zsthubuser", false, Collections.singletonList("!report"), false);
    StudyToolbox.deleteStudies(new String[] { "1.993.2" }, "zsthubuser", false, null, false);
    // Each study gets one deletion request, in call order. The !report rule travels as cRule,
    // URL-encoded to %21report, and the call without rules sends no cRule.
    assertEquals("[/dotcom/deleteFromHub.jsp?cOper=Del&cStudy=1.993.1&cUser=zsthubuser&cRule=%21report, "
        + "/dotcom/deleteFromHub.jsp?cOper=Del&cStudy=1.993.2&cUser=zsthubuser]", m_asked.toString());
    assertEquals("[1.993.1.31]", java.util.Arrays.toString(new File(kept).list((d, name) -> !name.startsWith("."))));
    assertEquals("1.993.1.31", query("SELECT GROUP_CONCAT(FNAME) FROM Dcobject WHERE STYIUID LIKE '1.993.%'"));
    assertFalse(new File(gone).exists());
    assertNull(query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='1.993.2'"));

    // the owner's page: a study that another one shows is deleted only when forced, with its shortcut
    sql("INSERT INTO Dcstudy (STYIUID,SRCSTUDY) VALUES ('1.993.4','1.993.1')");
    // Row 1.993.4 takes 1.993.1 as its SRCSTUDY, which makes it a shortcut and blocks the unforced
    // deletion.
    assertEquals("ERROR 1.993.1: study 1.993.1 has shortcuts [1.993.4]\n",
        PageCall.call(null, "/dotcom/deleteFromHub.jsp", "cOper", "Del", "cUser", "zsthubuser", "cStudy", "1.993.1"));
    assertEquals("OK 1.993.1\n",
        PageCall.call(null, "/dotcom/deleteFromHub.jsp", "cOper", "Del", "cUser", "zsthubuser", "cStudy", "1.993.1", "cForce", "true"));
    // The forced deletion removes the shortcut's row together with the study's.
    assertNull(query("SELECT STYIUID FROM Dcstudy WHERE STYIUID IN ('1.993.1','1.993.4')"));
    assertFalse(new File(kept).exists());
    assertEquals("ERROR unknown operation Get\n", PageCall.call("zsthubuser", "/dotcom/deleteFromHub.jsp", "cOper", "Get"));
  }

  /** A study without an owner device is not deleted and the caller hears of it; the others are deleted. */
  @Test
  public void aStudyWithoutOwnerIsReported() throws Exception
  {
    String gone = ownedStudy("1.993.2");
    StudyToolboxTest.study("1.993.3", "zsthub-1.993.3", "zsthub");
    try {
      // 1.993.3 has no storestate.rec. Though it is listed first, its failure does not stop
      // 1.993.2 from being deleted, and the error names it.
      StudyToolbox.deleteStudies(new String[] { "1.993.3", "1.993.2" }, "zsthubuser", false, null, false);
      fail("a study without an owner device deleted");
    } catch (IMException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("ERROR 1.993.3: "));
    }
    assertFalse(new File(gone).exists());
    assertEquals("1.993.3", query("SELECT GROUP_CONCAT(STYIUID) FROM Dcstudy WHERE STYIUID LIKE '1.993.%'"));
  }

  @Test
  public void webViewerXmlComesFromTheOwner() throws Exception
  {
    ownedStudy("1.993.3");
    String xml = StudyToolbox.getStudyDescriptionXML("1.993.3", "127.0.0.1", "zsthubuser");
    assertEquals("[/dotcom/rmi.jsp]", m_asked.toString());
    // The patient name arrives URL-encoded in the XML.
    assertTrue(xml, xml.startsWith("<study studyUID=\"1.993.3\" isLocal=\"true\" patientName=\"Doe%2C+John\""));
    assertTrue(xml, xml.contains("<object objectUID=\"1.993.3.31\" fileName=\"1.993.3.31\" objectType=\"other\">"));

    // the report goes to the RIS from the owner
    File out = new File(IMEnvBase.getEnv("VAR") + "/hl7/out");
    out.mkdirs();
    // Counting the files first lets the check below find exactly one new HL7 message. That message
    // is found by the text zsthub-1.993.3, which ownedStudy passed to StudyToolboxTest.study,
    // between | separators.
    int before = out.list().length;
    assertEquals(Boolean.TRUE, StudyToolbox.rmiSendReportToRIS(null, "1.993.3"));
    // Sending the report costs a second rmi.jsp request to the owner.
    assertEquals("[/dotcom/rmi.jsp, /dotcom/rmi.jsp]", m_asked.toString());
    File[] made = out.listFiles((d, name) -> Helper.readTextFile(d + "/" + name).contains("|zsthub-1.993.3|"));
    assertEquals(before + 1, out.list().length);
    assertEquals(1, made.length);
    made[0].delete();

    // without an owner the hub cannot answer
    Helper.writeTextFile(StudyToolboxTest.studyDir("1.993.3") + "/.info/storestate.rec", "");
    try {
      StudyToolbox.rmiSendReportToRIS(null, "1.993.3");
      fail("a report sent without an owner device");
    } catch (IMException ex) {
      // An empty storestate.rec leaves no owner device, and the hub reports that with this
      // message.
      assertEquals("Ownerdevice could not be detected for study 1.993.3", ex.getMessage());
    }

    // a caller that is no device of the devices table is refused
    sql("DELETE FROM Target WHERE ID='zsthubowner'");
    // The call goes straight to the page, not through the HttpServer; with the Target row gone,
    // the page's text is error 403.
    assertEquals("error 403", PageCall.call(null, "/dotcom/rmi.jsp", "cCall", ""));
  }
}
