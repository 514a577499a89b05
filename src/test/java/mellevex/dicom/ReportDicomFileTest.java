/*
 * Opens SR test resources through DicomFileTest's file factory and checks what ReportDicomFile
 * answers for the item it has selected. setCurrentItem picks an item, with one argument or two.
 * Every later getValueForDbName, getValueForTag or SingleFileDataExtractor read goes to that item,
 * so each test sets the item before reading.
 */
package mellevex.dicom;

import static mellevex.dicom.DicomFileTest.file;
import static mellevex.dicom.DicomParserTest.resource;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Dcreport values of an SR report as RegisterDicomFile reads them, item by item. */
public class ReportDicomFileTest
{
  @Test
  public void reportValuesOfTheInterpretations() throws Exception
  {
    ReportDicomFile rep = (ReportDicomFile) file(resource("report.dcm"));
    // report.dcm holds two interpretations; results.dcm, in the last test, holds none, and its
    // status answers differ.
    assertEquals(2, rep.getNumberOfInterpretations());
    assertEquals(100, rep.getReportStatus());
    assertEquals("20", rep.getValueForDbName("MAINST"));
    assertEquals("ZZZZZZZ", rep.getValueForDbName("MINSOPIUID"));

    // as RegisterDicomFile.updateReportTable: the results item, then each interpretation through an extractor
    int cur = rep.setCurrentItem(1);
    assertEquals("1.2.3.4.101", rep.getValueForDbName("SOPIUID"));
    rep.setCurrentItem(2, 1);
    // The extractor reads from the report as it is currently set, here the selection made by
    // setCurrentItem(2, 1).
    SingleFileDataExtractor x = new SingleFileDataExtractor(rep, null);
    assertEquals("1.2.3.4.103", x.getValueForDbName("INTSOPIUID"));
    // Through the extractor SOPIUID is 1.2.3.4.100, while the results item gave 1.2.3.4.101 above;
    // that earlier value comes back here as RESIUID.
    assertEquals("1.2.3.4.100", x.getValueForDbName("SOPIUID"));
    assertEquals("1.2.3.4", x.getValueForDbName("SRCSTUDY"));
    assertEquals("ADDENDUM", x.getValueForDbName("ITYPE"));
    assertEquals("TRANSCRIBED", x.getValueForDbName("ISTATUS"));
    assertEquals("Dr^Second", x.getValueForDbName("IAUTHOR"));
    assertEquals("R1", x.getValueForDbName("RESID"));
    assertEquals("1.2.3.4.101", x.getValueForDbName("RESIUID"));
    assertEquals("Dr^Approver", x.getValueForDbName("IAPPROVE"));
    assertEquals("20240103", x.getValueForDbName("IAPPDATE"));
    assertEquals("141516", x.getValueForDbName("IAPPTIME"));
    assertEquals("20240102", x.getValueForDbName("IRECDATE"));
    // the status is the first interpretation's, wherever the current item is
    assertEquals(100, rep.getStatus());
    // Hands back the value the first setCurrentItem returned, so the patient name below is read
    // from the selection that was current before.
    rep.setCurrentItem(cur);
    assertEquals("Müller^Jörg", rep.getValueForDbName("PNAME"));
  }

  /** A tag is read from the selected item, which stays selected. */
  @Test
  public void tagsOfTheSelectedItem() throws Exception
  {
    ReportDicomFile rep = (ReportDicomFile) file(resource("report.dcm"));
    rep.setCurrentItem(1);
    // The same value that RESID gives through the extractor, read here by its tag in the results
    // item.
    assertEquals("R1", rep.getValueForTag("4008,0040"));
    rep.setCurrentItem(2, 1);
    assertEquals("Dr^Second", rep.getValueForTag("4008,010c"));
    // Reading by tag did not move the selection: the db name still comes from item (2, 1).
    assertEquals("TRANSCRIBED", rep.getValueForDbName("ISTATUS"));
  }

  @Test
  public void reportWithResultsOnly() throws Exception
  {
    ReportDicomFile rep = (ReportDicomFile) file(resource("results.dcm"));
    assertEquals(0, rep.getNumberOfInterpretations());
    rep.setCurrentItem(1);
    assertEquals("1.2.3.4.401", rep.getValueForDbName("SOPIUID"));
    // RegisterDicomFile then registers item 0 as the results' row
    rep.setCurrentItem(2, 0);
    // With no interpretations, item 0 reports the results' own UID as its interpretation UID.
    assertEquals("1.2.3.4.401", rep.getValueForDbName("INTSOPIUID"));
    assertEquals("RESULT", rep.getValueForDbName("ITYPE"));
    assertEquals("R2", rep.getValueForDbName("RESID"));
    assertEquals(0, rep.getNumOfKeyImages());
    assertEquals(0, rep.getStatus());
    // getReportStatus gives -1 here, against 100 for report.dcm, while getStatus gives 0.
    assertEquals(-1, rep.getReportStatus());
  }
}
