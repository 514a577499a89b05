package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The DB values of a study taken from several DICOM objects: the first that has a value gives it, in the order
 * of the array; THEDATE and THETIME come together from the first object that has a date.
 */
public class MultiFileDataExtractor implements DataExtractor
{
  final SingleFileDataExtractor[] m_files;
  String[] m_theDateTime;

  public MultiFileDataExtractor(DicomFile[] files, StoreState state)
  {
    m_files = new SingleFileDataExtractor[files.length];
    for (int i = 0; i < files.length; ++i) m_files[i] = new SingleFileDataExtractor(files[i], state);
  }

  public void calcTheDateTime()
  {
    // Both stay null when no object has a date; then THEDATE and THETIME are null, and the array
    // marks them as computed.
    m_theDateTime = new String[] { null, null };
    for (SingleFileDataExtractor f : m_files) {
      String[] dt = f.m_file.getTheDateTime();
      if (dt[0] != null) {
        // Date and time are taken as a pair, so the time never comes from another object than the
        // date.
        m_theDateTime = dt;
        return;
      }
    }
  }

  public String getValueForDbName(String dbName)
  {
    if ("THEDATE".equals(dbName) || "THETIME".equals(dbName)) {
      if (m_theDateTime == null) calcTheDateTime();
      return m_theDateTime["THEDATE".equals(dbName) ? 0 : 1];
    }
    for (SingleFileDataExtractor f : m_files) {
      String v = f.getValueForDbName(dbName);
      if (v != null) return v;
    }
    return null;
  }
}
