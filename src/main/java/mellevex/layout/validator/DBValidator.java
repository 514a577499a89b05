package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A validator of a layout's record in the database (the entry of its data source): the record's values as edited
 * and as stored, the joined records, look-ups in the database, and the checks the rules use. An empty value is
 * "", or "_" for a date.
 */
public abstract class DBValidator extends Validator
{
  /**
   * The table names are read from the environment when the validator is created.
   */
  protected String m_schOrderTable = IMEnvBase.getEnv("SCHEDULERORDERTBL");
  protected String m_schPatientTable = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
  protected String m_schProcedureTable = IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
  protected String m_schOrderInsurerTable = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
  protected String m_schPatientInsurerTable = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
  protected String m_schInsurerTable = IMEnvBase.getEnv("SCHEDULERINSURERTBL");
  protected String m_schOrderReferrerTable = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
  protected String m_schProcedureInterRelationTable = IMEnvBase.getEnv("SCHEDULERINTERTBL");
  protected String m_schDeviceProcedureTable = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");

  protected DBLDSEntry m_entry;
  /**
   * A field is listed once; the messages follow the order of the calls.
   */
  private final Set<String> m_mandatoryErrors = new LinkedHashSet<String>();
  private final Set<String> m_mandatoryWarnings = new LinkedHashSet<String>();

  protected void init(IMSession session, String layoutName, DBLayoutDataSource dblds, String refreshType,
      FieldInstancePointer refreshingField)
  {
    super.init(session, layoutName, dblds, refreshType, refreshingField);
    m_entry = dblds.getEntry();
  }

  private static boolean isEmpty(String value)
  {
    // "_" is the empty value of a date.
    return value == null || value.trim().length() == 0 || "_".equals(value);
  }

  private static String uiName(String colid)
  {
    String name = IMBaseFieldManager.staticGetUiName(colid);
    // Without a UI name, the colid itself is shown.
    return name == null ? colid : name;
  }

  // ---------------------------------------------------------------- the record

  /** The record a field is read from: the first record of the field's table in the layout, else the main record. */
  private DBLDSRecord recordFor(String colid)
  {
    String table = m_dblds.getTableFor(colid);
    List<DBLDSRecord> records = table == null ? null : m_entry.getRecords(table);
    // A field of a table unknown to the layout, or without a record list, is read from the main
    // record.
    if (records == null) return m_entry.getRootRecord();
    // A table with no records gives null: getValue and getDBValue return "", and setValue does
    // nothing.
    return records.isEmpty() ? null : records.get(0);
  }

  /** The field's value as edited, in the main record (or the first record of the field's table); "" for none. */
  protected String getValue(String colid)
  {
    DBLDSRecord record = recordFor(colid);
    return record == null ? "" : record.getCurrentValue(colid, "");
  }

  /** The field's value as stored ("" for none or a new record). */
  protected String getDBValue(String colid)
  {
    DBLDSRecord record = recordFor(colid);
    return record == null ? "" : record.getOldValue(colid, "");
  }

  protected void setValue(String colid, String value)
  {
    DBLDSRecord record = recordFor(colid);
    if (record != null) record.setValue(colid, value);
  }

  /** All records of the table in the entry. */
  protected RecordIterator getIterator(String table)
  {
    return new RecordIterator(m_entry.getRecords(table));
  }

  /** The record whose field changed (when the form refreshes on a change). */
  protected RecordIterator getRefreshingRecords()
  {
    List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
    if (m_refreshingField != null) {
      // The record is found by the changed field's table and row ids; if there is none, the
      // iterator is empty.
      DBLDSRecord record = m_entry.getRecord(m_refreshingField.m_source.m_stable, m_refreshingField.m_rowIDs);
      if (record != null) records.add(record);
    }
    return new RecordIterator(records);
  }

  protected String getRefreshType()
  {
    return m_refreshType;
  }

  protected String getRefreshingColid()
  {
    return m_refreshingField == null ? null : m_refreshingField.m_sfieldID;
  }

