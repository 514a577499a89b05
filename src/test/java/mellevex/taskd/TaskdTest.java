/*
 * Tests the task daemon Taskd once as a separate Java process and otherwise through its static
 * methods and fields in this process. Tasks are files written into the new folder under names
 * TaskObject encodes. Each runOnce turn loads them, moves them through the scheduled, running,
 * retry and failed queues, and runs scripts off the test thread, so tests poll with waitFor.
 * Record is the script: it logs each run and cleanup in RUNS and can hold a resource, fail, sleep
 * or wait on HOLD. clear runs before and after each test, releasing held tasks, draining running
 * ones and emptying the tables and folders.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import mellevex.types.enumeration.IMTypequ;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The task daemon: run as the README runs it, then its rules in this process, one turn (runOnce) at a
 * time, on the queue folders of the tests (TASKD_VAR, set by the pom for the tests).
 */
public class TaskdTest
{
  /**
   * A task script for the tests. Options: -n name, -r resource, -d duplicate id, -p duplicate priority,
   * -s property 1PST, -f fail while the retry count is below this, -z seconds to run, -w wait for HOLD.
   */
  public static class Record extends IMScript
  {
    /**
     * Synchronized because scripts run off the test thread; entries read "name retry" for a run
     * and "cleanup name" for a cleanup.
     */
    static final List<String> RUNS = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A latch already at zero lets -w tasks pass; tests that hold a task put in a count of one and
     * count it down themselves.
     */
    static CountDownLatch HOLD = new CountDownLatch(0);

    private Properties props(String[] args)
    {
      Properties p = new Properties();
      parseArguments(args, p);
      return p;
    }

    protected List<String> getResources(Properties p)
    {
      // A task with -r holds that one resource; without it the task holds none and can run beside
      // tasks of any resource.
      return p.getProperty("r") == null ? new ArrayList<String>() : Arrays.asList(p.getProperty("r"));
    }

    public TaskDuplicate getDuplicateID(String[] args)
    {
      Properties p = props(args);
      // The duplicate id from -d (empty when absent) with its priority from -p (0 when absent).
      return new TaskDuplicate(p.getProperty("d", ""), Integer.parseInt(p.getProperty("p", "0")));
    }

    public String getProperty(String name, String[] args)
    {
      // Only 1PST has a value, taken from -s, and the listing filters on it.
      return "1PST".equals(name) ? props(args).getProperty("s", "") : "";
    }

    public void cleanup(String[] args)
    {
      // Logged for a task absorbed as a duplicate and for one that failed for good, as the runs
      // checked below show.
      RUNS.add("cleanup " + props(args).getProperty("n"));
    }

    protected int runCommand(Properties p, int retry, IMScriptContext ctx)
    {
      RUNS.add(p.getProperty("n") + " " + retry);
      try {
        // -w blocks on HOLD; an interrupt ends the run with 1, a failure.
        if (p.getProperty("w") != null) HOLD.await();
        Thread.sleep(1000L * Integer.parseInt(p.getProperty("z", "0")));
      } catch (InterruptedException ex) {
        return 1;
      }
      // Fails with 1 while the retry count is below -f; with -f 1, retry 0 fails and retry 1
      // succeeds.
      return retry < Integer.parseInt(p.getProperty("f", "0")) ? 1 : 0;
    }
  }

  /**
   * Commands start with this class name so the daemon loads Record as the script.
   */
  private static final String RECORD = Record.class.getName();

  @BeforeClass
  public static void ownQueues()
  {
    // clear deletes every file in the queue folders, so the tests run only against the test
    // folders.
    assertTrue("the tests clear their queue folders: " + Taskd.VARDIR, Taskd.VARDIR.endsWith("taskd-test"));
  }

