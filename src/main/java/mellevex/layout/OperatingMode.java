package mellevex.layout;

/** How a layout is drawn: viewing, editing (a form), editing its XML (the layout editor) or for printing. */
public class OperatingMode
{
  private final String m_name;

  /**
   * Package-private: modes are made only in mellevex.layout and compared by identity.
   */
  OperatingMode(String name)
  {
    m_name = name;
  }

  public String toString()
  {
    return m_name;
  }
}
