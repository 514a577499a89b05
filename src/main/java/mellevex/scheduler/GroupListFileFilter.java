package mellevex.scheduler;

import java.io.File;
import java.io.FilenameFilter;

/** The saved lists of a group in its filter folder: the .rec files that are not hidden. */
class GroupListFileFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    // A leading dot hides a file, even one ending in .rec.
    return name.endsWith(".rec") && !name.startsWith(".");
  }
}
