/*
 * Checks the rules behind zactu's list actions using ActionFixture's helpers. enable saves an
 * action's form, study brings in a numbered study for a patient, check runs the checker page and
 * returns its text, and status reads back a list's record of handled studies for one action, or
 * null when there is none. Each test starts with ActionFixture.setUp and ends with its tearDown,
 * so list CT and study 1.9957.1 are in place before anything is enabled. Most assertions compare
 * the checker's page with files in the user's filters folder and in the repository cache.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.http.ActionFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the list actions rest on: daily scheduling (and the checker's background start), the add file, group
 * actions and the UsersLists table, the purge filters with their preview, and the housekeeping of the lists
 * (edit, rename, delete). zactu's list CT (patient ZACT1) has study 1.9957.1 before its actions are enabled.
 */
public class ListActionRulesTest
{
  /**
   * Cache folder of the repository, ending in a slash so that a path such as
   * 1.9957.2/1.9957.2.1_1.cw1 can be appended, where Compress leaves the frame image of an object.
   */
  static final String CACHE = IMEnvBase.getEnv("REPOSITORY_HOME") + "/cache/";

  @Before
  public void setUp() throws Exception
  {
    ActionFixture.setUp();
  }

  @After
  public void tearDown() throws Exception
  {
    ActionFixture.tearDown();
  }

  @Test
  public void dailyScheduleRunsOnceInItsHour() throws Exception
  {
    // The test reads characters 11 and 12 of the time stamp as the hour, and characters 0 to 9
    // further down as the date, so the schedule is set to the current hour and the action is due
    // at once.
    int hour = Integer.parseInt(Helper.getTimeDate().substring(11, 13));
    enable("CT", "Compress", "cSchedule", "daily", "cSchedTime", String.valueOf(hour));
    study(2, "ZACT1");
    // the background start
    assertEquals(0, TestSupport.run(null, "mellevex.actions.DcActionManager")[0]);
    // The frame image of study 2 in the cache shows that the background run carried out the daily
    // Compress within its hour.
    assertTrue(new File(CACHE + "1.9957.2/1.9957.2.1_1.cw1").isFile());
    String cfg = USERS + "/zactu/filters/CT." + IMEnvBase.getEnv("SERVERIP") + ".cpr.cfg";
    // The action's cfg file records SCHLAST with today's date; a second check in the same hour
    // then reports the action as already run instead of calling it for study 3.
    assertTrue(Helper.readTextFile(cfg).contains("SCHLAST=" + Helper.getTimeDate().substring(0, 10)));
    study(3, "ZACT1");
    assertTrue(check().contains(" -- has run already"));
    // Moving the time to the next hour wraps at midnight: with hour 23, (23 + 1) % 24 gives 0, so
    // the page must show daily at 0.
    enable("CT", "Compress", "cSchedule", "daily", "cSchedTime", String.valueOf((hour + 1) % 24));
    String page = check();
    assertTrue(page.contains("  -- daily at " + (hour + 1) % 24 + " (between") && !page.contains("Call Compress"));
    // Study 3 stays out of the cpr record, because an action that is not due leaves new studies
    // waiting and does not mark them handled.
    assertEquals("1.9957.1\n1.9957.2\n", status("CT", "cpr"));
  }

  /** The form shows a saved schedule time as it was typed, as text. */
  @Test
  public void scheduleTimeIsShownAsTyped() throws Exception
  {
    // The typed value holds single quotes and angle brackets; the form keeps the quotes inside the
    // double-quoted attribute and turns the brackets into entities.
    String page = enable("CT", "Compress", "cSchedule", "daily", "cSchedTime", "7' x='<b>");
    assertTrue(page, page.contains("<INPUT name=\"cSchedTime\" type=text maxlength=2 size=2 value=\"7' x='&lt;b&gt;\">"));
  }

