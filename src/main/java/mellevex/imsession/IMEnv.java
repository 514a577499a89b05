package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The environment of a running program: the shared database connection and the installation's config
 * files (key=value files such as .cfg, .rec, .conf).
 */
public class IMEnv extends IMEnvBase
{
  /** The folder of the installation's config files. */
  public static final String ENV_CONF = getEnv("CONF");
  /** The archive's config file. */
  public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";

  /**
   * Shared by all callers and only touched inside the synchronized getDB.
   */
  private static Connection m_db;
  private static final Map<String, Object[]> m_configCache = new HashMap<String, Object[]>();

  /** The shared connection to the database, opened again when it was lost; null if it cannot be opened. */
  public static synchronized Connection getDB()
  {
    try {
      // Reused only while open and answering within 5 seconds; otherwise a new connection replaces
      // it.
      if (m_db != null && !m_db.isClosed() && m_db.isValid(5)) return m_db;
      String host = getEnv("MYSQL_HOST");
      // Only the host has a default; an unset port or DBNAME shows up as the text null in the URL.
      if (host == null) host = "localhost";
      String url = "jdbc:mysql://" + host + ":" + getEnv("MYSQL_TCP_PORT") + "/" + getEnv("DBNAME")
          + "?dontTrackOpenResources=true&jdbcCompliantTruncation=false";
      Class.forName(getEnv("MYSQL_JDBC_DRIVER"));
      m_db = DriverManager.getConnection(url, getEnv("USER"), null);
    } catch (Exception ex) {
      Helper.ERRORLOG("IMEnv.getDB", Helper.throwable2String(ex));
      // A failed open leaves null, so the next call tries again.
      m_db = null;
    }
    return m_db;
  }

  public static void debugLog(String msg)
  {
    Helper.DEBUG(msg);
  }

  /** All keys of a config file, read again when the file changed; empty if it is missing. */
  public static Properties getConfigProperties(String file)
  {
    File f = new File(file);
    // lastModified is 0 for a missing file, so a missing file is cached under stamp 0 and read
    // again once it appears or changes.
    long stamp = f.lastModified();
    synchronized (m_configCache) {
      Object[] cached = m_configCache.get(file);
      // An unchanged file returns the same Properties object to every caller, so callers must not
      // change it.
      if (cached != null && ((Long) cached[0]).longValue() == stamp) return (Properties) cached[1];
      IMProperties p = new IMProperties();
      p.recRead(file);
      m_configCache.put(file, new Object[] { Long.valueOf(stamp), p });
      return p;
    }
  }

  public static String getConfigProperty(String file, String key)
  {
    return getConfigProperties(file).getProperty(key);
  }

  public static String getConfigProperty(String file, String key, String def)
  {
    return getConfigProperties(file).getProperty(key, def);
  }

  /** The value from the first file that has the key. */
  public static String getConfigProperty(String[] files, String key)
  {
    // Files are asked in the given order, so a key in an earlier file hides the same key in later
    // ones.
    for (String file : files) {
      String value = getConfigProperty(file, key);
      if (value != null) return value;
    }
    return null;
  }
}
