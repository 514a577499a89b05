package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the message files (*.msg) of the message directory. */
class MessageFileFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    // The match is case-sensitive: "a.MSG" is not accepted.
    return name.endsWith(".msg");
  }
}
