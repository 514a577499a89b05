/*
 * Tests SchedulerInterface's static operations on the fixture's data as the user sitman. It covers
 * scheduling and unscheduling and the states orders reach, the collision status of blocks against
 * orders, repeating blocks, and which order states go to the PACS. Each operation writes its
 * outcome into m_out; result reads the first line and empties the buffer, so it is called once
 * after each operation. A new fixture is made before each test and removed after it, together with
 * the SendOrdersToPACS.cfg file one test writes.
 */
package mellevex.scheduler;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMJspWriter;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the scheduler's pages rest on: order states, collision levels, repeated blocks, which orders go to the PACS. */
public class SchedulerInterfaceTest
{
  private SchedulerFixture f;
  private String d;
  private final StringWriter m_out = new StringWriter();
  private IMSession m_session;

  @Before
  public void makeData() throws Exception
  {
    f = new SchedulerFixture();
    d = f.day;
    m_session = new IMSession(SchedulerFixture.USER);
    m_session.out = new IMJspWriter(m_out);
  }

  @After
  public void removeData() throws Exception
  {
    SchedulerFixture.remove();
    new File(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/SendOrdersToPACS.cfg").delete();
  }

  /** The #Result of what was written since the last call. */
  private String result()
  {
    // Takes the text up to the first newline; an empty buffer makes indexOf give -1 and substring
    // throw.
    String out = m_out.toString();
    m_out.getBuffer().setLength(0);
    return out.substring(0, out.indexOf('\n'));
  }

  private static String order(String id, String columns) throws Exception
  {
    // CONCAT_WS joins the columns with spaces so several compare as one string, e.g.
    // "STATE,CHANGEREASON" gives "-80 Device failure".
    return query("SELECT CONCAT_WS(' '," + columns + ") FROM SchedulerOrder WHERE ORDERID=" + id);
  }

  private String block(String from, String to, boolean overwrite, boolean unschedule) throws Exception
  {
    // One block ("once") on the blocking device procedure between the two times, with the
    // overwrite and unschedule flags passed through.
    SchedulerInterface.createBlock(m_session, new String[] { f.blocking }, "once", from, to, null, null, overwrite, unschedule, "sit", d, f.day(1));
    return result();
  }

  private String blocks() throws Exception
  {
    // The live blocks on the blocking device procedure as start-end pairs in start order, comma
    // separated; null when there are none.
    return query("SELECT GROUP_CONCAT(CONCAT(ORDERSTART,'-',ORDEREND) ORDER BY ORDERSTART) FROM SchedulerOrder WHERE BLOCK='yes'"
        + " AND SchedulerOrder_D='no' AND DEVPROCID=" + f.blocking);
  }

  @Test
  public void stateTransitions() throws Exception
  {
    String o = f.order("sitA", -80, null, null);
    SchedulerInterface.schedule(m_session, o, null, f.devproc, d + "_090000", d + "_093000", false, false, false, null, d, f.day(1), false);
    assertEquals("#Result=OK", result());
    assertEquals("-40", order(o, "STATE"));
    // a start too long for its column fails the save: not answered OK
    String typo = f.order("sitT", -80, null, null);
    // The start has seven digits after the underscore.
    SchedulerInterface.schedule(m_session, typo, null, f.devproc, d + "_1100000", d + "_113000", false, false, false, null, d, f.day(1), false);
    assertFalse(result().startsWith("#Result=OK") || "-40".equals(order(typo, "STATE")));

    // a checked-in order keeps its state when it moves (a warning the user passes)
    sql("UPDATE SchedulerOrder SET STATE=-30 WHERE ORDERID=" + o);
    // The order's current REVISION is read right before each change to an existing order.
    SchedulerInterface.schedule(m_session, o, order(o, "REVISION"), f.devproc, d + "_100000", d + "_103000", false, false, false, null, d,
        f.day(1), false);
    assertEquals("#Result=WARNING", result());
    SchedulerInterface.schedule(m_session, o, order(o, "REVISION"), f.devproc, d + "_100000", d + "_103000", false, false, false, null, d,
        f.day(1), true);
    // The same move with the last argument true passes the warning: the move is saved and the
    // state stays -30.
    assertEquals("-30 " + d + "_100000", order(o, "STATE,ORDERSTART"));
    assertEquals("1", query("SELECT COUNT(*) FROM SchedulerLog WHERE LOGACTION='PassWarning' AND LOGINFO LIKE 'An Order with Checked In%'"
        + " AND ORDERID=" + o));

    SchedulerInterface.unSchedule(m_session, o, order(o, "REVISION"), "Device failure", d, f.day(1), true);
    assertEquals("-80 Device failure", order(o, "STATE,CHANGEREASON"));

    // a cancelled order stays cancelled and loses its times; a block is deleted
    String cancelled = f.order("sitB", -35, d + "_120000", d + "_123000");
    SchedulerInterface.unSchedule(m_session, cancelled, null, null, d, f.day(1), true);
    assertEquals("-35 _ _", order(cancelled, "STATE,ORDERSTART,ORDEREND"));
    block(d + "_150000", d + "_160000", false, false);
    // The block just made is the only block row on the blocking device procedure at this point.
    String b = query("SELECT ORDERID FROM SchedulerOrder WHERE BLOCK='yes' AND DEVPROCID=" + f.blocking);
    SchedulerInterface.unSchedule(m_session, b, order(b, "REVISION"), null, d, f.day(1), true);
    assertEquals("yes Block deleted", query("SELECT CONCAT_WS(' ',o.SchedulerOrder_D,l.LOGINFO) FROM SchedulerOrder o JOIN SchedulerLog l"
        + " ON l.ORDERID=o.ORDERID AND l.LOGACTION='Delete' WHERE o.ORDERID=" + b));
  }

  @Test
  public void collisionLevels() throws Exception
  {
    // mergeStatuses keeps the higher of two levels, ranked OK, OCCUPIED, HEAVILYOCCUPIED.
    assertEquals("HEAVILYOCCUPIED", SchedulerInterface.mergeStatuses("HEAVILYOCCUPIED", "OK"));
    assertEquals("HEAVILYOCCUPIED", SchedulerInterface.mergeStatuses("OCCUPIED", "HEAVILYOCCUPIED"));
    assertEquals("OCCUPIED", SchedulerInterface.mergeStatuses("OK", "OCCUPIED"));
    String scheduled = f.order("sitA", -40, d + "_090000", d + "_093000");
    String checkedIn = f.order("sitB", -30, d + "_110000", d + "_113000");

    // 09:15 falls inside the order from 09:00 to 09:30, so the block is answered OCCUPIED and not
    // saved.
    assertEquals("#Result=OCCUPIED", block(d + "_091500", d + "_100000", false, false));
    assertNull(blocks());
    assertEquals("#Result=OK", block(d + "_093000", d + "_110000", false, false)); // from the end of one order to the start of the next
    assertEquals("#Result=OK", block(d + "_094500", d + "_100000", false, false)); // blocks may overlap blocks
    // 10:00 to 12:00 covers the checked-in order at 11:00, which gives HEAVILYOCCUPIED even with
    // both flags set, and this block is missing from the final list.
    assertEquals("#Result=HEAVILYOCCUPIED", block(d + "_100000", d + "_120000", true, true));
    // With overwrite but not unschedule the block is saved, as the final list shows, though
    // answered OCCUPIED, and the scheduled order keeps its state.
    assertEquals("#Result=OCCUPIED", block(d + "_080000", d + "_091500", true, false));
    assertEquals("-40", order(scheduled, "STATE"));
    // With unschedule as well the same block is saved a second time, and the scheduled order goes
    // to -80 while the checked-in one stays -30.
    assertEquals("#Result=OCCUPIED", block(d + "_080000", d + "_091500", true, true));
    assertEquals("-80 -30", order(scheduled, "STATE") + " " + order(checkedIn, "STATE"));
    // The two 08:00 blocks come from the two overwrite calls; the refused blocks are absent.
    assertEquals(d + "_080000-" + d + "_091500," + d + "_080000-" + d + "_091500," + d + "_093000-" + d + "_110000," + d + "_094500-" + d
        + "_100000", blocks());
  }

  @Test
  public void blockRepetition() throws Exception
  {
    // daily: a block whose end is not after its start ends the next day
    SchedulerInterface.createBlock(m_session, new String[] { f.blocking }, "daily", "00000000_220000", "00000000_020000", d, f.day(1),
        false, false, null, d, f.day(1));
    // From day d to the next, each day starts a block at 22:00 that ends at 02:00 on the following
    // day.
    assertEquals(d + "_220000-" + f.day(1) + "_020000," + f.day(1) + "_220000-" + f.day(2) + "_020000", blocks());
    // Clears the daily blocks. In the biweekly run from d to d+30 the fortnights start on d, d+14
    // and d+28; day digits 1 and 3 give d+1 to d+3 and d+15 to d+17, while the third would end on
    // d+31, past the last day.
    sql("DELETE FROM SchedulerOrder WHERE DEVPROCID=" + f.blocking);
    // biweekly: the day digits of the times are days after the start of each fortnight
    SchedulerInterface.createBlock(m_session, new String[] { f.blocking }, "biweekly", "00000001_080000", "00000003_180000", d, f.day(30),
        false, false, null, d, f.day(1));
    // (a fortnight whose blocks would end after the last day gets none)
    assertEquals(f.day(1) + "_080000-" + f.day(3) + "_180000," + f.day(15) + "_080000-" + f.day(17) + "_180000", blocks());
    // An unknown mode is answered with an error line naming it.
    SchedulerInterface.createBlock(m_session, new String[] { f.blocking }, "hourly", null, null, null, null, false, false, null, d, f.day(1));
    assertTrue(m_out.toString().contains("#Result=Error\n#Error=Illegal mode:hourly"));
  }

  @Test
  public void sendOrdersToPacsDecision() throws Exception
  {
    // With no cfg file, states -40 and -30 go to the PACS and -80 and 5 do not.
    assertTrue(SchedulerInterface.checkStatusToPACS("-40") && SchedulerInterface.checkStatusToPACS("-30"));
    assertFalse(SchedulerInterface.checkStatusToPACS("-80") || SchedulerInterface.checkStatusToPACS("5"));
    String o = f.order("sitA", -40, d + "_090000", d + "_093000");
    String study = "SELECT CONCAT_WS(' ',MAINST,SCHSTART) FROM Dcstudy WHERE ORDERNO='" + o + "'";
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("-80", "-80", o, m_session); // neither state on the worklist: nothing
    assertNull(query(study));
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("-40", "-80", o, m_session); // newly on it: created
    assertEquals("-40 " + d + "_090000", query(study));
    sql("UPDATE SchedulerOrder SET STATE=-30, ORDERSTART='" + d + "_091000' WHERE ORDERID=" + o);
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("-30", "-40", o, m_session); // on it before and now: updated
    assertEquals("-30 " + d + "_091000", query(study));
    sql("UPDATE SchedulerOrder SET STATE=5 WHERE ORDERID=" + o);
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("5", "-30", o, m_session); // off it: removed
    assertNull(query(study));

    // an order study the PACS has performed is not removed with its order; "All" puts every state on the worklist
    Helper.writeTextFile(IMEnvBase.getEnv("SCHEDULER_CONFIG") + "/SendOrdersToPACS.cfg", "All\n");
    // With "All" in the file, -80 counts as well.
    assertTrue(SchedulerInterface.checkStatusToPACS("-80"));
    // The study is written again, with MAINST -5 and the start time set earlier.
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("5", "-80", o, m_session);
    assertEquals("-5 " + d + "_091000", query(study));
    // MAINST 0 marks the study as performed, and the next state change leaves it in place at 0.
    sql("UPDATE Dcstudy SET MAINST=0 WHERE ORDERNO='" + o + "'");
    sql("UPDATE SchedulerOrder SET STATE=-35 WHERE ORDERID=" + o);
    SchedulerInterface.sendOrderMessageToPacsBasedOnState("-35", "5", o, m_session);
    assertEquals("0 " + d + "_091000", query(study));
  }
}
