package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The layouts, read from their XML files and kept until the file changes: a user's own layout
 * (USERS_DATA/&lt;user&gt;/layouts/&lt;type&gt;.xml) before the installation's (CONF/layouts/&lt;type&gt;.xml).
 */
public class LayoutCache
{
  private static final Map<String, Object[]> m_cache = new HashMap<String, Object[]>();

  /** The layout of the type for the session's user; null (logged) if there is none or it is broken. */
  public static LayoutRoot getSystemLayout(IMSession session, String name)
  {
    String user = session == null ? null : session.getRegID();
    File file = user == null ? null : new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/layouts/" + name + ".xml");
    // The user's file wins when it exists; otherwise the installation's path is used even if that
    // file is missing.
    if (file == null || !file.isFile()) file = new File(IMEnvBase.getEnv("CONF") + "/layouts/" + name + ".xml");
    String path = file.getPath();
    // lastModified is 0 for a missing file.
    long stamp = file.lastModified();
    synchronized (m_cache) {
      Object[] cached = m_cache.get(path);
      // The cached layout is used only while the file's timestamp is unchanged; an edited file is
      // read again.
      if (cached != null && ((Long) cached[0]).longValue() == stamp) return (LayoutRoot) cached[1];
    }
    // The file is read and parsed outside the lock, so two threads may parse the same file; the
    // later put wins.
    String xml = Helper.readTextFile(path);
    if (xml == null) {
      Helper.ERRORLOG("LayoutCache", "no layout " + name + " (" + path + ")");
      return null;
    }
    try {
      LayoutRoot root = LayoutRoot.parse(name, new BufferedReader(new StringReader(xml)));
      synchronized (m_cache) {
        // Only a parsed layout is cached, so a broken file is read and logged again on every call.
        m_cache.put(path, new Object[] { Long.valueOf(stamp), root });
      }
      return root;
    } catch (IMException ex) {
      Helper.ERRORLOG("LayoutCache", "layout " + path + ": " + ex.getMessage());
      return null;
    }
  }
}
