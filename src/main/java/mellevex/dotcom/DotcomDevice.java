package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;

import java.util.Properties;

/**
 * A server of the enterprise, as its .rec file describes it: Id (its id in the devices table of the others),
 * DbOnly=yes (it keeps only the database, the studies are held by other devices), MultipleClusters=yes (its
 * devices form several clusters), NoObjectTable=yes (it keeps no object rows), Parent (the id of the server above
 * it) and ParentDbOnly=yes (that parent keeps only the database).
 */
public class DotcomDevice
{
  private final Properties m_props;

  DotcomDevice(Properties props)
  {
    m_props = props;
  }

  private boolean isSet(String key)
  {
    // Only "yes", in any case and with blanks trimmed, sets a flag. A missing key reads as "no".
    return "yes".equalsIgnoreCase(m_props.getProperty(key, "no").trim());
  }

  private String value(String key)
  {
    String v = m_props.getProperty(key);
    // Blank values count as missing, so callers get null, never "" or spaces.
    return v == null || v.trim().length() == 0 ? null : v.trim();
  }

  public boolean isDbOnly()
  {
    return isSet("DbOnly");
  }

  public boolean hasMultipleClusters()
  {
    return isSet("MultipleClusters");
  }

  public boolean isNoObjectTable()
  {
    return isSet("NoObjectTable");
  }

  /** The device's id; without one in the file, this installation's DICOM AE title (DICOM_AE_TITLE). */
  public String getId()
  {
    String id = value("Id");
    return id != null ? id : IMEnvBase.getEnv("DICOM_AE_TITLE");
  }

  /** The id of the device's parent, null if it has none. */
  public String getParent()
  {
    return value("Parent");
  }

  boolean isParentDbOnly()
  {
    return isSet("ParentDbOnly");
  }
}
