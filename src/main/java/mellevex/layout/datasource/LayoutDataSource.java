package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Where a layout's values come from when it is drawn. Besides the fields of its own, every data source knows the
 * pseudo tables SystemUser (the session's user: USID, SIPA = this server's address as the outside world sees it
 * (SERVERIP), any other field of the user's Access row) and SystemMisc (the installation's settings, by key).
 */
public abstract class LayoutDataSource
{
  public static final String SYSTEMUSER = "SystemUser";
  public static final String SYSTEMMISC = "SystemMisc";

  protected IMSession m_session;

  public LayoutDataSource(IMSession session)
  {
    m_session = session;
  }

  public IMSession getSession()
  {
    return m_session;
  }

  /** The value of one of the data source's own fields; null if it has none. */
  public abstract String getValue(FieldPointer field);

  /** The field's value, def when there is none. */
  public String getValue(FieldPointer field, String def)
  {
    String table = field.m_source.m_stable;
    // The pseudo tables are checked first, so a subclass's getValue is never asked for SystemUser
    // or SystemMisc fields.
    String value = SYSTEMUSER.equals(table) ? getUserValue(field.m_sfieldID)
        : SYSTEMMISC.equals(table) ? IMEnvBase.getEnv(field.m_sfieldID) : getValue(field);
    return value == null ? def : value;
  }

  private String getUserValue(String colid)
  {
    String user = m_session == null ? null : m_session.getProfileUser();
    // Without a session or user this is null, and the caller gets def.
    if ("USID".equals(colid)) return user;
    if ("SIPA".equals(colid)) return IMEnvBase.getEnv("SERVERIP");
    String dbname = IMBaseFieldManager.staticGetDbName(colid);
    String access = IMEnvBase.getEnv("ACCESSTBL");
    // Only colids belonging to the Access table are read. Without a user or a DB name there is no
    // query and the result is null.
    if (user == null || dbname == null || !IMBaseFieldManager.staticGetTableNames(colid).contains(access)) return null;
    String sql = "SELECT " + dbname + " FROM " + access + " WHERE ID=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      ps.setString(1, user);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    } catch (Exception ex) {
      Helper.ERRORLOG("LayoutDataSource", sql + ": " + ex);
      return null;
    }
  }

  /** Whether the field may be changed through this data source. */
  public boolean isEditable(FieldPointer field)
  {
    return false;
  }

  /** The name of the field's form input. */
  public String getFormInputName(FieldPointer field)
  {
    return new FieldInstancePointer(field, "").composeFormInputName();
  }
}
