package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/**
 * Where the pages of a study are shown. A server that keeps only the database (DbOnly in CONF/self.rec) sends the
 * user to the device that holds the study: the one named OwnerDevice in the study's state (StoreState), at its
 * address (Dotcom.getDeviceAddress).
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
    // Encoded for use as a URL parameter.
    return Helper.URLEncode(session.httpx_host);
  }

  /** The address of the device that holds the order, null if this server does. */
  public static String getRedirectForOrder(IMSession session, String uid) throws IMException
  {
    // An order is found like a study, by the state of its UID.
    return ownerAddress(uid);
  }

  /** The address of the device that holds the study, null if this server does. */
  public static String getClosestRedirectForStudy(IMSession session, String uid) throws IMException
  {
    return ownerAddress(uid);
  }

  private static String ownerAddress(String uid) throws IMException
  {
    StoreState state = new StoreState(uid);
    // The state must be loaded before the owner is read.
    state.load();
    String owner = state.getAttribute("OwnerDevice");
    // No OwnerDevice, or a blank one, means this server holds it.
    if (owner == null || owner.trim().length() == 0) return null;
    return Dotcom.getDeviceAddress(owner.trim());
  }
}
