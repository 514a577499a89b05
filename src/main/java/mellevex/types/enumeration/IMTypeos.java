package mellevex.types.enumeration;

/**
 * The state of a scheduler order (field 0ZST): -80 unscheduled, -40 scheduled, -35 cancelled, -30 checked in, -20,
 * -5 and 0 as the PACS reports the study's progress, 5 checked out. The names are fixed (not localized): the
 * scheduler's settings (SendOrdersToPACS.cfg) name states by them.
 */
public class IMTypeos extends IMTypeEnum
{
  /**
   * Codes are compared as text, so "-05" or "+5" match no state.
   */
  private static final String[][] STATES = { { "-80", "Unscheduled" }, { "-40", "Scheduled" }, { "-35", "Cancelled" },
      { "-30", "Checked in" }, { "-20", "In progress" }, { "-5", "Completed" }, { "0", "Unread" }, { "5", "Checked out" } };

  public IMTypeos() {}

  /** The name of the state; the code itself if it is none, "" for null. */
  public static String getDisplayedValue(String code)
  {
    if (code == null) return "";
    for (String[] state : STATES) {
      if (state[0].equals(code.trim())) return state[1];
    }
    // An unknown code is shown as given, untrimmed.
    return code;
  }

  public String[] enumValues()
  {
    String[] values = new String[STATES.length];
    // Values are offered in the order of STATES.
    for (int i = 0; i < STATES.length; i++) values[i] = STATES[i][0];
    return values;
  }

  public String displayText(String value)
  {
    return value == null ? "" : getDisplayedValue(value);
  }
}
