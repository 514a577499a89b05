package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The place of this server in an enterprise of servers, from CONF/self.rec (ID=&lt;its id&gt;, and the keys of
 * DotcomDevice). Without that file it is a single server that keeps its studies itself.
 */
public class DotcomConfig
{
  /** The id of this server in the enterprise, null if it has none. */
  public static String selfId()
  {
    String id = IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF") + "/self.rec", "ID");
    return id == null || id.trim().length() == 0 ? null : id.trim();
  }

  /** This server as a device; IMException if CONF/self.rec is there but cannot be read. */
  public static DotcomDevice selfDevice() throws IMException
  {
    File file = new File(IMEnvBase.getEnv("CONF") + "/self.rec");
    IMProperties self = new IMProperties();
    if (file.exists()) {
      if (!file.canRead()) throw new IMException("cannot read " + file);
      self.recRead(file.getPath());
    }
    return new DotcomDevice(self);
  }
}
