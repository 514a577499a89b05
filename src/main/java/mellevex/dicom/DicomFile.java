package mellevex.dicom;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * A parsed DICOM object as the database sees it: the value of a DB column (getValueForDbName) is the value of the
 * tag that Dcfields.DICOMTAG gives for its DBNAME, or one computed from the file (SIZE, RCVDATE/RCVTIME, MAINST,
 * MINSOPIUID, THEDATE/THETIME, MODALITY; NOOFFRAMES 1 for an image without Number of Frames). createDicomFile
 * picks the subclass by the kind of object.
 */
public abstract class DicomFile
{
  static final String BASIC_TEXT_SR = "1.2.840.10008.5.1.4.1.1.88.11";
  static final String ENCAPSULATED_DOCUMENT = "1.2.840.10008.5.1.4.1.1.104.";
  static final String DOC_SCAN_CREATOR_UID = "1.2.826.0.1.3680043.2.93.6.2";
  /** The names computed from the file rather than read from a tag. */
  static final String[] COMPUTED_NAMES = { "SIZE", "RCVDATE", "RCVTIME", "MAINST", "MINSOPIUID", "THEDATE", "THETIME", "MODALITY" };

  /** DBNAME -&gt; "gggg,eeee", from Dcfields. */
  static Map<String, String> ms_tags = null;

  protected DicomParser m_parser;

  protected DicomFile(DicomParser parser)
  {
    m_parser = parser;
  }

