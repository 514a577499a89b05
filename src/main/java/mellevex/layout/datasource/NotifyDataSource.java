package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.SQLResult;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a notification mail about new studies on a list: pseudo table Notify (LIST the list's name as shown,
 * ANCHOR "user/list", USER, COUNT the number of new studies, RIGHTS the recipient's rights), and the fields of the
 * new studies' rows (Dcstudy), one line per study.
 */
public class NotifyDataSource extends LayoutDataSource
{
  private final String m_anchor;
  private final String m_listDisplayName;
  private final List<String> m_studyUIDs;
  private final String m_rights;

  public NotifyDataSource(IMSession session, String anchor, String listDisplayName, List<String> studyUIDs, String rights)
  {
    super(session);
    m_anchor = anchor;
    m_listDisplayName = listDisplayName;
    // This is a copy, so later changes to the caller's list alter neither COUNT nor the study
    // lines.
    m_studyUIDs = new ArrayList<String>(studyUIDs);
    m_rights = rights;
  }

  public String getValue(FieldPointer field)
  {
    String colid = field.m_sfieldID;
    if ("Notify".equals(field.m_source.m_stable)) {
      if ("LIST".equals(colid)) return m_listDisplayName;
      if ("ANCHOR".equals(colid)) return m_anchor;
      // The part of the anchor before the first '/', e.g. "u1/new" gives "u1"; an anchor without
      // '/' is returned whole.
      if ("USER".equals(colid)) return m_anchor.indexOf('/') < 0 ? m_anchor : m_anchor.substring(0, m_anchor.indexOf('/'));
      if ("COUNT".equals(colid)) return String.valueOf(m_studyUIDs.size());
      if ("RIGHTS".equals(colid)) return m_rights;
      return null;
    }
    String table = IMEnvBase.getEnv("STUDYTBL");
    String dbname = IMBaseFieldManager.staticGetDbName(colid);
    // Only fields of the study table are read. DB names starting with "(" are skipped.
    if (!table.equals(field.m_source.m_stable) || dbname == null || dbname.startsWith("(")) return null;
    StringBuilder lines = new StringBuilder();
    String sql = "SELECT " + SQLResult.columnExpression(dbname) + " FROM " + table + " WHERE STYIUID=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      for (String uid : m_studyUIDs) {
        ps.setString(1, uid);
        ResultSet rs = ps.executeQuery();
        // A UID with no row adds no line, so there can be fewer lines than COUNT; a null value
        // gives an empty line.
        if (rs.next()) lines.append(lines.length() == 0 ? "" : "\n").append(rs.getString(1) == null ? "" : rs.getString(1));
      }
    } catch (Exception ex) {
      // The failure is logged and the lines read so far are still returned.
      Helper.ERRORLOG("NotifyDataSource", sql + ": " + ex);
    }
    return lines.toString();
  }
}
