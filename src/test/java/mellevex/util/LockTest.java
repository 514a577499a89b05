package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import mellevex.imsession.IMEnvBase;

import org.junit.Test;

/** The lock shared between processes: one holder at a time, and a lock of a process that is gone is taken over. */
public class LockTest
{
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
    assertFalse(new File(IMEnvBase.getEnv("VAR") + "/locks/" + m_name).exists());
  }

  @Test
  public void theLockOfAProcessThatIsGoneIsTakenOver() throws Exception
  {
    Process p = new ProcessBuilder("true").start();
    p.waitFor();
    File f = new File(IMEnvBase.getEnv("VAR") + "/locks/" + m_name);
    Helper.writeTextFile(f.getPath(), "dcreg1\n" + p.pid());
    Lock lock = new Lock(m_name, "dcreg2");
    assertNotNull(lock.lock(0));
    assertEquals("dcreg2\n" + ProcessHandle.current().pid(), Helper.readTextFile(f.getPath()));
    lock.unlock();
  }
}
