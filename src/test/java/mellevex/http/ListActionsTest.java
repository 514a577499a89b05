/*
 * Runs each list action end to end. A test enables one action on list CT with the parameters its
 * form posts, brings in study 1.9957.2 for patient ZACT1 and runs the checker. It then inspects
 * what the action left: files received by a DICOM peer, print jobs under var/print, repository
 * folders, Dcobject and Dcstudy rows, or the action's record of handled studies. Tests that need a
 * peer start a dcmtk process with peer and destroy it in a finally block, so the port is freed
 * even when an assertion fails. sorted gives folder listings in a fixed order for comparison.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static mellevex.http.ActionFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import mellevex.actions.DcNotify;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The list actions, one test per action: it is enabled with its parameters on zactu's list CT (patient ZACT1) through the
 * list operation page, which takes the list's study 1.9957.1 as handled; study 1.9957.2 comes, the checker page runs
 * the action on it. The DICOM peers are dcmtk's storescp (forward) and dcmqrscp (priors) on 127.0.0.1.
 */
public class ListActionsTest
{
  @Before
  public void setUp() throws Exception
  {
    ActionFixture.setUp();
  }

  @After
  public void tearDown() throws Exception
  {
    ActionFixture.tearDown();
  }

  /** A DICOM peer, started, once its port answers. */
  static Process peer(int port, String... cmd) throws Exception
  {
    // The peer's output goes to target/zact-peer.log, where its messages can be read after a
    // failure.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/zact-peer.log")).start();
    // The port is polled up to 50 times, 100 ms apart, about five seconds in all;
    // try-with-resources closes the first connection that succeeds at once, and the process is
    // returned.
    for (int i = 0; i < 50; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return p;
      } catch (Exception ex) {
        Thread.sleep(100);
      }
    }
    throw new AssertionError(Arrays.toString(cmd) + " does not answer");
  }

  static String[] sorted(File dir)
  {
    // Names starting with a dot, such as the .info folder, are left out. For a missing folder list
    // returns null and the sort throws.
    String[] names = dir.list((d, n) -> !n.startsWith("."));
    Arrays.sort(names);
    return names;
  }

  @Test
  public void forwardSendsTheNewStudyToThePeer() throws Exception
  {
    // The target's AE title ZACTPEER and port 18105 are the ones the storescp below is started
    // with.
    sql("INSERT INTO Target (ID,AE,HOST,PORT,TYPE) VALUES ('ZACTFWD','ZACTPEER','127.0.0.1',18105,'D')");
    sql("INSERT INTO DeviceService (DEVICE,SERVICE) VALUES ('ZACTFWD','StrP')");
    String form = PageCall.call("zactu", "/cases/listop.jsp", "cUser", "zactu", "cList", "CT", "cOper", "Configure Forward");
    // With the StrP service row in place, the Forward form offers ZACTFWD as a target.
    assertTrue(form, form.contains("<form name=\"operForm\" id=\"listopForm\"") && form.contains("<OPTION >ZACTFWD</OPTION>"));
    enable("CT", "Forward", "cTarget", "ZACTFWD", "cUpdate", "yes");
    assertEquals("1.9957.1\n", status("CT", "fwd"));
    study(2, "ZACT1");
    File out = new File("target/zact-peer");
    // The output folder is emptied first, so the comparison sees only this run's files.
    delete(out);
    out.mkdirs();
    Process p = peer(18105, "storescp", "-od", out.getPath(), "-aet", "ZACTPEER", "18105");
    try {
      // The peer runs only around the check.
      assertTrue(check().contains("Call Forward for studies: [1.9957.2]<BR>"));
    } finally {
      p.destroy();
    }
    // The peer received both objects of study 2, one file per object.
    assertArrayEquals(new String[] { "SC.1.9957.2.1", "SRt.1.9957.2.2" }, sorted(out));
    assertEquals("1.9957.1\n1.9957.2\n", status("CT", "fwd"));
  }

  @Test
  public void printReportPrintsForEachPrinter() throws Exception
  {
    // cPrinterPreset is posted twice; PageCall gathers repeated names into one value array, so
    // both printers are chosen.
    enable("CT", "Print Report", "cPrint", "yes", "cPrinterPreset", "lp1", "cPrinterPreset", "lp2");
    study(2, "ZACT1");
    check();
    for (String printer : new String[] { "lp1", "lp2" }) {
      // Each printer gets exactly one job folder, holding report.txt and the image of object
      // 1.9957.2.1 as a JPEG.
      File[] jobs = new File("var/print/" + printer).listFiles();
      assertEquals(1, jobs.length);
      String report = Helper.readTextFile(jobs[0] + "/report.txt");
      assertTrue(report, report.startsWith("Report of study 1.9957.2\nPatient: Doe John (ID ZACT1") && report.contains("REPORT (APPROVED) by Dr Author"));
      assertTrue(new File(jobs[0], "1.9957.2.1.jpg").isFile());
    }
    assertTrue(Helper.readTextFile(new File("var/print/lp1").listFiles()[0] + "/job").contains("options=media=A4"));
  }

  @Test
  public void printerOptionsInQuotesOrAfterTwoBlanksStayApart() throws Exception
  {
    File cfg = new File(IMEnvBase.getEnv("CONF") + "/lpprinter.cfg");
    String shipped = Helper.readTextFile(cfg.getPath());
    // The shipped lpprinter.cfg is written back in finally, so later tests see it unchanged; the
    // job file already exists when the assertion runs after the restore.
    try {
      // One option is quoted and the next follows two blanks; the job must join them as media=A4
      // sides=one-sided, with the quotes dropped and one blank between.
      Helper.writeTextFile(cfg.getPath(), "lp1 = -P lp1 -o \"media=A4\" -o  sides=one-sided\n");
      enable("CT", "Print Report", "cPrinterPreset", "lp1");
      study(2, "ZACT1");
      check();
    } finally {
      Helper.writeTextFile(cfg.getPath(), shipped);
    }
    assertTrue(Helper.readTextFile(new File("var/print/lp1").listFiles()[0] + "/job").contains("\noptions=media=A4 sides=one-sided\n"));
  }

  @Test
  public void faxAndNotifyStopAtTheLicence() throws Exception
  {
    enable("CT", "Fax Report", "cPhone", "0123456", "cTelField", "");
    enable("CT", "Notify", "cEmail", "zactu@localhost");
    study(2, "ZACT1");
    File log = new File(IMEnvBase.getEnv("LOG_HOME") + "/" + IMEnvBase.getEnv("LOG_FACILITY") + ".log");
    // The log's length before the check marks where this test's lines start; only the text after
    // that offset is searched.
    long before = log.length();
    check();
    String logged = Helper.readTextFile(log.getPath()).substring((int) before);
    assertTrue(logged.contains("Action[err]: No license for fax action"));
    assertTrue(logged.contains("Action[err]: There is no licence for notification"));
    // Although both actions failed for lack of a licence, study 2 is recorded as handled for each,
    // and no print or mail folder was made.
    assertEquals("1.9957.1\n1.9957.2\n", status("CT", "fax"));
    assertEquals("1.9957.1\n1.9957.2\n", status("CT", "ntfy"));
    assertFalse(new File("var/print").exists() || new File("var/mail").exists());

    // behind the checks: the mail through the sendmail stand-in, the fax through printrep.sh
    IMSession s = new IMSession("zactu");
    s.http_server = "localhost";
    // sendMail returns 0 here; the mail file starts with the envelope and To headers and carries
    // the HTML body after the blank line.
    assertEquals(0, DcNotify.sendMail(s, "zactu@localhost", "pacs@localhost", "Notification", "new studies", "<b>new</b>", "zactu"));
    String mail = Helper.readTextFile(new File("var/mail").listFiles()[0].getPath());
    assertTrue(mail, mail.startsWith("X-Envelope-To: zactu@localhost\nTo: zactu@localhost\n") && mail.contains("\n\n<b>new</b>\n"));
    // With -J, printrep.sh names the job after the phone number; with cSize=None the job holds
    // only its job file and report.txt.
    assertEquals(0, run("cases/printrep.sh", "-f", "-c", "cSize=None", "1.9957.2", "-J", "0123456", "-P", "fax"));
    File job = new File("var/print/fax").listFiles()[0];
    assertTrue(Helper.readTextFile(job + "/job").contains("name=0123456"));
    assertArrayEquals(new String[] { "job", "report.txt" }, sorted(job));
  }

  /** While the mail is sent its copy is a new file that only the server's user may read, taken away afterwards. */
  @Test
  public void notifyMailLeavesNoCopyInTheTempFolder() throws Exception
  {
    // An earlier copy is deleted first, so a leftover cannot fail the count below.
    new File("/tmp/zactu.mail").delete();
    IMSession s = new IMSession("zactu");
    s.http_server = "localhost";
    assertEquals(0, DcNotify.sendMail(s, "zactu@localhost", "pacs@localhost", "Notification", "new studies", "<b>new</b>", "zactu"));
    // After sending, no file whose name starts with zactu and ends in .mail is left in /tmp.
    assertEquals(0, new File("/tmp").list((d, n) -> n.startsWith("zactu") && n.endsWith(".mail")).length);
  }

  @Test
  public void purgeKeepsTheReportWhenAsked() throws Exception
  {
    // With cKeepReport set, the report object 1.9957.2.2 and its single Dcobject row remain. Study
    // 1, taken as handled when the action was enabled, keeps both of its files.
    enable("CT", "Purge", "cKeepReport", "true");
    study(2, "ZACT1");
    check();
    assertArrayEquals(new String[] { "1.9957.2.2" }, sorted(new File(REPO + "1.9957.2")));
    assertEquals("1", query("SELECT COUNT(*) FROM Dcobject WHERE STYIUID='1.9957.2'"));
    assertEquals(2, sorted(new File(REPO + "1.9957.1")).length);
  }

  @Test
  public void copyMakesShortcutsAndCopies() throws Exception
  {
    // Folder F is created empty, so the actions' entries are its only lines.
    Helper.writeTextFile(USERS + "/zactu/folders/F", "");
    list("zactu", "CP", "PAID", "ZACT1");
    list("zactu", "WL", "PAID", "ZACT1");
    // Three lists match ZACT1. CT puts a shortcut into F, CP puts a copy with institution Copy
    // Hospital into F, and WL puts a copy with institution Elsewhere into Worklist.
    enable("CT", "Copy", "cTargetFolder", "F", "cShortcut", "true");
    enable("CP", "Copy", "cTargetFolder", "F", "content", "(0008,0080)=Copy Hospital");
    enable("WL", "Copy", "cTargetFolder", "Worklist", "content", "(0008,0080)=Elsewhere");
    study(2, "ZACT1");
    check();
    // list CP comes before CT: the copy, then the study itself
    String[] folder = Helper.readTextFile(USERS + "/zactu/folders/F").split("\n");
    assertEquals("1.9957.2", folder[1]);
    // The first line of F is the study CP made, and its folder holds the copied files.
    File copy = new File(REPO + folder[0]);
    // The study made from 1.9957.2 with institution Elsewhere is found by its source study.
    String shortcut = query("SELECT STYIUID FROM Dcstudy WHERE SRCSTUDY='1.9957.2' AND INSTNAME='Elsewhere'");
    try {
      assertEquals(2, sorted(copy).length);
      for (String f : sorted(copy)) {
        // Each copied file carries the new study UID and the coerced institution. A task file
        // under target/taskd-test/new registers it with StorescpReg under the new study.
        String dump = Helper.runCommand(new String[] { "dcmdump", "+P", "0020,000d", "+P", "0008,0080", copy + "/" + f }, null);
        assertTrue(dump, dump.contains("[" + folder[0] + "]") && dump.contains("[Copy Hospital]"));
        assertTrue(Arrays.stream(new File("target/taskd-test/new").list()).anyMatch(t -> Helper.readTextFile("target/taskd-test/new/" + t)
            .contains("StorescpReg  -f \"" + f + "\" -s \"" + folder[0] + "\"")));
      }
      // The Elsewhere study's Dcobject row keeps the file name 1.9957.2.1, and the second line of
      // its storestate.rec names the source study.
      assertEquals("1", query("SELECT COUNT(*) FROM Dcobject WHERE STYIUID='" + shortcut + "' AND FNAME='1.9957.2.1'"));
      assertEquals("SourceStudy=1.9957.2", Helper.readTextFile(REPO + shortcut + "/.info/storestate.rec").split("\n")[1]);
    } finally {
      // forget is called in finally with both new studies, even when an assertion fails.
      forget(folder[0]);
      forget(shortcut);
    }
  }

  @Test
  public void editCoercesFilesAndRows() throws Exception
  {
    enable("CT", "Edit", "content", "(0010,0010)=Coerced^Name");
    study(2, "ZACT1");
    check();
    // The Dcstudy row and the DICOM file of study 2 both get the new name; study 1, handled when
    // the action was enabled, keeps its old name.
    assertEquals("Coerced^Name", query("SELECT PNAME FROM Dcstudy WHERE STYIUID='1.9957.2'"));
    assertTrue(Helper.runCommand(new String[] { "dcmdump", "+P", "0010,0010", REPO + "1.9957.2/1.9957.2.1" }, null).contains("[Coerced^Name]"));
    assertEquals("Doe^John", query("SELECT PNAME FROM Dcstudy WHERE STYIUID='1.9957.1'"));
  }

  /** A mistake the code checks for: the rules are reported when saved and not applied, the study waits. */
  @Test
  public void editWithBadRulesIsReportedNotApplied() throws Exception
  {
    String page = enable("CT", "Edit", "content", "(0010,0010) Coerced");
    // The save page names the bad rule by its line number and shows its quotes as entities.
    assertTrue(page.contains("<p class=error>Coercion rule line 1: &quot;(0010,0010) Coerced&quot; is not (gggg,eeee)=value</p>"));
    study(2, "ZACT1");
    assertTrue(check().contains("coercion not applied, bad rules"));
    assertEquals("Doe^John", query("SELECT PNAME FROM Dcstudy WHERE STYIUID='1.9957.2'"));
    assertEquals("1.9957.1\n", status("CT", "edit"));
  }

  @Test
  public void compressMakesTheFrameImages() throws Exception
  {
    enable("CT", "Compress");
    study(2, "ZACT1");
    check();
    byte[] jpeg = Files.readAllBytes(new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/cache/1.9957.2/1.9957.2.1_1.cw1").toPath());
    // The cached frame image begins with FF D8, the JPEG start-of-image marker.
    assertEquals((byte) 0xff, jpeg[0]);
    assertEquals((byte) 0xd8, jpeg[1]);
  }

  @Test
  public void retrieveFetchesThePriorsFromTheArchive() throws Exception
  {
    File qr = new File("target/zact-qr");
    delete(qr);
    new File(qr, "db").mkdirs();
    // dcmqrscp listens on 18106 and stores under db as AE ZACTQR. It knows this server as pacs,
    // with its AE title and DICOM port, so the archive can send retrieved objects back.
    Helper.writeTextFile(qr + "/qr.cfg", "NetworkTCPPort = 18106\nMaxPDUSize = 16384\nMaxAssociations = 4\nHostTable BEGIN\n"
        + "pacs = (" + IMEnvBase.getEnv("DICOM_AE_TITLE") + ", 127.0.0.1, " + IMEnvBase.getEnv("DICOM_PORT") + ")\nHostTable END\n"
        + "VendorTable BEGIN\nVendorTable END\nAETable BEGIN\nZACTQR " + qr.getAbsolutePath() + "/db RW (10, 64mb) ANY\nAETable END\n");
    // The prior study 1.9957.90 is for the same patient ZACT1 and is indexed into the archive's db
    // with dcmqridx.
    File prior = dicom("image64.dcm", new File(qr, "db/prior.dcm"), "1.9957.90", "1.9957.90.1", "ZACT1");
    assertEquals(0, run("dcmqridx", qr + "/db", prior.getPath()));
    sql("INSERT INTO Target (ID,AE,HOST,PORT,TYPE) VALUES ('ZACTQR','ZACTQR','127.0.0.1',18106,'P')");
    enable("CT", "Retrieve");
    study(2, "ZACT1");
    Process p = peer(18106, "dcmqrscp", "-c", qr + "/qr.cfg");
    try {
      assertTrue(check().contains("succeeded"));
    } finally {
      p.destroy();
    }
    // The prior arrives with its one object, and its storestate.rec marks it as retrieved. Forward
    // was not enabled in this test, so its record stays absent.
    assertArrayEquals(new String[] { "1.9957.90.1" }, sorted(new File(REPO + "1.9957.90")));
    assertTrue(Helper.readTextFile(REPO + "1.9957.90/.info/storestate.rec").contains("Retrieved=yes"));
    assertEquals("1.9957.1\n1.9957.2\n", status("CT", "ret"));
    assertNull(status("CT", "fwd"));
  }
}