  @Test
  public void addFileStudiesRunAgain() throws Exception
  {
    enable("CT", "Compress");
    // Writing 1.9957.1 into the .add file asks for it to be handled again, although enabling the
    // action had already marked it as done.
    Helper.writeTextFile(USERS + "/zactu/filters/CT." + IMEnvBase.getEnv("SERVERIP") + ".cpr.add", "1.9957.1\n");
    assertTrue(check().contains("Call Compress for studies: [1.9957.1]<BR>"));
    assertTrue(new File(CACHE + "1.9957.1/1.9957.1.1_1.cw1").isFile());
    // The run consumes the .add file, so its record is gone afterwards.
    assertNull(status("CT", "cpr.add"));
  }

  @Test
  public void groupListsHaveNotifyOnlyAndTheUsersListsTableShowsIt() throws Exception
  {
    list("#zactg", "G", "PAID", "ZACT1");
    // Only the owner or an administrator may configure a group list's action, and a group list
    // offers Notify but no Forward.
    assertTrue(PageCall.call("zactu", "/cases/listop.jsp", "cUser", "#zactg", "cList", "G", "cOper", "Configure Notify")
        .contains("Only the list's owner or an administrator"));
    assertTrue(PageCall.call("zactadm", "/cases/listop.jsp", "cUser", "#zactg", "cList", "G", "cOper", "Configure Forward")
        .contains("There is no such action for this list"));
    PageCall.call("zactadm", "/cases/listop.jsp", "cUser", "#zactg", "cList", "G", "cOper", "save", "cAction", "Notify", "cEnabled", "on");
    // The group's Notify record starts with the list's present study, so enabling does not notify
    // the group of it.
    String groupFiles = USERS + "/#zactg/filters/G." + IMEnvBase.getEnv("SERVERIP") + ".ntfy";
    assertEquals("1.9957.1\n", Helper.readTextFile(groupFiles));
    study(2, "ZACT1");
    // a new member of the group is told of the studies the group has not been told of yet
    PageCall.call("zactadm", "/cases/listop.jsp", "cUser", "#zactg", "cList", "G", "cOper", "addmember", "cMember", "zactm");
    assertEquals("1.9957.2\n", Helper.readTextFile(groupFiles + ".usr.zactm.add"));

    enable("CT", "Compress");
    String own = PageCall.call("zactu", "/main/lists.jsp");
    // On zactu's own lists page a cross marks Notify as off for CT and a check marks Compress as
    // on; group lists do not appear there.
    assertTrue(own.contains("<td>CT</td><td><CENTER><A href=\"Javascript:Oper_('zactu','CT','Configure+Notify');\">"
        + "<IMG SRC='/imadmin/art/cross.gif' BORDER=none></A></CENTER></td>"));
    assertTrue(own.contains("<A href=\"Javascript:Oper_('zactu','CT','Configure+Compress');\"><IMG SRC='/imadmin/art/check.gif'"));
    assertFalse(own.contains("#zactg"));
    // a user without the right of Forward (F) has no Forward column
    list("zactm", "MR", "PAID", "ZACT9");
    String plain = PageCall.call("zactm", "/main/lists.jsp");
    assertTrue(plain, plain.contains("Configure+Notify") && !plain.contains("Configure+Forward"));
    String all = PageCall.call("zactadm", "/main/lists.jsp", "qf_LUSR", "#zactg");
    // The group name reaches the JavaScript call URL-encoded twice: # becomes %23 and its %
    // becomes %25, giving %2523. The Forward column reads n/a.
    assertTrue(all.contains("<td>#zactg</td><td>G</td><td><CENTER><A href=\"Javascript:Oper_('%2523zactg','G','Configure+Notify');\">"
        + "<IMG SRC='/imadmin/art/check.gif' BORDER=none></A></CENTER></td><td><CENTER>n/a</CENTER></td>"));
    assertFalse(all.contains("<td>CT</td>"));
    // lists named by numbers come in their order, before the others
    for (String name : new String[] { "10", "2", "1a" }) list("zactu", name, "PAID", "ZACT9");
    own = PageCall.call("zactu", "/main/lists.jsp");
    // Plain string order would put 10 before 2; the page gives 2, then 10, then 1a, which is not a
    // number.
    assertTrue(own, own.indexOf("<td>2</td>") < own.indexOf("<td>10</td>") && own.indexOf("<td>10</td>") < own.indexOf("<td>1a</td>"));
  }

