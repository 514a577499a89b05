/*
 * Builds studies by copying DICOM test resources into repository folders and inserting matching
 * Dcstudy, Dcobject and Dcreport rows. StudyToolbox is then driven through rule-based and full
 * deletion, order cancellation, the web viewer's XML, RIS messages, reading tags and the PbR
 * fingerprint, queuing the registration task, and rule files. Every UID starts with 1.994., and
 * removeAll uses that prefix after each test to clear rows and folders 1.994.1 to 1.994.8. The RIS
 * tests list the outgoing HL7 folder before and after sending, and take away the new messages they
 * read.
 */
package mellevex.jsputil;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import org.junit.After;
import org.junit.Test;

/**
 * The study toolbox, on studies made of the DICOM files of the test resources (rows as registration writes
 * them): deletion by rules, cancelling an order, the web viewer's XML, the RIS messages, tags and fingerprint, the
 * registration task; then the rules and rule files. (The hub's deletion: mellevex.http.HubTest.)
 */
public class StudyToolboxTest
{
  static final String DICOM = "src/test/resources/mellevex/dicom/";
  static final String OWN = "src/test/resources/mellevex/jsputil/";

  /** A study folder in the DICOM repository with the files (resource path, name in the study). */
  public static String studyDir(String uid, String... files) throws Exception
  {
    // The folder is REPOSITORY_HOME/REPOSITORY_DATA_DICOM/uid. .info is created even with no
    // files, so studyDir(uid) alone just returns the path of an existing or empty study.
    File dir = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + IMEnvBase.getEnv("REPOSITORY_DATA_DICOM") + "/" + uid);
    new File(dir, ".info").mkdirs();
    // files come in pairs (source, target name), so an odd count runs past the array end.
    for (int i = 0; i < files.length; i += 2) {
      // REPLACE_EXISTING lets a file be added to a study that already has a folder, as the
      // multi-frame case does.
      Files.copy(new File(files[i]).toPath(), new File(dir, files[i + 1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return dir.getPath();
  }

  /** A Dcobject row: uid, file (= SOP UID), series, series number, description, modality, rows, class, conversion type. */
  static void object(String uid, String file, String series, int number, String descr, String modality, int rows, String sopClass,
      String convType) throws Exception
  {
    // A null description or conversion type becomes SQL NULL, not the text 'null'. IMNUMBER is
    // always 1.
    sql("INSERT INTO Dcobject (STYIUID,SOPIUID,FNAME,SERIUID,SERNUMBER,SERDESCR,OMODALITY,IROWS,SOPCLUID,CONVTYPE,IMNUMBER) VALUES ('"
        + uid + "','" + file + "','" + file + "','" + series + "'," + number + "," + (descr == null ? "NULL" : "'" + descr + "'")
        + ",'" + modality + "'," + rows + ",'" + sopClass + "'," + (convType == null ? "NULL" : "'" + convType + "'") + ",1)");
  }

  static String study(int n) throws Exception
  {
    // For example, study(3) gives UID 1.994.3, patient zst-P3 and accession zst-A3, the values the
    // expected XML and HL7 text contain.
    return study("1.994." + n, "zst-P" + n, "zst-A" + n);
  }

  /** A study: a CT series (2 images), an OT series without description, a report, a scanned document. */
  public static String study(String uid, String pid, String accNo) throws Exception
  {
    // Five objects: .11 and .12 are CT images, .21 an image, .31 a report, and .41 the same image
    // file used as the scanned document.
    studyDir(uid, OWN + "ct1.dcm", uid + ".11", OWN + "ct2.dcm", uid + ".12", DICOM + "image.dcm", uid + ".21",
        DICOM + "report.dcm", uid + ".31", DICOM + "image.dcm", uid + ".41");
    // The '&' in the description checks escaping: it appears URL-encoded in the XML and as \T\ in
    // HL7.
    sql("INSERT INTO Dcstudy (STYIUID,SRCSTUDY,PNAME,PID,PBDATE,PSEX,PAGE,THEDATE,STYDATE,STYTIME,ACCNO,STYDESCR,MODALITY) VALUES ('"
        + uid + "','" + uid + "','Doe^John','" + pid + "','19700102','M','054Y','20240105','20240105','080910','" + accNo
        + "','Chest & more','CT')");
    object(uid, uid + ".11", uid + ".1", 1, "Chest axial", "CT", 2, "1.2.840.10008.5.1.4.1.1.2", null);
    object(uid, uid + ".12", uid + ".1", 1, "Chest axial", "CT", 2, "1.2.840.10008.5.1.4.1.1.2", null);
    object(uid, uid + ".21", uid + ".2", 2, null, "OT", 8, "1.2.840.10008.5.1.4.1.1.7", null);
    object(uid, uid + ".31", uid + ".3", 3, "Report", "SR", 0, "1.2.840.10008.5.1.4.1.1.88.11", null);
    // CONVTYPE 'SD' marks .41 as the scanned document, which the viewer XML shows only when the
    // user's preference allows it.
    object(uid, uid + ".41", uid + ".4", 4, "Scan", "OT", 8, "1.2.840.10008.5.1.4.1.1.7", "SD");
    // This report row links SOP .31 to Dcreport, which is what the "report" rule selects.
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID,INTSOPIUID,ITYPE,ISTATUS) VALUES ('" + uid + "','" + uid + "','" + uid
        + ".31','" + uid + ".31.1','REPORT','APPROVED')");
    return uid;
  }

  public static void deleteTree(File f)
  {
    // listFiles returns null for a plain file or a missing path, so recursion stops there;
    // children are removed before their parent.
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteTree(c);
    f.delete();
  }

  @After
  public void removeAll() throws Exception
  {
    for (String table : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + table + " WHERE STYIUID LIKE '1.994.%'");
    // Covers every study number the tests create; 1.994.404 is used only as a study that does not
    // exist.
    for (int n = 1; n <= 8; n++) deleteTree(new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/dicom/1.994." + n));
    sql("DELETE FROM Access WHERE ID='zstuser'");
  }

  @Test
  public void deleteStudyKeepingItsReportThenAll() throws Exception
  {
    String uid = study(1);
    String dir = studyDir(uid);
    StudyToolbox.deleteStudies(new String[] { uid }, "zstuser", false, Arrays.asList("!report"), false);
    // The filter hides dot entries such as .info. With "!report", everything except the report
    // object .31 is removed, from disk and from Dcobject, while the Dcreport row and the study
    // stay.
    assertEquals("[" + uid + ".31]", Arrays.toString(new File(dir).list((d, name) -> !name.startsWith("."))));
    assertEquals(uid + ".31", query("SELECT GROUP_CONCAT(FNAME) FROM Dcobject WHERE STYIUID='" + uid + "'"));
    assertEquals("1", query("SELECT COUNT(*) FROM Dcreport WHERE STYIUID='" + uid + "'"));
    assertTrue(StudyToolbox.studyExists(uid));

    StudyToolbox.deleteStudy(uid, "zstuser", false);
    assertFalse(new File(dir).exists());
    // The UNION over all three tables yields no row, so query returns null, only when each table
    // has lost the study.
    assertNull(query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='" + uid + "' UNION SELECT STYIUID FROM Dcobject WHERE STYIUID='"
        + uid + "' UNION SELECT STYIUID FROM Dcreport WHERE STYIUID='" + uid + "'"));
    assertFalse(StudyToolbox.studyExists(uid));
  }

  @Test
  public void cancelOrderEditsTheOrderObject() throws Exception
  {
    String uid = "1.994.2";
    String dir = studyDir(uid, DICOM + "PbR.order.dcm", "PbR." + uid);
    // The empty .info/order file is what makes isOrder true for this study.
    Helper.writeTextFile(dir + "/.info/order", "");
    assertTrue(StudyToolbox.isOrder(uid));
    // For an order, deletion leaves the PbR file in place: it still parses, its private sequence
    // item carries the study UID, and a line is logged.
    StudyToolbox.deleteStudy(uid, "zstuser", false);

    DicomParser order = new DicomParser(dir + "/PbR." + uid);
    order.parse();
    DicomItem item = ((DicomSequence) order.getDataset().getElement(0xF215, 0x1044)).getItems().get(0);
    assertEquals(uid, item.getElementValue(0x0020, 0x000D));
    String log = Helper.readTextFile(IMEnvBase.getEnv("IFACE_VAR") + "/orders.log");
    assertTrue(log, log.contains("user=zstuser order=" + uid + " object=PbR." + uid));
    // No cancelorder.* working file is left in TMP afterwards.
    assertEquals(0, new File(IMEnvBase.getEnv("TMP")).list((d, name) -> name.startsWith("cancelorder.")).length);
  }

  @Test
  public void studyDescriptionXmlForTheWebViewer() throws Exception
  {
    String uid = study(3);
    String xml = StudyToolbox.getStudyDescriptionXML(uid, "127.0.0.1", "zstuser");
    // Doe^John becomes "Doe, John", URL-encoded as Doe%2C+John, and dates are rewritten as
    // yyyy-mm-dd. The first CT image carries geometry and windowing.
    assertTrue(xml, xml.startsWith("<study studyUID=\"" + uid + "\" isLocal=\"true\" patientName=\"Doe%2C+John\" studyDate=\"2024-01-05\""
        + " patientDOB=\"1970-01-02\" studyDesc=\"Chest+%26+more\" studyAccn=\"zst-A3\" patientAge=\"054Y\" patientSex=\"M\">\n"
        + "  <serie serieUID=\"" + uid + ".1\" serieDesc=\"Chest+axial\" serieModality=\"CT\">\n"
        + "    <object objectUID=\"" + uid + ".11\" fileName=\"" + uid + ".11\" objectType=\"image\" imageWidth=\"2\" imageHeight=\"2\""
        + " rescaleIntercept=\"-1024\" rescaleSlope=\"1\" spacingX=\"0.8\" spacingY=\"0.7\" windowWidth=\"400\" windowCenter=\"40\">\n"
        + "      <frame frameNum=\"1\" bitDepth=\"12\" imageType=\"ORIGINAL\\PRIMARY\\AXIAL\" reference=\"0\" position=\"-100;-100;5\""
        + " orientation=\"1;0;0;0;1;0\"/>\n    </object>\n"));
    // The second CT image of the series, at z=10.
    assertTrue(xml, xml.contains("position=\"-100;-100;10\""));
    // a series without a description, an image without geometry; a report is another object
    assertTrue(xml, xml.contains("<serie serieUID=\"" + uid + ".2\" serieDesc=\"\" serieModality=\"OT\">\n    <object objectUID=\""
        + uid + ".21\" fileName=\"" + uid + ".21\" objectType=\"image\" imageWidth=\"8\" imageHeight=\"8\" rescaleIntercept=\"0\""
        + " rescaleSlope=\"1\" spacingX=\"\" spacingY=\"\" windowWidth=\"256\" windowCenter=\"128\">\n      <frame frameNum=\"1\""
        + " bitDepth=\"8\" imageType=\"ORIGINAL\\PRIMARY\"/>\n"));
    // The SR report is listed with objectType "other" and without image attributes.
    assertTrue(xml, xml.contains("<object objectUID=\"" + uid + ".31\" fileName=\"" + uid + ".31\" objectType=\"other\">"));
    // an enhanced multi-frame image: each frame its own position and orientation
    studyDir(uid, OWN + "multiframe.dcm", uid + ".51");
    object(uid, uid + ".51", uid + ".5", 5, "Enhanced", "CT", 2, "1.2.840.10008.5.1.4.1.1.2.1", null);
    xml = StudyToolbox.getStudyDescriptionXML(uid, "127.0.0.1", "zstuser");
    assertTrue(xml, xml.contains("<frame frameNum=\"1\" bitDepth=\"12\" imageType=\"ORIGINAL\\PRIMARY\\AXIAL\" reference=\"0\""
        + " position=\"-100;-100;5\" orientation=\"1;0;0;0;1;0\"/>\n      <frame frameNum=\"2\" bitDepth=\"12\""
        + " imageType=\"ORIGINAL\\PRIMARY\\AXIAL\" reference=\"0\" position=\"-100;-100;10\" orientation=\"0;1;0;0;0;-1\"/>\n"));
    // the scanned document only for a user who wants to see them
    assertFalse(xml, xml.contains(uid + ".41"));
    // The preference file switches scanned documents on for zstuser, so .41 appears in the XML.
    Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/zstuser/preferences.rec", "webviewer_show_scanned=true\n");
    try {
      assertTrue(StudyToolbox.getStudyDescriptionXML(uid, "8.8.8.8", "zstuser").contains("isLocal=\"false\""));
      assertTrue(StudyToolbox.getStudyDescriptionXML(uid, "8.8.8.8", "zstuser").contains("fileName=\"" + uid + ".41\""));
    } finally {
      // Removed in finally so the preference cannot carry over into other tests.
      deleteTree(new File(IMEnvBase.getEnv("USERS_DATA") + "/zstuser"));
    }
  }

  @Test
  public void reportAndOrderUpdateGoToTheRis() throws Exception
  {
    String uid = study(4);
    // Names already waiting are remembered, so only the messages this test makes are checked and
    // taken away.
    Set<String> before = hl7Messages();
    assertTrue(StudyToolbox.sendReportToRIS(uid));
    assertTrue(StudyToolbox.sendOrderUpdateToRIS(uid, true));
    // An unknown study gives false and no message, which is why exactly two files are expected.
    assertFalse(StudyToolbox.sendOrderUpdateToRIS("1.994.404", false));

    Map<String, String> made = newHl7Messages(before);
    assertEquals(2, made.size());
    for (String name : made.keySet()) {
      String msg = made.get(name);
      assertTrue(msg, msg.contains("\nPID|1||zst-P4||Doe^John||19700102|M\n"));
      if (name.endsWith("_ORU.hl7")) {
        assertTrue(msg, msg.startsWith("MSH|^~\\&|imagemedical|IMAGEMEDICAL|RIS|RIS|") && msg.contains("||ORU^R01|"));
        // "Chest & more" appears with the HL7 escape \T\ for '&'. The study date and time join
        // into 20240105080910.
        assertTrue(msg, msg.contains("\nOBR|1||zst-A4|^Chest \\T\\ more|||20240105080910|") && msg.contains("|CT|F|"));
        assertTrue(msg, msg.contains("\nOBX|1|TX|REPORT^APPROVED||||||||F|||||Dr^Author\nOBX|2|TX|ADDENDUM^TRANSCRIBED|"));
      }
      else {
        // Any message not named _ORU.hl7 is taken to be the order update, an ORM^O01 with its ORC
        // segment.
        assertTrue(msg, msg.contains("||ORM^O01|") && msg.contains("\nORC|SC||zst-A4||CM|"));
      }
    }
  }

  /** A study row with empty values (no birth date, sex, order number): each later field of the messages in its place. */
  @Test
  public void emptyValuesKeepTheirPlacesInTheRisMessages() throws Exception
  {
    String uid = study(5);
    // Emptied values are expected as empty fields between separators, so later fields keep their
    // positions, as in "Doe^John|||".
    sql("UPDATE Dcstudy SET PBDATE='',PSEX='',ORDERNO='' WHERE STYIUID='" + uid + "'");
    Set<String> before = hl7Messages();
    assertTrue(StudyToolbox.sendReportToRIS(uid) && StudyToolbox.sendOrderUpdateToRIS(uid, true));
    for (String msg : newHl7Messages(before).values()) {
      assertTrue(msg, msg.contains("\nPID|1||zst-P5||Doe^John|||\n") && msg.contains("\nOBR|1||zst-A5|^Chest \\T\\ more|||20240105080910|"));
    }
  }

  private static final File HL7_OUT = new File(IMEnvBase.getEnv("VAR") + "/hl7/out");

  /** The names of the messages for the RIS that are waiting. */
  private static Set<String> hl7Messages()
  {
    // A missing folder counts as no messages.
    return new TreeSet<String>(Arrays.asList(HL7_OUT.exists() ? HL7_OUT.list() : new String[0]));
  }

  /** The messages made since (name -&gt; text, a line a segment), taken away. */
  private static Map<String, String> newHl7Messages(Set<String> before)
  {
    Map<String, String> made = new TreeMap<String, String>();
    for (String name : hl7Messages()) {
      if (before.contains(name)) continue;
      // HL7 segments end in CR; turning CR into newline lets the checks search for "\n"-prefixed
      // segments.
      made.put(name, Helper.readTextFile(HL7_OUT + "/" + name).replace('\r', '\n'));
      // Each message read is deleted, so it is not counted again by a later snapshot.
      new File(HL7_OUT, name).delete();
    }
    return made;
  }

  @Test
  public void tagAndStoredFingerprintFromThePbR() throws Exception
  {
    String uid = "1.994.5";
    String dir = studyDir(uid, DICOM + "image.dcm", uid + ".1", DICOM + "PbR.order.dcm", "PbR." + uid);
    // Only the PbR file is listed; the image in the same folder is not.
    assertEquals("[PbR." + uid + "]", Arrays.toString(StudyToolbox.getPbRs(uid)));
    // The stored fingerprint is the value of private tag F215,103A in the PbR, "fp-abc" in this
    // resource.
    assertEquals("fp-abc", StudyToolbox.getStoredFingerprint(uid));
    assertEquals("fp-abc", StudyToolbox.getDICOMTag(dir + "/PbR." + uid, new DicomTag(0xF215, 0x103A)));
    assertEquals("Doe^John", StudyToolbox.getDICOMTag(dir + "/" + uid + ".1", new DicomTag(0x0010, 0x0010)));
    // An absent tag and a missing file both give null.
    assertNull(StudyToolbox.getDICOMTag(dir + "/" + uid + ".1", new DicomTag(0xF215, 0x103A)));
    assertNull(StudyToolbox.getDICOMTag(dir + "/none", new DicomTag(0x0010, 0x0010)));
    studyDir("1.994.6");
    // A study without a PbR gives an empty string, not null.
    assertEquals("", StudyToolbox.getStoredFingerprint("1.994.6"));
  }

  @Test
  public void registrationTaskIsQueuedWithItsReferences() throws Exception
  {
    String uid = "1.994.7";
    File queue = new File(IMEnvBase.getEnv("TASKD_VAR") + "/new");
    // The queue's existing files are recorded so the single new task file can be found by
    // difference.
    TreeSet<String> before = new TreeSet<String>(Arrays.asList(queue.exists() ? queue.list() : new String[0]));
    try {
      assertTrue(StudyToolbox.startStorescpRegTask(null, uid, uid + ".1", "zstowner", ReindexMode.OPT_NONE));
      TreeSet<String> made = new TreeSet<String>(Arrays.asList(queue.list()));
      made.removeAll(before);
      assertEquals(1, made.size());
      String task = Helper.readTextFile(queue + "/" + made.first());
      new File(queue, made.first()).delete();
      // The task text is the StorescpReg command line with file and study, then a "#1JNA=" line
      // with the owner.
      assertEquals("cases.StorescpReg  -f \"" + uid + ".1\" -s \"" + uid + "\"\n#1JNA=zstowner\n", task);
      // Queuing also registers reference holders on the object file, the study folder and the
      // registration key uid_file.
      assertEquals("[storescp_reg]", ReferenceCounter.getHolders("OBJECTFILE", uid + "/" + uid + ".1").toString());
      assertEquals("[storescp_reg]", ReferenceCounter.getHolders("STUDYDIR", uid).toString());
      assertEquals("[stored]", ReferenceCounter.getHolders("STORESCPREG", uid + "_" + uid + ".1").toString());
    } finally {
      // Done in finally so these references do not stay registered if an assertion fails.
      ReferenceCounter.removeReference("OBJECTFILE", uid + "/" + uid + ".1", "storescp_reg");
      ReferenceCounter.removeReference("STUDYDIR", uid, "storescp_reg");
      ReferenceCounter.removeReference("STORESCPREG", uid + "_" + uid + ".1", "stored");
    }
  }

  // ---------------------------------------------------------------- rules

  @Test
  public void rulesSelectObjectsAndRuleFilesMerge() throws Exception
  {
    String uid = study(8);
    TreeSet<String> objects = new TreeSet<String>(), others = new TreeSet<String>();
    // "report" puts the report .31 into objects and the other four objects into others.
    assertTrue(StudyToolbox.collectObjectsByRules(uid, Arrays.asList("report"), objects, others));
    assertEquals("[" + uid + ".31]", objects.toString());
    assertEquals(4, others.size());
    // The same sets are passed again, and others ends up holding just .31, so each call fills them
    // afresh rather than adding to them.
    assertTrue(StudyToolbox.collectObjectsByRules(uid, Arrays.asList("!report"), objects, others));
    assertEquals("[" + uid + ".31]", others.toString());
    // With no rules nothing is selected, and all five objects are others.
    assertTrue(StudyToolbox.collectObjectsByRules(uid, null, objects, others));
    assertEquals(0, objects.size());
    assertEquals(5, others.size());
    // An unknown study gives false.
    assertFalse("no study to list the reports of", StudyToolbox.collectObjectsByRule("1.994.404", "report", objects));

    new File(IMEnvBase.getEnv("TMP")).mkdirs();
    String file = IMEnvBase.getEnv("TMP") + "/zst-rules.txt";
    try {
      // A missing rule file gives null.
      assertNull(StudyToolbox.readRulesFromFile(file));
      StudyToolbox.addRulesToFile(file, Arrays.asList("report"));
      Helper.writeTextFile(file, "# kept by hand\n" + Helper.readTextFile(file) + "\n");
      // A comment line is added by hand before this. Adding rewrites the file with exactly the
      // given rules, and the comment line is gone.
      StudyToolbox.addRulesToFile(file, Arrays.asList("!report", "report"));
      assertEquals("!report\nreport\n", Helper.readTextFile(file));
      assertEquals("[!report, report]", StudyToolbox.readRulesFromFile(file).toString());
      // rules2log writes "!report" as "non-report" and joins the rules with commas.
      assertEquals("non-report,report", StudyToolbox.rules2log(StudyToolbox.readRulesFromFile(file)));
      StudyToolbox.addRulesToFile(file, null);
      // With null rules the file holds "study", which rules2log shows as "-".
      assertEquals("study\n", Helper.readTextFile(file));
      assertEquals("-", StudyToolbox.rules2log(StudyToolbox.readRulesFromFile(file)));
    } finally {
      new File(file).delete();
    }
  }
}
