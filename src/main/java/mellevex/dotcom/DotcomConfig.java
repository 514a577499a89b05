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
  /** The id of this server in the enterprise (DotcomDevice.getId), null if CONF/self.rec cannot be read. */
  public static String selfId()
  {
    // The read error is swallowed: callers get null, never an exception.
    try {
      return selfDevice().getId();
    } catch (IMException ex) {
      return null;
    }
  }

  /** This server as a device; IMException if CONF/self.rec is there but cannot be read. */
  public static DotcomDevice selfDevice() throws IMException
  {
    // self.rec is read again on each call, so a change to it holds from the next call on.
    File file = new File(IMEnvBase.getEnv("CONF") + "/self.rec");
    IMProperties self = new IMProperties();
    // With no file the properties are empty: a single server, no parent, and the id from
    // DICOM_AE_TITLE.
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

  /** The configuration of the enterprise as this server sees it. */
  public static DotcomConfig getConfig()
  {
    return new DotcomConfig();
  }

  /**
   * True if the enterprise has an HL7 interface to the RIS that this server sends through: HL7_HOME holds its
   * message writers (bin/createORUMessage.sh).
   */
  public boolean hasHl7InEnterprise()
  {
    String home = IMEnvBase.getEnv("HL7_HOME");
    return home != null && new File(home, "bin/createORUMessage.sh").canExecute();
  }

  /** True if this server has a parent that keeps only the database. */
  public static boolean isParentDbOnly() throws IMException
  {
    DotcomDevice self = selfDevice();
    // ParentDbOnly counts only when a Parent is also set.
    return self.getParent() != null && self.isParentDbOnly();
  }
}
