package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * The data of a study's report view: the study and its reports, and the addendum note (pseudo field
 * <code>addendum_note</code>), a text kept in MAIN_DATA/addenda/&lt;study UID&gt;.txt. Only the note is edited.
 */
public class ReportDataSource extends StudyDataSource
{
  public static final FieldPointer ADDENDUM_NOTE = new FieldPointer("addendum", "note");

  public ReportDataSource(IMSession session, String studyUID)
  {
    super(session, studyUID);
  }

  /** A report is final once it is approved (study status 100 or more). */
  public boolean isFinal()
  {
    try {
      // A missing status reads as "0", so the report is not final; a status that is not a number
      // is not final either.
      return Integer.parseInt(getValue(new FieldPointer(m_dblds.getTable(), "STAT"), "0").trim()) >= 100;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  private String getNoteFile()
  {
    // The UID becomes part of a file path, so only digits and dots are let through. Without a
    // usable UID there is no note file, and the note is neither read, editable nor written.
    if (m_studyUID == null || m_studyUID.length() == 0 || !Helper.containsOnly(m_studyUID, "0..9.")) return null;
    return IMEnvBase.getEnv("MAIN_DATA") + "/addenda/" + m_studyUID + ".txt";
  }

  public String getValue(FieldPointer field)
  {
    // Only the pseudo field is served here; every other field comes from the study and its
    // reports.
    if (!ADDENDUM_NOTE.equals(field)) return super.getValue(field);
    String file = getNoteFile();
    return file == null ? null : Helper.readTextFile(file);
  }

  public boolean isEditable(FieldPointer field)
  {
    return ADDENDUM_NOTE.equals(field) && getNoteFile() != null;
  }

  public String getFormInputName(FieldPointer field)
  {
    return ADDENDUM_NOTE.equals(field) ? "addendum_note" : super.getFormInputName(field);
  }

  /** Keeps the study's addendum note; an empty one is removed. */
  public void setAddendumNote(String text)
  {
    String file = getNoteFile();
    // Null or whitespace-only text counts as empty and is passed as null. Without a note file
    // nothing is written.
    if (file != null) Helper.writeTextFile(file, text == null || text.trim().length() == 0 ? null : text);
  }
}
