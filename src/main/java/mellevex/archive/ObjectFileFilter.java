package mellevex.archive;

import java.io.File;
import java.io.FileFilter;

/**
 * The objects of an archived study's folder (Archive.updateNumObjsField counts them): its files, without the
 * hidden ones (.info, the .&lt;file&gt;.bak copies in progress).
 */
class ObjectFileFilter implements FileFilter
{
  public boolean accept(File f)
  {
    // .info, a folder, fails isFile. The .bak copies fail the dot test.
    return f.isFile() && !f.getName().startsWith(".");
  }
}
