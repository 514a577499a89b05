/*
 * Checks that rights the installation sets to "on" or "off" are added to or removed from a user's
 * rights string, while any other value forces nothing.
 */
package mellevex.types.flag;

import static org.junit.Assert.assertEquals;

import mellevex.util.IMProperties;

import org.junit.Test;

/** The rights the installation forces on or off override the user's. */
public class IMTypeurTest
{
  @Test
  public void forcedRights()
  {
    IMProperties forced = new IMProperties();
    forced.setProperty("x", "on");
    forced.setProperty("R", "off");
    forced.setProperty("T", "maybe");
    assertEquals("", IMTypeur.getRightForcedState(forced, "T"));
    // R is dropped as off, and x, being on, is appended after T and C.
    assertEquals("TCx", IMTypeur.applyForcedRights(forced, "RTC"));
    assertEquals("xT", IMTypeur.applyForcedRights(forced, "xT"));
    assertEquals("x", IMTypeur.applyForcedRights(forced, null));
  }
}
