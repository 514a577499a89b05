/*
 * Builds the scheduler rows the tests share and removes them with everything made from them. The
 * constructor first calls remove, so rows left by an aborted run do not double up. It then inserts
 * a facility, device, procedure, device procedure, patient and referrer and reads back their
 * generated ids into the public fields. order adds an order for that patient and procedure and
 * returns its id, and day(int) counts days from the fixture's Monday. remove is static and finds
 * its rows by the "sit" and "Sit^" prefixes, deleting child rows before their parents, and also
 * clears study folders, user folders and queued task files naming the callback sitcb.
 */
package mellevex.scheduler;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * The scheduler data of the tests (names starting "sit"): a user sitman of group sitgroup who may schedule (s) and
 * edit (o) orders, a CT device with
 * a head procedure of 30 minutes and its blocking device procedure, a patient and a referrer; orders on demand.
 */
public class SchedulerFixture
{
  public static final String USER = "sitman";
  /**
   * Ids read back after their inserts, kept as strings because they are pasted into SQL.
   */
  public final String device, devproc, blocking, procedure, patient, referrer;
  /** a Monday more than a year ahead, yyyyMMdd */
  public final String day;

  public SchedulerFixture() throws Exception
  {
    remove();
    // It runs before this device exists, so the device's own blocking device procedure is made by
    // the explicit call further down.
    SchedulerInterface.getAdminVersion(); // its first use adds blocking device procedures to the devices there are
    sql("INSERT INTO Access (ID,RIGHTS,AGROUP) VALUES ('" + USER + "','so','sitgroup')");
    sql("INSERT INTO SchedulerFacility (FACILITYNAME) VALUES ('sit facility')");
    sql("INSERT INTO SchedulerDevice (DEVICENAME,DEVICEAE,DEVICETYPE,FACILITYID) SELECT 'sit CT','SITCT','CT',FACILITYID FROM SchedulerFacility"
        + " WHERE FACILITYNAME='sit facility'");
    sql("INSERT INTO SchedulerProcedure (PROCNAME,PROCMODALITY,PROCBODYPART) VALUES ('sit CT head','CT','HEAD')");
    device = query("SELECT DEVICEID FROM SchedulerDevice WHERE DEVICENAME='sit CT'");
    procedure = query("SELECT PROCEDUREID FROM SchedulerProcedure WHERE PROCNAME='sit CT head'");
    sql("INSERT INTO SchedulerDeviceProcedure (DEVICEID,PROCEDUREID,DEVPROCTIME) VALUES (" + device + "," + procedure + ",30)");
    // EBLOCK='no' picks the ordinary device procedure and leaves out the blocking one.
    devproc = query("SELECT DEVPROCID FROM SchedulerDeviceProcedure WHERE EBLOCK='no' AND DEVICEID=" + device);
    SchedulerInterface.createBlockingDevProcRecord(device);
    // MIN keeps this to one id should the device have more than one blocking row.
    blocking = query("SELECT MIN(DEVPROCID) FROM SchedulerDeviceProcedure WHERE EBLOCK='yes' AND DEVICEID=" + device);
    sql("INSERT INTO SchedulerPatient (PATNAME,BIRTHDATE,SEX,PACSPATID) VALUES ('Sit^Anna','19700101','F','SITP1')");
    patient = query("SELECT PATIENTID FROM SchedulerPatient WHERE PATNAME='Sit^Anna'");
    sql("INSERT INTO SchedulerReferrer (REFERRERNAME) VALUES ('Sit^Doctor')");
    referrer = query("SELECT REFERRERID FROM SchedulerReferrer WHERE REFERRERNAME='Sit^Doctor'");
    GregorianCalendar c = new GregorianCalendar();
    // 400 days ahead, then forward to a Monday, so the day is more than a year out; a date that
    // lands on a Thursday, for example, moves on three days.
    c.add(Calendar.DAY_OF_MONTH, 400);
    while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, 1);
    day = Helper.calcDayStr(c);
  }

  /** The day so many days after the fixture's day. */
  public String day(int days)
  {
    GregorianCalendar c = Helper.getCalendarFromDate(day);
    c.add(Calendar.DAY_OF_MONTH, days);
    return Helper.calcDayStr(c);
  }

  /** A new order of the patient (with the referrer) for the procedure, on the device when it has a start; its id. */
  public String order(String accession, int state, String start, String end) throws Exception
  {
    // Without a start the order gets no device procedure and NULL times; every order gets the same
    // check state.
    sql("INSERT INTO SchedulerOrder (ACCESSION,PATIENTID,PROCEDUREID,DEVPROCID,STATE,CHECKSTATE,ORDERSTART,ORDEREND) VALUES ('" + accession
        + "'," + patient + "," + procedure + "," + (start == null ? "NULL" : devproc) + "," + state + ",-100,"
        + (start == null ? "NULL,NULL" : "'" + start + "','" + end + "'") + ")");
    // MAX takes the newest order should the accession already exist.
    String id = query("SELECT MAX(ORDERID) FROM SchedulerOrder WHERE ACCESSION='" + accession + "'");
    sql("INSERT INTO SchedulerOrderReferrer (ORDERID,REFERRERID) VALUES (" + id + "," + referrer + ")");
    return id;
  }

  private static List<String> column(String q) throws Exception
  {
    List<String> values = new ArrayList<String>();
    // Both statement and result set are closed after the first column of every row has been read
    // as a string.
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(q)) {
      while (rs.next()) values.add(rs.getString(1));
    }
    return values;
  }

  /**
   * Deletes depth first because a folder must be empty before File.delete removes it; on a missing
   * path listFiles gives null and delete does nothing.
   */
  private static void removeTree(File f)
  {
    File[] children = f.listFiles();
    if (children != null) for (File child : children) removeTree(child);
    f.delete();
  }

  /** Removes what the tests made: the rows, the PACS side of their orders, the user's files, the queued callbacks. */
  public static void remove() throws Exception
  {
    String devices = "SELECT DEVICEID FROM SchedulerDevice WHERE DEVICENAME LIKE 'sit %'";
    // Orders are found by accession prefix or by a device procedure of a "sit" device, so orders
    // placed on the test device under other accessions go too; the ids are joined with commas for
    // IN lists.
    String orders = String.join(",", column("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION LIKE 'sit%' OR DEVPROCID IN "
        + "(SELECT DEVPROCID FROM SchedulerDeviceProcedure WHERE DEVICEID IN (" + devices + "))"));
    // With no orders the IN list would be empty and the SQL invalid, so these deletes are skipped.
    if (orders.length() > 0) {
      sql("DELETE FROM SchedulerLog WHERE ORDERID IN (" + orders + ")");
      sql("DELETE FROM SchedulerOrderReferrer WHERE ORDERID IN (" + orders + ")");
      sql("DELETE FROM SchedulerOrder WHERE ORDERID IN (" + orders + ")");
    }
    // Studies of the test accessions, plus those whose order number is one of the orders found
    // above.
    String studies = "SELECT STYIUID FROM Dcstudy WHERE ACCNO LIKE 'sit%'" + (orders.length() > 0 ? " OR ORDERNO IN (" + orders + ")" : "");
    // Folders go first, because the study ids are read from the rows deleted on the next line.
    for (String study : column(studies)) removeTree(new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + study));
    for (String study : column(studies)) sql("DELETE FROM Dcstudy WHERE STYIUID='" + study + "'");
    sql("DELETE FROM SchedulerLog WHERE LOGUSER='" + USER + "'");
    sql("DELETE FROM SchedulerDeviceProcedure WHERE DEVICEID IN (" + devices + ")");
    sql("DELETE FROM SchedulerDevice WHERE DEVICENAME LIKE 'sit %'");
    sql("DELETE FROM SchedulerFacility WHERE FACILITYNAME LIKE 'sit %'");
    sql("DELETE FROM SchedulerProcedure WHERE PROCNAME LIKE 'sit %'");
    sql("DELETE FROM SchedulerPatientInsurer WHERE PATIENTID IN (SELECT PATIENTID FROM SchedulerPatient WHERE PATNAME LIKE 'Sit^%')");
    sql("DELETE FROM SchedulerPatient WHERE PATNAME LIKE 'Sit^%'");
    sql("DELETE FROM SchedulerReferrer WHERE REFERRERNAME LIKE 'Sit^%'");
    sql("DELETE FROM Access WHERE ID='" + USER + "'");
    sql("DELETE FROM CallbackRegistry WHERE CBNAME='sitcb'");
    sql("DELETE FROM CallbackURL WHERE CBNAME='sitcb'");
    removeTree(new File(IMEnvBase.getEnv("USERS_DATA") + "/" + USER));
    removeTree(new File(IMEnvBase.getEnv("USERS_DATA") + "/#sitgroup"));
    // Queued files in the daemon's new folder whose command names "sitcb" are deleted; listFiles
    // gives null when the folder is absent.
    File[] tasks = new File(IMEnvBase.getEnv("TASKD_VAR") + "/new").listFiles();
    if (tasks != null) {
      for (File task : tasks) {
        String command = Helper.readTextFile(task.getPath());
        if (command != null && command.contains("\"sitcb\"")) task.delete();
      }
    }
  }
}
