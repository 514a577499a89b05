package mellevex.util;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** The system messages made for everyone who holds a right. */
public class IMMessageTest
{
  @After
  public void removeMessages() throws Exception
  {
    sql("DELETE FROM Access WHERE ID IN ('imtuser','imtother')");
    for (String name : new String[] { "ImtRight0", "ImtRight1", "ImtRight", "ImtNone0", "ImtClear" }) IMMessage.delete(name);
  }

  @Test
  public void messageByRightGoesToHoldersWithFreeNames() throws Exception
  {
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('imtuser','Tq'),('imtother','A')");
    // Right q is held by imtuser (Tq) and not by imtother. With true, the message takes the next
    // free numbered name: ImtRight0, then ImtRight1.
    assertTrue(IMMessage.createMessageByRight("ImtRight", Arrays.asList("first <b>"), "q", 60, 0, true));
    assertTrue(IMMessage.createMessageByRight("ImtRight", Arrays.asList("second"), "q", 60, 0, true));
    assertTrue(IMMessage.exists("ImtRight0") && IMMessage.exists("ImtRight1"));

    IMMessage first = new IMMessage("ImtRight0");
    assertTrue(first.shouldShow("imtuser", null));
    assertFalse(first.shouldShow("imtother", null));
    // The text is stored as given, markup included, each line ending in a newline.
    assertEquals("first <b>\n", first.getContent());

    // a fixed name is not taken twice
    assertTrue(IMMessage.createMessageByRight("ImtRight", Collections.singletonList("x"), "q", 60, 0, false));
    assertFalse(IMMessage.createMessageByRight("ImtRight", Collections.singletonList("y"), "q", 60, 0, false));
    // nobody holds the right: no message
    assertFalse(IMMessage.createMessageByRight("ImtNone", Collections.singletonList("z"), "~", 60, 0, true));
    assertFalse(IMMessage.exists("ImtNone0"));
  }

  /** A message whose acknowledgements are cleared after a while still goes to its users only, and still expires. */
  @Test
  public void clearedAcknowledgementsKeepTheUsersAndTheDeadline() throws Exception
  {
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('imtuser','Tq'),('imtother','A')");
    assertTrue(IMMessage.createMessageByRight("ImtClear", Arrays.asList("again"), "q", 60, 1, false));
    File file = new File(IMMessage.MESSAGEDIR, "ImtClear.msg");
    // Rounded down to whole seconds, as a file time may keep no finer.
    long made = (System.currentTimeMillis() - 30 * 60000L) / 1000 * 1000;
    Helper.writeTextFile(new File(IMMessage.MESSAGEDIR, "ImtClear.ack").getPath(), "notified_imtuser=" + made + "\n");
    // The message itself is dated half an hour back too.
    file.setLastModified(made);
    IMMessage message = new IMMessage("ImtClear");
    assertFalse(message.shouldShow("imtother", null));
    // acknowledged half an hour ago: shown again, the message's own time unchanged
    assertTrue(message.shouldShow("imtuser", null));
    assertEquals(made, file.lastModified());
    // Showing it again removed the user's acknowledgement.
    assertNull(new IMMessage("ImtClear").whenNotified("imtuser"));
  }
}
