package mellevex.archive;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static mellevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import mellevex.TestSupport;
import mellevex.dicom.DicomParser;
import mellevex.dicom.RegisterDicomFileTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolboxTest;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The objects of registered studies are archived by archive.ArchivePut tasks of the task daemon, compressed
 * (JPEG lossless): the archive row, the files and .info/insert.sql on the archive's medium, the storage commitment to
 * the device that sent the image (the stgcmt peer); a study outside the archive filter is parked; a PbR whose edits
 * changed has them written into the archived objects (archive.ApplyChanges). Then the rules: a study's archive folder
 * and its insert.sql.
 */
public class ArchiveTest
{
  /**
   * Both studies lie under the prefix 1.982. that removeAll deletes, together with the other
   * studies of this class.
   */
  static final String A = "1.982.1", B = "1.982.2";
  static final String FILTER = IMEnvBase.getEnv("USERS_DATA") + "/@system/filters/.archive.rec";
  /** The installation's own archive settings and filter, given back after the test. */
  static final String SAVED_CFG = Helper.readTextFile(IMEnv.ARCHIVE_CONF), SAVED_FILTER = Helper.readTextFile(FILTER);
  static final File MEDIUM = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/zr2disk");
  static final File PARKED = new File("target/zr2-noarchive").getAbsoluteFile();
  static final File COMMITS = new File("target/zr2-commitments.log");
  Process m_peer;

  @Before
  public void archive() throws Exception
  {
    removeAll();
    // removeAll runs first so that leftovers of an aborted run are gone. Then: the medium zr2disk,
    // B's parking folder, lossless compression, and a filter that admits only CT.
    Helper.writeTextFile(IMEnv.ARCHIVE_CONF, "MountPoint=zr2disk\nArchiveTempDir=" + PARKED + "\nCompressionMode=JPEGLossless\n");
    MEDIUM.mkdirs();
    Helper.writeTextFile(FILTER, "Filter_MODY=CT\n");
  }

  @After
  public void removeAll() throws Exception
  {
    // The peer is stopped and waited for so that port 11114 is free again for the next test.
    if (m_peer != null) {
      m_peer.destroy();
      m_peer.waitFor();
    }
    // Restores the settings that were read when the class loaded, before any test had written
    // them.
    Helper.writeTextFile(IMEnv.ARCHIVE_CONF, SAVED_CFG);
    Helper.writeTextFile(FILTER, SAVED_FILTER);
    for (File f : new File[] { MEDIUM, PARKED, COMMITS }) StudyToolboxTest.deleteTree(f);
    RegisterDicomFileTest.removeStudies("1.982.");
    sql("DELETE FROM Target WHERE ID='zr2mod'");
  }

  /**
   * Null when the file does not parse.
   */
  static String value(String path, int group, int element) throws Exception
  {
    DicomParser p = new DicomParser(path);
    return p.parse() ? p.getDataset().getElementValue(group, element) : null;
  }

