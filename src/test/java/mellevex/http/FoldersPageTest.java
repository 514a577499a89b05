/*
 * Checks the folders page, which lists users' study folders with a count of the listed studies
 * still in Dcstudy, and which users an administrator gets to see. The setup makes a plain admin
 * and a reader, plus a second admin and reader sharing URGROUPID wtsite. It also writes folder
 * files that list study UIDs. row() builds the table row the page is expected to print.
 */
package mellevex.http;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The users' folders with the number of their studies that still exist. */
public class FoldersPageTest
{
  private static final String USERS = IMEnvBase.getEnv("USERS_DATA");

  @Before
  public void addUsersAndFolders() throws Exception
  {
    removeAll();
    sql("INSERT INTO Access (ID,RIGHTS,URGROUPID) VALUES ('wtfadmin','A',NULL),('wtfdoc','R',NULL),('wtfsite','A','wtsite'),"
        + "('wtfsiteuser','R','wtsite')");
    sql("INSERT INTO Dcstudy (STYIUID,PNAME) VALUES ('1.997.1','A^B'),('1.997.2','C^D')");
    // teaching names three UIDs, but 1.997.9 has no Dcstudy row, so its expected count is 2.
    Helper.writeTextFile(USERS + "/wtfdoc/folders/teaching", "1.997.1\n1.997.2\n1.997.9\n");
    Helper.writeTextFile(USERS + "/wtfdoc/folders/empty", "");
    Helper.writeTextFile(USERS + "/wtfadmin/folders/review", "1.997.2\n");
    Helper.writeTextFile(USERS + "/wtfsiteuser/folders/site", "1.997.1\n");
  }

  @After
  public void removeAll() throws Exception
  {
    sql("DELETE FROM Access WHERE ID LIKE 'wtf%'");
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '1.997.%'");
    for (String user : new String[] { "wtfadmin", "wtfdoc", "wtfsite", "wtfsiteuser" }) {
      File folders = new File(USERS + "/" + user + "/folders");
      String[] files = folders.list();
      // Folder files go first because File.delete fails on a folder that is not empty; the user
      // folder is deleted last.
      if (files != null) for (String f : files) new File(folders, f).delete();
      folders.delete();
      new File(USERS + "/" + user).delete();
    }
  }

  private static String row(String user, String folder, int count)
  {
    return "<tr><td>" + user + "</td><td>" + user + "/" + folder + "</td><td>" + count + "</td></tr>";
  }

  @Test
  public void adminSeesEveryUsersFoldersAUserHisOwn() throws Exception
  {
    String admin = PageCall.call("wtfadmin", "/main/folders.jsp", "qf_LUSR", "wtf*");
    // With the user filter wtf* the admin gets every user's folders, in user then folder order,
    // one row per line.
    assertTrue(admin, admin.contains(row("wtfadmin", "review", 1) + "\n" + row("wtfdoc", "empty", 0) + "\n" + row("wtfdoc", "teaching", 2)
        + "\n" + row("wtfsiteuser", "site", 1)));
    String doc = PageCall.call("wtfdoc", "/main/folders.jsp", "qf_FLDR", "*teach*");
    assertTrue(doc.contains(row("wtfdoc", "teaching", 2)));
    assertFalse(doc.contains("empty") || doc.contains("review"));
  }

  /** An admin of a remote group administers only the users of his group. */
  @Test
  public void remoteGroupAdminSeesHisGroupOnly() throws Exception
  {
    String site = PageCall.call("wtfsite", "/main/folders.jsp");
    assertTrue(site.contains(row("wtfsiteuser", "site", 1)));
    assertFalse(site.contains("wtfdoc"));
    // split leaves one more piece than there are cEditUser= links, so the group admin's rights
    // page offers two users to edit.
    assertEquals(2, PageCall.call("wtfsite", "/imadmin/rights.jsp").split("cEditUser=").length - 1);
  }
}
