package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Toolbox of the enterprise of servers: m_tables holds the names of all the installation's data tables, the values
 * of the environment's *TBL keys other than the metadata tables (FIELDSTBL, TYPESTBL, FLDNDXTBL);
 * deleteStudiesHere is the owner's side of a deletion on a server that keeps only the database.
 */
public class DotcomToolbox
{
  /**
   * Computed once when the class loads; later changes to the environment are not seen.
   */
  public static String[] m_tables = dataTables();

  private static String[] dataTables()
  {
    Properties env = IMEnvBase.getENV();
    TreeSet<String> tables = new TreeSet<String>();
    for (String key : env.stringPropertyNames()) {
      // Every key ending in TBL counts, so a new metadata *TBL key becomes a data table unless it
      // is excluded here too.
      if (key.endsWith("TBL") && !"FIELDSTBL".equals(key) && !"TYPESTBL".equals(key) && !"FLDNDXTBL".equals(key))
        tables.add(env.getProperty(key));
    }
    // The TreeSet sorts the names and drops repeats: two keys naming the same table give one
    // entry.
    return tables.toArray(new String[0]);
  }

  /**
   * Deletes the studies on this server, which holds them, as StudyToolbox.deleteStudies does for a server that
   * keeps them (a server keeping only the database sends them here: /dotcom/deleteFromHub.jsp).
   * @return a line for each study: "OK &lt;uid&gt;" or "ERROR &lt;uid&gt;: &lt;reason&gt;"
   */
  public static String deleteStudiesHere(String[] uids, String user, boolean deleteShortcuts, Collection<String> rules,
      boolean invalidate)
  {
    StringBuilder result = new StringBuilder();
    for (String uid : uids) {
      try {
        StudyToolbox.deleteStudy(uid, user, deleteShortcuts, rules, invalidate);
        result.append("OK ").append(uid).append('\n');
      } catch (Exception ex) {
        Helper.ERRORLOG("DotcomToolbox.deleteStudiesHere", uid + ": " + Helper.throwable2String(ex));
        // A failed study does not stop the others; its message is kept to one line (a null message
        // shows as "null"), so each study has exactly one line.
        result.append("ERROR ").append(uid).append(": ").append(String.valueOf(ex.getMessage()).replace('\n', ' ')).append('\n');
      }
    }
    return result.toString();
  }
}
