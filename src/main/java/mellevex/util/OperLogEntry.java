package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A record of the operations log: an operation done at a level (on a study, an object ...) with the fields of what
 * it was done to, written as one line "&lt;level&gt; &lt;operation&gt;: FIELD="value" ..." to the log facility
 * LOG_OPER_FACILITY. The levels are words, the same the scheduler's log keeps in its entity column (0LTA).
 */
public class OperLogEntry
{
  /** The levels of the log records. */
  public static final class LEVEL
  {
    public static final String STUDY = "Study";
    public static final String OBJECT = "Object";
    public static final String ADMIN = "Admin";
    public static final String OTHER = "Other";
    public static final String TIMESTAMP = "Timestamp";

    private LEVEL() {}
  }

  /** The fields of the log records. */
  public static final class FIELD
  {
    public static final String STUDY = "STUDY";
    public static final String ACCNO = "ACCNO";
    public static final String PID = "PID";
    public static final String PNAME = "PNAME";
    public static final String MAINST = "MAINST";
    public static final String USER = "USER";
    public static final String MESSAGE = "MESSAGE";
    public static final String FAX_NUMBER = "FAX_NUMBER";
    public static final String FNAME = "FNAME";
    public static final String MODALITY = "MODALITY";
    public static final String HOST = "HOST";
    public static final String DERIVED = "DERIVED";
    public static final String STUDYDATE = "STUDYDATE";
    public static final String INSTITUTION = "INSTITUTION";
    public static final String STUDYDESCR = "STUDYDESCR";
    public static final String STATUS = "STATUS";
    public static final String SIZE = "SIZE";
    public static final String AUTHOR = "AUTHOR";

    private FIELD() {}
  }

  private String m_level;
  private final String m_operation;
  /**
   * Fields are logged in the order they were first set. Setting a field again keeps its place;
   * removing it and setting it again moves it to the end.
   */
  private final Map<String, String> m_fields = new LinkedHashMap<String, String>();

  public OperLogEntry(String level, String operation)
  {
    m_level = level;
    m_operation = operation;
  }

  public void setLevel(String level)
  {
    m_level = level;
  }

  /** Sets a field; a null value leaves it out. */
  public void setField(String field, String value)
  {
    // Removing, not storing null, means the line never shows FIELD="null" and log() never meets a
    // null value.
    if (value == null) m_fields.remove(field);
    else m_fields.put(field, value);
  }

  /** Sets the study's fields from its row of the study table: the study, patient, accession number, date, modality, description. */
  public void setBasicStudyFields(IMSession session, String study)
  {
    setField(FIELD.STUDY, study);
    // The table name comes from the environment; the study UID is bound as a parameter.
    String sql = "SELECT PNAME, PID, ACCNO, STYDATE, MODALITY, STYDESCR FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      // With no row for the study, only STUDY is set.
      if (!rs.next()) return;
      // A NULL column leaves its field out, through setField.
      setField(FIELD.PNAME, rs.getString("PNAME"));
      setField(FIELD.PID, rs.getString("PID"));
      setField(FIELD.ACCNO, rs.getString("ACCNO"));
      setField(FIELD.STUDYDATE, rs.getString("STYDATE"));
      setField(FIELD.MODALITY, rs.getString("MODALITY"));
      setField(FIELD.STUDYDESCR, rs.getString("STYDESCR"));
    } catch (SQLException ex) {
      // Database errors are logged, not thrown. The fields set so far stay.
      Helper.ERRORLOG("OperLogEntry", sql + " [" + study + "]: " + ex);
    }
  }

  public void log(Syslog logger, int priority)
  {
    // For example: Study Delete: STUDY="1.2" USER="adm".
    StringBuilder line = new StringBuilder(m_level).append(' ').append(m_operation).append(':');
    for (Map.Entry<String, String> field : m_fields.entrySet()) {
      // A quote inside a value is written as \" so it cannot end the field early.
      line.append(' ').append(field.getKey()).append("=\"").append(field.getValue().replace("\"", "\\\"")).append('"');
    }
    logger.syslog(priority, line.toString());
  }

  public void log(String ident, int option, int priority)
  {
    // A missing LOG_OPER_FACILITY gives null here, and Syslog then writes to "user".
    log(new Syslog(ident, option, IMEnvBase.getEnv("LOG_OPER_FACILITY")), priority);
  }

  /**
   * Fills the scheduler's log fields for a record of a PACS layout (a study or an order study, by its study instance
   * UID logID, or the data source's): the level, and the study's fields that the scheduler logs for layout pacsStudy.
   */
  public static void makeLogFieldsFromStudyOrPACSOrder(IMSession session, String logID, Properties others,
      DBLayoutDataSource dblds)
  {
    String table = IMEnvBase.getEnv("STUDYTBL");
    // Without logID, the study UID is taken from the data source's SYUI field.
    if (logID == null && dblds != null) logID = dblds.getValue(new FieldPointer(table, "SYUI"));
    // A given data source is used as it is. Otherwise the row whose SYUI is logID is looked up.
    DBLayoutDataSource study = dblds != null ? dblds : new DBLayoutDataSource(session, null, table, "SYUI", logID);
    others.setProperty("0LTA", LEVEL.STUDY);
    // others is filled in place. An existing SYUI is kept when logID is null.
    if (logID != null) others.setProperty("SYUI", logID);
    SchedulerInterface.fillLogFieldsWithSimpleData(study, table, "pacsStudy", others);
  }
}
