package mellevex.jsputil;

/** How a received object is registered (cases.StorescpReg): the option the task gets for the mode. */
public enum ReindexMode
{
  /** A newly received object: no option. */
  OPT_NONE("");

  private final String m_option;

  ReindexMode(String option)
  {
    m_option = option;
  }

  /** The command-line option of the mode, "" for none. */
  public String getOption()
  {
    // Callers get the option as it is; OPT_NONE gives the empty option, never null.
    return m_option;
  }
}
