package mellevex.dcprocessing;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomSequence;

/**
 * One frame of an image object as the web viewer draws it: size, pixel values (rescale, window, bits stored),
 * spacing and the patient geometry, from the object's data set. Geometry values are DICOM strings
 * (backslash-separated), null where the object has none; an enhanced multi-frame object gives each frame its own
 * from the frame's functional groups.
 */
public class DescEntry
{
  private final DicomItem m_ds;
  private final int m_frame;

  DescEntry(DicomItem dataset, int frame)
  {
    m_ds = dataset;
    m_frame = frame;
  }

  private String value(int group, int elem, String dflt)
  {
    String v = m_ds.getElementValue(group, elem);
    // Blank values count as missing and give the default.
    return v == null || v.trim().length() == 0 ? dflt : v.trim();
  }

  /**
   * A geometry value of the frame: from its item of the Per-frame Functional Groups Sequence, else from the Shared
   * Functional Groups Sequence, else from the data set.
   */
  private String frameValue(int group, int elem)
  {
    // Frames are numbered from 1 and items from 0, so frame 1 is item 0.
    DicomItem perFrame = item(0x5200, 0x9230, m_frame - 1);
    // The shared sequence has a single item.
    DicomItem shared = item(0x5200, 0x9229, 0);
    String v = perFrame == null ? null : perFrame.getElementValueRecursively(group, elem);
    if (v == null && shared != null) v = shared.getElementValueRecursively(group, elem);
    // A value found blank in the groups falls back to the data set.
    return v == null || v.trim().length() == 0 ? value(group, elem, null) : v.trim();
  }

  private DicomItem item(int group, int elem, int index)
  {
    DicomElement e = m_ds.getElement(group, elem);
    // Not a sequence, or too few items, gives null instead of an exception.
    if (!(e instanceof DicomSequence) || ((DicomSequence) e).getItems().size() <= index) return null;
    return ((DicomSequence) e).getItems().get(index);
  }

  /** The first of the values (a window can have several). */
  private String first(int group, int elem, String dflt)
  {
    String v = value(group, elem, dflt);
    // "40\400" gives 40. A null default stays null.
    return v == null ? null : v.split("\\\\")[0].trim();
  }

  /** One of the two values of Pixel Spacing (row spacing \ column spacing), else of Imager Pixel Spacing. */
  private String spacing(int index)
  {
    String v = value(0x0028, 0x0030, value(0x0018, 0x1164, null));
    if (v == null) return "";
    String[] parts = v.split("\\\\");
    // A single value serves both directions: "0.5" gives 0.5 for X and Y.
    return parts.length > index ? parts[index].trim() : parts[0].trim();
  }

  public String getColumns() { return value(0x0028, 0x0011, "0"); }

  public String getRows() { return value(0x0028, 0x0010, "0"); }

  public String getRescaleIntercept() { return value(0x0028, 0x1052, "0"); }

  public String getRescaleSlope() { return value(0x0028, 0x1053, "1"); }

  /** The distance between columns. */
  public String getPixelSpacingX() { return spacing(1); }

  /** The distance between rows. */
  public String getPixelSpacingY() { return spacing(0); }

  /** The window width, else the whole range of the stored bits. */
  public String getWindowWidth()
  {
    // 12 stored bits give a width of 4096.
    return first(0x0028, 0x1051, String.valueOf(1L << bits()));
  }

  /** The window center, else the middle of the range of the stored bits. */
  public String getWindowCenter()
  {
    // With Pixel Representation 1 (signed) the center is 0. Unsigned 12 bits give 2048.
    boolean signed = "1".equals(value(0x0028, 0x0103, "0"));
    return first(0x0028, 0x1050, signed ? "0" : String.valueOf(1L << (bits() - 1)));
  }

  private int bits()
  {
    try {
      // Clamped to 1..32, so both shifts stay within a long. A non-numeric depth gives 8.
      return Math.min(32, Math.max(1, Integer.parseInt(getDepth())));
    } catch (NumberFormatException ex) {
      return 8;
    }
  }

  /** The frame's number, from 1. */
  public int getFrameNumber() { return m_frame; }

  /** Bits stored (else bits allocated, else 8). */
  public String getDepth() { return value(0x0028, 0x0101, value(0x0028, 0x0100, "8")); }

  public String getImageType() { return value(0x0008, 0x0008, ""); }

  public String getFrameOfReferenceUID() { return frameValue(0x0020, 0x0052); }

  public String getImagePositionPatient() { return frameValue(0x0020, 0x0032); }

  public String getImageOrientationPatient() { return frameValue(0x0020, 0x0037); }

  public String getPatientOrientation() { return frameValue(0x0020, 0x0020); }
}
