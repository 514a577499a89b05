package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The other servers of the enterprise: their pages and which of them holds a study. A device is a row of the
 * devices table (TARGETTBL): its HOST, and PROTOCOL S for https; every server of the enterprise answers on the
 * installation's HTTP_PORT (HTTPS_PORT), as StudySynchronizer reaches its parent.
 */
public class Dotcom
{
  /** Protocol, host and port of the device's web server. */
  static String[] getDevice(String deviceId) throws IMException
  {
    // The devices table name comes from TARGETTBL. A missing row is an IMException, never null.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT HOST, PROTOCOL FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
      ps.setString(1, deviceId);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) throw new IMException("Device " + deviceId + " is not found in the devices table");
      // Only PROTOCOL "S" means https; any other value, null included, gives http and HTTP_PORT.
      boolean https = "S".equals(rs.getString("PROTOCOL"));
      // The port is this installation's setting, not the device's row: every server of the
      // enterprise answers on the same port.
      return new String[] { https ? "https" : "http", rs.getString("HOST"), IMEnvBase.getEnv(https ? "HTTPS_PORT" : "HTTP_PORT") };
    } catch (SQLException ex) {
      throw new IMException("device " + deviceId + ": " + ex);
    }
  }

  /** True if the address is one of a device of the devices table (its HOST, resolved). */
  public static boolean isDeviceAddress(String address)
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT HOST FROM " + IMEnvBase.getEnv("TARGETTBL"))) {
      // The caller is resolved once, before the table is read. An unresolvable address is logged
      // and gives false.
      InetAddress caller = InetAddress.getByName(address);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        String host = rs.getString("HOST");
        if (host == null || host.trim().length() == 0) continue;
        try {
          // A host may resolve to several addresses; any one equal to the caller's counts.
          if (Arrays.asList(InetAddress.getAllByName(host.trim())).contains(caller)) return true;
        } catch (UnknownHostException ex) {
          // a device whose name is not known here
        }
      }
    } catch (SQLException | UnknownHostException ex) {
      Helper.ERRORLOG("Dotcom", "devices at " + address + ": " + ex);
    }
    return false;
  }

  /** The address of the device's web server: http(s)://host:port. */
  public static String getDeviceAddress(String deviceId) throws IMException
  {
    String[] d = getDevice(deviceId);
    return d[0] + "://" + d[1] + ":" + d[2];
  }

  /**
   * POSTs the form query to the page of the device and returns the reply.
   * @param reqHeaders more request headers, may be null
   * @param out if not null, gets HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE
   * @throws IMException if the device is unknown, cannot be reached or answers with an error
   */
  public static String getHttpPage(String deviceId, String uri, String query, Properties reqHeaders, Properties out)
      throws IMException
  {
    String[] d = getDevice(deviceId);
    // Stays -1 if the port setting is missing or not a number.
    int port = -1;
    try {
      port = Integer.parseInt(d[2]);
    } catch (NumberFormatException ex) {
      // the protocol's default port
    }
    // A local Properties when the caller wants no status, so the response code can still be
    // checked.
    Properties status = out != null ? out : new Properties();
    IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(d[0], d[1], port, uri);
    String reply = cmd.call(query, reqHeaders, status);
    String code = status.getProperty("HTTP_RESPONSE_CODE");
    Helper.DEBUG("Dotcom.getHttpPage", deviceId + uri + ": " + code);
    // Only 200 counts; any other code, or none, throws with the status message.
    if (!String.valueOf(HttpURLConnection.HTTP_OK).equals(code)) {
      throw new IMException(deviceId + uri + ": " + code + " " + status.getProperty("HTTP_RESPONSE_MESSAGE", ""));
    }
    return reply;
  }

  /**
   * The device that answers for the study: on a server that keeps only the database, the study's OwnerDevice
   * (orders excepted, which such a server keeps itself unless its devices form several clusters); null if this
   * server answers itself, also when the call came to it as that owner.
   * @param ctx the remote call this is part of, null if none
   * @param throwIfUnknown true: IMException if the study's owner is not known, false: null then
   */
  public static String getProxyID(RMISubstitute.RMIContext ctx, String study, boolean throwIfUnknown) throws IMException
  {
    DotcomDevice self = DotcomConfig.selfDevice();
    // A server that keeps its studies answers for them itself.
    if (!self.isDbOnly()) return null;
    // A database-only server keeps orders itself unless its devices form several clusters.
    if (StudyToolbox.isOrder(study) && !self.hasMultipleClusters()) return null;
    StoreState state = new StoreState(study);
    state.load();
    String owner = state.getAttribute("OwnerDevice");
    // A missing or blank OwnerDevice throws or gives null, as throwIfUnknown says.
    if (owner == null || owner.trim().length() == 0) {
      if (throwIfUnknown) throw new IMException("the owner device of study " + study + " is not known");
      return null;
    }
    // The call has already passed the owner. Returning null answers here instead of sending it
    // back there.
    if (ctx != null && ctx.hasPassed(owner.trim())) return null;
    return owner.trim();
  }
}
