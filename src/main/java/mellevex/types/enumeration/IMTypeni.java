package mellevex.types.enumeration;

/**
 * The normality of a report's interpretation (INORMALST) and of a study (NORMALST): 0 unknown, 1 critical,
 * 2 abnormal, 3 normal. An interpretation may give the state by name (any case) or by number; a study keeps the
 * number of the most severe state its interpretations know (the lowest known number), unknown only when none
 * knows one.
 */
public class IMTypeni extends IMTypeEnum
{
  /**
   * The index is the state's number; this order must match LABELS and enumValues().
   */
  static final String[] STATES = { "UNKNOWN", "CRITICAL", "ABNORMAL", "NORMAL" };
  private static final String[] LABELS = { "Unknown", "Critical", "Abnormal", "Normal" };

  public String[] enumValues()
  {
    return new String[] { "0", "1", "2", "3" };
  }

  public String displayText(String value)
  {
    if (value == null || value.trim().length() == 0) return "";
    // getNumeric stays within 0..3, so an unrecognised value shows as Unknown.
    return LABELS[getNumeric(value)];
  }

  /** The number of a state given by name or number; 0 (unknown) for anything else. */
  public static int getNumeric(String state)
  {
    if (state == null) return 0;
    String s = state.trim();
    for (int i = 0; i < STATES.length; i++) {
      // "critical", "Critical" and "1" all match; surrounding whitespace is ignored.
      if (STATES[i].equalsIgnoreCase(s) || String.valueOf(i).equals(s)) return i;
    }
    return 0;
  }

  /** The more severe of two states (by name): the known one of lower number; UNKNOWN when neither is known. */
  public static String getMinNormalityStatus(String a, String b)
  {
    int na = getNumeric(a);
    int nb = getNumeric(b);
    // Unknown (0) never wins over a known state, though its number is lowest: "0" and "2" give
    // ABNORMAL.
    if (na == 0) return STATES[nb];
    if (nb == 0) return STATES[na];
    return STATES[Math.min(na, nb)];
  }
}
