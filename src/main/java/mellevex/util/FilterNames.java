package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names by a pattern: mode 0 names containing it, 1 names starting with it, 2 names ending with it,
 * 3 names containing it that do not start with a dot.
 */
public class FilterNames implements FilenameFilter
{
  private final String m_pattern;
  private final int m_mode;

  public FilterNames(String pattern, int mode)
  {
    m_pattern = pattern;
    m_mode = mode;
  }

  public boolean accept(File dir, String name)
  {
    switch (m_mode) {
      case 1: return name.startsWith(m_pattern);
      case 2: return name.endsWith(m_pattern);
      // Mode 3 also rejects names starting with a dot, such as ".profile".
      case 3: return !name.startsWith(".") && name.contains(m_pattern);
      // Mode 0 and any mode other than 1 to 3 match the pattern anywhere in the name.
      default: return name.contains(m_pattern);
    }
  }
}
