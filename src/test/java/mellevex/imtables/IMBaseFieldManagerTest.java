/*
 * Checks IMBaseFieldManager's static field lookups, how values are displayed, and how filter
 * strings become SQL clauses that are run on real study rows. The class-wide setup inserts four
 * studies once, including one with every field NULL, plus one admin user. The cleanup deletes them
 * by their UID prefix. matching runs a clause against those rows and returns the matching UIDs
 * sorted. Other tests cover filter widgets and request parameters, the choice of manager per page
 * or table, and table prefixes saved to a conf file.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static mellevex.TestSupport.sql;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The field metadata as the program asks it, with filters turned into SQL that runs on MariaDB. */
public class IMBaseFieldManagerTest
{
  /**
   * The shared default manager that most tests call.
   */
  private static final IMBaseFieldManager FM = IMBaseFieldManager.DEFAULTFIELDMANAGER;

  @BeforeClass
  public static void insertStudies() throws Exception
  {
    // Deleting first clears rows left by an earlier run before the insert.
    deleteStudies();
    sql("INSERT INTO Dcstudy (STYIUID,PNAME,STYDATE,MAINST,NUMOFIMG,SCHSTART) VALUES"
        + " ('1.999.1','Smith^John','20200115',100,3,'20200115_083000'),"
        + " ('1.999.2','Smythe^Anna','20200301',101,12,'20200301_170000'),"
        + " ('1.999.3','Jones^Bob','20191231',20,0,'_'), ('1.999.4',NULL,NULL,NULL,NULL,NULL)");
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('imbfmadmin','A')");
  }

  @AfterClass
  public static void deleteStudies() throws Exception
  {
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '1.999.%'");
    sql("DELETE FROM Access WHERE ID='imbfmadmin'");
  }

  @Test
  public void staticLookups()
  {
    assertEquals("MAINST", IMBaseFieldManager.staticGetDbName("STAT"));
    assertEquals("st", IMBaseFieldManager.staticGetVR("STAT"));
    assertTrue(IMBaseFieldManager.staticGetTableNames("SYUI").containsAll(Arrays.asList("Dcstudy", "Dcobject")));
    // The column ids of UsersFolders are exactly these three.
    assertEquals(new HashSet<String>(Arrays.asList("LUSR", "FLDR", "LITM")), IMBaseFieldManager.getColidSet("UsersFolders"));
    assertTrue(IMBaseFieldManager.ALLTABLES.contains("SchedulerOrder"));
    assertTrue(IMBaseFieldManager.IDFIELDS.get("Dcstudy").contains("SYUI"));
    assertEquals("Studies", IMBaseFieldManager.getTableUiName("Dcstudy"));
  }

  @Test
  public void displaysValuesByType()
  {
    assertEquals("Approved", FM.displayText("100", "STAT", null, null));
    // Dates joined by a backslash are each formatted and shown joined by ';'.
    assertEquals("2020-01-15;2020-03-01", FM.displayText("20200115\\20200301", "SYDT", null, null));
    // An array value with a null second element displays only the first name. A schedule timestamp
    // is shown with seconds.
    assertEquals("Smith, John; 2020-01-15 08:30:00", FM.displayText(new String[] { "Smith^John", null }, "PANM", null, null)
        + "; " + FM.displayText("20200115_083000", "SCHD"));
    assertEquals("&nbsp;", FM.display("", "PANM", null, null, null));
    // Markup in a value is HTML-encoded, and an empty value shows as a non-breaking space.
    assertEquals("a &lt;b&gt;", FM.display("a <b>", "DSCR", null, null, null));
  }

