package mellevex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

import mellevex.imsession.IMEnvBase;

/**
 * A named lock shared by the processes (and threads) of this installation: the lock file VAR/locks/&lt;name&gt;,
 * created atomically by the holder, who writes his owner name and process id into it, and deleted when he unlocks.
 * A lock file whose process is gone is stale: the next one who wants the lock removes it.
 */
public class Lock
{
  private static final long POLL_MILLIS = 20;

  private final File m_file;
  private final String m_token;
  private boolean m_held = false;

  public Lock(String name, String owner)
  {
    // Characters other than letters, digits, ".", "_" and "-" become "_", so a name cannot reach
    // outside the locks folder; "a/b" and "a_b" therefore share one lock file.
    m_file = new File(IMEnvBase.getEnv("VAR") + "/locks/" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
    // The process id goes last: isStale reads it after the last newline, and unlock compares the
    // whole token with the file.
    m_token = owner + "\n" + ProcessHandle.current().pid();
  }

  /**
   * Takes the lock, waiting at most timeout milliseconds for another holder to let it go.
   * @return this lock when it is taken, null when it stayed taken (or the lock file cannot be made)
   */
  public synchronized Object lock(long timeout)
  {
    // A second lock() on a held Lock returns at once and counts nothing, so one unlock() lets it
    // go.
    if (m_held) return this;
    long end = System.currentTimeMillis() + timeout;
    m_file.getParentFile().mkdirs();
    while (true) {
      try {
        // createNewFile creates the file only if it is absent, so of several contenders only one
        // gets true.
        if (m_file.createNewFile()) {
          try (FileOutputStream out = new FileOutputStream(m_file)) {
            out.write(m_token.getBytes(StandardCharsets.UTF_8));
          }
          m_held = true;
          return this;
        }
      } catch (IOException ex) {
        Helper.ERRORLOG("Lock", m_file + ": " + ex);
        return null;
      }
      String holder = Helper.readTextFile(m_file.getPath());
      // The holder must read the same both times, so a file that changes between the reads is not
      // taken as stale.
      if (isStale(holder) && holder.equals(Helper.readTextFile(m_file.getPath()))) {
        Helper.INFOLOG("Lock: removing the stale lock " + m_file + " of " + holder.replace('\n', ' '));
        deleteIfStill(holder);
        // After a stale lock is removed, creation is tried again at once, without sleeping or
        // checking the timeout.
        continue;
      }
      long left = end - System.currentTimeMillis();
      // With a timeout of 0 or less, the lock is tried once and never waited for.
      if (left <= 0) return null;
      try {
        Thread.sleep(Math.min(POLL_MILLIS, left));
      } catch (InterruptedException ex) {
        // The interrupt flag is set again so the caller can still see it.
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  /** Lets the lock go, if this lock holds it. */
  public synchronized void unlock()
  {
    if (!m_held) return;
    m_held = false;
    // The file is deleted only while it still holds this token, so a lock someone made after this
    // one was removed as stale stays.
    if (m_token.equals(Helper.readTextFile(m_file.getPath()))) m_file.delete();
  }

  /**
   * Deletes the lock file if it still names the stale holder. Those who remove stale locks take turns (the file
   * .stale of the locks' folder), so that none deletes the fresh lock another one made after removing the stale one.
   */
  private void deleteIfStill(String holder)
  {
    // FileLocks are held per JVM, and an overlapping lock on the same file from another thread
    // throws. Threads of this JVM take their turn here first.
    synchronized (Lock.class) {
      try (RandomAccessFile raf = new RandomAccessFile(new File(m_file.getParentFile(), ".stale"), "rw"); FileChannel ch = raf.getChannel();
          FileLock turn = ch.lock()) {
        if (holder.equals(Helper.readTextFile(m_file.getPath()))) m_file.delete();
      } catch (IOException ex) {
        Helper.ERRORLOG("Lock", m_file + ": " + ex);
      }
    }
  }

  /** True when the lock file names a process that is gone (a file still being written names none). */
  private static boolean isStale(String holder)
  {
    // No newline means an empty file, or one whose pid is not written yet. It is never stale.
    if (holder == null || holder.indexOf('\n') < 0) return false;
    try {
      long pid = Long.parseLong(holder.substring(holder.lastIndexOf('\n') + 1).trim());
      // An unknown pid gives an empty ProcessHandle, which counts as a process that is gone.
      return !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