  /**
   * The DicomFile of a parsed object: a PbR (named PbR.&lt;uid&gt;, or of SOP class PBREPORT_SOPCLASS) is an
   * OrderDicomFile when its main status (F215,1002) is negative; a report carries the results or interpretation
   * sequence (F215,1031/1032) or is a Basic Text SR; a dictation has SOP class PBDICTATION_SOPCLASS; a PbM is named
   * PbM.&lt;uid&gt;; a document is an encapsulated document or a scan of the document scanner; anything else is an
   * image.
   */
  public static DicomFile createDicomFile(DicomParser parser)
  {
    DicomItem ds = parser.getDataset();
    String name = new File(parser.getFileName()).getName();
    String sopClass = ds.getElementValue(0x0008, 0x0016);
    boolean isReport = ds.getElement(ReportDicomFile.RESULTS_SEQUENCE) != null
        || ds.getElement(ReportDicomFile.INTERPRETATION_SEQUENCE) != null || BASIC_TEXT_SR.equals(sopClass);
    // Order matters here. A "PbR." name wins over everything, but the SOP class counts only for
    // objects that are not reports, so a report with PBREPORT_SOPCLASS stays a ReportDicomFile.
    if (name.startsWith("PbR.") || (!isReport && sopClass != null && sopClass.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS")))) {
      // mainStatus gives a normalised number, so "-2" makes an OrderDicomFile. A missing or
      // unparsable status comes back as "0" and makes a PbRDicomFile.
      return mainStatus(ds).startsWith("-") ? new OrderDicomFile(parser) : new PbRDicomFile(parser);
    }
    // Reports are matched before dictations, PbM names and documents, so a report named "PbM." is
    // still a report.
    if (isReport) return new ReportDicomFile(parser);
    if (sopClass != null && sopClass.equals(IMEnvBase.getEnv("PBDICTATION_SOPCLASS"))) return new PbDDicomFile(parser);
    if (name.startsWith("PbM.")) return new PbMDicomFile(parser);
    if ((sopClass != null && sopClass.startsWith(ENCAPSULATED_DOCUMENT))
        || DOC_SCAN_CREATOR_UID.equals(ds.getElementValue(0x0008, 0x0014))) {
      return new DocumentDicomFile(parser);
    }
    return new ImageDicomFile(parser);
  }

  /** (F215,1002) as a number, "0" where it is missing or not a number. */
  static String mainStatus(DicomItem ds)
  {
    String v = ds.getElementValue(0xF215, 0x1002, "0").trim();
    try {
      // Example: " +07" becomes "7" and "-03" becomes "-3", so callers can read the sign from the
      // first character.
      return String.valueOf(Integer.parseInt(v.startsWith("+") ? v.substring(1) : v));
    } catch (NumberFormatException ex) {
      return "0";
    }
  }

  public DicomParser getDicomParser()
  {
    return m_parser;
  }

  /** The value for a DB column name, null if the object has none. */
  public String getValueForDbName(String dbName)
  {
    DicomItem ds = m_parser.getDataset();
    if ("SIZE".equals(dbName)) {
      File f = new File(m_parser.getFileName());
      return f.isFile() ? String.valueOf(f.length()) : null;
    }
    if ("RCVDATE".equals(dbName) || "RCVTIME".equals(dbName)) {
      File f = new File(m_parser.getFileName());
      if (!f.isFile()) return null;
      // A new SimpleDateFormat is made on each call because a shared instance is not thread-safe.
      // The time is the file's modification time in the default time zone.
      return new SimpleDateFormat("RCVDATE".equals(dbName) ? "yyyyMMdd" : "HHmmss").format(new Date(f.lastModified()));
    }
    if ("MAINST".equals(dbName)) return mainStatus(ds);
    if ("MINSOPIUID".equals(dbName)) return ds.getElementValue(0x0008, 0x0018);
    if ("THEDATE".equals(dbName)) return getTheDateTime()[0];
    if ("THETIME".equals(dbName)) return getTheDateTime()[1];
    if ("MODALITY".equals(dbName)) return ds.getElementValue(0x0008, 0x0060);
    // a single-frame image has no Number of Frames: it has one
    if ("NOOFFRAMES".equals(dbName) && ds.getElementValue(0x0028, 0x0008) == null) return ds.getElement(0x7FE0, 0x0010) != null ? "1" : null;
    String tag = getTagForDbName(dbName);
    return tag == null ? null : getValueForTag(tag);
  }

  /**
   * The date and time of the object's study: Study Date/Time, else those of the series, the acquisition or the
   * content, a date and the time beside it; nulls where there is no date.
   */
  String[] getTheDateTime()
  {
    DicomItem ds = m_parser.getDataset();
    for (int elem = 0x20; elem <= 0x23; ++elem) {
      String date = ds.getElementValue(0x0008, elem);
      // Returns the time beside the first non-empty date, e.g. Series Time (0008,0031) for Series
      // Date (0008,0021). The time may be null even when the date is set.
      if (date != null && date.length() > 0) return new String[] { date, ds.getElementValue(0x0008, elem + 0x10) };
    }
    return new String[] { null, null };
  }

  /** The value of a "gggg,eeee" tag in the data set. */
  public String getValueForTag(String tag)
  {
    return getValueForTagFromItem(m_parser.getDataset(), tag);
  }

  /** The value of a "gggg,eeee" tag in the item; null for a null item or tag. */
  String getValueForTagFromItem(DicomItem item, String tag)
  {
    DicomTag t = DicomTag.valueOf(tag);
    return item == null || t == null ? null : item.getElementValue(t);
  }

  /** The tag ("gggg,eeee") that Dcfields gives for a DB column name, null if it has none. */
  String getTagForDbName(String dbName)
  {
    Map<String, String> tags = getTags();
    return tags == null ? null : tags.get(dbName);
  }

  /** Dcfields' DBNAME -&gt; DICOMTAG, read once; null while the database cannot be read. */
  static synchronized Map<String, String> getTags()
  {
    // The map is loaded once and kept. A failed load leaves null, so the next call tries again.
    if (ms_tags != null) return ms_tags;
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("SELECT DBNAME, DICOMTAG FROM " + IMEnvBase.getEnv("FIELDSTBL")
            + " WHERE DICOMTAG IS NOT NULL AND DICOMTAG<>'' ORDER BY ID")) {
      Map<String, String> tags = new HashMap<String, String>();
      while (rs.next()) {
        DicomTag t = DicomTag.valueOf(rs.getString("DICOMTAG"));
        // Rows come in ID order, so the first row wins for a repeated DBNAME. Tags that DicomTag
        // cannot parse are dropped.
        if (t != null && !tags.containsKey(rs.getString("DBNAME"))) tags.put(rs.getString("DBNAME"), t.toString());
      }
      ms_tags = tags;
    } catch (Exception ex) {
      Helper.ERRORLOG("DicomFile.getTags", Helper.throwable2String(ex));
    }
    return ms_tags;
  }

  /** Every DB name the object has a value for, with that value (for matching the object to an order). */
  public Properties toProperties()
  {
    Properties props = new Properties();
    Map<String, String> tags = getTags();
    if (tags != null) {
      for (String dbName : tags.keySet()) {
        String v = getValueForDbName(dbName);
        if (v != null) props.setProperty(dbName, v);
      }
    }
    // The computed names are added even when Dcfields does not list them. NOOFFRAMES is not among
    // them, so it appears only through Dcfields.
    for (String dbName : COMPUTED_NAMES) {
      String v = getValueForDbName(dbName);
      if (v != null) props.setProperty(dbName, v);
    }
    return props;
  }

  /** Moves the output that processing left in the parser's temporary folder to the processed folder. */
  public void moveTemp2Processed()
  {
    m_parser.moveTemp2Processed();
  }

  public void cleanup()
  {
    m_parser.cleanup();
  }
}
