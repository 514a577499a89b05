package mellevex.util;

import java.io.File;

/**
 * A config file (key=value) that is read again when it changes: the first of its paths that exists (the
 * installation's own, then the shipped one). Nothing is read until checkAndLoad.
 */
public class IMPropsConfigReader
{
  private final String[] m_paths;
  private String m_loadedPath;
  private long m_loadedTime;
  /**
   * Empty until the first checkAndLoad.
   */
  private IMPropsConfiguration m_config = new IMPropsConfiguration(new IMProperties());

  public IMPropsConfigReader(String path)
  {
    this(path, null);
  }

  public IMPropsConfigReader(String path, String fallback)
  {
    m_paths = fallback == null ? new String[] { path } : new String[] { path, fallback };
  }

  /**
   * Reads the file if it changed (or another path took its place) since the last read.
   * @return 1 if it was read, 0 if it was unchanged, -1 if none of the paths exists (the configuration is then empty)
   */
  public synchronized int checkAndLoad()
  {
    for (String path : m_paths) {
      File f = new File(path);
      if (!f.isFile()) continue;
      // Returns 0 only when the same path is still the first that exists and its time is
      // unchanged. A primary file that appears or disappears switches the path and causes a
      // reload.
      if (path.equals(m_loadedPath) && f.lastModified() == m_loadedTime) return 0;
      IMProperties p = new IMProperties();
      // The time is taken before the read, so a change made during the read shows as a newer time
      // at the next check.
      m_loadedTime = f.lastModified();
      p.recRead(path);
      m_loadedPath = path;
      m_config = new IMPropsConfiguration(p);
      return 1;
    }
    // Clearing the path makes any file that appears later load at the next check.
    m_loadedPath = null;
    m_config = new IMPropsConfiguration(new IMProperties());
    return -1;
  }

  public synchronized IMPropsConfiguration getConfiguration()
  {
    return m_config;
  }
}
