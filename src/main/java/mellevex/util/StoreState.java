package mellevex.util;

import mellevex.exception.IMException;

/**
 * The state of a study kept beside its objects: the keys of &lt;study folder&gt;/.info/storestate.rec
 * (an IMProperties file), among them SourceStudy, the study whose objects a shortcut study shows.
 */
public class StoreState
{
  final String m_study;
  final IMProperties m_attributes = new IMProperties();

  public StoreState(String study)
  {
    m_study = study;
  }

  /** Reads the state again; a study without one has no attributes. */
  public void load() throws IMException
  {
    m_attributes.clear();
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    if (dir != null) m_attributes.recRead(dir + "/.info/storestate.rec");
  }

  public String getAttribute(String key)
  {
    return m_attributes.getProperty(key);
  }

  public String getAttribute(String key, String dflt)
  {
    return m_attributes.getProperty(key, dflt);
  }

  /** The study this one is a shortcut of; the study itself (with fallbackToSelf) or null when it is its own source. */
  public String getSourceStudy(boolean fallbackToSelf)
  {
    String source = getAttribute("SourceStudy");
    if (source == null || source.length() == 0 || source.equals(m_study)) return fallbackToSelf ? m_study : null;
    return source;
  }
}
