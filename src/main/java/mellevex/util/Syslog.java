package mellevex.util;

/**
 * A logger in the manner of syslog: each line carries the ident and the priority and goes to the log file of
 * the facility (LOG_HOME/&lt;facility&gt;.log).
 */
public class Syslog
{
  /**
   * The index is the syslog priority: 0 is emerg, 7 is debug.
   */
  private static final String[] PRIORITIES = { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

  private final String m_ident;
  private final String m_facility;

  public Syslog(String ident, int option, String facility)
  {
    m_ident = ident;
    m_facility = facility == null ? "user" : facility;
  }

  public void syslog(int priority, String msg)
  {
    // An out-of-range priority is written as its number: 9 gives "ident[9]: msg", 3 gives
    // "ident[err]: msg".
    String level = priority >= 0 && priority < PRIORITIES.length ? PRIORITIES[priority] : String.valueOf(priority);
    Helper.log(m_facility, m_ident + "[" + level + "]: " + msg);
  }

  public static void debugLog(String ident, String msg)
  {
    Helper.DEBUG(ident, msg);
  }
}
