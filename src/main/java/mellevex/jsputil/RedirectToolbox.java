package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Where the pages of a study are shown. A server that keeps only the database (DbOnly in CONF/self.rec) sends the
 * user to the device that holds the study: the one named OwnerDevice in the study's state
 * (.info/state.rec of its folder in the DICOM repository), at the address the devices table (TARGETTBL) gives.
 */
public class RedirectToolbox
{
  public static boolean isDbOnly() throws IMException
  {
    return DotcomConfig.selfDevice().isDbOnly();
  }

  /** This server's address, URL-encoded. */
  public static String getThisHostEnc(IMSession session)
  {
    return Helper.URLEncode(session.httpx_host);
  }

  /** The address of the device that holds the order, null if this server does. */
  public static String getRedirectForOrder(IMSession session, String uid) throws IMException
  {
    return ownerAddress(uid);
  }

  /** The address of the device that holds the study, null if this server does. */
  public static String getClosestRedirectForStudy(IMSession session, String uid) throws IMException
  {
    return ownerAddress(uid);
  }

  private static String ownerAddress(String uid) throws IMException
  {
    String owner = IMProperties.readValueFromFile(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + IMEnvBase.getEnv("REPOSITORY_DATA_DICOM")
        + "/" + uid + "/.info/state.rec", "OwnerDevice");
    if (owner == null || owner.trim().length() == 0) return null;
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT HOST, PROTOCOL FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
      ps.setString(1, owner.trim());
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) throw new IMException("Device " + owner + " is not found in the devices table");
      boolean https = "S".equals(rs.getString("PROTOCOL"));
      return (https ? "https://" : "http://") + rs.getString("HOST") + ":" + IMEnvBase.getEnv(https ? "HTTPS_PORT" : "HTTP_PORT");
    } catch (SQLException ex) {
      throw new IMException("device " + owner + ": " + ex);
    }
  }
}
