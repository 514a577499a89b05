package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

/** The look of the pages: the skin (a folder of MAIN_DATA/Stylesheets) a user chose. */
public class StyleToolbox
{
  /** The key Skin of USERS_DATA/&lt;user&gt;/profile.rec; null if the user chose none (or no valid folder name). */
  public static String getSkinName(IMSession session)
  {
    // Without a session or a profile user there is no profile file to read, so there is no skin.
    String user = session == null ? null : session.getProfileUser();
    if (user == null) return null;
    String skin = IMProperties.readValueFromFile(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/profile.rec", "Skin");
    // Only letters, digits, '_' and '-' pass, so a name with '/' or '.' is dropped and cannot name
    // a path outside the Stylesheets folder.
    return skin != null && skin.matches("[A-Za-z0-9_-]+") ? skin : null;
  }
}
