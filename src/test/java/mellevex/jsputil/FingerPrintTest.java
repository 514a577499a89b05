/*
 * Checks a study's fingerprint against Dcobject rows inserted under a study UID made unique per
 * instance, with a matching data folder. The current fingerprint joins SOP UID and size pairs
 * sorted by UID and leaves out the PbR class row. Its ETag is 32 characters and is the same for
 * the same rows. Compared with the fingerprint stored in the folder's .info/fingerprint file, it
 * reports UNKNOWN, UNCHANGED, ADDED, REMOVED or MODIFIED. tearDown removes the rows, then the
 * file, then the emptied directories, innermost first, because File.delete cannot remove a
 * directory that still has entries.
 */
package mellevex.jsputil;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A study's fingerprint over its object rows, its ETag, and how it compares with the stored one. */
public class FingerPrintTest
{
  final String m_study = "rgfp." + System.nanoTime();
  File m_dir;

  @Before
  public void setUp() throws Exception
  {
    m_dir = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + m_study);
    m_dir.mkdirs();
    // 1.2 goes in before 1.1, so the expected "1.1:200\1.2:100" shows the entries are sorted by
    // UID rather than kept in insertion order.
    object("1.2", 100, "1.2.840.10008.5.1.4.1.1.7");
    object("1.1", 200, "1.2.840.10008.5.1.4.1.1.7");
    // the PbR is this product's own record: not part of the fingerprint
    object("1.9", 300, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
  }

  @After
  public void tearDown() throws Exception
  {
    sql("DELETE FROM Dcobject WHERE STYIUID='" + m_study + "'");
    // Deleting in this order matters: .info can only be removed once its file is gone, and the
    // study folder only once .info is gone.
    new File(m_dir, ".info/fingerprint").delete();
    new File(m_dir, ".info").delete();
    m_dir.delete();
  }

  void object(String sop, long size, String sopClass) throws Exception
  {
    sql("INSERT INTO Dcobject (STYIUID, SOPIUID, SOPCLUID, SIZE, FNAME) VALUES ('" + m_study + "','" + sop + "','" + sopClass
        + "'," + size + ",'" + sop + "')");
  }

  void store(FingerPrint fp)
  {
    // Writes the same text toString gives, which getStoredFingerprint reads back here; this is
    // what turns UNKNOWN into UNCHANGED.
    Helper.writeTextFile(m_dir + "/.info/fingerprint", fp.toString());
  }

  @Test
  public void sameObjectsGiveTheSameETag() throws Exception
  {
    FingerPrint fp = FingerPrint.getCurrentFingerprint(m_study);
    // The Java literal holds a single backslash as the separator; the PbR row 1.9:300 is absent.
    assertEquals("1.1:200\\1.2:100", fp.toString());
    assertEquals(fp.toETag(), FingerPrint.getCurrentFingerprint(m_study).toETag());
    assertEquals(32, fp.toETag().length());
    // without a stored fingerprint the change is unknown; with this one stored, nothing changed
    assertNull(FingerPrint.getStoredFingerprint(m_study));
    // With no stored file getStoredFingerprint returns null, and comparing against null gives
    // UNKNOWN rather than a change.
    assertEquals(FingerPrint.ChangedFlag.UNKNOWN, fp.isChanged(FingerPrint.getStoredFingerprint(m_study)));
    store(fp);
    assertEquals(FingerPrint.ChangedFlag.UNCHANGED, fp.isChanged(FingerPrint.getStoredFingerprint(m_study)));
  }

  @Test
  public void changedObjectsGiveTheirFlag() throws Exception
  {
    store(FingerPrint.getCurrentFingerprint(m_study));
    String etag = FingerPrint.getCurrentFingerprint(m_study).toETag();
    // Stored is "1.1:200\1.2:100"; adding 1.3 makes a UID the stored text lacks, so the flag is
    // ADDED and the ETag differs.
    object("1.3", 50, "1.2.840.10008.5.1.4.1.1.7");
    FingerPrint added = FingerPrint.getCurrentFingerprint(m_study);
    assertEquals(FingerPrint.ChangedFlag.ADDED, added.isChanged(FingerPrint.getStoredFingerprint(m_study)));
    assertTrue(!etag.equals(added.toETag()));
    // Only 1.2 is left, so a stored UID is missing and the flag is REMOVED.
    sql("DELETE FROM Dcobject WHERE STYIUID='" + m_study + "' AND SOPIUID IN ('1.1','1.3')");
    assertEquals(FingerPrint.ChangedFlag.REMOVED, FingerPrint.getCurrentFingerprint(m_study).isChanged(FingerPrint.getStoredFingerprint(m_study)));
    // 1.1 comes back with size 201 instead of 200: the same UIDs with a different size give
    // MODIFIED.
    object("1.1", 201, "1.2.840.10008.5.1.4.1.1.7");
    assertEquals(FingerPrint.ChangedFlag.MODIFIED, FingerPrint.getCurrentFingerprint(m_study).isChanged(FingerPrint.getStoredFingerprint(m_study)));
    // the flags index the states of the CHANGED column
    assertEquals("modified", mellevex.types.enumeration.IMTypeCHGD.CHANGEDSTATES[FingerPrint.ChangedFlag.MODIFIED.getIntValue()]);
  }

  @Test
  public void aStudyGoneFromTheRepository() throws Exception
  {
    try {
      // No folder exists for this UID, so reading the stored fingerprint throws
      // FileNotFoundException rather than returning null.
      FingerPrint.getStoredFingerprint("rgfp.gone");
      fail();
    } catch (FileNotFoundException ex) {
      assertTrue(ex.getMessage().startsWith("Study "));
    }
  }
}
