package mellevex.util;

import java.util.Properties;

/** The keys of a config file as IMPropsConfigReader last read them. */
public class IMPropsConfiguration
{
  private final Properties m_props;

  /**
   * Only this package creates these. The Properties object is kept as given, and getProperties
   * returns that same object.
   */
  IMPropsConfiguration(Properties props)
  {
    m_props = props;
  }

  public Properties getProperties()
  {
    return m_props;
  }
}
