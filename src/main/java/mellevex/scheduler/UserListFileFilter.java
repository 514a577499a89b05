package mellevex.scheduler;

import java.io.File;
import java.io.FilenameFilter;

/** The saved lists of a user in his filter folder: the .rec files, not the hidden ones nor the default list. */
class UserListFileFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    // default.rec is the user's default list, which does not count as a saved list.
    return name.endsWith(".rec") && !name.startsWith(".") && !name.equals("default.rec");
  }
}
