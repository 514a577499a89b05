package mellevex.util;

import java.io.File;
import java.io.IOException;

import mellevex.dicom.DicomParser;

/**
 * The obsolescence record of a study: &lt;study folder&gt;/.info/obsinfo.rec, an IMProperties file whose keys are
 * the file names (or SOP Instance UIDs) of the study's invalidated objects, or "Study" when the whole study is
 * invalidated; the values say when, by whom and why (StudyRemover writes it, and registration takes it over from
 * a PbR that obsoletes objects). The record outlives the study's removal, so that copies that come again are
 * refused.
 */
public class ObsolescenceInfo
{
  public static final String STUDY_KEY = "Study";
  public static final String RECORD = "/.info/obsinfo.rec";

  private final IMProperties m_record = new IMProperties();

  /** The record of the study folder; none when the folder is null or has none. */
  public ObsolescenceInfo(String studyDir)
  {
    read(studyDir);
  }

  /** Adds the record of another folder of the study. */
  protected void read(String studyDir)
  {
    // A null folder leaves the record empty, so every check below gives false.
    if (studyDir != null) m_record.recRead(studyDir + RECORD);
  }

  public boolean isStudyObsolete()
  {
    return m_record.containsKey(STUDY_KEY);
  }

  /** True when the study is obsolete or the record names the file. */
  public boolean isFileObsolete(String fileName)
  {
    // The study key is checked first: an obsolete study makes every file obsolete.
    return isStudyObsolete() || m_record.containsKey(fileName);
  }

  /**
   * True when the study is obsolete or the record names the file, or names the SOP Instance UID of the object at
   * path (read only when the record has objects to compare with).
   * @throws IOException when the object at path cannot be read as DICOM
   */
  public boolean isFileObsolete(String fileName, String path) throws IOException, InterruptedException
  {
    if (isFileObsolete(fileName)) return true;
    // An empty record can name no object, so the file is not parsed at all.
    if (path == null || m_record.isEmpty()) return false;
    DicomParser parser = new DicomParser(path);
    if (!parser.parse()) throw new IOException("not a DICOM object: " + path);
    // (0008,0018) is the SOP Instance UID. An object without it is not obsolete by UID.
    String sopIUID = parser.getDataset().getElementValue(0x0008, 0x0018);
    return sopIUID != null && m_record.containsKey(sopIUID);
  }

  /** True when the object at path, received for the study, is obsolete by the study's record in the DICOM repository. */
  public static boolean isDicomFileObsolete(String study, String path) throws Exception
  {
    // A study with no folder in the DICOM repository gets an empty record, so the object is not
    // obsolete unless isFileObsolete finds otherwise.
    ObsolescenceInfo info = new ObsolescenceInfo(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    return info.isFileObsolete(new File(path).getName(), path);
  }
}
