package mellevex.jsputil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * The fingerprint of a study: its objects, each with its size, as "&lt;SOP Instance UID&gt;:&lt;size&gt;" entries
 * sorted by UID and joined by "\" (this product's own objects left out: PbRs, dictations and text reports, which
 * reading the study adds). A PbR carries the fingerprint of the study as its author saw it (F215,103A); registering
 * the PbR keeps that as the stored fingerprint, &lt;study folder&gt;/.info/fingerprint. The current fingerprint is
 * made from the study's rows in OBJECTTBL; compared with the stored one it tells whether objects came, went or
 * changed since (ChangedFlag), and its MD5 is the study's ETag.
 */
public class FingerPrint
{
  /**
   * Basic Text SR objects, the text reports, are left out of the fingerprint like PbRs and
   * dictations.
   */
  static final String BASIC_TEXT_SR = "1.2.840.10008.5.1.4.1.1.88.11";

  /** How the current fingerprint differs from the stored one; getIntValue() indexes IMTypeCHGD.CHANGEDSTATES. */
  public enum ChangedFlag
  {
    /** no fingerprint is stored */
    UNKNOWN,
    UNCHANGED,
    /** objects came, none went or changed */
    ADDED,
    /** objects went, none came or changed */
    REMOVED,
    /** objects came and went, or an object changed */
    MODIFIED;

    public int getIntValue()
    {
      // The ordinal is the int value, so the order of the constants must match
      // IMTypeCHGD.CHANGEDSTATES.
      return ordinal();
    }
  }

  /** SOP Instance UID -&gt; size ("" when the text gave none). */
  final TreeMap<String, String> m_objects = new TreeMap<String, String>();

  FingerPrint() {}

  /** The fingerprint of a text in the format above (entries also taken apart at white space). */
  FingerPrint(String text)
  {
    // Entries are split at any run of backslashes or white space: "a:10\b:20" and "a:10 b:20" both
    // give two entries.
    for (String entry : text.trim().split("[\\\\\\s]+")) {
      if (entry.length() == 0) continue;
      // The last colon splits UID from size; an entry without a colon gets the size "".
      int colon = entry.lastIndexOf(':');
      if (colon < 0) m_objects.put(entry, "");
      else m_objects.put(entry.substring(0, colon), entry.substring(colon + 1));
    }
  }

  /**
   * The fingerprint of the study's objects as registered now.
   * @throws FileNotFoundException ("Study ...") when the study is no longer in the DICOM repository
   * @throws IMException when the object table cannot be read
   */
  public static FingerPrint getCurrentFingerprint(String study) throws IMException, IOException
  {
    // Called only for its check: a study gone from the repository fails before the database is
    // read.
    studyDir(study);
    FingerPrint fp = new FingerPrint();
    try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT SOPIUID, SIZE FROM " + IMEnvBase.getEnv("OBJECTTBL")
        + " WHERE STYIUID=? AND (SOPCLUID IS NULL OR SOPCLUID NOT IN (?,?,?))")) {
      st.setString(1, study);
      // An unset class becomes the text "null", which matches no real class.
      st.setString(2, String.valueOf(IMEnvBase.getEnv("PBREPORT_SOPCLASS")));
      st.setString(3, String.valueOf(IMEnvBase.getEnv("PBDICTATION_SOPCLASS")));
      st.setString(4, BASIC_TEXT_SR);
      ResultSet rs = st.executeQuery();
      while (rs.next()) {
        // Rows without a SOP UID are skipped; a null SIZE reads as 0, so it shows as ":0".
        if (rs.getString(1) != null) fp.m_objects.put(rs.getString(1), String.valueOf(rs.getLong(2)));
      }
    } catch (SQLException ex) {
      throw new IMException("Reading the objects of " + study + " failed: " + ex.getMessage());
    }
    return fp;
  }

  /**
   * The fingerprint stored for the study, null when it has none.
   * @throws FileNotFoundException ("Study ...") when the study is no longer in the DICOM repository
   */
  public static FingerPrint getStoredFingerprint(String study) throws IOException
  {
    File f = new File(studyDir(study) + "/.info/fingerprint");
    // No file means no stored fingerprint (isChanged gives UNKNOWN); a file that exists but cannot
    // be read is an error.
    if (!f.isFile()) return null;
    String text = Helper.readTextFile(f.getPath());
    if (text == null) throw new IOException("Cannot read " + f);
    return new FingerPrint(text);
  }

  private static String studyDir(String study) throws FileNotFoundException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    if (dir == null) throw new FileNotFoundException("Study " + study + " is not in the DICOM repository");
    return dir;
  }

  /** How this fingerprint differs from the stored one (null: none stored); a stored entry without a size matches any size. */
  public ChangedFlag isChanged(FingerPrint stored)
  {
    if (stored == null) return ChangedFlag.UNKNOWN;
    boolean added = false;
    for (Map.Entry<String, String> e : m_objects.entrySet()) {
      String size = stored.m_objects.get(e.getKey());
      // A UID missing from the stored one is new; a stored size that differs ends the check at
      // once as MODIFIED.
      if (size == null) added = true;
      else if (size.length() > 0 && !size.equals(e.getValue())) return ChangedFlag.MODIFIED;
    }
    // Stored {a,b} and current {a,c} give MODIFIED; current {a} alone gives REMOVED.
    boolean removed = !m_objects.keySet().containsAll(stored.m_objects.keySet());
    if (added && removed) return ChangedFlag.MODIFIED;
    if (added) return ChangedFlag.ADDED;
    if (removed) return ChangedFlag.REMOVED;
    return ChangedFlag.UNCHANGED;
  }

  /** The entity tag of the study: the MD5 of this fingerprint's text, in hex. */
  public String toETag() throws NoSuchAlgorithmException
  {
    // The hash is over toString(), whose order the TreeMap fixes, so the same objects and sizes
    // always give the same ETag.
    byte[] md5 = MessageDigest.getInstance("MD5").digest(toString().getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder(32);
    // Two hex digits a byte: 16 bytes give 32 characters.
    for (byte b : md5) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  /** The fingerprint's text, as a PbR carries it. */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : m_objects.entrySet()) {
      if (sb.length() > 0) sb.append('\\');
      sb.append(e.getKey());
      // An empty size leaves out the colon, so text read without sizes is written back the same.
      if (e.getValue().length() > 0) sb.append(':').append(e.getValue());
    }
    return sb.toString();
  }
}
