package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * A user's preferences: the keys of USERS_DATA/&lt;user&gt;/preferences.rec over the defaults. Only the preferences the
 * program knows can be asked for.
 */
public class UserPreferences
{
  /** The known preferences with their defaults. */
  private static final String[][] DEFAULTS = { { "webviewer_show_scanned", "false" } };

  private final String m_user;
  private final IMProperties m_prefs = new IMProperties();

  public UserPreferences(String user)
  {
    m_user = user;
  }

  /** Reads the user's preferences again. */
  public void load()
  {
    m_prefs.clear();
    // The defaults are set first, so the user's file only overrides them.
    for (String[] pref : DEFAULTS) m_prefs.setProperty(pref[0], pref[1]);
    // A null user gets the defaults alone.
    if (m_user != null) m_prefs.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/preferences.rec");
  }

  /** The user's value, else the default; IllegalArgumentException for a preference the program does not know. */
  public String getPreference(String key)
  {
    for (String[] pref : DEFAULTS) {
      // Before load() the map is empty, so even a known key gives null.
      if (pref[0].equals(key)) return m_prefs.getProperty(key);
    }
    // Keys outside DEFAULTS fail even when the user's file has them.
    throw new IllegalArgumentException("unknown preference " + key);
  }
}