  /** Filter strings of the main types, turned into SQL and run on the study table. */
  @Test
  public void filtersBecomeSQL() throws Exception
  {
    // A trailing * is a prefix match, so Sm* finds the two names starting with Sm.
    assertEquals("[1.999.1, 1.999.2]", matching("PANM", "Sm*"));
    // Negation keeps the NULL-name study as well as the other names.
    assertEquals("[1.999.1, 1.999.3, 1.999.4]", matching("PANM", "!Smythe^Anna"));
    // Both ends are included: 20191231 and 20200115 match, 20200301 does not.
    assertEquals("[1.999.1, 1.999.3]", matching("SYDT", "(20191201-20200131)"));
    assertEquals("[1.999.1, 1.999.2]", matching("SYDT", "(20200101-)"));
    // The schedule filter's date range 20200115 to 20200115 takes in 20200115_083000; the two
    // empty parts add nothing.
    assertEquals("[1.999.1]", matching("SCHD", "(20200115-20200115)()()"));
    // "10:" means 10 or more, so only the study with 12 images matches.
    assertEquals("[1.999.2]", matching("NIMG", "10:"));
    // ';' separates alternatives: 0 or 3 images.
    assertEquals("[1.999.1, 1.999.3]", matching("NIMG", "0;3"));
    // -40 or 50 and above, so 100 and 101 match and 20 does not.
    assertEquals("[1.999.1, 1.999.2]", matching("STAT", "-40;50:"));
    assertEquals("[1.999.3]", matching("STAT", "20"));
    // a backslash in a wildcard filter matches itself
    sql("UPDATE Dcstudy SET STYDESCR='CT\\\\head' WHERE STYIUID='1.999.1'");
    assertEquals("[1.999.1]", matching("DSCR", "CT\\h*"));
    // A status filter of 100 becomes a clause for 100 or 101, matching what the worklist filter
    // finds.
    assertEquals(" AND ((MAINST='100' OR MAINST='101'))", FM.getFilterAndClause("100", "STAT"));
    assertEquals("", FM.getFilterAndClause("", "STAT"));
    // The third argument prefixes the column with a table alias.
    assertEquals(" AND (((s.MAINST='100')))", FM.getFilterAndClause("100", "STAT", "s."));
  }

  @Test
  public void filterWidgetsAndTheirInput() throws Exception
  {
    IMSession session = new IMSession("system");
    String enumInput = FM.inputFilter(session, "STAT", "100", new Properties());
    assertTrue(enumInput, enumInput.contains("<OPTION value=\"100\" SELECTED>"));
    assertTrue(enumInput, enumInput.contains("<OPTION value=\"-80\">"));
    String textInput = FM.inputFilter(session, "DSCR", "CT*", new Properties());
    assertTrue(textInput, textInput.contains("<INPUT type=text name=\"qf_DSCR\" value=\"CT*\">"));
    // an admin's choice of names comes from the worklist, whose rows may have no name
    String nameInput = FM.inputFilter(new IMSession("imbfmadmin"), "PANM", "", new Properties());
    // The admin's name filter is a select plus a qs_PANM field, with names taken from the study
    // rows.
    assertTrue(nameInput, nameInput.contains("<SELECT name=\"qf_PANM\"") && nameInput.contains("name=\"qs_PANM\""));
    assertTrue(nameInput, nameInput.contains("<OPTION value=\"Smith^John\">"));

    // Stands in for a request parameter map; STAT carries two values.
    Map<String, String[]> request = new HashMap<String, String[]>();
    request.put("qf_SYDT_from", new String[] { "20200101" });
    request.put("qf_SYDT_to", new String[] { "20200131" });
    request.put("qf_STAT", new String[] { "50", "100" });
    request.put("qf_NIMG_from", new String[] { "5" });
    request.put("qf_NIMG_to", new String[] { "" });
    // From and to boxes become a parenthesised range, STAT values are joined by ';', and an empty
    // to box gives an open "5:".
    assertEquals("(20200101-20200131)", FM.processFilter("SYDT", request));
    assertEquals("50;100", FM.processFilter("STAT", request));
    assertEquals("5:", FM.processFilter("NIMG", request));
    // An unknown column gives an empty filter.
    assertEquals("", FM.processFilter("NOSUCH", request));
  }

