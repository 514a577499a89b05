package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lines of a config or value-list file as rows of one column (blank lines and "#" comments left out).
 * A site's own file (in CONF) is read in preference to the product's default (in CASES_HOME/cfg).
 */
public class ConfigFileResult extends Result
{
  private final List<String> m_rows = new ArrayList<String>();
  private final String m_colid;
  /**
   * -1 until the first next(), like a result cursor.
   */
  private int m_row = -1;

  /** The directory of the site's calculated fields. */
  public static String getCalculatedFieldsDir()
  {
    return IMEnvBase.getEnv("CONF") + "/calculated_fields";
  }

  /** The directory of the product's calculated fields. */
  public static String getEPCalculatedFieldsDir()
  {
    return IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields";
  }

  /**
   * The value list <code>file</code> of the field colid, from dir, or (dir "") from CONF then CASES_HOME/cfg when
   * siteFirst, else from CASES_HOME/cfg then CONF; sorted if asked.
   */
  public ConfigFileResult(String colid, String file, String dir, boolean siteFirst, boolean sorted)
  {
    m_colid = colid;
    String site = IMEnvBase.getEnv("CONF");
    String product = IMEnvBase.getEnv("CASES_HOME") + "/cfg";
    // An explicit dir is the only place looked at, with no fallback.
    if (dir != null && dir.length() > 0) read(dir + "/" + file);
    else if (!read((siteFirst ? site : product) + "/" + file)) read((siteFirst ? product : site) + "/" + file);
    // Sorted case-insensitively, so "abc" and "ABC" sit together.
    if (sorted) Collections.sort(m_rows, Helper.compareCaseInSensitive);
  }

  /** The config file from the site's directory, else from the default directory; read with getValue(""). */
  public ConfigFileResult(String file, String defaultDir, String siteDir)
  {
    m_colid = "";
    // The site's file comes first; the default is read only if the site has none.
    if (!read(siteDir + "/" + file)) read(defaultDir + "/" + file);
  }

  private boolean read(String path)
  {
    // false lets the caller fall back to the other directory.
    if (!new File(path).isFile()) return false;
    String text = Helper.readTextFile(path);
    if (text == null) return false;
    // Splits on both \n and \r\n line ends.
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      // Lines are trimmed first, so an indented "#" line is also a comment; a "#" later in a line
      // stays part of the value.
      if (line.length() > 0 && !line.startsWith("#")) m_rows.add(line);
    }
    return true;
  }

  public boolean next()
  {
    // Stays on the last row once the end is reached.
    if (m_row + 1 >= m_rows.size()) return false;
    m_row++;
    return true;
  }

  public String getValue(String colid)
  {
    // Only the colid given at construction has values; any other colid, or a call before next(),
    // gives null.
    return m_row >= 0 && m_row < m_rows.size() && m_colid.equals(colid) ? m_rows.get(m_row) : null;
  }
}
