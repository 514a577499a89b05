/*
 * Runs OrderInsurerChange as a separate program through TestSupport.run, on orders with fixed ids
 * from 990001. It checks that an order's insurer is linked to the patient's single matching
 * patient-insurer row. An order whose patient has two matching rows is left unlinked and reported
 * in a message. insertOrders first calls deleteOrders for leftovers and records the message files
 * already present, so the cleanup and the search for the new message look only at files the run
 * added.
 */
package mellevex.scheduler;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mellevex.TestSupport;
import mellevex.util.IMMessage;
import mellevex.util.IMProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** mellevex.scheduler.OrderInsurerChange run as the README runs it, on orders the test makes. */
public class OrderInsurerChangeTest
{
  /**
   * Names of message files present before the test, collected in insertOrders and used to tell the
   * run's new messages apart.
   */
  private final Set<String> m_messagesBefore = new HashSet<String>();

  @Before
  public void insertOrders() throws Exception
  {
    deleteOrders();
    m_messagesBefore.addAll(Arrays.asList(IMMessage.listMessageFiles()));
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('oicadmin','A')");
    sql("INSERT INTO SchedulerInsurer (INSURERID,INSURERNAME) VALUES (990001,'Oic Mutual')");
    sql("INSERT INTO SchedulerOrder (ORDERID,PATIENTID,ACCESSION) VALUES (990001,990001,'OIC-A'),(990002,990002,'OIC-B')");
    // patient A has the insurer once, patient B twice
    sql("INSERT INTO SchedulerPatientInsurer (PATINSURERID,PATIENTID,INSURERID) VALUES (990001,990001,990001),"
        + "(990002,990002,990001),(990003,990002,990001)");
    sql("INSERT INTO SchedulerOrderInsurer (ORDINSURERID,ORDERID,INSURERID) VALUES (990001,990001,990001),(990002,990002,990001)");
  }

  @After
  public void deleteOrders() throws Exception
  {
    sql("DELETE FROM Access WHERE ID='oicadmin'");
    sql("DELETE FROM SchedulerInsurer WHERE INSURERID=990001");
    sql("DELETE FROM SchedulerOrder WHERE ORDERID IN (990001,990002)");
    sql("DELETE FROM SchedulerPatientInsurer WHERE PATINSURERID BETWEEN 990001 AND 990003");
    sql("DELETE FROM SchedulerOrderInsurer WHERE ORDINSURERID IN (990001,990002)");
    for (String file : IMMessage.listMessageFiles()) {
      // Only messages this run added are deleted, each by its name without the last four
      // characters.
      if (!m_messagesBefore.contains(file)) IMMessage.delete(file.substring(0, file.length() - 4));
    }
  }

  @Test
  public void linksSingleMatchAndReportsDuplicates() throws Exception
  {
    Object[] run = TestSupport.run(null, "mellevex.scheduler.OrderInsurerChange");
    // run[0] is the exit status, expected 0; run[1] is shown as the assertion message when it is
    // not.
    assertEquals(run[1].toString(), 0, run[0]);
    // Linked: PATINSURERID holds the patient's only row 990001 and INSURERID has been emptied.
    assertEquals("990001 null", query("SELECT CONCAT_WS(' ',PATINSURERID,IFNULL(INSURERID,'null')) FROM SchedulerOrderInsurer WHERE ORDINSURERID=990001"));
    // the duplicate is not linked and keeps its insurer, for the admin to choose
    assertEquals("null 990001", query("SELECT CONCAT_WS(' ',IFNULL(PATINSURERID,'null'),IFNULL(INSURERID,'null')) FROM SchedulerOrderInsurer WHERE ORDINSURERID=990002"));

    String message = null;
    for (String file : IMMessage.listMessageFiles()) {
      if (!m_messagesBefore.contains(file)) message = file;
    }
    // The last new message file found in the listing; its name must start with OrderInsurer.
    assertTrue("a message for the duplicates", message != null && message.startsWith("OrderInsurer"));
    IMProperties msg = new IMProperties();
    msg.recRead(new File(IMMessage.MESSAGEDIR, message).getPath());
    assertTrue(msg.getProperty(IMMessage.CONTENT), msg.getProperty(IMMessage.CONTENT).contains("accno: OIC-B"));
    assertTrue(msg.getProperty(IMMessage.CONTENT).contains("Insurer name: Oic Mutual"));
    // The message goes to the user oicadmin, who has right A, and to the Admin group.
    assertTrue(msg.getProperty("users").contains("oicadmin"));
    assertTrue(msg.getProperty("groups").contains("Admin"));
  }
}