  /** Copies fields {from colid, to colid} from the current record of from to the current one of to (null: the main record). */
  protected void copyValues(String[][] fromTo, RecordIterator from, RecordIterator to)
  {
    DBLDSRecord source = from.getRecord();
    DBLDSRecord target = to == null ? m_entry.getRootRecord() : to.getRecord();
    // Both iterators must be on a record (next called and true); otherwise nothing is copied.
    if (source == null || target == null) return;
    for (String[] pair : fromTo) {
      String value = source.getCurrentValue(pair[0], null);
      // A field absent in the source is written as "NULL" rather than left as it is.
      target.setValue(pair[1], value == null ? "NULL" : value);
    }
  }

  // ---------------------------------------------------------------- checks

  /** The field must be filled: an error otherwise. */
  protected void setMandatoryError(String colid)
  {
    m_mandatoryErrors.add(colid);
  }

  /** The field should be filled: a warning otherwise. */
  protected void setMandatoryWarning(String colid)
  {
    m_mandatoryWarnings.add(colid);
  }

  protected void postValidate()
  {
    for (String colid : m_mandatoryErrors) {
      // Mandatory fields are checked after validate, so values set in preValidate or validate
      // count.
      if (isEmpty(getValue(colid))) m_errors.add(uiName(colid) + " must be filled.");
    }
    for (String colid : m_mandatoryWarnings) {
      // A field that is both mandatory and should be filled gets only the error.
      if (isEmpty(getValue(colid)) && !m_mandatoryErrors.contains(colid)) m_warnings.add(uiName(colid) + " should be filled.");
    }
  }

  /** A warning for each of the fields that is empty. */
  protected void shouldBeFilled(String[] colids)
  {
    for (String colid : colids) {
      // This checks at once, unlike setMandatoryWarning; a field named twice gives two warnings.
      if (isEmpty(getValue(colid))) m_warnings.add(uiName(colid) + " should be filled.");
    }
  }

