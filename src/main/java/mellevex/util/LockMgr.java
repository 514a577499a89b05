package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/** Named locks inside this JVM. */
public class LockMgr
{
  private final Set<String> m_locked = new HashSet<String>();

  /** Waits until the named lock is free and takes it. */
  public synchronized boolean lock(String key)
  {
    // notifyAll wakes the waiters of every key, so each one checks its own key again.
    while (m_locked.contains(key)) {
      try {
        wait();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return m_locked.add(key);
  }

  /** Takes the named lock, waiting at most <code>timeout</code> ms; false if it stayed taken. */
  public synchronized boolean lock(String key, long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (m_locked.contains(key)) {
      long left = end - System.currentTimeMillis();
      // wait(0) would wait with no end, so the wait stops here before left reaches 0.
      if (left <= 0) return false;
      try {
        wait(left);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return m_locked.add(key);
  }

  public synchronized void release(String key)
  {
    m_locked.remove(key);
    // Waiters for all keys share this monitor, so all of them are woken.
    notifyAll();
  }
}
