package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The place of this server in an enterprise of servers, from CONF/self.rec (the keys of DotcomDevice). Without
 * that file it is a single server that keeps its studies itself. Its parent (Parent, a device of the devices table TARGETTBL) is the
 * server above it; ParentDbOnly=yes says that the parent keeps only the database (a worklist server), to which
 * this server sends the rows of its studies (StudySynchronizer).
 */
public class DotcomConfig
{
  /** The id of this server in the enterprise, null if it has none. */
  public static String selfId()
  {
    try {
      return selfDevice().getId();
    } catch (IMException ex) {
      return null;
    }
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

  /** The id of this server's parent, null if it has none. */
  public static String selfParent() throws IMException
  {
    return selfDevice().getParent();
  }

  /** True if this server has a parent that keeps only the database. */
  public static boolean isParentDbOnly() throws IMException
  {
    DotcomDevice self = selfDevice();
    return self.getParent() != null && self.isParentDbOnly();
  }
}