  @Test
  public void objectsAreArchivedByTheTaskDaemon() throws Exception
  {
    // A is CT and so inside the filter; B is MR and outside it.
    RegisterDicomFileTest.image(A, A + ".1", "CT", "20240301", "19700102");
    RegisterDicomFileTest.pbr(A, "60", "1", "Head", "Zr2^Edited");
    RegisterDicomFileTest.image(B, B + ".1", "MR", "20240301", "19700102");
    assertEquals(0, RegisterDicomFileTest.register(A, A + ".1"));
    assertEquals(0, RegisterDicomFileTest.register(A, "PbR." + A + ".3"));
    assertEquals(0, RegisterDicomFileTest.register(B, B + ".1"));
    // The device named by -H of A's image put; its AE and port are those of the stgcmt peer
    // started next.
    sql("INSERT INTO Target (ID,AE,HOST,PORT,TYPE) VALUES ('zr2mod','ZR2MOD','127.0.0.1',11114,'D')");
    m_peer = new ProcessBuilder("stubs/utils/bin/stgcmt", "peer", "--port", "11114", "--log", COMMITS.getPath()).inheritIO().start();
    // Waits until the peer accepts connections, since a commitment sent before that would find
    // nobody listening.
    assertTrue("the commitment peer did not start", waitFor(10, () -> {
      try (Socket s = new Socket("127.0.0.1", 11114)) {
        return true;
      } catch (IOException ex) {
        return false;
      }
    }));
    IMScriptContext ctx = new IMScriptContext();
    // All three puts are queued before the daemon starts.
    ctx.createChildTask("ARCHIVE_PUT", "archive.ArchivePut -s \"" + A + "\" -o \"" + A + ".1\" -H \"zr2mod\"", "class");
    ctx.createChildTask("ARCHIVE_PUT", "archive.ArchivePut -s \"" + A + "\" -o \"PbR." + A + ".3\"", "class");
    ctx.createChildTask("ARCHIVE_PUT", "archive.ArchivePut -s \"" + B + "\" -o \"" + B + ".1\"", "class");
    // kept 7 years after the study (the patient is of age): 2031-03-01, the folder YYYYMM/<last digit of the day>
    String study = MEDIUM + "/203103/1/" + A, image = study + "/" + A + ".1";
    Process daemon = TestSupport.startDaemon(new File("target/zr2-daemon.out"));
    try {
      // The result is not checked here; the assertions that follow show which of the conditions
      // failed to happen.
      waitFor(60, () -> "2".equals(query("SELECT NUMOFOBJ FROM Archive WHERE STYIUID='" + A + "'")) && COMMITS.length() > 0
          && "Zr2^Edited".equals(value(image, 0x0010, 0x0010)) && new File(PARKED, B + "/" + B + ".1").isFile());
      // ARCHST 10, two objects (the image and the PbR), MAINST 60 taken from the PbR.
      assertEquals("zr2disk/203103/1|10|2|Zr2^Pat|zr2-P1|CT|60", query("SELECT CONCAT_WS('|',ARCHDIR,ARCHST,NUMOFOBJ,PNAME,PID,MODALITY,MAINST) "
          + "FROM Archive WHERE STYIUID='" + A + "'"));
      // compressed, with the edits of the PbR
      assertEquals("1.2.840.10008.1.2.4.57", value(image, 0x0002, 0x0010));
      assertEquals("Zr2^Edited", value(image, 0x0010, 0x0010));
      assertTrue(new File(study, "PbR." + A + ".3").isFile());
      String insert = Helper.readTextFile(study + "/.info/insert.sql");
      assertTrue(insert, insert.startsWith("replace into Archive (STYIUID,") && insert.contains("'zr2disk/203103/1',10)"));
      // the commitment that the device got
      String commit = Helper.readTextFile(COMMITS.getPath());
      // Sent to the AE of the zr2mod target; the entry pairs the image's SOP class with its
      // instance UID.
      assertTrue(commit, commit.contains("\"called\": \"ZR2MOD\"") && commit.contains("[\"1.2.840.10008.5.1.4.1.1.2\", \"" + A + ".1\"]"));
      // B is outside the filter: parked, no archive row
      assertNull(query("SELECT ARCHDIR FROM Archive WHERE STYIUID='" + B + "'"));

      // the PbR's edits change: its put has them written into the archived objects
      RegisterDicomFileTest.pbr(A, "60", "1", "Head", "Zr2^Again");
      // The same put as before, now with the rewritten PbR.
      ctx.createChildTask("ARCHIVE_PUT", "archive.ArchivePut -s \"" + A + "\" -o \"PbR." + A + ".3\"", "class");
      waitFor(30, () -> "Zr2^Again".equals(value(image, 0x0010, 0x0010)));
      assertEquals("Zr2^Again", value(image, 0x0010, 0x0010));
    } finally {
      // The daemon is stopped even when an assertion fails.
      daemon.destroy();
      daemon.waitFor();
    }
  }

