/*
 * Checks AutoCorrection.correctStudy, which moves an order's fields onto a received study and
 * drops the order. Each test inserts order rows straight into Dcstudy with main status -40, and
 * adds the received study's row. received() builds the Properties a received study carries.
 * correctStudy returns true only when exactly one order matches, by accession number or, without
 * one, by patient, date and modality. The matched order's row and repository folder are then gone,
 * and the study keeps its own status.
 */
package mellevex.dcprocessing;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Test;

/** A study received without its order takes the order's fields, and the order study goes. */
public class AutoCorrectionTest
{
  /**
   * The nanoTime remainder keeps at most eight digits yet differs between runs, and every UID of a
   * test starts with this key.
   */
  final String m_key = "rgac" + System.nanoTime() % 100000000;
  final String m_order = m_key + ".order";
  final String m_study = m_key + ".study";

  @After
  public void tearDown() throws Exception
  {
    // One LIKE on the key prefix removes the order, the study and the second order made in
    // onlyASingleOrderCounts.
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '" + m_key + ".%'");
    File dir = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + m_order);
    // File.delete removes only empty directories, so the file goes first, then .info, then the
    // study folder.
    new File(dir, ".info/order").delete();
    new File(dir, ".info").delete();
    dir.delete();
  }

  void insertOrder(String uid, String accno) throws Exception
  {
    // After Java and SQL unescaping the order lists CT and MR, separated by a backslash, and is
    // scheduled on 20240105, the STYDATE that received() gives.
    sql("INSERT INTO Dcstudy (STYIUID, MAINST, PID, PNAME, ACCNO, ORDERNO, REQPROCID, MODALITY, SCHSTART, REFPHYS) VALUES ('"
        + uid + "', -40, '" + m_key + "', 'Order^Name', '" + accno + "', 'O" + m_key + "', '1', 'CT\\\\MR', '20240105_080000', 'Ref^Doc')");
  }

  Properties received(String accno, String modality)
  {
    Properties p = new Properties();
    p.setProperty("STYIUID", m_study);
    p.setProperty("PID", m_key);
    p.setProperty("ACCNO", accno);
    p.setProperty("STYDATE", "20240105");
    p.setProperty("MODALITY", modality);
    return p;
  }

  @Test
  public void theStudyTakesItsOrder() throws Exception
  {
    insertOrder(m_order, "A" + m_key);
    Helper.writeTextFile(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + m_order + "/.info/order", "SONR=1\n");
    // The received study starts with a wrong name, an empty accession number and status 0.
    sql("INSERT INTO Dcstudy (STYIUID, MAINST, PID, PNAME, ACCNO) VALUES ('" + m_study + "', 0, '" + m_key + "', 'WRONG^NAME', '')");
    // another accession number, or without one another modality: no match
    assertFalse(AutoCorrection.correctStudy(received("B" + m_key, "CT")));
    // US is neither of the order's modalities, so no order is found without an accession number.
    assertFalse(AutoCorrection.correctStudy(received("", "US")));
    // without an accession number: the patient's order scheduled that day for the modality
    assertTrue(AutoCorrection.correctStudy(received("", "MR")));
    assertEquals("Order^Name", query("SELECT PNAME FROM Dcstudy WHERE STYIUID='" + m_study + "'"));
    assertEquals("A" + m_key, query("SELECT ACCNO FROM Dcstudy WHERE STYIUID='" + m_study + "'"));
    assertEquals("Ref^Doc", query("SELECT REFPHYS FROM Dcstudy WHERE STYIUID='" + m_study + "'"));
    // The study keeps its own status 0 and does not take the order's -40.
    assertEquals("0", query("SELECT MAINST FROM Dcstudy WHERE STYIUID='" + m_study + "'"));
    assertNull(query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='" + m_order + "'"));
    assertNull(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_order));
  }

  @Test
  public void onlyASingleOrderCounts() throws Exception
  {
    insertOrder(m_order, "A" + m_key);
    insertOrder(m_key + ".order2", "A" + m_key);
    // Both orders share the accession number and the modalities, so the match is ambiguous and
    // nothing changes.
    assertFalse(AutoCorrection.correctStudy(received("A" + m_key, "CT")));
    // the accession number's orders are told apart by the modality
    sql("UPDATE Dcstudy SET MODALITY='US' WHERE STYIUID='" + m_key + ".order2'");
    assertTrue(AutoCorrection.correctStudy(received("A" + m_key, "US")));
    assertNull(query("SELECT STYIUID FROM Dcstudy WHERE STYIUID='" + m_key + ".order2'"));
    // The order that did not match keeps its row and its status.
    assertEquals("-40", query("SELECT MAINST FROM Dcstudy WHERE STYIUID='" + m_order + "'"));
  }
}
