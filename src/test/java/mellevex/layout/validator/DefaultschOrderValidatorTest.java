/*
 * Runs the schOrder validation on orders built in the database and reads what it writes as
 * TextOnly lines (#Result, #Warning, #Error) from a page buffer. validate loads an order by
 * accession into a default data source, empties the buffer and runs doValidation, so each call
 * leaves only its own output. Between calls the test takes away the user's right and moves the
 * patient's birth date, to see the result and the computed field 0ZMN change. The After method
 * removes the rows by their "lyt" names.
 */
package mellevex.layout.validator;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mellevex.imsession.IMJspWriter;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Test;

/** The rules of a scheduler order, run as the scheduler runs them before it saves an order. */
public class DefaultschOrderValidatorTest
{
  /**
   * Receives everything the session writes; it is shared by every validate call and emptied by
   * each one before it validates.
   */
  private final StringWriter m_page = new StringWriter();

  @After
  public void removeRows() throws Exception
  {
    sql("DELETE FROM Access WHERE ID='lytsched'");
    sql("DELETE FROM SchedulerOrder WHERE ACCESSION LIKE 'lytv%'");
    sql("DELETE FROM SchedulerDeviceProcedure WHERE DEVICEID IN (SELECT DEVICEID FROM SchedulerDevice WHERE DEVICENAME='lyt dev')");
    sql("DELETE FROM SchedulerDevice WHERE DEVICENAME='lyt dev'");
    sql("DELETE FROM SchedulerProcedure WHERE PROCNAME='lyt proc'");
    sql("DELETE FROM SchedulerPatient WHERE PATNAME='Lyt^Val'");
  }

  private DBLayoutDataSource validate(String accession) throws Exception
  {
    IMSession session = new IMSession("lytsched");
    session.out = new IMJspWriter(m_page);
    // TextOnly makes the validator write its outcome as plain lines that the assertions match.
    session.imRequest.setProperty("cDisplayType", "TextOnly");
    DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(session, "schOrder");
    DBLDSEntry entry = new DBLDSEntry(ds);
    ds.setEntry(entry);
    entry.initFromDB(query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='" + accession + "'"));
    // Emptied after the entry is loaded, so only the validation's own lines remain.
    m_page.getBuffer().setLength(0);
    // Each case this test runs expects false, the warning case included.
    assertFalse(Validator.doValidation(session, "schOrder", ds, null, null));
    return ds;
  }

  @Test
  public void missingPatientIsAnErrorDoubleBookingAWarningMinorFromBirthDate() throws Exception
  {
    // The birth date is ten years back and the orders start tomorrow, so the patient is ten on the
    // order's day and 0ZMN is expected to read yes; the older birth date set further down turns it
    // to no.
    GregorianCalendar day = new GregorianCalendar();
    day.add(Calendar.YEAR, -10);
    String birth = Helper.calcDayStr(day);
    day.add(Calendar.YEAR, 10);
    day.add(Calendar.DAY_OF_MONTH, 1);
    String start = Helper.calcDayStr(day) + "_100000", end = Helper.calcDayStr(day) + "_103000";
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('lytsched','b')");
    sql("INSERT INTO SchedulerPatient (PATNAME,BIRTHDATE,SEX) VALUES ('Lyt^Val','" + birth + "','M')");
    sql("INSERT INTO SchedulerProcedure (PROCNAME) VALUES ('lyt proc')");
    sql("INSERT INTO SchedulerDevice (DEVICENAME) VALUES ('lyt dev')");
    String patient = query("SELECT PATIENTID FROM SchedulerPatient WHERE PATNAME='Lyt^Val'");
    String procedure = query("SELECT PROCEDUREID FROM SchedulerProcedure WHERE PROCNAME='lyt proc'");
    sql("INSERT INTO SchedulerDeviceProcedure (DEVICEID,PROCEDUREID) SELECT DEVICEID," + procedure + " FROM SchedulerDevice WHERE DEVICENAME='lyt dev'");
    String devproc = query("SELECT DEVPROCID FROM SchedulerDeviceProcedure WHERE PROCEDUREID=" + procedure);
    // Two orders of the same patient on the same device procedure over the same half hour make
    // each one a double booking of the other, which gives both the patient and the device warning.
    for (String accession : new String[] { "lytvA", "lytvB" }) {
      sql("INSERT INTO SchedulerOrder (ACCESSION,PATIENTID,PROCEDUREID,DEVPROCID,STATE,ORDERSTART,ORDEREND) VALUES ('" + accession
          + "'," + patient + "," + procedure + "," + devproc + ",-40,'" + start + "','" + end + "')");
    }
    // An order with neither patient nor procedure, which gives the two error lines checked at the
    // end.
    sql("INSERT INTO SchedulerOrder (ACCESSION,STATE) VALUES ('lytvC',-80)");

    DBLayoutDataSource ds = validate("lytvA");
    String result = m_page.toString();
    assertTrue(result, result.startsWith("#Result=WARNING\n"));
    assertTrue(result.contains("#Warning=This patient is scheduled to another exam at the same time.\n"));
    assertTrue(result.contains("#Warning=There is another Order scheduled on the same device at the same time.\n"));
    assertTrue(result.contains("#Warning=An order should have at least one referring physician defined.\n"));
    // 0ZMN is read from the data source's root record after the validation has run.
    assertEquals("yes", ds.getEntry().getRootRecord().getCurrentValue("0ZMN", ""));

    // without right b the double booking is refused
    sql("UPDATE Access SET RIGHTS='' WHERE ID='lytsched'");
    validate("lytvA");
    assertTrue(m_page.toString().contains("#Error=You have no right to double-book orders.\n"));

    sql("UPDATE SchedulerPatient SET BIRTHDATE='19500101' WHERE PATIENTID=" + patient);
    assertEquals("no", validate("lytvA").getEntry().getRootRecord().getCurrentValue("0ZMN", ""));

    validate("lytvC");
    assertTrue(m_page.toString(), m_page.toString().startsWith("#Result=ERROR\n#Error=Order patient must be filled.\n#Error=Order procedure must be filled.\n"));
  }
}
