package mellevex.dicom;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The elements of a data set or of a sequence item, in file order. */
public class DicomItem implements Iterable<DicomElement>
{
  final Map<DicomTag, DicomElement> m_elements = new LinkedHashMap<DicomTag, DicomElement>();

  void add(DicomElement e)
  {
    // A second element with the same tag replaces the first but keeps the first one's position in
    // the iteration order.
    m_elements.put(e.getTag(), e);
  }

  public DicomElement getElement(DicomTag tag)
  {
    return m_elements.get(tag);
  }

  public DicomElement getElement(int group, int elem)
  {
    return getElement(new DicomTag(group, elem));
  }

  /** The value of the element, null if it is absent (or a sequence). */
  public String getElementValue(DicomTag tag)
  {
    DicomElement e = getElement(tag);
    return e == null ? null : e.getValue();
  }

  public String getElementValue(int group, int elem)
  {
    return getElementValue(new DicomTag(group, elem));
  }

  /** The value of the element, or dflt where it is absent or empty. */
  public String getElementValue(int group, int elem, String dflt)
  {
    String v = getElementValue(group, elem);
    // An empty value counts as absent, so a present but empty element yields dflt.
    return v == null || v.length() == 0 ? dflt : v;
  }

  /** The first value of the tag met depth first in file order, through the items of all nested sequences. */
  public String getElementValueRecursively(int group, int elem)
  {
    DicomTag tag = new DicomTag(group, elem);
    for (DicomElement e : m_elements.values()) {
      // The search is depth first in file order, so a match nested in an earlier sequence wins
      // over a top-level one further on.
      if (e.getTag().equals(tag) && e.getValue() != null) return e.getValue();
      if (e instanceof DicomSequence) {
        for (DicomItem item : ((DicomSequence) e).getItems()) {
          String v = item.getElementValueRecursively(group, elem);
          if (v != null) return v;
        }
      }
    }
    return null;
  }

  public boolean isEmpty()
  {
    return m_elements.isEmpty();
  }

  public Iterator<DicomElement> iterator()
  {
    return m_elements.values().iterator();
  }
}
