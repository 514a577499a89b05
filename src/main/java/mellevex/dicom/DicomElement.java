package mellevex.dicom;

/**
 * One element of a DICOM data set: its tag, its VR (null where an implicit VR file and the dictionary do not
 * tell it) and its value as a string. Two elements are equal when their tags are; values are compared apart.
 */
public class DicomElement
{
  final DicomTag m_tag;
  final String m_vr;
  final String m_value;

  DicomElement(DicomTag tag, String vr, String value)
  {
    m_tag = tag;
    m_vr = vr;
    m_value = value;
  }

  public DicomTag getTag()
  {
    return m_tag;
  }

  /**
   * The value: text as written (trailing padding removed, multiple values separated by "\"), binary numbers
   * as decimals, AT as "gggg,eeee"; "" for bulk data (pixel data, OB/OW ...), which is skipped, not read.
   */
  public String getValue()
  {
    return m_value;
  }

  public boolean equals(Object o)
  {
    // Only the tag counts, so two elements with different VRs or values are equal. hashCode must
    // stay on the tag alone to match.
    return o instanceof DicomElement && m_tag.equals(((DicomElement) o).m_tag);
  }

  public int hashCode()
  {
    return m_tag.hashCode();
  }
}
