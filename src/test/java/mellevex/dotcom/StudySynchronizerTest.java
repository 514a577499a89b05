package mellevex.dotcom;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolboxTest;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A child server (CONF/self.rec: Parent, ParentDbOnly=yes) sends the rows of a study's dirty objects to the
 * parent stand-in (stubs/dotcom/parent.py on the tests' HTTP_PORT), directly and as a task that the task daemon runs;
 * a parent that refuses leaves the objects dirty.
 */
public class StudySynchronizerTest
{
  static final String SELF = IMEnvBase.getEnv("CONF") + "/self.rec";
  /** The installation's own self.rec, given back after the test. */
  static final String SAVED = Helper.readTextFile(SELF);
  static final String STUDY = "1.992.1";
  static final File STORE = new File("target/zss-parent");
  Process m_parent;

  @Before
  public void childWithParent() throws Exception
  {
    // Clears leftovers of an aborted earlier run before seeding.
    removeAll();
    Helper.writeTextFile(SELF, "Parent=zssparent\nParentDbOnly=yes\n");
    sql("INSERT INTO Target (ID,HOST,PORT,TYPE) VALUES ('zssparent','127.0.0.1',104,'C')");
    sql("INSERT INTO Dcstudy (STYIUID,SRCSTUDY,PNAME,PID,FOLDER) VALUES ('" + STUDY + "','" + STUDY + "','O''Brien^Pat','zss-P1','zssfolder')");
    for (String n : new String[] { "1", "2", "3" }) {
      // Sizes come from the loop value, giving 100, 200 and 300; only .2 starts clean.
      sql("INSERT INTO Dcobject (STYIUID,SOPIUID,FNAME,SERIUID,SIZE,DIRTY) VALUES ('" + STUDY + "','" + STUDY + "." + n + "','" + STUDY
          + "." + n + "','" + STUDY + ".9'," + n + "00," + (n.equals("2") ? 0 : 1) + ")");
    }
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID,INTSOPIUID,ISTATUS) VALUES ('" + STUDY + "','" + STUDY + "','" + STUDY + ".3','"
        + STUDY + ".3.1','APPROVED')");
  }

  @After
  public void removeAll() throws Exception
  {
    if (m_parent != null) {
      m_parent.destroy();
      m_parent.waitFor();
    }
    Helper.writeTextFile(SELF, SAVED);
    sql("DELETE FROM Target WHERE ID='zssparent'");
    for (String table : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + table + " WHERE STYIUID='" + STUDY + "'");
    StudyToolboxTest.deleteTree(STORE);
    for (File f : queued()) f.delete();
  }

  /** Starts the parent stand-in on the tests' HTTP_PORT. */
  void parent(String... options) throws Exception
  {
    String port = IMEnvBase.getEnv("HTTP_PORT");
    String[] cmd = { "python3", "stubs/dotcom/parent.py", "--port", port, "--store", STORE.getPath() };
    cmd = Arrays.copyOf(cmd, cmd.length + options.length);
    // Extra options go after the six fixed arguments; for example, --refuse becomes the seventh.
    System.arraycopy(options, 0, cmd, 6, options.length);
    m_parent = new ProcessBuilder(cmd).inheritIO().start();
    for (int i = 0; i < 50; i++) {
      try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
        return;
      } catch (java.io.IOException ex) {
        Thread.sleep(100);
      }
    }
    fail("the parent stand-in did not start");
  }

  /** The syncs the parent stored, in order. */
  static String[] stored()
  {
    String[] files = new File(STORE, STUDY).list();
    if (files == null) return new String[0];
    // Sorted by file name, which the tests take as the order the syncs arrived in; a missing study
    // folder means nothing was stored.
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++) files[i] = Helper.readTextFile(STORE + "/" + STUDY + "/" + files[i]);
    return files;
  }

  static File[] queued()
  {
    // Only task files whose text names StudySynchronizerTask count, so other queued tasks are
    // ignored; listFiles gives null when the queue folder is missing.
    File[] f = new File(IMEnvBase.getEnv("TASKD_VAR") + "/new").listFiles((d, name) -> name.endsWith(".class")
        && Helper.readTextFile(d + "/" + name).contains("StudySynchronizerTask"));
    return f == null ? new File[0] : f;
  }

  static String dirty() throws Exception
  {
    // GROUP_CONCAT over no rows yields NULL, so null means no object of the study is dirty.
    return query("SELECT GROUP_CONCAT(SOPIUID ORDER BY SOPIUID) FROM Dcobject WHERE STYIUID='" + STUDY + "' AND DIRTY=1");
  }

  @Test
  public void dirtyObjectsGoToTheParentDirectlyAndAsATask() throws Exception
  {
    parent();
    StudySynchronizer.runTask(null, STUDY, false);
    String[] syncs = stored();
    assertEquals(1, syncs.length);
    String s = syncs[0].replaceAll("\\s+", " ");
    assertTrue(s, s.startsWith("{ \"study\": \"" + STUDY + "\", \"forced\": false, \"numSources\": null, \"autoRetrieve\": false,"));
    assertTrue(s, s.contains("\"table\": \"Dcstudy\", \"uniqAttr\": \"FOLDER\", \"uniqValues\": [ \"zssfolder\" ], \"rows\": [ { \"STYIUID\": \""
        + STUDY + "\", \"SRCSTUDY\": \"" + STUDY + "\", \"PNAME\": \"O'Brien^Pat\", \"PID\": \"zss-P1\""));
    // Only the dirty objects .1 and .3 are sent, not .2.
    assertTrue(s, s.contains("\"table\": \"Dcobject\", \"uniqAttr\": \"FNAME\", \"uniqValues\": [ \"" + STUDY + ".1\", \"" + STUDY + ".3\" ]"));
    // The sent row still carries DIRTY 1; the flag is cleared in the database by the time runTask
    // returns.
    assertTrue(s, s.contains("\"SIZE\": \"300\", \"FNAME\": \"" + STUDY + ".3\", \"DIRTY\": \"1\""));
    assertTrue(s, s.contains("\"table\": \"Dcreport\", \"uniqAttr\": \"SOPIUID\", \"uniqValues\": [ \"" + STUDY + ".3\" ]"));
    assertEquals(null, dirty());

    // nothing dirty: nothing sent; then one object dirty, sent by the task daemon
    StudySynchronizer.runTask(null, STUDY, false);
    assertEquals(1, stored().length);
    sql("UPDATE Dcobject SET DIRTY=1 WHERE SOPIUID='" + STUDY + ".2'");
    // startTask only queues: the task file's first line names the task class with -s and the
    // study.
    StudySynchronizer.startTask(null, STUDY, false);
    assertEquals(1, queued().length);
    assertTrue(Helper.readTextFile(queued()[0].getPath()).startsWith("dotcom.StudySynchronizerTask -s\"" + STUDY + "\"\n"));
    // The daemon runs as its own JVM. Its class path is target/classes plus the jar holding the
    // MariaDB driver class, found through that class's code source, and its output goes to
    // target/zss-daemon.out.
    String driver = new File(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes" + File.pathSeparator + driver,
        "mellevex.taskd.Taskd").redirectErrorStream(true).redirectOutput(new File("target/zss-daemon.out")).start();
    try {
      // Waits up to 100 times 100 ms, about ten seconds, for the second sync; the finally block
      // kills the daemon whatever happens.
      for (int i = 0; i < 100 && stored().length < 2; i++) Thread.sleep(100);
    } finally {
      daemon.destroy();
      daemon.waitFor();
    }
    syncs = stored();
    assertEquals(2, syncs.length);
    s = syncs[1].replaceAll("\\s+", " ");
    assertTrue(s, s.contains("\"table\": \"Dcobject\", \"uniqAttr\": \"FNAME\", \"uniqValues\": [ \"" + STUDY + ".2\" ]"));
    // The report belongs to .3, which is clean now, so the Dcreport part goes out empty.
    assertTrue(s, s.contains("\"table\": \"Dcreport\", \"uniqAttr\": \"SOPIUID\", \"uniqValues\": [], \"rows\": []"));
    assertEquals(null, dirty());
  }

  @Test
  public void aRefusingParentLeavesTheObjectsDirty() throws Exception
  {
    parent("--refuse");
    try {
      StudySynchronizer.syncQuery("zssparent", STUDY, false, false, null);
      fail("the refused sync passed");
    } catch (IMException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Service Unavailable"));
    }
    assertEquals(STUDY + ".1," + STUDY + ".3", dirty());
    // run now, else queued: the refused forced sync leaves every object dirty and waits in the task queue
    StudySynchronizer.runTask(null, STUDY, true);
    // Object .2 was clean before, so the forced run marks it dirty too.
    assertEquals(STUDY + ".1," + STUDY + ".2," + STUDY + ".3", dirty());
    assertEquals(1, queued().length);
    // The queued task carries -f for the forced run.
    assertTrue(Helper.readTextFile(queued()[0].getPath()).startsWith("dotcom.StudySynchronizerTask -f -s\"" + STUDY + "\"\n"));
    assertEquals(0, stored().length);
  }
}
