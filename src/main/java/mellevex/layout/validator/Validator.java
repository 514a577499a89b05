package mellevex.layout.validator;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules a record of a layout must meet before it is saved: the class Default&lt;layout type&gt;Validator of this
 * package (for a variant such as "schOrder.CheckIn" that of its base type). A layout without one needs no checks.
 * preValidate sets derived values and mandatory fields, validate adds errors and warnings.
 */
public abstract class Validator
{
  protected IMSession m_session;
  protected String m_layoutName;
  protected DBLayoutDataSource m_dblds;
  protected String m_refreshType;
  protected FieldInstancePointer m_refreshingField;
  protected List<String> m_errors = new ArrayList<String>();
  protected List<String> m_warnings = new ArrayList<String>();

  /** Runs before validate: derived values, mandatory fields. */
  protected void preValidate()
  {
  }

  public abstract void validate();

  /** Runs after validate: the checks the hooks asked for. */
  protected void postValidate()
  {
  }

  protected void init(IMSession session, String layoutName, DBLayoutDataSource dblds, String refreshType,
      FieldInstancePointer refreshingField)
  {
    m_session = session;
    m_layoutName = layoutName;
    m_dblds = dblds;
    m_refreshType = refreshType;
    m_refreshingField = refreshingField;
  }

  /** The validator of the layout type; null if it has none. */
  public static Validator getValidator(String layoutName)
  {
    // "schOrder.CheckIn" uses DefaultschOrderValidator; this needs a no-argument constructor.
    String name = Validator.class.getPackage().getName() + ".Default" + LayoutPart.getShortLayoutType(layoutName) + "Validator";
    try {
      return (Validator) Class.forName(name).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException ex) {
      // A layout type without a validator class has no checks and passes.
      return null;
    } catch (ReflectiveOperationException | ClassCastException ex) {
      // Any other failure is logged and also treated as no validator, so the record passes.
      Helper.ERRORLOG("Validator", name + ": " + ex);
      return null;
    }
  }

  /**
   * Validates the data source's entry (refreshType "fieldChange" and the changed field when the form refreshes).
   * True if there is no error and no warning, or only warnings and the request says cIgnoreWarns=true (they are
   * kept for makeLogs; without cIgnoreWarns they are kept too, to tell that it would pass them). Otherwise the
   * errors and warnings go to the page: as #Result/#Error/#Warning lines when the request says cDisplayType=TextOnly,
   * else as HTML.
   */
  public static boolean doValidation(IMSession session, String layoutName, DBLayoutDataSource dblds, String refreshType,
      FieldInstancePointer refreshingField)
  {
    // The passed warnings are reset first, so makeLogs never sees those of an earlier validation,
    // even when there is no validator.
    dblds.setPassedWarnings(new ArrayList<String>());
    Validator validator = getValidator(layoutName);
    if (validator == null) return true;
    validator.init(session, layoutName, dblds, refreshType, refreshingField);
    try {
      validator.preValidate();
      validator.validate();
      validator.postValidate();
    } catch (RuntimeException ex) {
      Helper.ERRORLOG("Validator", layoutName + ": " + Helper.throwable2String(ex));
      validator.m_errors.add("The validation failed: " + ex);
    }
    boolean ignoreWarns = "true".equals(session.imRequest.getVal("cIgnoreWarns"));
    // Warnings are kept for makeLogs only when there is no error.
    if (validator.m_errors.isEmpty()) dblds.setPassedWarnings(validator.m_warnings);
    if (validator.m_errors.isEmpty() && (validator.m_warnings.isEmpty() || ignoreWarns)) return true;
    try {
      if ("TextOnly".equals(session.imRequest.getVal("cDisplayType"))) {
        // WARNING only when there is no error, otherwise ERROR.
        session.out.println("#Result=" + (validator.m_errors.isEmpty() ? "WARNING" : "ERROR"));
        // Line breaks are replaced so that each message stays on one line.
        for (String error : validator.m_errors) session.out.println("#Error=" + error.replace('\n', ' '));
        for (String warning : validator.m_warnings) session.out.println("#Warning=" + warning.replace('\n', ' '));
      } else {
        StringBuilder sb = new StringBuilder("<div class=\"validation\">\n");
        list(sb, "errors", "Errors", validator.m_errors);
        list(sb, "warnings", "Warnings", validator.m_warnings);
        session.out.println(sb.append("</div>").toString());
      }
    } catch (IOException ex) {
      Helper.ERRORLOG("Validator", "writing the result: " + ex);
    }
    // False: the record did not pass, and the messages have been written to the page.
    return false;
  }

