package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Toolbox of the installation's tables: m_tables holds the names of all its data tables, the values of the
 * environment's *TBL keys other than the metadata tables (FIELDSTBL, TYPESTBL, FLDNDXTBL).
 */
public class DotcomToolbox
{
  public static String[] m_tables = dataTables();

  private static String[] dataTables()
  {
    Properties env = IMEnvBase.getENV();
    TreeSet<String> tables = new TreeSet<String>();
    for (String key : env.stringPropertyNames()) {
      if (key.endsWith("TBL") && !"FIELDSTBL".equals(key) && !"TYPESTBL".equals(key) && !"FLDNDXTBL".equals(key))
        tables.add(env.getProperty(key));
    }
    return tables.toArray(new String[0]);
  }
}
