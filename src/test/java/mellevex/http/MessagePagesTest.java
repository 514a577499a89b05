/*
 * Drives the message pages through PageCall as three test users, an administrator, a radiologist
 * and a physician, added to Access before each test. save posts the admin's message form with
 * fixed defaults plus any extra name and value pairs. The tests then check which users' main pages
 * show a message and how its acknowledgement is kept in the message's .ack file. removeAll runs
 * before and after each test, so rows and messages left by an aborted run do not carry over.
 */
package mellevex.http;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import mellevex.util.IMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** System messages, made by an admin on his pages, shown to the users they are meant for and acknowledged. */
public class MessagePagesTest
{
  @Before
  public void addUsers() throws Exception
  {
    removeAll();
    sql("INSERT INTO Access (ID,USERNAME,RIGHTS,AGROUP) VALUES ('wtadmin','Admin^Wt','A','Admin'),"
        + "('wtdoc','Doc^Wt','R','Radiologist'),('wtphys','Phys^Wt','C','Physician')");
  }

  @After
  public void removeAll() throws Exception
  {
    sql("DELETE FROM Access WHERE ID IN ('wtadmin','wtdoc','wtphys')");
    for (String name : new String[] { "wtMsg", "wtGroup", "wtAll", "wtOld" }) IMMessage.delete(name);
  }

  private static String save(String name, String... more) throws Exception
  {
    // lifetime 2 with timeMultiplier 60 appears on the overview as 2 hours.
    String[] params = { "cOper", "save", "messagename", name, "creator", "wtadmin", "lifetime", "2", "timeMultiplier", "60",
        "shouldReset", "true", "content", "Backup <b>tonight</b>" };
    // Extra pairs go after the defaults. PageCall gathers repeated names, so a name given again
    // adds a value instead of replacing the default.
    String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
    System.arraycopy(more, 0, all, params.length, more.length);
    return PageCall.call("wtadmin", "/imadmin/messages.jsp", all);
  }

  @Test
  public void adminMakesMessageUserSeesAndAcknowledgesIt() throws Exception
  {
    assertTrue(PageCall.call("wtadmin", "/imadmin/messages.jsp", "cOper", "new").contains("<input type=\"text\" name=\"messagename\""));
    assertTrue(PageCall.call("wtdoc", "/imadmin/messages.jsp", "cOper", "new").contains("Only an administrator"));
    // A user missing from Access gets status 401, which PageCall returns as error 401.
    assertEquals("error 401", PageCall.call("nobody-wt", "/main/index.jsp"));

    // an empty name is refused, nothing is written
    int before = IMMessage.listMessageFiles().length;
    assertTrue(save("", "users", "wtdoc").contains("A message name is needed"));
    assertEquals(before, IMMessage.listMessageFiles().length);

    String overview = save("wtMsg", "users", "wtdoc");
    assertTrue(overview.contains("<i>USERS:</i><br>\nwtdoc<br>") && overview.contains("2 hours"));
    assertTrue(PageCall.call("wtadmin", "/imadmin/messages.jsp", "messagename", "wtMsg", "cOper", "edit")
        .contains("<option value=\"wtdoc\" SELECTED>"));

    String main = PageCall.call("wtdoc", "/main/index.jsp");
    // The content is shown as HTML, not escaped, with a popup link to acknowledge it; the
    // physician, who is not named, does not see it.
    assertTrue(main.contains("Backup <b>tonight</b>") && main.contains("jsPopup('/main/acknowledge.jsp?cMessage=wtMsg'"));
    assertFalse(PageCall.call("wtphys", "/main/index.jsp").contains("tonight"));

    // acknowledged once: a second acknowledgement keeps the first time
    assertTrue(PageCall.call("wtdoc", "/main/acknowledge.jsp", "cMessage", "wtMsg").contains("acknowledged"));
    File ack = new File(IMMessage.MESSAGEDIR, "wtMsg.ack");
    // Lines starting with # are dropped before comparing, so only the entries count.
    String first = new String(Files.readAllBytes(ack.toPath())).replaceAll("(?m)^#.*\n", "");
    // The 5 ms pause makes a rewritten time differ from the first one.
    Thread.sleep(5);
    PageCall.call("wtdoc", "/main/acknowledge.jsp", "cMessage", "wtMsg");
    assertEquals(first, new String(Files.readAllBytes(ack.toPath())).replaceAll("(?m)^#.*\n", ""));
    assertFalse(PageCall.call("wtdoc", "/main/index.jsp").contains("tonight"));
    assertTrue(PageCall.call("wtadmin", "/imadmin/messages.jsp", "messagename", "wtMsg", "cOper", "view").contains("<b>wtdoc</b>: "));

    PageCall.call("wtadmin", "/imadmin/messages.jsp", "messagename", "wtMsg", "cOper", "delete");
    assertFalse(IMMessage.exists("wtMsg"));
  }

  /** A message goes to its users and the members of its groups, to everybody if it names none, until it expires. */
  @Test
  public void whoSeesAMessage() throws Exception
  {
    save("wtGroup", "groups", "Physician");
    save("wtAll");
    save("wtOld", "users", "wtdoc");
    // wtOld is dated three hours back, past its two-hour lifetime.
    new File(IMMessage.MESSAGEDIR, "wtOld.msg").setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);

    String phys = PageCall.call("wtphys", "/main/index.jsp");
    String doc = PageCall.call("wtdoc", "/main/index.jsp");
    assertTrue(phys.contains("cMessage=wtGroup'") && phys.contains("cMessage=wtAll'"));
    assertTrue(doc.contains("cMessage=wtAll'"));
    // The radiologist is not in group Physician, and wtOld has expired.
    assertFalse(doc.contains("cMessage=wtGroup'") || doc.contains("cMessage=wtOld'"));
  }
}
