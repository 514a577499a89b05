package mellevex.dicom;

import java.util.Vector;

/** A sequence element (VR SQ): its items, in file order. Its value is null. */
public class DicomSequence extends DicomElement
{
  /**
   * The items in file order; callers get this vector itself and change the sequence through it.
   */
  final Vector<DicomItem> m_items = new Vector<DicomItem>();

  DicomSequence(DicomTag tag)
  {
    super(tag, "SQ", null);
  }

  public Vector<DicomItem> getItems()
  {
    return m_items;
  }
}
