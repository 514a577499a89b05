package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

/** What the study edit pages share: the fields of a study that have a column in the study table. */
public class EditToolbox
{
  /** The colids of the study table's columns (Dctables rows of STUDYTBL), read once. */
  public static final Collection<String> allDbColids = Collections.unmodifiableSet(readDbColids());

  /**
   * On a database error the set is empty and only logged; read once at class load, it then stays
   * empty.
   */
  private static TreeSet<String> readDbColids()
  {
    TreeSet<String> colids = new TreeSet<String>();
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("SELECT COLID FROM Dctables WHERE TABLENAME='" + Helper.sqlEncode(IMEnvBase.getEnv("STUDYTBL")) + "'")) {
      while (rs.next()) colids.add(rs.getString(1));
    } catch (Exception ex) {
      Helper.ERRORLOG("EditToolbox", "colids of the study table: " + ex);
    }
    return colids;
  }
}
