package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.Lock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The nine list actions, and the checker that runs them. An action object keeps the state of one list, so every use
 * gets a new one. The checker walks the filter folders (USERS_DATA/&lt;owner&gt;/filters) of the users, the groups
 * (#group) and the system (@system): each status file &lt;list&gt;.&lt;SERVERIP&gt;.&lt;extension&gt; of an action is
 * checked (DcAction.checkAction) with the session acting as the list's owner, which runs the action on the list's
 * new studies. It runs from the page /cases/checkactions.jsp and, in the background, from main (started by cron
 * every few minutes; a check that finds another one running leaves the turn to it).
 */
public class DcActionManager
{
  /** A new object of each action, in the order of the UsersLists table. */
  public static DcAction[] getActions()
  {
    // The order must stay that of the UsersLists table. Each call makes new objects because an
    // action keeps the state of one list.
    return new DcAction[] { new DcNotify(), new DcForward(), new DcPrintRep(), new DcFaxRep(), new DcDelete(), new DcCopy(),
        new DcEdit(), new DcCompress(), new DcRetrieve() };
  }

  /** A new object of the action of a UsersLists column (its colid is the action's FID), null for another column. */
  public static DcAction getActionForColID(String colid)
  {
    // All nine actions are created and only the match is returned, so a result is never shared.
    for (DcAction a : getActions()) if (a.getFID().equals(colid)) return a;
    return null;
  }

  /** A new object of the action named so (DcAction.getName), null for no action. */
  public static DcAction getActionForName(String name)
  {
    for (DcAction a : getActions()) if (a.getName().equals(name)) return a;
    return null;
  }

  /** The saved lists of the owner (the names of USERS_DATA/&lt;owner&gt;/filters/&lt;list&gt;.rec), sorted. */
  public static List<String> getLists(String owner)
  {
    List<String> lists = new ArrayList<String>();
    String[] names = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters").list();
    if (names != null) {
      // Hidden files and files not ending in .rec are skipped. "mine.rec" gives "mine".
      for (String n : Helper.sortCaseInSensitive(names)) if (!n.startsWith(".") && n.endsWith(".rec")) lists.add(n.substring(0, n.length() - 4));
    }
    return lists;
  }

  /**
   * Checks every enabled action of every list, writing what it does to the session's page, a line each ending in
   * &lt;BR&gt;. The session acts as each list's owner while his action runs.
   */
  public static void checkActions(IMSession session) throws IOException
  {
    Lock lock = new Lock("checkactions", "DcActionManager");
    // Zero wait: when another check holds the lock, this one returns at once.
    if (lock.lock(0) == null) {
      session.out.println("Another check of the actions is running<BR>");
      return;
    }
    try {
      String[] owners = new File(IMEnvBase.getEnv("USERS_DATA")).list();
      if (owners == null) owners = new String[0];
      // Sorted so owners, and below them their files, are checked in a fixed order.
      Arrays.sort(owners);
      for (String owner : owners) {
        String[] files = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters").list();
        if (files == null) continue;
        Arrays.sort(files);
        for (String file : files) {
          // Every file is offered to all nine actions. A file that none of them claims is passed
          // over.
          for (DcAction action : getActions()) {
            String list = action.isActionFile(file);
            if (list == null) continue;
            session.out.println("Checking " + action.getName() + " of " + Helper.htmlEncode(owner) + "'s list " + Helper.htmlEncode(list) + "<BR>");
            action.setList(owner, list);
            // The session's own user is saved so that it is restored in the finally block, even
            // when the action throws.
            String user = session.getRegID();
            session.setRegID(owner);
            try {
              action.checkAction(session);
            } catch (Exception ex) {
              Helper.ERRORLOG("DcActionManager", action.getName() + " of " + owner + "/" + list + ": " + Helper.throwable2String(ex));
              session.out.println("failed: " + Helper.htmlEncode(String.valueOf(ex)) + "<BR>");
            } finally {
              session.setRegID(user);
            }
          }
        }
      }
    } finally {
      // Released even when writing the page throws an IOException.
      lock.unlock();
    }
  }

  /** The background check: checks every action once as the system, its page going to the log. */
  public static void main(String[] args) throws IOException
  {
    IMSession session = new IMSession("system");
    session.http_server = IMEnvBase.getEnv("SERVERIP");
    checkActions(session);
    // Flushed before System.exit so that the whole page reaches the log.
    session.out.flush();
    System.exit(0);
  }
}
