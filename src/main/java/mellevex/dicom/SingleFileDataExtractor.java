package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The DB values of one DICOM object; SRCSTUDY, which the object does not hold, is the source study of its
 * study's state (the study itself without a state). With a state, STYIUID is the state's study: the values of a
 * shortcut study are taken from its source's objects too (MultiFileDataExtractor).
 */
public class SingleFileDataExtractor implements DataExtractor
{
  final DicomFile m_file;
  final StoreState m_state;
  String[] m_theDateTime;

  public SingleFileDataExtractor(DicomFile file, StoreState state)
  {
    m_file = file;
    m_state = state;
  }

  public void calcTheDateTime()
  {
    m_theDateTime = m_file.getTheDateTime();
  }

  public String getValueForDbName(String dbName)
  {
    if ("THEDATE".equals(dbName) || "THETIME".equals(dbName)) {
      // Computed on first use only, and shared by THEDATE and THETIME.
      if (m_theDateTime == null) calcTheDateTime();
      return m_theDateTime["THEDATE".equals(dbName) ? 0 : 1];
    }
    // With a state, the study is the state's own, not the Study UID the object holds.
    if ("STYIUID".equals(dbName) && m_state != null) return m_state.getStudy();
    String v = m_file.getValueForDbName(dbName);
    // Only SRCSTUDY falls back. It takes the state's source study, or the object's own study when
    // there is no state.
    if (v == null && "SRCSTUDY".equals(dbName)) {
      v = m_state != null ? m_state.getSourceStudy(true) : m_file.getValueForDbName("STYIUID");
    }
    return v;
  }
}