  @Before
  @After
  public void clear()
  {
    reset();
    // Releases any task still waiting on HOLD so the drain below can end.
    Record.HOLD.countDown();
    // Turns run until nothing is running, so no task writes RUNS after it is cleared.
    waitFor(() -> { Taskd.runOnce(); return Taskd.m_running.isEmpty(); });
    reset();
    Record.RUNS.clear();
    // Restores the retry delay and limit that some tests lower.
    Taskd.m_retrySeconds = 60;
    Taskd.m_maxRetries = 10;
  }

  private static void reset()
  {
    Taskd.m_scheduledTrees.clear();
    Taskd.m_retryTree.clear();
    Taskd.m_duplicateMap.clear();
    Taskd.m_jobTable.clear();
    Taskd.m_subjobTable.clear();
    for (String dir : new String[] { Taskd.NEWDIR, Taskd.SCHEDULEDDIR, Taskd.RETRYDIR, Taskd.RUNNINGDIR, Taskd.FAILEDDIR,
        Taskd.REQUESTDIR }) {
      new File(dir).mkdirs();
      // Each queue folder is made if absent, then emptied.
      for (File f : new File(dir).listFiles()) f.delete();
    }
  }

  @Test
  public void daemonRunsQueuedTasks() throws Exception
  {
    // The child JVM needs the MariaDB driver's jar, found from where the loaded Driver class came
    // from.
    String driver = new File(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String cp = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + driver;
    String java = System.getProperty("java.home") + "/bin/java";
    // The daemon's output and errors go to daemon.out in VARDIR.
    Process daemon = new ProcessBuilder(java, "-cp", cp, "mellevex.taskd.Taskd").redirectErrorStream(true)
        .redirectOutput(new File(Taskd.VARDIR, "daemon.out")).start();
    try {
      IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("tkduser", "Tkd job"));
      // The slow task holds System.DB for three seconds, long enough for a listing to see the
      // second task wait.
      assertTrue(ctx.createChildTask("TKDTEST", RECORD + " -n slow -r System.DB -z 3", "class"));
      assertTrue(ctx.createChildTask("TKDTEST", "cases.SqlTables TkdNoSuchTable", "class"));
      // while the slow task holds System.DB, cases.SqlTables waits for it
      String[] listing = new String[1];
      waitFor(() -> {
        // Each poll runs Taskd -list in another JVM and keeps its output for the assertions.
        listing[0] = run(java, "-cp", cp, "mellevex.taskd.Taskd", "-list", "fields=1QUE,1SCN,1RES,1JNA,1USE,1SID");
        return listing[0].contains("running\t" + RECORD) && listing[0].contains("scheduled\tcases.SqlTables");
      });
      assertTrue(listing[0], listing[0].startsWith("#Columns=1QUE\t1SCN\t1RES\t1JNA\t1USE\t1SID\n#Table=\n"));
      assertTrue(listing[0], listing[0].contains("running\t" + RECORD + "\tSystem.DB\tTkd job\ttkduser\t0\n"));
      // The scheduled row's last column is matched as digits and underscores, not as a fixed
      // value.
      assertTrue(listing[0], listing[0].matches("(?s).*\nscheduled\tcases.SqlTables\tSystem.DB\tTkd job\ttkduser\t[0-9_]+\n.*"));
      // both ran to success: their files are gone
      waitFor(() -> new File(Taskd.SCHEDULEDDIR).list().length + new File(Taskd.RUNNINGDIR).list().length == 0);
      // Neither task went to retry or failed.
      assertEquals(0, new File(Taskd.RETRYDIR).list().length + new File(Taskd.FAILEDDIR).list().length);
    } finally {
      // Stops the daemon even when an assertion fails, and waits for it to exit.
      daemon.destroy();
      daemon.waitFor();
    }
  }

