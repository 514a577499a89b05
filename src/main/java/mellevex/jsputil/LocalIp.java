package mellevex.jsputil;

import mellevex.util.Helper;

import java.net.InetAddress;
import java.net.NetworkInterface;

/** Whether a client's address is near this server: this machine, or an address of a local (private) network. */
public class LocalIp
{
  /** True for a loopback, site-local or link-local address or one of this machine; false for others and for no address. */
  public static boolean isLocal(String clientIP)
  {
    if (clientIP == null || clientIP.trim().length() == 0) return false;
    try {
      // A host name rather than an address is resolved through DNS; one that cannot be resolved
      // gives false.
      InetAddress a = InetAddress.getByName(clientIP.trim());
      // The wildcard address counts as local, as does any address of this machine's interfaces.
      return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
          || NetworkInterface.getByInetAddress(a) != null;
    } catch (Exception ex) {
      Helper.DEBUG("LocalIp", clientIP + ": " + ex);
      return false;
    }
  }
}
