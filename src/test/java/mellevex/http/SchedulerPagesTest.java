/*
 * Exercises the scheduler's pages through PageCall as the calendar client, the PACS and a user ask
 * them, then checks the effects in the database, the scheduler log, the repository and the task
 * queue. Each test gets a fresh SchedulerFixture, whose first day d anchors every timestamp
 * written as d + "_HHMMSS", and removeData clears its rows afterwards. The client helper adds the
 * window and admin version that the client pages need. The column helper pulls one field out of
 * their tab-separated #Columns/#Table answers, and order reads one column of one order row. The
 * popup helper follows the value selector link found on a correction page.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cases.CallbackTask;
import mellevex.imsession.IMEnvBase;
import mellevex.scheduler.SchedulerFixture;
import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scheduler's pages asked as the calendar client, the PACS and a user ask them. */
public class SchedulerPagesTest
{
  private static final String USER = SchedulerFixture.USER;
  /**
   * Fixture of the current test, made anew before each test; its day, devproc, device, procedure,
   * patient, referrer and blocking ids go into the requests and queries.
   */
  private SchedulerFixture f;
  /**
   * Copy of f.day, the first day of the default window and the date part of the timestamps built
   * in the tests.
   */
  private String d;

  @Before
  public void makeData() throws Exception
  {
    f = new SchedulerFixture();
    d = f.day;
  }

  @After
  public void removeData() throws Exception
  {
    SchedulerFixture.remove();
  }

  /** A page of the calendar client: the parameters, the admin version it has and its window (the first day if none). */
  private String client(String page, String... params) throws Exception
  {
    // Copied into an ArrayList because the list from Arrays.asList cannot grow.
    List<String> all = new ArrayList<String>(Arrays.asList(params));
    // Only the presence of timeFrom is checked, so a caller that passes it must pass timeTo too.
    // Otherwise the window is d to f.day(1).
    if (!all.contains("timeFrom")) all.addAll(Arrays.asList("timeFrom", d, "timeTo", f.day(1)));
    // The server's current admin version is appended to every call, so these requests get past the
    // check that getstate answers with ADMINVERSIONPROBLEM for an older one.
    all.addAll(Arrays.asList("adminVersion", SchedulerInterface.getAdminVersion()));
    return PageCall.call(USER, "/scheduler/" + page, all.toArray(new String[0]));
  }

  /** The rows of a #Columns/#Table answer: the value of the field in each row. */
  private static List<String> column(String page, String colid)
  {
    String[] lines = page.split("\n");
    List<String> values = new ArrayList<String>();
    // index stays -1 until a #Columns= line names colid. A row read while it is -1, or when colid
    // is not among the columns, throws ArrayIndexOutOfBoundsException.
    int index = -1;
    boolean rows = false;
    // The #Tableend test comes before the rows test, so the end marker is never taken as a row.
    // The -1 limit in the row split keeps trailing empty fields, so the index lines up even when
    // the last columns are empty. Example: "#Columns=0ZID\t0DNA", "#Table=", "7\tsit CT",
    // "#Tableend" gives ["7"] for 0ZID.
    for (String line : lines) {
      // substring(9) drops the 9 characters of "#Columns=". A later #Columns line replaces the
      // index for the rows after it.
      if (line.startsWith("#Columns=")) index = Arrays.asList(line.substring(9).split("\t")).indexOf(colid);
      else if (line.equals("#Tableend")) rows = false;
      else if (rows) values.add(line.split("\t", -1)[index]);
      else if (line.equals("#Table=")) rows = true;
    }
    // Values come back in page order with duplicates kept, which lets tests check the order of
    // rows and that an id appears once.
    return values;
  }

  private static String order(String id, String column) throws Exception
  {
    // id goes into the SQL unquoted, so it must be a numeric order id as the fixture returns.
    return query("SELECT " + column + " FROM SchedulerOrder WHERE ORDERID=" + id);
  }