  /** A warning when another record of the main table (not deleted) has the same value; page is where such records are listed. */
  protected void shouldBeUnique(String colid, String page)
  {
    String value = getValue(colid);
    String table = m_dblds.getTable();
    String column = IMBaseFieldManager.staticGetDbName(colid);
    String idColumn = IMBaseFieldManager.staticGetDbName(m_dblds.getIdColid());
    // An empty value, or a field or id without a database column, is not checked.
    if (isEmpty(value) || column == null || idColumn == null) return;
    DBLDSRecord root = m_entry.getRootRecord();
    // Table and column names are put into the SQL text; only the values are bound. Rows flagged
    // 'yes' in the table's _D column are left out.
    String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + column + "=? AND " + idColumn + "<>?"
        + (IMBaseFieldManager.DELETABLETABLES.contains(table) ? " AND (" + table + "_D IS NULL OR " + table + "_D<>'yes')" : "");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      ps.setString(1, value);
      // A new record binds "", so no other row is excluded by its id.
      ps.setString(2, root == null || root.isNew() ? "" : root.m_rowID.get(0));
      ResultSet rs = ps.executeQuery();
      if (rs.next() && rs.getInt(1) > 0) m_warnings.add(uiName(colid) + " " + value + " is used by another record (" + page + ").");
    } catch (SQLException ex) {
      Helper.ERRORLOG("DBValidator", sql + ": " + ex);
    }
  }

  /**
   * A warning (reason: ...) unless a document of the type (Doctype name) belonging to the level (Order, Study) is
   * stored for the record: among the objects of the studies whose order number is the record's id.
   */
  protected void shouldHaveAttachment(String reason, String level, String docType)
  {
    DBLDSRecord root = m_entry.getRootRecord();
    String id = root == null || root.isNew() ? null : root.m_rowID.get(0);
    int found = 0;
    // For a new record the count stays 0, so the warning is always given.
    if (id != null) {
      String sql = "SELECT COUNT(*) FROM " + IMEnvBase.getEnv("OBJECTTBL") + " o JOIN " + IMEnvBase.getEnv("STUDYTBL")
          + " s ON o.STYIUID=s.STYIUID JOIN " + IMEnvBase.getEnv("DOCTYPETBL") + " d ON o.DOCTYPE=d.DOCTYPE"
          + " WHERE s.ORDERNO=? AND d.DOCTYPENAME=? AND LOWER(d.BELONGSTO)=LOWER(?)";
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
        ps.setString(1, id);
        ps.setString(2, docType);
        ps.setString(3, level);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) found = rs.getInt(1);
      } catch (SQLException ex) {
        Helper.ERRORLOG("DBValidator", sql + ": " + ex);
      }
    }
    // A failed query also leaves the count at 0 and gives the warning.
    if (found == 0) m_warnings.add(reason + ": a document \"" + docType + "\" should be attached to the " + level.toLowerCase() + ".");
  }

  /**
   * A warning (msg, with the showColids of each such order) for every other order of the patient with the related
   * procedure scheduled before start: within condition days when condition is a number, else at any time before.
   */
  protected void shouldNotBeRelatedProcedures(String patientId, String procedureRID, String condition, String start,
      String msg, String[] showColids)
  {
    String from = "";
    GregorianCalendar startDate = getCalendarFromDate(start);
    // Without a start date there is no check.
    if (startDate == null) return;
    try {
      // With condition 7, from is start minus 7 days. Text that is not a number leaves from "", so
      // the range has no lower bound.
      startDate.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(condition.trim()));
      from = Helper.calcDayTimeStr(startDate);
    } catch (NumberFormatException ex) {
      // no period: any time before
    }
    Properties filters = new Properties();
    filters.setProperty("0ZPI", patientId);
    filters.setProperty("0ZRI", procedureRID);
    filters.setProperty("0ZSS", "(" + from + "-" + start + ")()()");
    DBLDSRecord root = m_entry.getRootRecord();
    // The stored order itself is excluded, so it is not reported against itself.
    if (root != null && !root.isNew()) filters.setProperty("0ZID", "!" + root.m_rowID.get(0));
    MTDBIterator orders = getDBIterator(showColids, filters);
    while (orders.next()) {
      StringBuilder sb = new StringBuilder(msg).append(" (");
      for (int i = 0; i < showColids.length; i++) {
        sb.append(i == 0 ? "" : ", ").append(uiName(showColids[i])).append(": ").append(orders.getValue(showColids[i]));
      }
      m_warnings.add(sb.append(')').toString());
    }
  }

  /** An error (msg) unless the user has one of the rights. */
  protected void needRights(String rights, String msg)
  {
    // Without a session the rights cannot be checked, so it is always an error.
    if (m_session == null || !m_session.hasRight(rights)) m_errors.add(msg);
  }

  // ---------------------------------------------------------------- dates and look-ups

  /** The date (yyyyMMdd) or date and time (yyyyMMdd_HHmmss); null if it is none. */
  protected GregorianCalendar getCalendarFromDate(String date)
  {
    return date == null ? null : Helper.getCalendarFromDate(date);
  }

  /** The day the order is for: its scheduled start once it is scheduled (state -40 or later), else now. */
  protected GregorianCalendar getOrderCalendar(int orderStatus)
  {
    // Before state -40, or when 0ZSS is empty or unreadable, the current time is used.
    GregorianCalendar start = orderStatus >= -40 ? getCalendarFromDate(getValue("0ZSS")) : null;
    return start != null ? start : new GregorianCalendar();
  }

  /** The rows of the main table alone that pass the filters. */
  protected MTDBIterator getDBIterator(String[] fields, Properties filters)
  {
    // Unlike getMTDBIterator, the layout's joins are not added, so only main-table fields can be
    // asked for or filtered on.
    return new MTDBIterator(new DBLayoutDataSource(m_session, null, m_dblds.getTable(), m_dblds.getIdColid(), null), fields, filters);
  }

  /** The rows of the layout's tables (main table and joins) that pass the filters. */
  protected MTDBIterator getMTDBIterator(String[] fields, Properties filters)
  {
    DBLayoutDataSource ds = new DBLayoutDataSource(m_session, null, m_dblds.getTable(), m_dblds.getIdColid(), null);
    for (String[] join : m_dblds.getJoins()) ds.addJoinTable(join[0], join[1], join[2]);
    return new MTDBIterator(ds, fields, filters);
  }
}
