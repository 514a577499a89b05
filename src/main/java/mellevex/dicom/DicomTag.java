package mellevex.dicom;

/**
 * A DICOM tag (group, element); equal tags are equal objects, so a tag serves as a lookup key.
 * Written as "gggg,eeee" in lowercase hex, the form of Dcfields.DICOMTAG.
 */
public class DicomTag
{
  final int m_group;
  final int m_element;

  public DicomTag(int group, int element)
  {
    // Masked to 16 bits, so tags built from sign-extended ints still compare and hash equal.
    m_group = group & 0xFFFF;
    m_element = element & 0xFFFF;
  }

  /** The tag of a "gggg,eeee" string (brackets and case do not matter), null if it is not one. */
  static DicomTag valueOf(String s)
  {
    if (s == null) return null;
    s = s.trim();
    if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
    int comma = s.indexOf(',');
    // A comma at index 0 leaves no group: ",0010" gives null.
    if (comma < 1) return null;
    try {
      return new DicomTag(Integer.parseInt(s.substring(0, comma).trim(), 16),
          Integer.parseInt(s.substring(comma + 1).trim(), 16));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public boolean equals(Object o)
  {
    return o instanceof DicomTag && ((DicomTag) o).m_group == m_group && ((DicomTag) o).m_element == m_element;
  }

  public int hashCode()
  {
    // Group in the high half, element in the low: distinct tags never collide, e.g. 0010,0020
    // gives 0x00100020.
    return (m_group << 16) | m_element;
  }

  public String toString()
  {
    return String.format("%04x,%04x", m_group, m_element);
  }
}
