package mellevex.dicom;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static mellevex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mellevex.TestSupport;
import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.ReindexMode;
import mellevex.jsputil.StudyToolbox;
import mellevex.jsputil.StudyToolboxTest;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Test;

/**
 * The objects stored in a study of the repository are registered by the task daemon (a cases.StorescpReg task
 * for the image, cases.Dcreg tasks for the report and the PbR): the rows, the study's counters, modality and status,
 * the HL7 report message, a shortcut study that follows its source; an object of another study is refused. Then the
 * rules: what each kind of object does, and the study's status from its reports.
 */
public class RegisterDicomFileTest
{
  /**
   * Every study UID starts with "1.981.", the prefix removeAll deletes after each test, so every
   * new UID here must keep it.
   */
  static final String S = "1.981.1", SHORTCUT = "1.981.2", OTHER = "1.981.3";
  static final String DEVICE = "zr2mod";
  /**
   * The device's config file is written by the first test and deleted after each test.
   */
  static final String DEVICE_CFG = IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + DEVICE + ".cfg";
  static final File HL7_OUT = new File(IMEnvBase.getEnv("VAR") + "/hl7/out");

  /** A DICOM file made by dcmtk's dump2dcm (explicit VR little endian) from the lines of a dump. */
  public static File dcm(File out, String... lines) throws Exception
  {
    // The study's folder may not exist yet, and dump2dcm writes into it.
    out.getParentFile().mkdirs();
    File dump = File.createTempFile("zr2", ".dump");
    // ISO-8859-1 writes each character of the dump as one byte.
    Files.write(dump.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
    // "+te" writes explicit VR little endian. inheritIO puts the tool's messages in the test
    // output.
    Process p = new ProcessBuilder("dump2dcm", "+te", "-g", dump.getPath(), out.getPath()).inheritIO().start();
    // A failed conversion stops the test before the file is used.
    assertEquals(0, p.waitFor());
    dump.delete();
    return out;
  }

  public static String dir(String study)
  {
    return IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + study;
  }

  /** An 8x8 image (file name: its SOP instance UID) in the study's folder. */
  public static File image(String study, String sop, String modality, String date, String birth) throws Exception
  {
    StringBuilder px = new StringBuilder();
    // There are 64 pixel values, one byte each for the 8x8 image, joined by backslashes as dump
    // values are: i*4 runs from 00 up to fc (252) at i = 63, which fits the 8 bits stored.
    for (int i = 0; i < 64; i++) px.append(i == 0 ? "" : "\\").append(String.format("%02x", i * 4));
    // The series UID is the study's UID plus ".1", so every image of a study here has the same
    // series.
    return dcm(new File(dir(study), sop), "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.2]", "(0008,0018) UI [" + sop + "]",
        "(0008,0020) DA [" + date + "]", "(0008,0050) SH [zr2-A1]", "(0008,0060) CS [" + modality + "]", "(0008,1030) LO [Head]",
        "(0010,0010) PN [Zr2^Pat]", "(0010,0020) LO [zr2-P1]", "(0010,0030) DA [" + birth + "]", "(0020,000d) UI [" + study + "]",
        "(0020,000e) UI [" + study + ".1]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 8", "(0028,0011) US 8",
        "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0", "(7fe0,0010) OB " + px);
  }

  /** The study's PbR (PbR.&lt;study&gt;.3): main status, format version, study description, the patient name its edits give. */
  public static File pbr(String study, String status, String version, String descr, String editedName) throws Exception
  {
    // The study UID and the PbR's own UID <study>.3 tie it to the study. The edited patient name
    // sits in an item of the (f215,1062) sequence.
    return dcm(new File(dir(study), "PbR." + study + ".3"), "(0008,0016) UI [" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "]",
        "(0008,0018) UI [" + study + ".3]", "(0008,1030) LO [" + descr + "]", "(0010,0020) LO [zr2-P1]", "(0020,000d) UI [" + study + "]",
        "(f215,0010) LO [MELLEVEX]", "(f215,1002) IS [" + status + "]", "(f215,1010) LO [" + version + "]", "(f215,103a) UT [zr2-fp]",
        "(f215,1062) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
        "(0010,0010) PN [" + editedName + "]", "(fffe,e00d) na", "(fffe,e0dd) na");
  }

  /** The study's SR report (file &lt;study&gt;.2) with one approved interpretation. */
  static File report(String study) throws Exception
  {
    // Item (f215,1031) holds the results, with ID R1. Item (f215,1032) holds the interpretation,
    // with its author, type and status.
    return dcm(new File(dir(study), study + ".2"), "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]", "(0008,0018) UI [" + study + ".2]",
        "(0008,0023) DA [20240302]", "(0008,0060) CS [SR]", "(0010,0020) LO [zr2-P1]", "(0020,000d) UI [" + study + "]",
        "(f215,0010) LO [MELLEVEX]", "(f215,1031) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
        "(0008,0018) UI [" + study + ".2.1]", "(4008,0040) SH [R1]", "(fffe,e00d) na", "(fffe,e0dd) na",
        "(f215,1032) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
        "(0008,0018) UI [" + study + ".2.2]", "(4008,010c) PN [Dr^Author]", "(4008,0200) SH [1]", "(4008,0210) CS [REPORT]",
        "(4008,0212) CS [APPROVED]", "(fffe,e00d) na", "(fffe,e0dd) na");
  }

  static String study(String uid, String columns) throws Exception
  {
    // The columns are joined with '|', so one string compares several values at once.
    return query("SELECT CONCAT_WS('|'," + columns + ") FROM Dcstudy WHERE STYIUID='" + uid + "'");
  }

  /** Removes the rows, files, holds and tasks of the studies whose UIDs start with the prefix. */
  public static void removeStudies(String prefix) throws Exception
  {
    // LIKE with the prefix covers every study the tests made, shortcuts included.
    for (String table : new String[] { "Dcstudy", "Dcobject", "Dcreport", "Archive" }) sql("DELETE FROM " + table + " WHERE STYIUID LIKE '" + prefix + "%'");
    for (String repository : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED, RepositoryHandler.CACHE }) {
      // listFiles gives null for a repository folder that does not exist; the check skips it.
      File[] dirs = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + repository).listFiles((d, n) -> n.startsWith(prefix));
      if (dirs != null) for (File d : dirs) StudyToolboxTest.deleteTree(d);
    }
    File[] kinds = new File(IMEnvBase.getEnv("REFCOUNT_VAR")).listFiles(File::isDirectory);
    if (kinds != null) for (File kind : kinds) {
      File[] ids = kind.listFiles((d, n) -> Helper.URLDecode(n).startsWith(prefix));
      if (ids != null) for (File id : ids) StudyToolboxTest.deleteTree(id);
    }
    for (String queue : new String[] { "new", "retry", "failed" }) {
      // Tasks name their study as a quoted argument (-s"<uid>"), so a quote before the prefix
      // finds them. A file that cannot be read is skipped.
      File[] tasks = new File(IMEnvBase.getEnv("TASKD_VAR") + "/" + queue).listFiles((d, n) -> Helper.readTextFile(d + "/" + n) != null
          && Helper.readTextFile(d + "/" + n).contains("\"" + prefix));
      if (tasks != null) for (File t : tasks) t.delete();
    }
  }

  @After
  public void removeAll() throws Exception
  {
    removeStudies("1.981.");
    sql("DELETE FROM Target WHERE ID='" + DEVICE + "'");
    new File(DEVICE_CFG).delete();
    for (File m : messages()) m.delete();
  }

  /** The HL7 messages of the test's patient. */
  static File[] messages()
  {
    // Only messages with the test's patient ID are taken, so the installation's other messages are
    // left alone.
    File[] m = HL7_OUT.listFiles((d, n) -> n.endsWith(".hl7") && Helper.readTextFile(d + "/" + n).contains("zr2-P1"));
    return m == null ? new File[0] : m;
  }

  @Test
  public void objectsOfAStudyAreRegisteredByTheTaskDaemon() throws Exception
  {
    image(S, S + ".1", "CT", "20240301", "19700102");
    report(S);
    pbr(S, "60", "1", "Head edited", "Zr2^Edited");
    File wrong = image(OTHER, OTHER + ".1", "CT", "20240301", "19700102");
    // The other study's image, moved into S's folder under a new name: its study UID no longer
    // matches the folder, and registration must refuse it.
    assertTrue(wrong.renameTo(new File(dir(S), "wrong.1")));
    sql("INSERT INTO Target (ID,AE,HOST,PORT,TYPE) VALUES ('" + DEVICE + "','ZR2MOD','127.0.0.1',11113,'D')");
    // The report of a device with TRIGGER_HL7_REPORT gives the ORU message checked below.
    Helper.writeTextFile(DEVICE_CFG, "TRIGGER_HL7_REPORT=true\n");
    String operLog = IMEnvBase.getEnv("LOG_HOME") + "/" + IMEnvBase.getEnv("LOG_OPER_FACILITY") + ".log";

    assertTrue(StudyToolbox.startStorescpRegTask(null, S, S + ".1", DEVICE, null, ReindexMode.OPT_NONE));
    IMScriptContext ctx = new IMScriptContext();
    RegisterDicomFile.startDcreg(ctx, S, S + ".2", null, false, DEVICE, false, null);
    RegisterDicomFile.startDcreg(ctx, S, "PbR." + S + ".3", null, false, DEVICE, false, null);
    RegisterDicomFile.startDcreg(ctx, S, "wrong.1", null, false, DEVICE, false, null);
    // The daemon starts only after all four tasks are queued.
    Process daemon = TestSupport.startDaemon(new File("target/zr2-daemon.out"));
    try {
      // 3 objects (image, report, PbR) and 1 image, because the refused file is not counted. 100
      // comes from the approved report. The refused file keeps no holder.
      assertTrue(waitFor(30, () -> "3|1|100".equals(study(S, "NUMOFOBJ,NUMOFIMG,MAINST")) && messages().length == 1
          && ReferenceCounter.getHolders("OBJECTFILE", S + "/wrong.1").isEmpty()));
      assertEquals(S + ".1," + S + ".2,PbR." + S + ".3", query("SELECT GROUP_CONCAT(FNAME ORDER BY FNAME) FROM Dcobject WHERE STYIUID='" + S + "'"));
      // the study's values come from its PbR, its status from the report
      assertEquals(S + "|Zr2^Pat|zr2-P1|Head edited|CT|3|1|1|100|100|Dr^Author|20240302",
          study(S, "SRCSTUDY,PNAME,PID,STYDESCR,MODALITY,NUMOFOBJ,NUMOFIMG,NUMOFSER,MAINST,REPORTST,THERAD,REPDATE"));
      assertEquals(S + ".2.2|REPORT|APPROVED|Dr^Author|R1", query("SELECT CONCAT_WS('|',INTSOPIUID,ITYPE,ISTATUS,IAUTHOR,RESID) FROM Dcreport "
          + "WHERE STYIUID='" + S + "'"));
      // After registration, the database is the image's only holder.
      assertEquals("[database]", ReferenceCounter.getHolders("OBJECTFILE", S + "/" + S + ".1").toString());
      assertTrue(Helper.readTextFile(messages()[0].getPath()).contains("ORU^R01"));
      // refused with its code: the study UID is another's
      assertTrue(Helper.readTextFile(operLog).contains("FNAME=\"wrong.1\" STUDY=\"" + S + "\" MESSAGE=\"Study I UID mismatch " + OTHER + "\""));

      // a shortcut of the study, registered (the study's values, its own status); then the source's PbR changes, and
      // the shortcut follows (values and status)
      image(SHORTCUT, S + ".1", "CT", "20240301", "19700102");
      // SourceStudy in storestate.rec makes this folder a shortcut of S.
      Helper.writeTextFile(dir(SHORTCUT) + "/.info/storestate.rec", "SourceStudy=" + S + "\n");
      RegisterDicomFile.startDcreg(ctx, SHORTCUT, S + ".1", null, false, null, false, null);
      // The result of the wait is not asserted; the next line checks the values.
      waitFor(20, () -> (S + "|Head edited|3").equals(study(SHORTCUT, "SRCSTUDY,STYDESCR,NUMOFOBJ")));
      // Status 0: the shortcut takes the source's values but keeps its own status until the
      // source's PbR is registered again.
      assertEquals(S + "|Head edited|3|0", study(SHORTCUT, "SRCSTUDY,STYDESCR,NUMOFOBJ,MAINST"));
      pbr(S, "60", "1", "Head v2", "Zr2^Edited");
      RegisterDicomFile.startDcreg(ctx, S, "PbR." + S + ".3", null, true, null, false, null);
      waitFor(20, () -> "Head v2|100".equals(study(SHORTCUT, "STYDESCR,MAINST")));
      assertEquals("Head v2|100", study(SHORTCUT, "STYDESCR,MAINST"));
    } finally {
      daemon.destroy();
      daemon.waitFor();
    }
  }

  /**
   * Registers in-process, without the daemon. It gives 0, or the error code of a
   * RegisterException, and always cleans up.
   */
  public static int register(String study, String file) throws Exception
  {
    RegisterDicomFile reg = new RegisterDicomFile(null, study, file, null, null, false);
    try {
      return reg.registerDicomFile();
    } catch (RegisterException ex) {
      return ex.getErrorCode();
    } finally {
      reg.cleanup();
    }
  }

  @Test
  public void eachKindOfObjectHasItsSteps() throws Exception
  {
    String r = "1.981.4", order = "1.981.5";
    // a PbR of another format version goes to convertreport.sh, which upgrades it and queues its registration
    pbr(r, "60", "0", "Head", "Zr2^Edited");
    // A version "0" PbR returns 0 but gets no row: it is passed on for conversion.
    assertEquals(0, register(r, "PbR." + r + ".3"));
    assertNull(query("SELECT FNAME FROM Dcobject WHERE STYIUID='" + r + "'"));
    // registered once upgraded: the study takes its status and values, its fingerprint goes to the study's .info
    assertEquals(0, register(r, "PbR." + r + ".3"));
    // NUMOFIMG is 0 because the study holds only the PbR.
    assertEquals("60|Head|0", study(r, "MAINST,STYDESCR,NUMOFIMG"));
    assertEquals("zr2-fp", Helper.readTextFile(dir(r) + "/.info/fingerprint").trim());
    // the PbR of an order (negative status) makes an order study
    pbr(order, "-10", "1", "Order", "Zr2^Edited");
    assertEquals(0, register(order, "PbR." + order + ".3"));
    assertEquals("-10|Order", study(order, "MAINST,STYDESCR"));
  }

  /** The first image of an order completes it: the order may be edited and deleted again. */
  @Test
  public void theImageOfAnOrderCompletesIt() throws Exception
  {
    String order = "1.981.8";
    pbr(order, "-10", "1", "Order", "Zr2^Edited");
    // The flags are set to yes before the order is registered, so the image must be what turns
    // them to no.
    Helper.writeTextFile(dir(order) + "/.info/storestate.rec", "DontEdit=yes\nDontDelete=yes\n");
    assertEquals(0, register(order, "PbR." + order + ".3"));
    image(order, order + ".1", "CT", "20240301", "19700102");
    assertEquals(0, register(order, order + ".1"));
    String state = Helper.readTextFile(dir(order) + "/.info/storestate.rec");
    assertTrue(state, state.contains("DontEdit=no") && state.contains("DontDelete=no"));
  }

  /** An object whose instance UID (its file's name) holds an apostrophe is registered, and again. */
  @Test
  public void anApostropheInAnInstanceUid() throws Exception
  {
    String s = "1.981.9", sop = s + ".1'";
    image(s, sop, "CT", "20240301", "19700102");
    // The second registration of the same file must not fail or add a row, as the single row
    // checked below shows.
    assertEquals(0, register(s, sop));
    assertEquals(0, register(s, sop));
    assertEquals(sop + "|" + sop, query("SELECT CONCAT_WS('|',FNAME,SOPIUID) FROM Dcobject WHERE STYIUID='" + s + "'"));
    assertEquals("1|" + sop, study(s, "NUMOFOBJ,MINSOPIUID"));
  }

  @Test
  public void theStatusOfAStudyComesFromItsReports() throws Exception
  {
    String m = "1.981.6", shortcut = "1.981.7";
    // The rows are inserted directly, with no files. The shortcut points to m through SRCSTUDY.
    sql("INSERT INTO Dcstudy (STYIUID,SRCSTUDY,MAINST) VALUES ('" + m + "','" + m + "',60),('" + shortcut + "','" + m + "',60)");
    // In Java '2\\\\4a' is the SQL literal '2\\4a', which stores 2\4a: one value per breast. The
    // addendum's '3\' gives only the first breast.
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID,INTSOPIUID,ITYPE,ISTATUS,IKEYIMAGE,IAUTHOR,INORMALST,RBIRADS) VALUES ('" + m + "','"
        + m + "','" + m + ".2','" + m + ".2.1','REPORT','APPROVED',2,'Dr^A','NORMAL','2\\\\4a'),('" + m + "','" + m + "','" + m + ".4','" + m
        + ".4.1','ADDENDUM','TRANSCRIBED',1,'Dr^A','Abnormal','3\\\\')");
    // the lowest status of the interpretations; the report status is the report's; the most severe normality; the
    // BI-RADS of each breast from the last interpretation that gives it (the addendum), overall the worse; shortcuts
    // get them too
    assertTrue(RegisterDicomFile.updateStudyOnReportTable(null, m, "system"));
    // Status 80 is the lower one, from the transcribed addendum. Key images 3 = 2 + 1. BI-RADS
    // 3\4A: 3 from the addendum, 4A from the report. The overall value is 4A.
    assertEquals("80|100|3|Dr^A|2|4A_3\\4A", study(m, "MAINST,REPORTST,KEYIMAGES,THERAD,NORMALST,SBIRADS"));
    assertEquals("80|100|3", study(shortcut, "MAINST,REPORTST,KEYIMAGES"));
    sql("DELETE FROM Dcreport WHERE INTSOPIUID='" + m + ".4.1'");
    RegisterDicomFile.updateStudyOnReportTable(null, m, "system");
    // Without the addendum: status 100, 2 key images, NORMALST 3 (only NORMAL is left), and 2\4A
    // from the report alone.
    assertEquals("100|100|2|3|4A_2\\4A", study(m, "MAINST,REPORTST,KEYIMAGES,NORMALST,SBIRADS"));
    // no report left
    sql("DELETE FROM Dcreport WHERE STYIUID='" + m + "'");
    RegisterDicomFile.updateStudyOnReportTable(null, m, "system");
    // With no reports every value goes back to zero, and SBIRADS to "-_\".
    assertEquals("0|0|0|0|-_\\", study(m, "MAINST,REPORTST,KEYIMAGES,NORMALST,SBIRADS"));
  }
}
