package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * This product's import of orders into the PACS worklist. An order (requested procedure PRID of the order SONR) is
 * an order study: a row of STUDYTBL whose status (STAT) is the order's state, negative, with the order's attributes
 * in its fields (the keys of the attributes are the study fields' colids; MODA, the scheduled modality, goes to
 * MODY), and the marker &lt;study folder&gt;/.info/order. An order study that the PACS has performed (status 0 or
 * more) keeps its status and modalities when its order changes, and is not removed with it.
 */
public class OrderImport
{
  private static final String STUDYTBL = IMEnvBase.getEnv("STUDYTBL");
  /**
   * Rows marked deleted are never found, so an order whose study was deleted gets a new study.
   */
  private static final String NOT_DELETED = " AND (Dcstudy_D IS NULL OR Dcstudy_D<>'yes')";

  /**
   * Creates (type 1), updates (2) or removes (3) the order study of the attributes' order and procedure; an order
   * to create or update that has no study yet gets a new one. False if there was nothing to remove (or the study
   * was performed).
   */
  public static boolean importOrder(int type, Properties fields, String user, String source) throws IMException
  {
    String orderNo = fields.getProperty("SONR");
    // Only types 1 to 3 are taken, and an order number is required.
    if (orderNo == null || type < 1 || type > 3) throw new IMException("Not an order to import (type " + type + ", order " + orderNo + ")");
    try {
      // A missing PRID counts as "0", here and in the marker, so such an order finds its study
      // again on the next import.
      String[] study = find("ORDERNO=? AND REQPROCID=?", orderNo, fields.getProperty("PRID", "0"));
      if (type == 3) {
        // A status of 0 or more means performed. A performed study outlives its order, and false
        // is returned for it as for a missing study.
        if (study == null || Integer.parseInt(study[1]) >= 0) return false;
        update("DELETE FROM " + STUDYTBL + " WHERE STYIUID=?", study[0]);
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study[0]);
        if (dir != null) {
          // Marker first, then .info, then the folder. File.delete removes only empty folders, so
          // a folder that holds anything else stays.
          new File(dir + "/.info/order").delete();
          new File(dir + "/.info").delete();
          new File(dir).delete();
        }
        log(study[0], fields, user, "removed by " + source);
        return true;
      }
      if (study == null) {
        // A UID of the UUID-derived form: "2.25." followed by the UUID's 128 bits as a decimal
        // number.
        String uid = "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
        // The row gets only its UID here; its attributes come with write below.
        update("INSERT INTO " + STUDYTBL + " (STYIUID) VALUES (?)", uid);
        File info = new File(RepositoryHandler.getFolder(RepositoryHandler.DATA, uid), ".info");
        info.mkdirs();
        Helper.writeTextFile(info + "/order", "SONR=" + orderNo + "\nPRID=" + fields.getProperty("PRID", "0") + "\nSOURCE=" + source + "\n");
        // "-1" (not performed) lets write below set the status and modality of the new study from
        // the order.
        study = new String[] { uid, "-1" };
      }
      write(study[0], fields, Integer.parseInt(study[1]) >= 0);
      log(study[0], fields, user, "imported by " + source);
      return true;
    } catch (SQLException ex) {
      throw new IMException("Importing order " + orderNo + " failed: " + ex.getMessage());
    }
  }

  /** Gives the performed studies with the order's accession number the order's attributes; false if there is none. */
  public static boolean createOrderForStudy(Properties fields, String user, String source) throws IMException
  {
    String accession = fields.getProperty("ACCN");
    if (accession == null || accession.length() == 0) return false;
    try {
      List<String> studies = new ArrayList<String>();
      // Only performed, not deleted studies are taken. Order studies, with their negative status,
      // are left out.
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT STYIUID FROM " + STUDYTBL + " WHERE ACCNO=? AND MAINST>=0" + NOT_DELETED)) {
        ps.setString(1, accession);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) studies.add(rs.getString(1));
      }
      for (String study : studies) {
        write(study, fields, true);
        log(study, fields, user, "order of the study set by " + source);
      }
      return !studies.isEmpty();
    } catch (SQLException ex) {
      throw new IMException("Setting the order of the studies of " + accession + " failed: " + ex.getMessage());
    }
  }

  /** The study (UID, status) that meets the condition, null if none. */
  private static String[] find(String condition, String... values) throws SQLException
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT STYIUID, MAINST FROM " + STUDYTBL + " WHERE " + condition + NOT_DELETED)) {
      for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
      ResultSet rs = ps.executeQuery();
      // Only the first matching row counts when several match.
      return rs.next() ? new String[] { rs.getString(1), String.valueOf(rs.getInt(2)) } : null;
    }
  }

  private static void update(String sql, String... values) throws SQLException
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
      ps.executeUpdate();
    }
  }

  /** Writes the attributes that are fields of the study, but its status and modalities when performed. */
  private static void write(String study, Properties fields, boolean performed) throws SQLException
  {
    List<String> columns = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    for (String key : fields.stringPropertyNames()) {
      String colid = "MODA".equals(key) ? "MODY" : key;
      // SYUI is left out, so the study UID is never overwritten. Keys that are not colids of the
      // table are ignored.
      if (colid.equals("SYUI") || !IMBaseFieldManager.getColidSet(STUDYTBL).contains(colid)) continue;
      if (performed && (colid.equals("STAT") || colid.equals("MODY"))) continue;
      // Values go in as parameters; only the column names are put into the SQL.
      columns.add(IMBaseFieldManager.staticGetDbName(colid) + "=?");
      values.add(fields.getProperty(key));
    }
    // Nothing to set means no UPDATE is run.
    if (columns.isEmpty()) return;
    // The UID comes last, for the WHERE placeholder after the SET columns.
    values.add(study);
    update("UPDATE " + STUDYTBL + " SET " + String.join(",", columns) + " WHERE STYIUID=?", values.toArray(new String[0]));
  }

  private static void log(String study, Properties fields, String user, String message)
  {
    OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "orderimport");
    entry.setField(OperLogEntry.FIELD.STUDY, study);
    entry.setField(OperLogEntry.FIELD.ACCNO, fields.getProperty("ACCN"));
    entry.setField(OperLogEntry.FIELD.PID, fields.getProperty("PAID"));
    entry.setField(OperLogEntry.FIELD.PNAME, fields.getProperty("PANM"));
    entry.setField(OperLogEntry.FIELD.MAINST, fields.getProperty("STAT"));
    entry.setField(OperLogEntry.FIELD.USER, user);
    entry.setField(OperLogEntry.FIELD.MESSAGE, message);
    entry.log("OrderImport", 0, 6);
  }
}