  private static void list(StringBuilder sb, String cls, String title, List<String> items)
  {
    if (items.isEmpty()) return;
    sb.append("<p class=\"").append(cls).append("\">").append(title).append(":</p><ul class=\"").append(cls).append("\">\n");
    // Messages are HTML-encoded because they may hold values the user entered.
    for (String item : items) sb.append("<li>").append(Helper.htmlEncode(item)).append("</li>\n");
    sb.append("</ul>\n");
  }

  // the level and the id column of a scheduler layout's log entries
  private static final Map<String, String[]> SCHEDULERLOG = new HashMap<String, String[]>();

  static {
    // Keys are short layout types, the same ones getValidator uses.
    SCHEDULERLOG.put("schOrder", new String[] { "Order", "0LOI" });
    SCHEDULERLOG.put("schPatient", new String[] { "Patient", "0LPI" });
    SCHEDULERLOG.put("schFacility", new String[] { "Facility", "0LFA" });
    SCHEDULERLOG.put("schProcedure", new String[] { "Procedure", "0LEI" });
    SCHEDULERLOG.put("schDevice", new String[] { "Device", "0LDI" });
    SCHEDULERLOG.put("schInsurer", new String[] { "Insurance Provider", "0LII" });
    SCHEDULERLOG.put("schICD9", new String[] { "ICD9 Code", "0L9I" });
    SCHEDULERLOG.put("schReferrer", new String[] { "Referring Physician", "0LRI" });
  }

  /**
   * Logs the warnings the user passed in the last validation of the data source: for a scheduler layout one row of
   * the scheduler's log each (action PassWarning), else a line of the operations log.
   */
  public static void makeLogs(IMSession session, DBLayoutDataSource dblds, String layoutName)
  {
    DBLDSRecord root = dblds.getEntry().getRootRecord();
    // The main record's row id is used, else the data source's id.
    String id = root != null && !root.m_rowID.isEmpty() ? root.m_rowID.get(0) : dblds.getID();
    // Without a session the user logged is "PACS".
    String user = session == null ? "PACS" : session.getProfileUser();
    String[] level = SCHEDULERLOG.get(LayoutPart.getShortLayoutType(layoutName));
    for (String warning : dblds.getPassedWarnings()) {
      if (level == null) {
        new Syslog("Validator", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")).syslog(5,
            user + " passed a warning on " + layoutName + " " + id + ": " + warning);
        continue;
      }
      String table = IMEnvBase.getEnv("SCHEDULERLOGTBL");
      // A new data source per warning writes one log row each.
      DBLayoutDataSource log = new DBLayoutDataSource(session, null, table, "0LID", null, "schLog");
      Map<String[], String[]> row = new HashMap<String[], String[]>();
      put(row, table, "0LTA", level[0]);
      put(row, table, "0LAC", "PassWarning");
      put(row, table, "0LIN", warning);
      put(row, table, "0LUI", user);
      put(row, table, "0LTY", "WARNING");
      put(row, table, "0LED", Helper.calcDayTimeStr(new GregorianCalendar()));
      // The id column is set only when an id is known.
      if (id != null && id.length() > 0) put(row, table, level[1], id);
      log.applyFormData(row);
    }
  }

  private static void put(Map<String[], String[]> row, String table, String colid, String value)
  {
    // The value is SQL-encoded before applyFormData gets it.
    row.put(new String[] { table, "", colid }, new String[] { "", Helper.sqlEncode(value) });
  }
}
