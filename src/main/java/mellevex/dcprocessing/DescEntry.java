package mellevex.dcprocessing;

import mellevex.dicom.DicomItem;

/**
 * One frame of an image object as the web viewer draws it: size, pixel values (rescale, window, bits stored),
 * spacing and the patient geometry, from the object's data set. Geometry values are DICOM strings
 * (backslash-separated), null where the object has none.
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
    return v == null || v.trim().length() == 0 ? dflt : v.trim();
  }

  /** The first of the values (a window can have several). */
  private String first(int group, int elem, String dflt)
  {
    String v = value(group, elem, dflt);
    return v == null ? null : v.split("\\\\")[0].trim();
  }

  /** One of the two values of Pixel Spacing (row spacing \ column spacing), else of Imager Pixel Spacing. */
  private String spacing(int index)
  {
    String v = value(0x0028, 0x0030, value(0x0018, 0x1164, null));
    if (v == null) return "";
    String[] parts = v.split("\\\\");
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
    return first(0x0028, 0x1051, String.valueOf(1L << bits()));
  }

  /** The window center, else the middle of the range of the stored bits. */
  public String getWindowCenter()
  {
    boolean signed = "1".equals(value(0x0028, 0x0103, "0"));
    return first(0x0028, 0x1050, signed ? "0" : String.valueOf(1L << (bits() - 1)));
  }

  private int bits()
  {
    try {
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

  public String getFrameOfReferenceUID() { return value(0x0020, 0x0052, null); }

  public String getImagePositionPatient() { return value(0x0020, 0x0032, null); }

  public String getImageOrientationPatient() { return value(0x0020, 0x0037, null); }

  public String getPatientOrientation() { return value(0x0020, 0x0020, null); }
}
