/*
 * Exercises the lock kept as a file under the VAR locks directory: a second holder gets nothing
 * while the first holds it, a file naming a dead process's pid is taken over, and concurrent
 * takers of a stale lock never overlap.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import mellevex.imsession.IMEnvBase;

import org.junit.Test;

/** The lock shared between processes: one holder at a time, and a lock of a process that is gone is taken over. */
public class LockTest
{
  /**
   * JUnit makes a new instance for each test, so each test locks a fresh name that files left from
   * other runs cannot clash with.
   */
  final String m_name = "rglock." + System.nanoTime();

  @Test
  public void aSecondHolderWaitsForTheFirst() throws Exception
  {
    Lock first = new Lock(m_name, "first");
    Lock second = new Lock(m_name, "second");
    assertNotNull(first.lock(0));
    assertNull(second.lock(60));
    // unlocking what one does not hold leaves the holder's lock alone
    second.unlock();
    assertNull(second.lock(0));
    first.unlock();
    assertNotNull(second.lock(0));
    second.unlock();
    // Unlocking by the last holder removes the lock file.
    assertFalse(new File(IMEnvBase.getEnv("VAR") + "/locks/" + m_name).exists());
  }

  @Test
  public void theLockOfAProcessThatIsGoneIsTakenOver() throws Exception
  {
    // The pid of a process that has already exited stands for a holder that is gone.
    Process p = new ProcessBuilder("true").start();
    p.waitFor();
    File f = new File(IMEnvBase.getEnv("VAR") + "/locks/" + m_name);
    // The lock file holds the holder's name on its first line and its pid on the second.
    Helper.writeTextFile(f.getPath(), "dcreg1\n" + p.pid());
    Lock lock = new Lock(m_name, "dcreg2");
    assertNotNull(lock.lock(0));
    assertEquals("dcreg2\n" + ProcessHandle.current().pid(), Helper.readTextFile(f.getPath()));
    lock.unlock();
  }

  /** Of those who find the same stale lock at once, one takes it. */
  @Test
  public void aStaleLockIsTakenByOneOnly() throws Exception
  {
    Process p = new ProcessBuilder("true").start();
    p.waitFor();
    File f = new File(IMEnvBase.getEnv("VAR") + "/locks/" + m_name);
    ExecutorService pool = Executors.newFixedThreadPool(4);
    for (int round = 0; round < 20; round++) {
      // Each round restores the stale file, since the previous round's winner removed it by
      // unlocking.
      Helper.writeTextFile(f.getPath(), "dcreg1\n" + p.pid());
      AtomicInteger holders = new AtomicInteger(), most = new AtomicInteger();
      CountDownLatch go = new CountDownLatch(1);
      List<Future<Object>> takers = new ArrayList<Future<Object>>();
      for (int t = 0; t < 4; t++) {
        takers.add(pool.submit(() -> {
          Lock lock = new Lock(m_name, "dcreg2");
          go.await();
          if (lock.lock(0) != null) {
            // most records the peak number of simultaneous holders, and the short sleep widens the
            // window in which a second holder would overlap.
            most.accumulateAndGet(holders.incrementAndGet(), Math::max);
            Thread.sleep(5);
            holders.decrementAndGet();
            lock.unlock();
          }
          return null;
        }));
      }
      // Releasing all four threads at once makes them race for the same stale lock.
      go.countDown();
      for (Future<Object> t : takers) t.get();
      assertEquals(1, most.get());
    }
    pool.shutdown();
  }
}