  /** The orders of the window, those running over its start, then the unscheduled ones. */
  @Test
  public void calendarOfAWindowWithTheWorklist() throws Exception
  {
    // Five orders around the window d to f.day(1). The order in starts inside it, and over starts
    // the day before and ends inside it. later starts on f.day(1) and is expected outside the
    // answer. The state -35 order is expected absent. waiting has state -80 and no times.
    String in = f.order("sitA", -40, d + "_090000", d + "_093000");
    String over = f.order("sitB", -30, f.day(-1) + "_233000", d + "_003000");
    String later = f.order("sitC", -40, f.day(1) + "_090000", f.day(1) + "_093000");
    String cancelled = f.order("sitD", -35, d + "_100000", d + "_103000");
    String waiting = f.order("sitE", -80, null, null);
    // The same patient twice in the insurer table; the later check that in appears only once shows
    // these rows do not repeat the order's row.
    sql("INSERT INTO SchedulerPatientInsurer (PATIENTID) VALUES (" + f.patient + "),(" + f.patient + ")"); // not read: no row twice
    // An adminVersion older than the server's is refused with the version needed and no table.
    assertEquals("#Result=ADMINVERSIONPROBLEM\n#AdminVersionNeeded=" + SchedulerInterface.getAdminVersion() + "\n",
        PageCall.call(USER, "/scheduler/getstate.jsp", "timeFrom", d, "timeTo", f.day(1), "adminVersion", "19700101_000000"));

    String page = client("getstate.jsp");
    // The page is the assertion message, so a failing run shows the whole answer.
    assertTrue(page, page.startsWith("#Result=OK\n#Servertime=") && page.endsWith("#Tableend\n"));
    List<String> ids = column(page, "0ZID");
    // indexOf gives -1 for a missing id. Requiring in >= 0 and each later id after the one before
    // proves all three are present, in the order in, over, waiting.
    assertTrue(ids.indexOf(in) >= 0 && ids.indexOf(in) < ids.indexOf(over) && ids.indexOf(over) < ids.indexOf(waiting));
    assertFalse(ids.contains(later) || ids.contains(cancelled) || ids.lastIndexOf(in) != ids.indexOf(in));
    // 0DNA of the in row is the fixture device's name; 0NAM of the waiting row is its patient
    // name.
    assertEquals("sit CT", column(page, "0DNA").get(ids.indexOf(in)));
    assertEquals("Sit^Anna", column(page, "0NAM").get(ids.indexOf(waiting)));
  }