  @Test
  public void taskFileNamesRoundTripAndBadFilesAreRefused() throws Throwable
  {
    TaskObject t = new TaskObject(null, 7, "20240102030405", "sh", "J1", "42", -3, "20240102030405_9", 2);
    String name = t.generateFileName();
    // Priority 7 is padded to four digits, the last argument 2 follows the date after an
    // underscore, J, S and T carry the job, subjob and task ids, -3 is written as -003 after R,
    // and the type sh is the extension.
    assertEquals("0007.20240102030405_2.J1.S42.T20240102030405_9.R-003.sh", name);
    assertEquals(name, Taskd.createTaskObject(name).generateFileName());
    // Each bad name breaks one rule: an unknown extension, a date one digit short, a job id with
    // an extra dot, a subjob part without S, a priority that is no number.
    for (String bad : new String[] { "0050.20240102030405.J1.S0.T1.R0000.exe", "0050.2024010203040.J1.S0.T1.R0000.class",
        "0050.20240102030405.J.1.S0.T1.R0000.class", "0050.20240102030405.J1.0.T1.R0000.class", "x.20240102030405.J1.S0.T1.R0000.sh" }) {
      assertNull(bad, Taskd.createTaskObject(bad));
    }

    // a child task's file as IMScriptContext writes it, read back as the daemon reads it
    IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo("tkduser", "Tkd job"));
    assertTrue(ctx.createChildTask("TKDTEST", RECORD + " -n \"a b\"\n", "class", "Tkd title"));
    assertTrue(ctx.createChildTask("CALLBACK_HOOK", RECORD + " -n second", "class"));
    String[] files = new File(Taskd.NEWDIR).list();
    Arrays.sort(files);
    // The CALLBACK_HOOK task's name starts with 0040, so the sorted names are told apart by that
    // prefix.
    TaskObject first = Taskd.createTaskObject(files[0].startsWith("0040") ? files[1] : files[0]);
    TaskObject second = Taskd.createTaskObject(files[0].startsWith("0040") ? files[0] : files[1]);
    first.generateDataFromFile(Taskd.NEWDIR);
    // The command's trailing newline is not kept.
    assertEquals(RECORD + " -n \"a b\"", first.getCommand());
    assertEquals("{1JNA=Tkd title, 1USE=tkduser}", new java.util.TreeMap<Object, Object>(first.getJobInfo()).toString());
    assertEquals(50, first.getBasePriority());
    assertEquals(TaskObject.SUBJOBID_ZERO, first.getSubjobID());
    assertEquals(40, second.getBasePriority());
    assertEquals(first.getJobID(), second.getJobID());
    assertEquals(second.getTaskID(), second.getSubjobID());