  /** Dates typed as the pages show them (with dashes) filter as the same dates; the from/to boxes show them back. */
  @Test
  public void datesTypedWithSeparators() throws Exception
  {
    Map<String, String[]> request = new HashMap<String, String[]>();
    request.put("qf_SYDT_from", new String[] { "2020-01-01" });
    request.put("qf_SYDT_to", new String[] { "2020-01-31" });
    // Dashed dates become a filter that selects the same study as 20200101 to 20200131 would.
    String qs = FM.processFilter("SYDT", request);
    assertEquals("[1.999.1]", matching("SYDT", qs));
    String boxes = FM.inputFilter(new IMSession("system"), "SYDT", qs, new Properties());
    assertTrue(boxes, boxes.contains("name=\"qf_SYDT_from\" value=\"2020-01-01\"") && boxes.contains("name=\"qf_SYDT_to\" value=\"2020-01-31\""));
    // The dashes of the dates are not taken as the range separator, so this filter is open-ended
    // from 2020-01-01.
    assertEquals("[1.999.1, 1.999.2]", matching("SYDT", "(2020-01-01-)"));
    // A date with a time of day is accepted as the end of a schedule range.
    assertEquals("[1.999.1]", matching("SCHD", "(2020-01-15-2020-01-15 12:00)"));
  }

  @Test
  public void fieldManagerForPageOrTable()
  {
    IMSession session = new IMSession("system");
    assertTrue(IMBaseFieldManager.createFieldManager(session, null, "UsersFolders") instanceof UserFolderFieldManager);
    IMBaseFieldManager archive = IMBaseFieldManager.createFieldManager(session, "/archive/index.jsp", null);
    assertTrue(archive instanceof ArchivesFieldManager);
    assertEquals(IMBaseFieldManager.INDEPENDENT, archive.getFilterMode());
    IMBaseFieldManager worklist = IMBaseFieldManager.createFieldManager(session, "/cases/index.jsp", null);
    assertTrue(worklist instanceof IMFieldManager);
    assertTrue(worklist.getFields("Dcstudy").contains("STAT"));
    // A comma-separated table list builds one manager over both tables; 0ZID belongs to
    // SchedulerOrder.
    IMBaseFieldManager two = IMBaseFieldManager.createFieldManager(session, null, "SchedulerOrder,SchedulerPatient");
    assertEquals("SchedulerOrder", two.getTableName("0ZID"));
    assertEquals("Patient ", IMBaseFieldManager.getTablePrefix("SchedulerPatient"));
    // Header names of a multi-table manager carry the table prefix.
    assertEquals("Patient " + IMBaseFieldManager.staticGetUiName("0NAM"), two.getHeaderName("0NAM"));
  }

  @Test
  public void customTablePrefixIsSavedAndDefaultRemovesIt()
  {
    File conf = new File(IMEnvBase.getEnv("CONF") + "/tabprefcfg.conf");
    // The conf file is deleted afterwards only if the test created it.
    boolean existed = conf.exists();
    try {
      FM.setTablePrefix("SchedulerDevice", "Room ");
      assertEquals("Room ", IMBaseFieldManager.getTablePrefix("SchedulerDevice"));
      assertTrue(mellevex.util.Helper.readTextFile(conf.getPath()).contains("SchedulerDevice=Room "));
      // Setting "Device" gives back "Device ", with a trailing space, and removes the entry from
      // the file.
      FM.setTablePrefix("SchedulerDevice", "Device");
      assertEquals("Device ", IMBaseFieldManager.getTablePrefix("SchedulerDevice"));
      assertFalse(mellevex.util.Helper.readTextFile(conf.getPath()).contains("SchedulerDevice"));
    } finally {
      if (!existed) conf.delete();
    }
  }

  @Test
  public void valuesMatchFilters()
  {
    // 101 is at least 100.
    assertTrue(FM.isMatching("STAT", "101", "100:", false));
    assertFalse(FM.isMatching("STAT", "20", "50;100:", false));
    // The last argument makes the match ignore case.
    assertTrue(FM.isMatching("PANM", "smith^john", "SMITH*", true));
    assertFalse(FM.isMatching("PANM", "smith^john", "SMITH*", false));
    // Negation excludes the exact date.
    assertFalse(FM.isMatching("SYDT", "20200301", "!20200301", false));
  }

  /**
   * Runs the clause on the four test studies. The TreeSet sorts and dedups the UIDs, so the result
   * string, such as "[1.999.1, 1.999.2]", is stable.
   */
  private static String matching(String colid, String filter) throws Exception
  {
    TreeSet<String> uids = new TreeSet<String>();
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("SELECT STYIUID FROM Dcstudy WHERE STYIUID LIKE '1.999.%'" + FM.getFilterAndClause(filter, colid))) {
      while (rs.next()) uids.add(rs.getString(1));
    }
    return uids.toString();
  }
}