  /** Schedule, reschedule and unschedule an order, with validation, log, callbacks and the PACS worklist. */
  @Test
  public void scheduleRescheduleUnschedule() throws Exception
  {
    File calls = new File("target/sit-callbacks.log");
    // The old log is removed so text from an earlier run cannot satisfy the later contains check.
    calls.delete();
    int port;
    // Binding port 0 lets the system pick a free port. The socket is closed at once so the stub
    // can listen on that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The stub receiver listens on the chosen port and writes each request to the log file; the
    // finally block stops it.
    Process receiver = new ProcessBuilder("python3", "stubs/callback/callback.py", "--port", "" + port, "--log", calls.getPath()).start();
    try {
      // Registers callback sitcb for the Schedule log action and points it at the stub's /sitcb
      // path.
      sql("INSERT INTO CallbackRegistry (LOGACTION,CBNAME,ACTIVE) VALUES ('Schedule','sitcb','yes')");
      sql("INSERT INTO CallbackURL (CBNAME,URL) VALUES ('sitcb','http://127.0.0.1:" + port + "/sitcb')");
      // The order has state -80 and no start or end, which is the state expected back after
      // unscheduling.
      String o = f.order("sitA", -80, null, null);
      // checkID is empty for the first scheduling; a reschedule or unschedule must send the
      // order's current REVISION.
      String page = client("schedule.jsp", "orderID", o, "checkID", "", "devprocID", f.devproc, "start", d + "_090000", "end", d + "_093000");
      assertTrue(page, page.startsWith("#Result=OK\n#Columns="));
      assertTrue(column(page, "0ZID").contains(o));
      assertEquals("-40", order(o, "STATE"));
      assertEquals(f.devproc, order(o, "DEVPROCID"));
      assertEquals("Order", query("SELECT LOGENTITY FROM SchedulerLog WHERE LOGACTION='Schedule' AND ORDERID=" + o));
      // Scheduling creates a study row for the order with the device's station AE and the patient
      // name. Its UID locates the repository folder that must hold .info/order.
      String study = query("SELECT STYIUID FROM Dcstudy WHERE ORDERNO='" + o + "' AND MAINST=-40 AND SCHSTATIONAE='SITCT' AND PNAME='Sit^Anna'");
      assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/order").isFile());

      // the callback registered for Schedule is queued; its task calls the receiver
      String task = null;
      // Looks in the task queue's new folder for the file whose text starts with the CallbackTask
      // command for sitcb. listFiles returns null if that folder does not exist, which would throw
      // here.
      for (File file : new File(IMEnvBase.getEnv("TASKD_VAR") + "/new").listFiles()) {
        String text = Helper.readTextFile(file.getPath());
        if (text != null && text.startsWith("cases.CallbackTask -c \"sitcb\"")) task = text;
      }
      assertTrue(task != null);
      // Waits at most 50 × 100 ms = 5 s for the stub to accept connections. The loop never fails
      // on its own; if the stub never listens, the callback run below does.
      for (int i = 0; i < 50 && !receiving(port); i++) Thread.sleep(100);
      // Runs the callback task in this process with the same -c argument as the queued command; 0
      // is its success return.
      assertEquals(0, new CallbackTask().run(new String[] { "-c", "sitcb" }, 0, null, null));
      assertTrue(Helper.readTextFile(calls.getPath()).contains("\"path\": \"/sitcb\""));

      // An old checkID is refused as NOTCURRENT. Splitting at #Columns keeps only the header, so
      // the assertion does not depend on whether a table follows.
      assertEquals("#Result=NOTCURRENT\n", client("schedule.jsp", "orderID", o, "checkID", "19700101_000000", "devprocID", f.devproc,
          "start", d + "_110000", "end", d + "_113000").split("#Columns")[0]);
      // REVISION is read just before the call, so the reschedule is current; the note becomes the
      // log entry's LOGREASON.
      assertTrue(client("schedule.jsp", "orderID", o, "checkID", order(o, "REVISION"), "devprocID", f.devproc, "start", d + "_110000",
          "end", d + "_113000", "note", "Patient request").startsWith("#Result=OK\n"));
      // The study row follows the new start.
      assertEquals(d + "_110000", query("SELECT SCHSTART FROM Dcstudy WHERE STYIUID='" + study + "'"));
      assertEquals("Patient request", query("SELECT LOGREASON FROM SchedulerLog WHERE LOGACTION='Reschedule' AND ORDERID=" + o));

      // Unscheduling sets the state back to -80, clears the device procedure and removes the study
      // row and its repository location.
      assertTrue(client("unschedule.jsp", "orderID", o, "checkID", order(o, "REVISION")).startsWith("#Result=OK\n"));
      assertEquals("-80", order(o, "STATE"));
      assertNull(order(o, "DEVPROCID"));
      assertNull(query("SELECT STYIUID FROM Dcstudy WHERE ORDERNO='" + o + "'"));
      assertNull(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));

      // a double booking passed with ignoreWarns by a user who may double-book: its warning is logged whole
      f.order("sitB", -40, d + "_140000", d + "_143000");
      // The sitB order holds 14:00 to 14:30 on d, and twice is scheduled into the same slot, which
      // raises the double-booking warning.
      String twice = f.order("sitC", -80, null, null);
      sql("UPDATE Access SET RIGHTS='sob' WHERE ID='" + USER + "'"); // b: may double-book
      // ignoreWarns passes the warning only because the rights just set include b.
      assertTrue(client("schedule.jsp", "orderID", twice, "devprocID", f.devproc, "start", d + "_140000", "end", d + "_143000",
          "ignoreWarns", "true").startsWith("#Result=OK\n"));
      // Exactly one PassWarning row, whose LOGINFO is the warning's full text.
      assertEquals("1", query("SELECT COUNT(*) FROM SchedulerLog WHERE LOGACTION='PassWarning' AND ORDERID=" + twice
          + " AND LOGINFO='There is another Order scheduled on the same device at the same time.'"));

      // an order without a patient does not pass the validation
      sql("INSERT INTO SchedulerOrder (ACCESSION,PROCEDUREID,STATE) VALUES ('sitN'," + f.procedure + ",-80)");
      // The order was inserted without a PATIENTID, so its generated id is found by accession.
      String lost = query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='sitN'");
      // Validation refuses it and the state stays -80.
      assertTrue(client("schedule.jsp", "orderID", lost, "devprocID", f.devproc, "start", d + "_120000", "end", d + "_123000")
          .startsWith("#Result=ERROR\n#Error=Order patient must be filled.\n"));
      assertEquals("-80", order(lost, "STATE"));
    } finally {
      // Runs even when an assertion throws, so the stub process and the log file do not outlive
      // the test.
      receiver.destroy();
      calls.delete();
    }
  }

  /**
   * True once a TCP connection to the port on the loopback address succeeds; try-with-resources
   * closes it at once, and any exception means not listening yet.
   */
  private static boolean receiving(int port)
  {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /** A block that collides, weekly blocks over three weeks, then the group's blocks of the last two deleted. */
  @Test
  public void blocksOnceAndWeeklyThenTheGroupDeleted() throws Exception
  {
    // This order holds 09:00 to 09:30 on d, inside the block's 08:00 to 12:00. The once block is
    // refused as OCCUPIED and no block row is written.
    f.order("sitA", -40, d + "_090000", d + "_093000");
    // Counts the live, not deleted, block rows on the blocking device procedure.
    String blocks = "SELECT COUNT(*) FROM SchedulerOrder WHERE BLOCK='yes' AND SchedulerOrder_D='no' AND DEVPROCID=" + f.blocking;
    assertTrue(client("createblock.jsp", "devprocID", f.blocking, "mode", "once", "blockFrom", d + "_080000", "blockTo", d + "_120000")
        .startsWith("#Result=OCCUPIED\n"));
    assertEquals("0", query(blocks));

    // The three blocks created fall on f.day(2), f.day(9) and f.day(16), seven days apart, from
    // 13:00 to 14:00, all within dateFrom d to dateTo f.day(20). The answer's window d to f.day(7)
    // lists only the first.
    String page = client("createblock.jsp", "devprocID", f.blocking, "mode", "weekly", "blockFrom", "19700102_130000", "blockTo",
        "19700102_140000", "dateFrom", d, "dateTo", f.day(20), "note", "meeting", "timeFrom", d, "timeTo", f.day(7));
    assertTrue(page.startsWith("#Result=OK\n"));
    assertTrue(column(page, "0ZSS").contains(f.day(2) + "_130000") && !column(page, "0ZSS").contains(f.day(9) + "_130000"));
    assertEquals("3", query(blocks + " AND ORDERNOTE='meeting' AND ORDERSTART IN ('" + f.day(2) + "_130000','" + f.day(9) + "_130000','"
        + f.day(16) + "_130000') AND ORDEREND LIKE '%_140000'"));
    // All three blocks are expected to share one BLOCKGROUP, which deleteblocks takes as groupID.
    String group = query("SELECT BLOCKGROUP FROM SchedulerOrder WHERE ORDERNOTE='meeting' AND DEVPROCID=" + f.blocking);

    // Deleting from f.day(7) to f.day(20) removes the f.day(9) and f.day(16) blocks. One live
    // block stays, and two group-deletion log rows are written.
    assertTrue(client("deleteblocks.jsp", "groupID", group, "deleteFrom", f.day(7), "deleteTo", f.day(20)).startsWith("#Result=OK\n"));
    assertEquals("1", query(blocks));
    assertEquals("2", query("SELECT COUNT(*) FROM SchedulerLog WHERE LOGINFO='Block deleted by Group' AND LOGUSER='" + USER + "'"));
    // Without groupID the answer is this exact error text, with "Error" in the result written as
    // shown.
    assertTrue(client("deleteblocks.jsp").startsWith("#Result=Error\n#Error=groupID not found in deleteblocks\n"));
  }

  /** What the client reads first, the config files, the calendar settings read and saved. */
  @Test
  public void clientBootstrapAndSettings() throws Exception
  {
    // Filter lists are .rec files in the user's folder and in a #sitgroup folder; the dot file is
    // expected not to appear as a list.
    String users = IMEnvBase.getEnv("USERS_DATA");
    Helper.writeTextFile(users + "/" + USER + "/filters/mine.rec", "Filter_0ZAN=sit*\n");
    Helper.writeTextFile(users + "/" + USER + "/filters/default.rec", "");
    Helper.writeTextFile(users + "/" + USER + "/filters/.access.rec", "");
    Helper.writeTextFile(users + "/#sitgroup/filters/team.rec", "");
    String page = PageCall.call(USER, "/scheduler/init.jsp", "cList", "mine");
    assertTrue(page, page.startsWith("#Result=OK\n#NameListFormat=\nF\n, \nG\n \nM\n#NameCommonFormat=\n"));
    // Each expected part of the answer, including the lists default, mine and #sitgroup/team with
    // mine selected.
    for (String line : new String[] { "#DateFormat=yyyy-MM-dd\n#TimeFormat=hh:mm\n#Servertime=", "#AdminVersionNeeded="
        + SchedulerInterface.getAdminVersion() + "\n#Lists=default\tmine\t#sitgroup/team\n#ListSelected=mine\n",
        "#Reasons=Patient request\tPhysician request\tDevice failure\tEmergency\t\n" }) {
      // The missing part is the assertion message.
      assertTrue(line, page.contains(line));
    }

    assertTrue(PageCall.call(USER, "/scheduler/config.jsp", "cFileName", "bubble.config").contains("\n0ZAN,Accession number,\n0ZNO,Note,\n"));
    assertTrue(PageCall.call(USER, "/scheduler/config.jsp", "cFileName", "infopanelPatient.config").endsWith("0PHO,Phone,\n"));
    assertTrue(PageCall.call(USER, "/scheduler/config.jsp", "cFileName", "ui.config").contains("\nFontName=Arial\n"));
    // the user may edit orders (o) but neither check them in (c) nor cancel them (x)
    assertTrue(PageCall.call(USER, "/scheduler/config.jsp", "cFileName", "properties.config")
        .endsWith("MENU.ITEMS = 1\n\nMENU.1.TEXT=Edit Order\nMENU.1.ACTION=edit\n"));

    assertTrue(PageCall.call(USER, "/scheduler/calendarsettings.jsp").contains("Days\t7\n"));
    // Saving Days 5 keeps the other settings, so StartHour is still 7 when they are read again.
    assertEquals("#Result=OK\n", PageCall.call(USER, "/scheduler/savecalendarsettings.jsp", "Days", "5"));
    page = PageCall.call(USER, "/scheduler/calendarsettings.jsp");
    assertTrue(page.contains("Days\t5\n") && page.contains("StartHour\t7\n"));
  }

  /** The PACS changes an order's state (a checked-out order keeps being checked out) and deletes it. */
  @Test
  public void pacsChangesTheStateAndDeletes() throws Exception
  {
    String o = f.order("sitA", -30, d + "_090000", d + "_093000");
    // The PACS change to -20 is logged with PACS as LOGUSER and "In progress" as LOGINFO, not
    // under the calling user.
    assertEquals("#Result=OK\n", PageCall.call(USER, "/scheduler/orderchangestate.jsp", "cOrderID", o, "0ZST", "-20"));
    assertEquals("-20", order(o, "STATE"));
    assertEquals("PACS", query("SELECT LOGUSER FROM SchedulerLog WHERE LOGACTION='PACSStateChange' AND LOGINFO='In progress' AND ORDERID=" + o));
    // CHECKSTATE is set directly to 5, the value the override keeps.
    sql("UPDATE SchedulerOrder SET CHECKSTATE=5 WHERE ORDERID=" + o);
    // With CHECKSTATE 5, asking for -5 sets the state to 5 and logs a PACSStateChangeOverride with
    // "Checked out". A later -20 leaves the state at 5.
    PageCall.call(USER, "/scheduler/orderchangestate.jsp", "cOrderID", o, "0ZST", "-5");
    assertEquals("5", order(o, "STATE"));
    assertEquals("5", query("SELECT LOGSTATE FROM SchedulerLog WHERE LOGACTION='PACSStateChangeOverride' AND LOGINFO='Checked out' AND ORDERID=" + o));
    PageCall.call(USER, "/scheduler/orderchangestate.jsp", "cOrderID", o, "0ZST", "-20");
    assertEquals("5", order(o, "STATE"));
    // Order id 0 matches no order and gets this error text.
    assertEquals("#Result=ERROR\n#Error=No matching order found\n", PageCall.call(USER, "/scheduler/orderchangestate.jsp", "cOrderID", "0", "0ZST", "-20"));

    // Deletion sets SchedulerOrder_D to yes rather than removing the row, logs PACSDelete and
    // hides the order from getstate.
    assertEquals("#Result=OK\n", PageCall.call(USER, "/scheduler/orderdelete.jsp", "cOrderID", o));
    assertEquals("yes", order(o, "SchedulerOrder_D"));
    assertEquals("1", query("SELECT COUNT(*) FROM SchedulerLog WHERE LOGACTION='PACSDelete' AND ORDERID=" + o));
    assertFalse(column(client("getstate.jsp"), "0ZID").contains(o));
  }

  /**
   * A PACS study without an order gets one on the correction pages (device, procedure, patient and referrer
   * matched loosely); then an order is checked in, and the patient's other orders of the day with it.
   */
  @Test
  public void correctionThenCheckIn() throws Exception
  {
    // A study sitS1 with no order, whose name and patient id differ from the fixture patient's.
    sql("INSERT INTO Dcstudy (STYIUID,ACCNO,PNAME,PID,MAINST) VALUES ('1.2.999.77.1','sitS1','SITT^ANNA','SITP9',0)");
    // cBack is the page the finished correction links back to.
    String page = PageCall.call(USER, "/scheduler/correction.jsp", "ACCN", "sitS1", "PANM", "SITT^ANNA", "PAID", "SITP9", "PDOB", "19700101",
        "STNM", "SITCT", "DSCR", "CT HEAD", "SCHD", d + "_100000", "STAT", "0", "PHRF", "Sit^Doctor", "cBack", "/qc/back.jsp");
    // The study's station SITCT matches the fixture device, which is offered on the page.
    assertTrue(page, page.contains("<option value=\"" + f.device + "\">sit CT, SITCT</option>"));
    // The context name is taken from the page's links; its pattern allows only letters, digits and
    // underscores.
    Matcher m = Pattern.compile("cContext=([A-Za-z0-9_]+)&").matcher(page);
    assertTrue(m.find());
    String context = m.group(1);
    // a context name and a device name with markup characters stay text: URL-encoded in the links, HTML-encoded on the page
    page = PageCall.call(USER, "/scheduler/correction.jsp", "cContext", "ctx\"1", "DeviceName", "CT <1>");
    assertTrue(page, page.contains("cContext=ctx%221&") && !page.contains("ctx\"1") && page.contains("Device Selected: CT &lt;1&gt;<br>"));
    // Each correctiondone step in the same context applies one choice and shows the options of the
    // next step.
    page = PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "DeviceSelect", "Apply", "Device", f.device);
    assertTrue(page.contains("Device Selected: sit CT<br>") && page.contains("<option value=\"" + f.procedure + "\">sit CT head</option>"));
    // BackFromProcedure returns to the device step, so the device is chosen again before the
    // procedure.
    assertTrue(PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "BackFromProcedure", "Apply").contains("Select Device"));
    PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "DeviceSelect", "Apply", "Device", f.device);
    page = PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "ProcedureSelect", "Apply", "Procedure", f.procedure);
    assertTrue(page.contains("<option value=\"" + f.patient + "\">Sit, Anna, 1970-01-01, SITP1</option>"));
    page = PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "PatientSelect", "Apply", "Patient", f.patient);
    assertTrue(page.contains("<option value=\"" + f.referrer + "\">Sit, Doctor</option>"));
    page = PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "ReferrerSelect", "Apply", "Referrer", f.referrer);
    // The new order starts at SCHD, d at 10:00, and is expected to end 30 minutes later.
    String made = query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='sitS1' AND PATIENTID=" + f.patient + " AND DEVPROCID=" + f.devproc
        + " AND ORDERSTART='" + d + "_100000' AND ORDEREND='" + d + "_103000'");
    assertTrue(page, page.contains("<p>Order " + made + " of the study sitS1.</p>\n<a href=\"/qc/back.jsp\">"));
    assertEquals(f.referrer, query("SELECT REFERRERID FROM SchedulerOrderReferrer WHERE ORDERID=" + made));
    // The study gets the order number, and its patient name and id are replaced by the chosen
    // patient's: SITT^ANNA and SITP9 become Sit^Anna and SITP1.
    assertEquals(made + " Sit^Anna SITP1", query("SELECT CONCAT_WS(' ',ORDERNO,PNAME,PID) FROM Dcstudy WHERE STYIUID='1.2.999.77.1'"));

    String first = f.order("sitA", -40, d + "_110000", d + "_113000");
    String other = f.order("sitB", -40, d + "_140000", d + "_143000");
    // Without cIgnoreWarns the page offers to check in despite the warnings, and CHECKSTATE stays
    // -100.
    page = PageCall.call(USER, "/scheduler/orders.jsp", "cOp", "CheckIn", "c0ZID", first, "cBack", "/x.jsp");
    assertTrue(page.contains("Check in despite the warnings") && "-100".equals(order(first, "CHECKSTATE")));
    // With the warnings passed, first is checked in. The page lists the patient's other order sitB
    // with a MultiCheckIn link whose cBack is URL-encoded, and the back link has its &
    // HTML-encoded.
    page = PageCall.call(USER, "/scheduler/orders.jsp", "cOp", "CheckIn", "c0ZID", first, "cBack", "/x.jsp?a=1&b=2", "cIgnoreWarns", "true");
    assertTrue(page, page.contains("<b>Accession No.:</b> sitB <b>Procedure:</b> sit CT head<br>")
        && page.contains("href=\"orders.jsp?cOp=MultiCheckIn&cBack=%2Fx.jsp%3Fa%3D1%26b%3D2&c0ZID=" + other + "\"")
        && page.contains("<a href=\"/x.jsp?a=1&amp;b=2\">"));
    assertEquals("-30 -30", query("SELECT CONCAT(STATE,' ',CHECKSTATE) FROM SchedulerOrder WHERE ORDERID=" + first));
    // The other order is checked in the same way, so two CheckIn rows are logged for the user.
    PageCall.call(USER, "/scheduler/orders.jsp", "cOp", "MultiCheckIn", "c0ZID", other, "cBack", "/x.jsp", "cIgnoreWarns", "true");
    assertEquals("-30 -30", query("SELECT CONCAT(STATE,' ',CHECKSTATE) FROM SchedulerOrder WHERE ORDERID=" + other));
    assertEquals("2", query("SELECT COUNT(*) FROM SchedulerLog WHERE LOGACTION='CheckIn' AND LOGUSER='" + USER + "'"));

    // an order without a start is not checked in, and there is no warning to pass
    String waiting = f.order("sitW", -80, null, null);
    // An order with no start is refused as not scheduled, with no warning offered, and state -80
    // and CHECKSTATE -100 stay.
    page = PageCall.call(USER, "/scheduler/orders.jsp", "cOp", "CheckIn", "c0ZID", waiting, "cBack", "/x.jsp");
    assertTrue(page, page.contains("Order sitW is not scheduled") && !page.contains("Check in despite the warnings"));
    assertEquals("-80 -100", query("SELECT CONCAT(STATE,' ',CHECKSTATE) FROM SchedulerOrder WHERE ORDERID=" + waiting));
  }

  /** The rest of a table in the value selector popup, and a new patient from the correction's patient step. */
  @Test
  public void correctionPopupAndNewPatient() throws Exception
  {
    sql("INSERT INTO Dcstudy (STYIUID,ACCNO,PNAME,PID,MAINST) VALUES ('1.2.999.77.2','sitS2','Sitz^Zoe','SITP7',0)");
    // Station ZZZ matches no device, so the device list does not offer f.device and it is picked
    // through the popup.
    String page = PageCall.call(USER, "/scheduler/correction.jsp", "ACCN", "sitS2", "PANM", "Sitz^Zoe", "PAID", "SITP7", "STNM", "ZZZ",
        "cBack", "/qc/back.jsp");
    Matcher m = Pattern.compile("cContext=([A-Za-z0-9_]+)&").matcher(page);
    assertTrue(m.find() && !page.contains("<option value=\"" + f.device + "\">"));
    String context = m.group(1);
    // The popup row calls back to the opener with the device id and its label; 'xxx' is the field
    // name as the page gives it.
    assertTrue(popup(page).contains("onclick=\"opener.applySelectedValue('xxx', '" + f.device + "', 'sit CT, SITCT, CT'); window.close();\""));
    // A procedure on no device, which the procedure popup must leave out once a device is chosen.
    sql("INSERT INTO SchedulerProcedure (PROCNAME) VALUES ('sit MR knee')"); // on no device
    page = popup(PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "DeviceSelect", "Apply", "Device", f.device));
    assertTrue(page.contains("applySelectedValue('xxx', '" + f.procedure + "', 'sit CT head") && !page.contains("sit MR knee"));
    assertTrue(page.contains("<input type=hidden name=qf_0DID value=\"" + f.device + "\">")); // the popup's own filter form keeps it
    page = PageCall.call(USER, "/scheduler/correctiondone.jsp", "cContext", context, "ProcedureSelect", "Apply", "Procedure", f.procedure);
    // Without right p the patient step has no link to add a patient.
    assertFalse(page.contains("/scheduler/patients.jsp")); // the user lacks right p
    sql("UPDATE Access SET RIGHTS='sop' WHERE ID='" + USER + "'");
    page = PageCall.call(USER, "/scheduler/correction.jsp", "cOp", "Patient", "cContext", context);
    // back is the patient step's URL. In the link it is URL-encoded, while the & between
    // parameters is HTML-encoded.
    String back = "/scheduler/correction.jsp?cOp=Patient&cContext=" + context;
    assertTrue(page.contains("href=\"/scheduler/patients.jsp?cOp=NewCorrection&amp;cContext=" + context + "&amp;cBack=" + Helper.URLEncode(back)));

    String name = "SchedulerPatient::0NAM";
    // An empty name fails validation, and the form comes back with the field.
    page = PageCall.call(USER, "/scheduler/patients.jsp", "cOp", "NewCorrection", "cContext", context, "cBack", back, "cSave", "Save", name, "");
    assertTrue(page.contains("<li>Patient name must be filled.</li>") && page.contains("name=\"" + name + "\""));
    // A valid save creates the patient and sends the browser back with location.replace and back
    // as a JSON string.
    page = PageCall.call(USER, "/scheduler/patients.jsp", "cOp", "NewCorrection", "cContext", context, "cBack", back, "cSave", "Save", name,
        "Sit^Zoe", "SchedulerPatient::0BDT", "19900101", "SchedulerPatient::0UPI", "SITP7");
    String patient = query("SELECT PATIENTID FROM SchedulerPatient WHERE PATNAME='Sit^Zoe' AND PACSPATID='SITP7'");
    assertTrue(page, patient != null && page.contains("location.replace(" + JSHelper.toJSON(back) + ")"));
    page = PageCall.call(USER, "/scheduler/correction.jsp", "cOp", "Patient", "cContext", context);
    assertTrue(page.contains("<option value=\"" + patient + "\">Sit, Zoe, 1990-01-01, SITP7</option>"));
    // With p removed again, the new-patient page refuses.
    sql("UPDATE Access SET RIGHTS='so' WHERE ID='" + USER + "'");
    assertTrue(PageCall.call(USER, "/scheduler/patients.jsp", "cOp", "NewCorrection", "cBack", back).contains("You may not add patients here."));
  }

  /** The page of the correction page's "..." button (the URL that IMpopup opens). */
  private static String popup(String page) throws Exception
  {
    // Captures the query string inside IMpopup('...') up to the closing quote.
    Matcher m = Pattern.compile("IMpopup\\('/scheduler/valueSelectorPopupTable.jsp\\?([^']*)'").matcher(page);
    assertTrue(page, m.find());
    List<String> params = new ArrayList<String>();
    // Parameters are split at the HTML-encoded &amp; and each at its first =. Names and values are
    // passed as they appear, without URL-decoding.
    for (String param : m.group(1).split("&amp;")) params.addAll(Arrays.asList(param.split("=", 2)));
    return PageCall.call(USER, "/scheduler/valueSelectorPopupTable.jsp", params.toArray(new String[0]));
  }
}
