package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.util.RepositoryHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/** The frames of an image object of a study, one DescEntry a frame, read from the object's file by load. */
public class DescFile extends Vector<DescEntry>
{
  private static final long serialVersionUID = 1L;
  private final String m_study;
  private final String m_fileName;

  public DescFile(String study, String fileName)
  {
    m_study = study;
    m_fileName = fileName;
  }

  /** Reads the object: as many entries as it has frames (Number of Frames, else 1). */
  public void load() throws IOException
  {
    // Emptied first, so a second load replaces the entries instead of adding to them.
    clear();
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    if (dir == null) throw new FileNotFoundException("study " + m_study + " is not on this server");
    DicomParser parser = new DicomParser(dir + "/" + m_fileName);
    try {
      parser.parse();
    } catch (InterruptedException ex) {
      throw new IOException(ex);
    }
    int frames = 1;
    try {
      // A missing element reads as "1", a non-number keeps 1, and zero or a negative count becomes
      // 1, so there is always at least one entry.
      frames = Math.max(1, Integer.parseInt(parser.getDataset().getElementValue(0x0028, 0x0008, "1").trim()));
    } catch (NumberFormatException ex) {
      // a single frame
    }
    // Frame numbers count from 1.
    for (int i = 1; i <= frames; i++) add(new DescEntry(parser.getDataset(), i));
  }
}