  @Test
  public void purgeRemovesTheObjectsItsFiltersMatch() throws Exception
  {
    list("zactu", "NF", "PAID", "ZACT1");
    // CT purges only objects of modality OT, while NF enables Purge with no object filter.
    enable("CT", "Purge", "cPurgeObjects", "true", "qf_MODA", "OT");
    enable("NF", "Purge", "cPurgeObjects", "true");
    String preview = PageCall.call("zactu", "/cases/viewobjs.jsp", "cUser", "zactu", "cList", "CT");
    // The preview lists the study 1 objects that CT's filter matches: 1.9957.1.1 but not
    // 1.9957.1.2.
    assertTrue(preview, preview.contains("<td>1.9957.1.1</td>") && !preview.contains("<td>1.9957.1.2</td>"));
    // the filters the form posts; reports are never purged
    assertFalse(PageCall.call("zactu", "/cases/viewobjs0.jsp", "cUser", "zactu", "cList", "CT", "qf_MODA", "CT").contains("<td>1.9957.1."));
    study(2, "ZACT1");
    check();
    // the list without object filters purges nothing
    assertEquals("1.9957.2.2", String.join(",", new File(REPO + "1.9957.2").list((d, n) -> !n.startsWith("."))));
    // Only the report object 1.9957.2.2 is left, on disk and as the single Dcobject row with
    // modality SR.
    assertEquals("SR", query("SELECT GROUP_CONCAT(OMODALITY) FROM Dcobject WHERE STYIUID='1.9957.2'"));
    // NF still takes both studies into its del record as handled.
    assertEquals("1.9957.1\n1.9957.2\n", status("NF", "del"));
  }

  @Test
  public void editRenameAndDeleteOfAListKeepItsActionFilesInStep() throws Exception
  {
    enable("CT", "Compress");
    enable("CT", "Notify", "cEmail", "zactu@localhost");
    study(3, "ZACT3");
    String[] ct = { "cUser", "zactu", "cList", "CT" };
    // the edited list takes 1.9957.3 in as handled: no action runs on it
    PageCall.call("zactu", "/cases/listop.jsp", ct[0], ct[1], ct[2], ct[3], "cOper", "edit", "qf_PAID", "ZACT1;ZACT3");
    // Both of CT's action records take in 1.9957.3 at once, as enabling does with the list's
    // present studies.
    assertEquals("1.9957.1\n1.9957.3\n", status("CT", "cpr"));
    assertEquals("1.9957.1\n1.9957.3\n", status("CT", "ntfy"));
    assertFalse(check().contains("Call "));

    PageCall.call("zactu", "/cases/listop.jsp", ct[0], ct[1], ct[2], ct[3], "cOper", "rename", "cNewList", "CT2");
    String ip = IMEnvBase.getEnv("SERVERIP");
    // The names are sorted and the server's address is replaced, so the comparison holds on any
    // host; the exact list shows that every file, the .rec included, now carries the name CT2.
    String[] files = new File(USERS + "/zactu/filters").list();
    java.util.Arrays.sort(files);
    assertEquals("CT2.127.0.0.1.cpr,CT2.127.0.0.1.ntfy,CT2.127.0.0.1.ntfy.cfg,CT2.rec", String.join(",", files).replace(ip, "127.0.0.1"));
    assertEquals("1.9957.1\n1.9957.3\n", status("CT2", "cpr"));
    // The delete is asked for under the new name CT2, and it leaves the filters folder empty.
    PageCall.call("zactu", "/cases/listop.jsp", ct[0], ct[1], ct[2], "CT2", "cOper", "delete");
    assertEquals(0, new File(USERS + "/zactu/filters").list().length);
  }
}
