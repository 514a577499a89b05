package mellevex.util;

/**
 * A config file (key=value lines, IMProperties) read over a second one: the keys of the installation's own file win,
 * the shipped file gives the others.
 */
public class DualPropsConfigReader
{
  private final String m_primary;
  private final String m_fallback;

  public DualPropsConfigReader(String primary, String fallback)
  {
    m_primary = primary;
    m_fallback = fallback;
  }

  /** The keys of both files; missing files give none. */
  public IMProperties getProperties()
  {
    IMProperties props = new IMProperties();
    props.recRead(m_fallback);
    IMProperties own = new IMProperties();
    own.recRead(m_primary);
    // The fallback is read first and the primary's keys are put over it, so a key found in both
    // files takes the primary's value.
    props.putAll(own);
    return props;
  }
}
