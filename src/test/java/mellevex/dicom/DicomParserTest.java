package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader's rules on files made with dcmtk (src/test/resources/mellevex/dicom): report.dcm by dump2dcm +ti -e
 * (Part 10, implicit VR, undefined lengths, ISO_IR 192), PbR.order.dcm by dump2dcm -F +ti +e (no meta information,
 * implicit VR, defined lengths, ISO_IR 100), image.dcm by dcmcjpeg +el +p 64 0 (explicit VR, JPEG lossless
 * fragments followed by trailing padding), results.dcm by dump2dcm +te +e (explicit VR, defined lengths).
 */
public class DicomParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static String resource(String name)
  {
    // A URL path keeps percent escapes, so the resources must sit on a path without such
    // characters.
    return DicomParserTest.class.getResource(name).getPath();
  }

  static DicomParser parse(String path) throws Exception
  {
    DicomParser p = new DicomParser(path);
    assertTrue(path, p.parse());
    return p;
  }

  @Test
  public void implicitVrWithUndefinedLengthsAndUtf8() throws Exception
  {
    DicomItem ds = parse(resource("report.dcm")).getDataset();
    assertEquals("1.2.840.10008.1.2", ds.getElementValue(0x0002, 0x0010));
    // Decoded as UTF-8, following ISO_IR 192.
    assertEquals("Müller^Jörg", ds.getElementValue(0x0010, 0x0010));
    // private sequences of undefined length, with items of undefined length
    DicomSequence interpretations = (DicomSequence) ds.getElement(ReportDicomFile.INTERPRETATION_SEQUENCE);
    assertEquals(2, interpretations.getItems().size());
    assertEquals("TRANSCRIBED", interpretations.getItems().elementAt(1).getElementValue(0x4008, 0x0212));
    assertEquals("20", ds.getElementValue(0xF215, 0x1002));
    // the elements after the sequences are read at their level
    assertNull(ds.getElementValue(0x4008, 0x0212));
    // Found inside nested items.
    assertEquals("Dr^Approver", ds.getElementValueRecursively(0x0040, 0xA075));
  }

  @Test
  public void rawDatasetWithDefinedLengthPrivateSequencesAndLatin1() throws Exception
  {
    DicomItem ds = parse(resource("PbR.order.dcm")).getDataset();
    // The same name, decoded from Latin-1.
    assertEquals("Müller^Jörg", ds.getElementValue(0x0010, 0x0010));
    assertEquals("-10", ds.getElementValue(0xF215, 0x1002));
    // told by its first item
    DicomSequence seq = (DicomSequence) ds.getElement(0xF215, 0x1033);
    assertEquals("fp-abc", seq.getItems().firstElement().getElementValue(new DicomTag(0xF215, 0x103A)));
    // empty: known as a sequence by this product's private dictionary
    assertTrue(ds.getElement(0xF215, 0x1062) instanceof DicomSequence);
    assertTrue(((DicomSequence) ds.getElement(0xF215, 0x1062)).getItems().isEmpty());
  }

  @Test
  public void encapsulatedPixelDataIsSkippedAndBinaryValuesAreDecimals() throws Exception
  {
    DicomParser p = parse(resource("image.dcm"));
    DicomItem ds = p.getDataset();
    assertEquals("1.2.840.10008.1.2.4.57", ds.getElementValue(0x0002, 0x0010));
    assertEquals("", ds.getElementValue(0x7FE0, 0x0010));
    // Reading goes on after the fragments, so the trailing padding element is still found.
    assertTrue(ds.getElement(0xFFFC, 0xFFFC) != null);
    assertEquals("8", ds.getElementValue(0x0028, 0x0010));
    // Multiple values stay joined by backslashes.
    assertEquals("ORIGINAL\\PRIMARY", ds.getElementValue(0x0008, 0x0008));
    // elements of two reads of one file are equal by their tags
    assertEquals(ds.getElement(0x0008, 0x0018), parse(resource("image.dcm")).getDataset().getElement(0x0008, 0x0018));
  }

  @Test
  public void whatIsNotDicomIsNotRead() throws Exception
  {
    File text = tmp.newFile("notes.txt");
    Files.write(text.toPath(), "Hello, this is no DICOM object at all".getBytes());
    // A text file gives false, not an exception.
    assertFalse(new DicomParser(text.getPath()).parse());

    byte[] report = Files.readAllBytes(new File(resource("report.dcm")).toPath());
    File cut = tmp.newFile("cut.dcm");
    // With 30 bytes cut from the end, the parse fails and leaves nothing partial in the dataset.
    Files.write(cut.toPath(), Arrays.copyOf(report, report.length - 30));
    DicomParser p = new DicomParser(cut.getPath());
    assertFalse(p.parse());
    assertTrue(p.getDataset().isEmpty());

    try {
      // A missing file throws FileNotFoundException instead of giving false.
      new DicomParser(tmp.getRoot() + "/missing.dcm").parse();
      fail("a missing file is read");
    } catch (FileNotFoundException expected) {
    }
  }
}