    // a bad name and an unknown script class are refused, logged and not run
    Helper.writeTextFile(Taskd.NEWDIR + "/tkd-bad-name.class", RECORD + " -n bad\n");
    Helper.writeTextFile(Taskd.NEWDIR + "/0050.20240102030405.J2.S0.T20240102030405_1.R0000.class", "no.such.TkdScript\n");
    // The file with a bad name and the one naming an unknown class go to the failed folder, and
    // the two good files are scheduled.
    Taskd.loadDir(Taskd.NEWDIR);
    assertEquals(Arrays.asList("0050.20240102030405.J2.S0.T20240102030405_1.R0000.class", "tkd-bad-name.class"),
        sorted(new File(Taskd.FAILEDDIR).list()));
    assertEquals(2, Taskd.getQueue(IMTypequ.SCHEDULED).size());
    waitFor(() -> { Taskd.runOnce(); return Record.RUNS.size() == 2; });
    assertEquals(Arrays.asList("a b 0", "second 0"), sorted(Record.RUNS.toArray(new String[0])));
  }

  @Test
  public void tasksOfOneResourceRunByPriorityThenDate() throws Exception
  {
    // The Tkd.R tasks run one at a time, priority 20 before 60, and of the two 20s the earlier
    // date first.
    queue(60, "20240101000000", "J1", RECORD + " -n low -r Tkd.R");
    queue(20, "20240101000002", "J2", RECORD + " -n later -r Tkd.R");
    queue(20, "20240101000001", "J3", RECORD + " -n earlier -r Tkd.R");
    queue(90, "20240101000000", "J4", RECORD + " -n free");
    waitFor(() -> { Taskd.runOnce(); return Record.RUNS.size() == 4; });
    List<String> runs = new ArrayList<String>(Record.RUNS);
    runs.remove("free 0"); // it holds no resource: it runs beside them
    assertEquals(Arrays.asList("earlier 0", "later 0", "low 0"), runs);
  }

  @Test
  public void firstRunAbsorbsDuplicatesOfLowerOrEqualDuplicatePriority() throws Exception
  {
    // The held task keeps Tkd.R busy, so the six duplicates all wait in the scheduled queue
    // together.
    Record.HOLD = new CountDownLatch(1);
    queue(10, "20240101000000", "J0", RECORD + " -n hold -r Tkd.R -w");
    Taskd.runOnce();
    queue(10, "20240101000000", "J1", RECORD + " -n a -r Tkd.R -d x -p 5");
    queue(20, "20240101000000", "J2", RECORD + " -n b -r Tkd.R -d x -p 5");
    queue(30, "20240101000000", "J3", RECORD + " -n c -r Tkd.R -d y -p 1");
    queue(40, "20240101000000", "J4", RECORD + " -n d -r Tkd.R -d y -p 2");
    queue(50, "20240101000000", "J5", RECORD + " -n e -r Tkd.R -d z -p 5 -f 1");
    queue(60, "20240101000000", "J6", RECORD + " -n f -r Tkd.R -d z -p 5");
    // One turn loads the six while hold still runs.
    Taskd.runOnce();
    Record.HOLD.countDown();
    waitFor(() -> { Taskd.runOnce(); return Taskd.m_running.isEmpty() && Taskd.getQueue(IMTypequ.SCHEDULED).isEmpty(); });
    // a absorbs b; c (duplicate priority 1) cannot absorb d (2); e absorbs f but fails: f goes back, runs and
    // absorbs e from the retry queue
    assertEquals(Arrays.asList("hold 0", "a 0", "cleanup b", "c 0", "d 0", "e 0", "f 0", "cleanup e"), Record.RUNS);
    assertEquals(0, new File(Taskd.SCHEDULEDDIR).list().length + new File(Taskd.RETRYDIR).list().length);
    assertTrue(Taskd.m_duplicateMap.isEmpty() && Taskd.m_jobTable.isEmpty() && Taskd.m_subjobTable.isEmpty());
  }

  @Test
  public void failedTaskWaitsForItsRetryTimeThenFailsForGood() throws Exception
  {
    // A 2-second delay with at most 2 retries: never runs at retries 0, 1 and 2 and then fails for
    // good, while once succeeds at retry 1.
    Taskd.m_retrySeconds = 2;
    Taskd.m_maxRetries = 2;
    queue(50, "20240101000000", "J1", RECORD + " -n once -f 1");
    queue(50, "20240101000000", "J2", RECORD + " -n never -f 9");
    waitFor(() -> { Taskd.runOnce(); return Taskd.m_retryTree.size() == 2; });
    // named with their retry count and their retry time, which is to come: they do not run yet
    String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    for (String name : new File(Taskd.RETRYDIR).list()) {
      assertTrue(name, name.matches("0050\\.[0-9]{14}_1\\.J[12]\\.S0\\..*") && name.substring(5, 19).compareTo(now) > 0);
    }
    // A turn straight away starts nothing new, because both retry times are still ahead.
    Taskd.runOnce();
    assertEquals(2, Record.RUNS.size());
    waitFor(() -> { Taskd.runOnce(); return Record.RUNS.size() == 6 && Taskd.m_running.isEmpty(); });
    assertEquals(Arrays.asList("cleanup never", "never 0", "never 1", "never 2", "once 0", "once 1"),
        sorted(Record.RUNS.toArray(new String[0])));
    List<String> failed = sorted(new File(Taskd.FAILEDDIR).list());
    assertEquals(1, failed.size());
    // The failed file carries retry count 2 after its date.
    assertTrue(failed.get(0), failed.get(0).matches("0050\\.[0-9]{14}_2\\.J2\\..*"));
    assertEquals(0, new File(Taskd.RETRYDIR).list().length);
  }

  @Test
  public void listingShowsQueuesAggregatesAndFilters() throws Throwable
  {
    Record.HOLD = new CountDownLatch(1);
    // run holds Tkd.R and waits on HOLD; wait queues behind it in the same job; fail holds no
    // resource and goes to retry.
    queue(10, "20240101000000", "J1", RECORD + " -n run -r Tkd.R -s urgent -w");
    queue(20, "20240101000000", "J1", RECORD + " -n wait -r Tkd.R -s later");
    queue(30, "20240101000000", "J2", RECORD + " -n fail -s normal -f 1");
    waitFor(() -> { Taskd.runOnce(); return Taskd.m_retryTree.size() == 1; });
    Properties request = new Properties();
    request.setProperty("fields", "1QUE,1JID,1PRI,1RET,1RTI,1TRT,1TNO");
    String listing = Taskd.getListing(request);
    String[] lines = listing.split("\n");
    // Header, table start, three rows and the table end.
    assertEquals(listing, 6, lines.length);
    assertEquals("#Columns=1QUE\t1JID\t1PRI\t1RET\t1RTI\t1TRT\t1TNO", lines[0]);
    // Empty fields stay as tabs, so each row has all seven columns.
    assertEquals("scheduled\tJ1\t20\t0\t\t\t", lines[2]);
    assertTrue(lines[3], lines[3].matches("running\tJ1\t10\t0\t\t[0-9]+\t"));
    assertTrue(lines[4], lines[4].matches("retry\tJ2\t30\t1\t[0-9]{8}_[0-9]{6}\t\t"));
    assertEquals("#Tableend", lines[5]);

    // At level Job there is one row per job: its queues joined with "; " and, under 1TNO, its
    // count of tasks.
    request.setProperty("level", "Job");
    request.setProperty("fields", "1JID,1QUE,1TNO,1RET");
    assertEquals("J1\trunning; scheduled\t2\t\nJ2\tretry\t1\t\n", body(Taskd.getListing(request)));

    request.remove("level");
    request.setProperty("fields", "1PST");
    // A trailing * matches a prefix, a:m a range that takes later but not normal or urgent, !
    // negates and ; lists alternatives; rows keep listing order, not filter order.
    for (String[] f : new String[][] { { "urg*", "urgent" }, { "a:m", "later" }, { "!urgent", "later\nnormal" },
        { "normal;urgent", "urgent\nnormal" } }) {
      request.setProperty("1PST", f[0]);
      assertEquals(f[0], f[1] + "\n", body(Taskd.getListing(request)));
    }
  }

  /** Writes a task file into the new folder as a program would. */
  private static void queue(int priority, String dateTime, String jobID, String command)
  {
    // The task id is the date with a counter from Helper appended.
    String taskID = dateTime + "_" + Helper.getCounter();
    // Subjob "0", both counts 0 and type class, so the daemon loads the command as a Java class.
    String name = new TaskObject(null, priority, dateTime, "class", jobID, "0", 0, taskID, 0).generateFileName();
    Helper.writeTextFile(Taskd.NEWDIR + "/" + name, command + "\n");
  }

  private static String body(String listing)
  {
    // The rows between "#Table=\n", eight characters long, and "#Tableend".
    return listing.substring(listing.indexOf("#Table=\n") + 8, listing.indexOf("#Tableend"));
  }

  private static List<String> sorted(String[] a)
  {
    // Sorts the array in place before wrapping it.
    Arrays.sort(a);
    return Arrays.asList(a);
  }

  private static void waitFor(BooleanSupplier done)
  {
    // Polls every 50 ms for up to 20 seconds and then fails the test with "timed out".
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  private static String run(String... cmd)
  {
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // All output is read before waitFor, so the child cannot stall on a full pipe.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      p.waitFor();
      return out;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
