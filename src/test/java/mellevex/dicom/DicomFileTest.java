/*
 * Tests how DicomFile.createDicomFile picks a subclass from a parsed file's SOP class and PbR main
 * status, and how files map to DB column values. It also covers the single- and multi-file
 * extractors that derive THEDATE and THETIME, and DicomParser processing a PbR in a repository
 * study. dataset() writes small explicit VR little endian files with no preamble or meta header,
 * so a test can set exactly the elements it needs. The processing test makes real folders under
 * REPOSITORY_HOME and deletes them in its finally block.
 */
package mellevex.dicom;

import static mellevex.dicom.DicomParserTest.parse;
import static mellevex.dicom.DicomParserTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DicomFile's kinds of objects and its values for DB columns (names and tags from Dcfields). */
public class DicomFileTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A data set in explicit VR little endian of (group, element, VR, value) quadruples. */
  File dataset(String name, Object... elements) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Each element takes four arguments, so the index steps by four; an argument count that is not
    // a multiple of four throws an index exception.
    for (int i = 0; i < elements.length; i += 4) {
      String v = (String) elements[i + 3];
      // DICOM values have even length, so odd values get a trailing space: "20" stays two bytes
      // and "1.2.3" becomes six.
      byte[] value = (v.length() % 2 == 0 ? v : v + " ").getBytes(StandardCharsets.ISO_8859_1);
      int g = (Integer) elements[i];
      int e = (Integer) elements[i + 1];
      // The group and element are written low byte first, so 0x0008 becomes 08 00.
      out.write(new byte[] { (byte) g, (byte) (g >> 8), (byte) e, (byte) (e >> 8) });
      out.write(((String) elements[i + 2]).getBytes(StandardCharsets.US_ASCII));
      // The two-byte length is the short explicit VR form used by UI, IS, DA and LO; 8 is written
      // as 08 00.
      out.write(new byte[] { (byte) value.length, (byte) (value.length >> 8) });
      out.write(value);
    }
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), out.toByteArray());
    return f;
  }

  static DicomFile file(String path) throws Exception
  {
    return DicomFile.createDicomFile(parse(path));
  }

  @Test
  public void factoryPicksTheKindOfObject() throws Exception
  {
    assertTrue(file(resource("report.dcm")) instanceof ReportDicomFile);
    assertTrue(file(resource("image.dcm")) instanceof ImageDicomFile);
    // a PbR with a negative main status is an order
    assertTrue(file(resource("PbR.order.dcm")) instanceof OrderDicomFile);
    // A PbR with status 20 is not negative, so it stays a plain PbRDicomFile rather than an order.
    DicomFile pbr = file(dataset("PbR.1.2.3.4.500", 0x0008, 0x0016, "UI", IMEnvBase.getEnv("PBREPORT_SOPCLASS"),
        0xF215, 0x1002, "IS", "20").getPath());
    assertTrue(pbr instanceof PbRDicomFile);
    assertFalse(pbr instanceof OrderDicomFile);
    assertTrue(file(dataset("d", 0x0008, 0x0016, "UI", IMEnvBase.getEnv("PBDICTATION_SOPCLASS")).getPath()) instanceof PbDDicomFile);
    // Documents are recognised both by the encapsulated PDF SOP class and by the creator UID
    // (0008,0014) paired with the SOP class at 213.
    assertTrue(file(dataset("pdf", 0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.104.1").getPath()) instanceof DocumentDicomFile);
    assertTrue(file(dataset("scan", 0x0008, 0x0014, "UI", "1.2.826.0.1.3680043.2.93.6.2",
        0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.7").getPath()) instanceof DocumentDicomFile);
  }

  @Test
  public void valuesForDbNames() throws Exception
  {
    String path = resource("image.dcm");
    DicomFile image = file(path);
    assertEquals("Doe^John", image.getValueForDbName("PNAME"));
    assertEquals("OT", image.getValueForDbName("OMODALITY"));
    assertEquals("8", image.getValueForDbName("ICOLUMNS"));
    assertEquals("0", image.getValueForDbName("MAINST"));
    assertEquals("1.2.3.4.200", image.getValueForDbName("MINSOPIUID"));
    assertEquals(String.valueOf(new File(path).length()), image.getValueForDbName("SIZE"));
    // Encapsulated pixel data is skipped by the parser, so its value reads as an empty string.
    assertEquals("", image.getValueForTag("7fe0,0010"));
    Properties props = image.toProperties();
    assertEquals("OT", props.getProperty("OMODALITY"));
    assertEquals("1.2.3.4", props.getProperty("STYIUID"));

    SingleFileDataExtractor x = new SingleFileDataExtractor(image, null);
    x.calcTheDateTime();
    assertEquals("20240105", x.getValueForDbName("THEDATE"));
    assertEquals("080910", x.getValueForDbName("THETIME"));
    // without a state the study is its own source
    assertEquals("1.2.3.4", x.getValueForDbName("SRCSTUDY"));

    // no study date: the series' date and time
    SingleFileDataExtractor pbr = new SingleFileDataExtractor(file(resource("PbR.order.dcm")), null);
    assertEquals("20240106", pbr.getValueForDbName("THEDATE"));
    assertEquals("070809", pbr.getValueForDbName("THETIME"));
    // The main status is the PbR's private (F215,1002) value.
    assertEquals("-10", pbr.getValueForDbName("MAINST"));
  }

  @Test
  public void multipleFilesGiveTheFirstValueAndOneDateWithItsTime() throws Exception
  {
    DicomFile noTime = file(dataset("a", 0x0008, 0x0020, "DA", "20230101", 0x0010, 0x0020, "LO", "zdcm-A").getPath());
    DicomFile results = file(resource("results.dcm"));
    DicomFile image = file(resource("image.dcm"));
    // THEDATE comes from noTime, and THETIME stays null rather than taken from another file, so
    // date and time come from one file together. PID and PNAME come from different files.
    MultiFileDataExtractor x = new MultiFileDataExtractor(new DicomFile[] { results, noTime, image }, null);
    x.calcTheDateTime();
    assertEquals("20230101", x.getValueForDbName("THEDATE"));
    assertNull(x.getValueForDbName("THETIME"));
    assertEquals("zdcm-A", x.getValueForDbName("PID"));
    assertEquals("Doe^John", x.getValueForDbName("PNAME"));
  }

  @Test
  public void studyStateAndProcessingOfAPbR() throws Exception
  {
    // nanoTime keeps the study folder apart from other runs.
    String study = "zdcm." + System.nanoTime();
    File dir = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + IMEnvBase.getEnv("REPOSITORY_DATA_DICOM") + "/" + study);
    File processed = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/processed/" + study);
    try {
      Files.createDirectories(dir.toPath());
      Files.copy(new File(resource("PbR.order.dcm")).toPath(), new File(dir, "PbR.order.dcm").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      Helper.writeTextFile(dir + "/.info/storestate.rec", "SourceStudy=zdcm.source\n");
      StoreState state = new StoreState(study);
      state.load();

      DicomParser p = new DicomParser(study, "PbR.order.dcm");
      // Parsing with processing sets up the processed folder and writes the fingerprint fp-abc,
      // which DicomParserTest shows in the PbR's (F215,1033) item.
      assertTrue(p.parse(true, "dcreg"));
      assertEquals(processed.getPath(), p.getProcessedDirectory());
      assertEquals("fp-abc", Helper.readTextFile(processed + "/PbR.order.dcm.fingerprint"));
      DicomFile pbr = DicomFile.createDicomFile(p);
      assertEquals("zdcm.source", new SingleFileDataExtractor(pbr, state).getValueForDbName("SRCSTUDY"));
      // what nobody took over goes
      pbr.cleanup();
      assertFalse(new File(processed, "PbR.order.dcm.fingerprint").exists());

      DicomParser unprocessed = new DicomParser(study, "PbR.order.dcm");
      // Without processing no processed folder is set up, so its directory is null.
      assertTrue(unprocessed.parse(false, "dcreg"));
      assertNull(unprocessed.getProcessedDirectory());
    } finally {
      // Deletion is flat, one level per directory, and .info is emptied before the study folder
      // because File.delete fails on non-empty directories.
      for (File d : new File[] { new File(dir, ".info"), dir, processed }) {
        File[] files = d.listFiles();
        if (files != null) for (File f : files) f.delete();
        d.delete();
      }
    }
  }
}
