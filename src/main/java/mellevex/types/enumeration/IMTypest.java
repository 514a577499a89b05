/*
 * Offers the study status codes as an enumeration in table order, shows each code by its label and
 * orders codes by number.
 */
package mellevex.types.enumeration;

import java.math.BigDecimal;

/**
 * The study status (MAINST): negative values are the states of an order, 0-20 the reading states of a study,
 * 50-101 the states of its report.
 */
public class IMTypest extends IMTypeEnum
{
  private static final String[][] STATES = { { "-80", "Unscheduled" }, { "-40", "Scheduled" }, { "-35", "Rescheduling" },
      { "-30", "Checked in" }, { "-20", "In progress" }, { "-5", "Completed" }, { "0", "Unread" }, { "10", "Read" },
      { "20", "Reviewed" }, { "50", "Report created" }, { "60", "Dictated" }, { "80", "Transcribed" },
      { "100", "Approved" }, { "101", "Approved addendum" } };

  public IMTypest() {}

  public String[] enumValues()
  {
    String[] values = new String[STATES.length];
    for (int i = 0; i < STATES.length; i++) values[i] = STATES[i][0];
    return values;
  }

  public String displayText(String value)
  {
    for (String[] state : STATES) {
      if (state[0].equals(value)) return state[1];
    }
    // A code missing from the table shows as itself, and null shows as empty.
    return value == null ? "" : value;
  }

  /**
   * Both values are compared as numbers, so -80 sorts before -5 and 100 after 20; if either is not
   * a number, the inherited comparison decides.
   */
  protected int compare(String a, String b, boolean ignoreCase)
  {
    try {
      return new BigDecimal(a).compareTo(new BigDecimal(b));
    } catch (NumberFormatException ex) {
      return super.compare(a, b, ignoreCase);
    }
  }
}
