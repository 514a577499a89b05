package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/** The data of a study for a layout: its study row (by study UID) and its report rows. Nothing is edited. */
public class StudyDataSource extends LayoutDataSource
{
  protected final String m_studyUID;
  protected final DBLayoutDataSource m_dblds;

  public StudyDataSource(IMSession session, String studyUID)
  {
    super(session);
    m_studyUID = studyUID;
    String study = IMEnvBase.getEnv("STUDYTBL");
    // The main table is the study table, keyed by SYUI and limited to this study's UID.
    m_dblds = new DBLayoutDataSource(session, null, study, "SYUI", studyUID);
    // Joining the report table on SYUI brings the study's reports along with its row.
    m_dblds.addJoinTable(study, IMEnvBase.getEnv("REPORTTBL"), "SYUI");
  }

  /** Whether the study is in the database. */
  public boolean exists()
  {
    // No row in the study table means there is no such study.
    return m_dblds.getRepeatCount(m_dblds.getTable()) > 0;
  }

  public String getValue(FieldPointer field)
  {
    return m_dblds.getValue(field);
  }

  public String getFormInputName(FieldPointer field)
  {
    return m_dblds.getFormInputName(field);
  }
}
