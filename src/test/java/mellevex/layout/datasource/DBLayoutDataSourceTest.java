/*
 * Runs a scheduler order through DBLayoutDataSource against the SchedulerOrder and
 * SchedulerPatient tables. It creates the order through a new entry, loads it back through the
 * default "schOrder" source together with its patient row, and changes it through record values
 * and then form data. Finally it deletes it, which marks the row deleted so it is no longer found.
 * Cleanup goes by accession prefix and patient name.
 */
package mellevex.layout.datasource;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Test;

/** The record side the scheduler rests on: a new order saved, read back with its patient, changed, and deleted. */
public class DBLayoutDataSourceTest
{
  @After
  public void removeRows() throws Exception
  {
    sql("DELETE FROM SchedulerOrder WHERE ACCESSION LIKE 'lytds%'");
    sql("DELETE FROM SchedulerPatient WHERE PATNAME='Lyt^DS'");
  }

  @Test
  public void orderIsSavedReadWithItsPatientChangedAndDeleted() throws Exception
  {
    IMSession session = new IMSession("system");
    sql("INSERT INTO SchedulerPatient (PATNAME,BIRTHDATE) VALUES ('Lyt^DS','20000101')");
    // PATIENTID is assigned by the database, so it is read back to link the order.
    String patient = query("SELECT PATIENTID FROM SchedulerPatient WHERE PATNAME='Lyt^DS'");

    // A null id makes the source start a new record rather than load one.
    DBLayoutDataSource fresh = new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", null);
    DBLDSEntry entry = new DBLDSEntry(fresh);
    fresh.setEntry(entry);
    DBLDSRecord record = entry.addRecord(fresh.getTable(), null);
    record.setValue("0ZAN", "lytds1");
    record.setValue("0ZPI", patient);
    // Start times are yyyymmdd_hhmmss.
    record.setValue("0ZSS", "20300101_100000");
    record.setValue("0ZDP", "17");
    entry.saveToDB();
    // After saveToDB the record's m_rowID holds the generated ORDERID.
    String id = (String) record.m_rowID.get(0);
    assertEquals(id, query("SELECT ORDERID FROM SchedulerOrder WHERE ACCESSION='lytds1'"));

    DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(session, "schOrder");
    entry = new DBLDSEntry(ds);
    ds.setEntry(entry);
    entry.initFromDB(id);
    // Loading by id joins exactly one patient row, so the patient's birth date is readable through
    // a FieldPointer.
    assertEquals(1, ds.getRepeatCount("SchedulerPatient"));
    assertEquals("20000101", ds.getValue(new FieldPointer("SchedulerPatient", "0BDT")));
    // "_" is the empty date, "NULL" no value
    entry.getRootRecord().setValue("0ZSS", "_");
    entry.getRootRecord().setValue("0ZDP", "NULL");
    // getOldValue still returns the value loaded from the database after setValue.
    assertEquals("20300101_100000", entry.getRootRecord().getOldValue("0ZSS", ""));
    entry.saveToDB();
    // ORDERSTART stored as "_" and DEVPROCID as NULL make CONCAT_WS give "_|1".
    assertEquals("_|1", query("SELECT CONCAT_WS('|',ORDERSTART,DEVPROCID IS NULL) FROM SchedulerOrder WHERE ORDERID=" + id));

    // form data: the record's row by "", a new row without an id; values come SQL-encoded
    Map<String[], String[]> form = new HashMap<String[], String[]>();
    // The key is table, row, field; the row "" means the source's own row. The second value
    // arrives SQL-encoded and is stored decoded, so O'Brien round-trips.
    form.put(new String[] { "SchedulerOrder", "", "0ZNO" }, new String[] { "", Helper.sqlEncode("O'Brien") });
    new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", id).applyFormData(form);
    assertEquals("O'Brien", query("SELECT ORDERNOTE FROM SchedulerOrder WHERE ORDERID=" + id));
    form.clear();
    form.put(new String[] { "SchedulerOrder", "", "0ZAN" }, new String[] { "", "lytds2" });
    // A source without an id turns the same kind of form data into a new row.
    new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", null).applyFormData(form);
    assertEquals("1", query("SELECT COUNT(*) FROM SchedulerOrder WHERE ACCESSION='lytds2'"));

    // orders are marked deleted, and then not found
    DBLayoutDataSource byId = new DBLayoutDataSource(session, null, "SchedulerOrder", "0ZID", id);
    byId.deleteRecord("SchedulerOrder", Arrays.asList(id));
    // The row stays, flagged "yes" in SchedulerOrder_D.
    assertEquals("yes", query("SELECT SchedulerOrder_D FROM SchedulerOrder WHERE ORDERID=" + id));
    // The marked row is no longer found: no repeats, and the field reads null.
    assertEquals(0, byId.getRepeatCount("SchedulerOrder"));
    assertNull(byId.getValue("0ZAN"));
  }
}