  @Test
  public void theArchiveFolderOfAStudyAndItsInsertSql() throws Exception
  {
    // studies that are not registered: their values come from the object; no filter
    Helper.writeTextFile(FILTER, null);
    String child = "1.982.3", undated = "1.982.4";
    RegisterDicomFileTest.image(child, child + ".1", "CT", "20240301", "20200105");
    RegisterDicomFileTest.image(undated, undated + ".1", "CT", "2024", "");
    assertEquals(0, new Archive(null, child, child + ".1", null).put());
    assertEquals(0, new Archive(null, undated, undated + ".1", null).put());
    // kept until the patient is 18 (2038-01-05), later than 7 years after the study
    assertEquals("zr2disk/203801/5|1", query("SELECT CONCAT_WS('|',ARCHDIR,NUMOFOBJ) FROM Archive WHERE STYIUID='" + child + "'"));
    // without a study date: 7 years from today
    String until = String.valueOf(Integer.parseInt(Helper.getTimeDate().substring(0, 10).replace("-", "")) + 70000);
    // Today's yyyyMMdd plus 70000 is seven years on: 20250314 gives 20320314, so the folder is
    // 203203/4.
    assertEquals("zr2disk/" + until.substring(0, 6) + "/" + until.charAt(7), query("SELECT ARCHDIR FROM Archive WHERE STYIUID='" + undated + "'"));

    // insert.sql: the archive row as one statement; rewritten only when asked
    String insert = MEDIUM + "/203801/5/" + child + "/.info/insert.sql";
    assertEquals("replace into Archive (STYIUID,PNAME,PID,PBDATE,STYDATE,STYTIME,ACCNO,STYDESCR,MODALITY,MAINST,NUMOFOBJ,ARCHDIR,ARCHST) VALUES ('"
        + child + "','Zr2^Pat','zr2-P1','20200105','20240301', NULL,'zr2-A1','Head','CT',0,1,'zr2disk/203801/5',10)", Helper.readTextFile(insert));
    // The name holds a quote, doubled in the SQL literal.
    sql("UPDATE Archive SET PNAME='O''Neil^Pat' WHERE STYIUID='" + child + "'");
    // false keeps the existing file, so the old name stays; true rewrites it with the quote
    // escaped by a backslash.
    assertTrue(Archive.createOrUpdateInsertSQLFile(child, false));
    assertTrue(Helper.readTextFile(insert).contains("'Zr2^Pat'"));
    assertTrue(Archive.createOrUpdateInsertSQLFile(child, true));
    assertTrue(Helper.readTextFile(insert).contains("'O\\'Neil^Pat'"));
    sql("UPDATE Archive SET ARCHDIR='' WHERE STYIUID='" + child + "'");
    // With an empty ARCHDIR there is no folder to write to.
    assertFalse(Archive.createOrUpdateInsertSQLFile(child, true));
  }

  /** A report whose main status is text (0 in the row), then the study's PbR whose edit sequence has no item. */
  @Test
  public void aReportWithATextStatusAndAPbRWithoutEdits() throws Exception
  {
    Helper.writeTextFile(FILTER, null);
    String s = "1.982.5", dir = RegisterDicomFileTest.dir(s) + "/";
    // A report whose main status is the text n/a.
    RegisterDicomFileTest.dcm(new File(dir + s + ".2"), "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]", "(0008,0018) UI [" + s + ".2]",
        "(0020,000d) UI [" + s + "]", "(f215,0010) LO [MELLEVEX]", "(f215,1002) IS [n/a]");
    // The sequence is closed at once by its delimiter, so it has no item.
    RegisterDicomFileTest.dcm(new File(dir + "PbR." + s + ".3"), "(0008,0016) UI [" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "]",
        "(0008,0018) UI [" + s + ".3]", "(0020,000d) UI [" + s + "]", "(f215,0010) LO [MELLEVEX]", "(f215,1002) IS [60]",
        "(f215,1062) SQ (Sequence with undefined length)", "(fffe,e0dd) na");
    assertEquals(0, new Archive(null, s, s + ".2", null).put());
    assertEquals("0", query("SELECT MAINST FROM Archive WHERE STYIUID='" + s + "'"));
    assertEquals(0, new Archive(null, s, "PbR." + s + ".3", null).put());
  }
}
