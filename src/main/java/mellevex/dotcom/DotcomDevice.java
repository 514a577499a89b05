package mellevex.dotcom;

import java.util.Properties;

/**
 * A server of the enterprise, as its .rec file describes it: DbOnly=yes (it keeps only the database, the studies
 * are held by other devices), MultipleClusters=yes (its devices form several clusters).
 */
public class DotcomDevice
{
  private final Properties m_props;

  DotcomDevice(Properties props)
  {
    m_props = props;
  }

  public boolean isDbOnly()
  {
    return "yes".equalsIgnoreCase(m_props.getProperty("DbOnly", "no").trim());
  }

  public boolean hasMultipleClusters()
  {
    return "yes".equalsIgnoreCase(m_props.getProperty("MultipleClusters", "no").trim());
  }
}
