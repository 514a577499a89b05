package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.TreeSet;

/**
 * Who holds a resource that several processes share (an object file "OBJECTFILE" &lt;study&gt;/&lt;file&gt;, a study
 * folder "STUDYDIR", a study's rows "STUDYDB" ...), and how many times: the file
 * REFCOUNT_VAR/&lt;kind&gt;/&lt;id, URL-encoded&gt;/&lt;holder&gt; holds the holder's count. A resource nobody holds any more
 * may go. Every change happens under the lock of REFCOUNT_VAR/.lock, so the web server, the task daemon and the
 * programs see the same counts.
 */
public class ReferenceCounter
{
  /**
   * LOCK orders the threads of this JVM and the FileLock orders the processes. Both are needed,
   * because the same JVM cannot take an overlapping FileLock twice.
   */
  private static final Object LOCK = new Object();

  /** The holder holds the resource once more; false if that could not be written. */
  public static boolean addReference(String kind, String id, String holder)
  {
    return change(kind, id, holder, 1, false);
  }

  /** The holder holds the resource once less; false if it did not hold it. */
  public static boolean removeReference(String kind, String id, String holder)
  {
    return change(kind, id, holder, -1, false);
  }

  /** The holder holds the resource (once, if it did not yet); false if that could not be written. */
  public static boolean createReference(String kind, String id, String holder)
  {
    return change(kind, id, holder, 0, true);
  }

  /** The holders of the resource. */
  public static TreeSet<String> getHolders(String kind, String id)
  {
    TreeSet<String> holders = new TreeSet<String>();
    String[] names = dir(kind, id).list();
    if (names != null) {
      for (String name : names) holders.add(Helper.URLDecode(name));
    }
    return holders;
  }

  private static File dir(String kind, String id)
  {
    // The id is URL-encoded so that, for example, "1.2/x.dcm" stays a single folder name.
    return new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + kind + "/" + Helper.URLEncode(id));
  }

  private static boolean change(String kind, String id, String holder, int delta, boolean create)
  {
    File base = new File(IMEnvBase.getEnv("REFCOUNT_VAR"));
    File dir = dir(kind, id);
    File file = new File(dir, Helper.URLEncode(holder));
    synchronized (LOCK) {
      base.mkdirs();
      try (RandomAccessFile raf = new RandomAccessFile(new File(base, ".lock"), "rw"); FileChannel ch = raf.getChannel();
          FileLock lock = ch.lock()) {
        String old = Helper.readTextFile(file.getPath());
        int count = 0;
        try {
          if (old != null) count = Integer.parseInt(old.trim());
        } catch (NumberFormatException ex) {
          // A count that cannot be read counts as 1. A remove then takes it to 0 and deletes the
          // file.
          count = 1;
        }
        if (create) {
          // create never raises an existing count: a holder with 3 keeps 3.
          if (count > 0) return true;
          count = 1;
        }
        else {
          // Removing a holder that has no file gives false and writes nothing.
          if (delta < 0 && count == 0) return false;
          count += delta;
        }
        if (count <= 0) {
          file.delete();
          // The folder delete does nothing while other holders' files remain, so the folder goes
          // only with its last holder.
          dir.delete();
          return true;
        }
        dir.mkdirs();
        Helper.writeTextFile(file.getPath(), String.valueOf(count));
        // The count is read back, so a write that did not land gives false.
        return String.valueOf(count).equals(Helper.readTextFile(file.getPath()));
      } catch (Exception ex) {
        Helper.ERRORLOG("ReferenceCounter", kind + " " + id + " " + holder + ": " + ex);
        return false;
      }
    }
  }
}
