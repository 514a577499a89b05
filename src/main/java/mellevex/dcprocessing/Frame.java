package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;

/**
 * A frame image made for the web pages: "&lt;study&gt;/&lt;object file&gt;_&lt;frame number&gt;.cw1", a JPEG of the
 * frame (dcmtk's dcmj2pnm) kept in the CACHE repository, made from the object file in the DATA repository.
 */
public class Frame
{
  private final String m_study;
  private final String m_file;
  private final int m_frame;
  private final String m_name;

  public Frame(String relPath) throws IMException
  {
    int slash = relPath.indexOf('/');
    int us = relPath.lastIndexOf('_');
    // The slash needs at least one character before it, and the last underscore needs a file name
    // of at least one character between it and the slash. For example, "1.2.3/a_b_7.cw1" gives
    // study "1.2.3", file "a_b", frame 7 and name "a_b_7.cw1".
    if (slash < 1 || us < slash + 2 || !relPath.endsWith(".cw1")) throw new IMException("not a frame image: " + relPath);
    m_study = relPath.substring(0, slash);
    m_file = relPath.substring(slash + 1, us);
    m_name = relPath.substring(slash + 1);
    try {
      // Cuts off ".cw1". An empty or non-numeric frame number is not a frame image.
      m_frame = Integer.parseInt(relPath.substring(us + 1, relPath.length() - 4));
    } catch (NumberFormatException ex) {
      throw new IMException("not a frame image: " + relPath);
    }
  }

  /** Makes the frame image unless it is there and newer than its object file. */
  public void checkAndCreateImage() throws IOException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    File object = dir == null ? null : new File(dir, m_file);
    if (object == null || !object.isFile()) throw new IOException("no object file " + m_study + "/" + m_file);
    File cache = RepositoryHandler.getFolder(RepositoryHandler.CACHE, m_study);
    File image = new File(cache, m_name);
    // An image at least as new as its object is kept. An object changed since then has its image
    // made again.
    if (image.isFile() && image.lastModified() >= object.lastModified()) return;
    cache.mkdirs();
    // dcmj2pnm writes to a hidden name in the cache folder. The image's own name is given only to
    // output that dcmj2pnm finished.
    File tmp = new File(cache, "." + m_name + ".tmp");
    RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmj2pnm", "-q", "+F",
        String.valueOf(m_frame), "+oj", object.getPath(), tmp.getPath() });
    // A zero exit without an output file also fails. The temp file is removed, and any older image
    // stays as it was.
    if (r.getExitCode() != 0 || !tmp.isFile()) {
      tmp.delete();
      throw new IOException("dcmj2pnm frame " + m_frame + " of " + object + ": " + r.getError());
    }
    Helper.renameTo(tmp, image);
  }
}
