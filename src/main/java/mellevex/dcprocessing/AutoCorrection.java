package mellevex.dcprocessing;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

/**
 * This product's correction of a study that a modality sent without its order (not from the worklist): the study is
 * matched to an order study, a row of STUDYTBL with a negative MAINST (see OrderImport), by the values of the new
 * study's object (keys of the properties: STYIUID, PID, ACCNO, STYDATE or else THEDATE, MODALITY). The order must be
 * of the same patient (PID); when the study has an accession number, it is the order with that number (ACCNO),
 * otherwise the order scheduled (SCHSTART) on the study's date for the study's modality (one of the order's
 * MODALITY values), which also picks among several orders of one accession number. Only a single match counts.
 * The study then takes the order's patient, referrer, order and procedure fields, and the order study, performed now,
 * is removed: its rows and its order marker (its folder too, when nothing else is in it).
 */
public class AutoCorrection
{
  /** The Dcstudy columns that the study takes from its order (where the order has a value). */
  static final String[] ORDER_FIELDS = { "PNAME", "PBDATE", "PSEX", "ACCNO", "REFPHYS", "REFPHYSADDR", "REFPHYSPHONE",
      "PRIORITY", "ORDERNO", "REQPROCID", "SPSID", "REQPROCDESC", "PROCCODE", "REQREASON", "ADMDIAG", "SCHSTART", "SCHEND",
      "SCHSTATIONAE", "WORKFLOW", "PADDRESS", "PPHONE", "PALERTS", "PALLERGIES", "PLASTMENS", "PPREGNANCY" };

  /**
   * The syslog facility comes from LOG_OPER_FACILITY.
   */
  private static final Syslog OPER_LOGGER = new Syslog("autocorrection", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

  /** Corrects the study of the properties by its order; false when no single order matches. */
  public static boolean correctStudy(Properties study) throws SQLException
  {
    String uid = value(study, "STYIUID");
    String pid = value(study, "PID");
    // Without a UID or a PID no order can be matched, and nothing is changed.
    if (uid.length() == 0 || pid.length() == 0) return false;
    String accno = value(study, "ACCNO");
    String date = value(study, "STYDATE");
    // THEDATE is used only when STYDATE is empty.
    if (date.length() == 0) date = value(study, "THEDATE");
    String modality = value(study, "MODALITY");

    String studyTbl = IMEnvBase.getEnv("STUDYTBL");
    List<Properties> orders = new ArrayList<Properties>();
    // Order studies of the same patient, excluding the study itself and any study marked deleted
    // (Dcstudy_D = 'yes').
    try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + studyTbl
        + " WHERE MAINST<0 AND PID=? AND STYIUID<>? AND (Dcstudy_D IS NULL OR Dcstudy_D<>'yes')")) {
      st.setString(1, pid);
      st.setString(2, uid);
      ResultSet rs = st.executeQuery();
      while (rs.next()) {
        Properties order = new Properties();
        for (String col : columns()) {
          String v = rs.getString(col);
          // Values are trimmed. A null column is left out, which value() reads as "".
          if (v != null) order.setProperty(col, v.trim());
        }
        orders.add(order);
      }
    }
    List<Properties> matching = new ArrayList<Properties>();
    for (Properties order : orders) {
      // With an accession number it must match exactly. Otherwise the date must have 8 characters
      // and begin SCHSTART, so a date D matches any SCHSTART starting with D.
      if (accno.length() > 0 ? accno.equals(value(order, "ACCNO"))
          : date.length() == 8 && value(order, "SCHSTART").startsWith(date)) matching.add(order);
    }
    // The modality filters every date match, but accession matches only when there are several.
    // MODALITY "CT\MR" splits into CT and MR. An empty study modality matches only an order whose
    // MODALITY is empty.
    if (matching.size() > 1 || accno.length() == 0) {
      matching.removeIf(order -> !Arrays.asList(value(order, "MODALITY").split("\\\\")).contains(modality));
    }
    // No match or several matches: nothing is changed.
    if (matching.size() != 1) return false;

    Properties order = matching.get(0);
    String orderUid = order.getProperty("STYIUID");
    List<String> set = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    for (String col : ORDER_FIELDS) {
      // Empty order values never overwrite the study's own values.
      if (value(order, col).length() == 0) continue;
      set.add(col + "=?");
      values.add(order.getProperty(col));
    }
    if (!set.isEmpty()) {
      // The study UID is added last, for the WHERE placeholder.
      values.add(uid);
      update("UPDATE " + studyTbl + " SET " + String.join(",", set) + " WHERE STYIUID=?", values.toArray(new String[0]));
    }
    // The order's object rows go before its study row.
    update("DELETE FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?", orderUid);
    update("DELETE FROM " + studyTbl + " WHERE STYIUID=?", orderUid);
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, orderUid);
    if (dir != null) {
      // File.delete does not remove a non-empty folder, so .info and the folder go only when
      // nothing else is in them.
      new File(dir + "/.info/order").delete();
      new File(dir + "/.info").delete();
      new File(dir).delete();
    }
    // Level 6 is syslog's informational severity. "left in" is reported when the folder still
    // exists.
    OPER_LOGGER.syslog(6, "study " + uid + " corrected by the order " + value(order, "ORDERNO") + " (accession number "
        + value(order, "ACCNO") + ", order study " + orderUid + (dir != null && new File(dir).exists() ? " left in " + dir : " removed") + ")");
    return true;
  }

  private static List<String> columns()
  {
    // STYIUID and MODALITY are read as well: STYIUID to delete the order, MODALITY to match it.
    List<String> cols = new ArrayList<String>(Arrays.asList(ORDER_FIELDS));
    cols.addAll(Arrays.asList("STYIUID", "MODALITY"));
    return cols;
  }

  private static String value(Properties p, String key)
  {
    String v = p.getProperty(key);
    return v == null ? "" : v.trim();
  }

  private static void update(String sql, String... values) throws SQLException
  {
    try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
      // JDBC parameters are numbered from 1.
      for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
      st.executeUpdate();
    }
  }
}
