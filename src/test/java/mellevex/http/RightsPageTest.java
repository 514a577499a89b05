/*
 * Checks the user rights page end to end. An admin opens the edit form for a test user, and the
 * test inspects the checkbox tree and its script. It then saves a new set of rights and reads the
 * stored string back. Last, it confirms that the user itself, without admin rights, gets no
 * checkboxes.
 */
package mellevex.http;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rights of a user in the checkbox tree of the rights type, and saved from it. */
public class RightsPageTest
{
  @Before
  public void addUsers() throws Exception
  {
    // Deleting first means the insert starts from the same two rows even if an earlier run left
    // them behind.
    removeUsers();
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('wtradmin','A'),('wtruser','Rb')");
  }

  @After
  public void removeUsers() throws Exception
  {
    sql("DELETE FROM Access WHERE ID IN ('wtradmin','wtruser')");
  }

  @Test
  public void adminEditsTheRightsOfAUser() throws Exception
  {
    String page = PageCall.call("wtradmin", "/imadmin/rights.jsp", "cEditUser", "wtruser");
    assertTrue(page.contains("<INPUT type=\"checkbox\" name=\"qe_URIG_r\" id=\"ur_R\" value=\"R\" CHECKED> Report studies"));
    assertTrue(page.contains("<INPUT type=\"checkbox\" name=\"qe_URIG_r\" id=\"ur_T\" value=\"T\"> Transcribe reports"));
    // scheduling, implied by double-booking, only nested under it
    int b = page.indexOf("onclick=\"update('b')\" id=\"ur_b_\" value=\"b\" CHECKED> Double-book orders");
    // b must be found, and the s checkbox must come after it. Equal first and last indexes mean
    // the s checkbox appears exactly once.
    assertTrue(b > 0 && page.indexOf("id=\"ur_s_\"") > b && page.indexOf("id=\"ur_s_\"") == page.lastIndexOf("id=\"ur_s_\""));
    assertTrue(page.contains("addRightsDependencies('b', new Array('s'));\naddRightsImplications('b', new Array('s'));\nupdate('b', true);"));

    PageCall.call("wtradmin", "/imadmin/rights.jsp", "cEditUser", "wtruser", "cOper", "save", "qe_URIG", "Rb",
        "qe_URIG_r", "T", "qe_URIG_r", "s", "qe_URIG_r", "b");
    // The sent qe_URIG_r values T, s and b are stored as "Tbs", replacing "Rb". R is gone because
    // its box was not sent.
    assertEquals("Tbs", query("SELECT RIGHTS FROM Access WHERE ID='wtruser'"));
    assertFalse(PageCall.call("wtruser", "/imadmin/rights.jsp", "cEditUser", "wtruser").contains("checkbox"));
  }
}
