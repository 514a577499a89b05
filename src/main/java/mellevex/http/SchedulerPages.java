package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The scheduler's pages. The calendar client's answer in the text protocol of SchedulerInterface (#Key=value lines);
 * those that change orders or read the calendar first check the client's admin version. The correction pages (a
 * PACS study gets its scheduler order) and the check-in pages are HTML.
 */
class SchedulerPages
{
  /**
   * The table names are read once, when the class is loaded.
   */
  private static final String ORDERS = IMEnvBase.getEnv("SCHEDULERORDERTBL");
  /** the steps of the correction: what is selected, the context keys of the selection's id and name, table, name field */
  private static final String[][] STEPS = { { "Device", "0DID", "DeviceName", IMEnvBase.getEnv("SCHEDULERDEVICETBL"), "0DNA" },
      { "Procedure", "0HID", "ProcedureName", IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), "0HNA" },
      { "Patient", "0PAI", "PatientName", IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), "0NAM" },
      { "Referrer", "0XID", "ReferrerName", IMEnvBase.getEnv("SCHEDULERREFERRERTBL"), "0XNA" } };

  /**
   * Reads the HTTP request itself, so it sees parameters set with withParameter but not values put
   * only into imRequest.
   */
  private static String param(IMSession s, String name)
  {
    return s.request.getParameter(name);
  }

  /** The return address cBack if it is a path of this server or an http(s) address, else null. */
  private static String backAddress(IMSession s)
  {
    String back = param(s, "cBack");
    // (?is) means any letter case, and "." also matches line breaks. Any other scheme gives null.
    return back != null && back.matches("(?is)(/|https?://).*") ? back : null;
  }

  private static boolean flag(IMSession s, String name)
  {
    // Only the exact text "true" counts; a missing or any other value is false.
    return "true".equals(param(s, name));
  }

  /** The request with a parameter set (for SchedulerInterface, which reads the HTTP request itself). */
  private static HttpServletRequest withParameter(HttpServletRequest req, final String name, final String value)
  {
    // Only getParameter is overridden; getParameterValues and getParameterMap still give the
    // wrapped request's values.
    return new HttpServletRequestWrapper(req) {
      public String getParameter(String n)
      {
        return name.equals(n) ? value : super.getParameter(n);
      }
    };
  }

  /** A table of all rows, as SchedulerInterface makes them for its answers. */
  private static TableDescriptor allRows()
  {
    TableParams params = new TableParams();
    params.setDefaultPage(1);
    // Page 1 with page size -1: one page with all rows.
    params.setDefaultPageSize(-1);
    TableDescriptor td = new TableDescriptor();
    td.setTableParams(params);
    td.setTablePackage("mellevex.imtables");
    td.setTableProperties(new TableProperties());
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    return td;
  }

  // ---------------------------------------------------------------- the calendar client (text)

  /** getstate.jsp: the orders of the days timeFrom to timeTo (yyyyMMdd, timeTo not included) and the worklist. */
  static void calendar(IMSession s) throws IOException, IMException
  {
    // Like every page here that reads or changes the calendar, this stops when checkAdminVersion
    // fails, before anything is read.
    if (!SchedulerInterface.checkAdminVersion(s)) return;
    s.out.println("#Result=OK");
    SchedulerInterface.sendServerTime(s);
    TableDescriptor td = allRows();
    SchedulerInterface.sendOrderTable(s, td, td.getTableParams(), param(s, "timeFrom"), param(s, "timeTo"));
  }

  /** schedule.jsp: puts an order onto a device procedure from start to end (yyyyMMdd_HHmmss). */
  static void schedule(IMSession s) throws IOException, IMException
  {
    if (!SchedulerInterface.checkAdminVersion(s)) return;
    SchedulerInterface.schedule(s, param(s, "orderID"), param(s, "checkID"), param(s, "devprocID"), param(s, "start"), param(s, "end"),
        flag(s, "urgent"), flag(s, "checkColl"), flag(s, "collNoted"), param(s, "note"), param(s, "timeFrom"), param(s, "timeTo"),
        flag(s, "ignoreWarns"));
  }

  /** unschedule.jsp: takes an order off the calendar, deletes a block. */
  static void unschedule(IMSession s) throws IOException, IMException
  {
    if (!SchedulerInterface.checkAdminVersion(s)) return;
    SchedulerInterface.unSchedule(s, param(s, "orderID"), param(s, "checkID"), param(s, "note"), param(s, "timeFrom"), param(s, "timeTo"),
        flag(s, "ignoreWarns"));
  }

  /** createblock.jsp: blocks the device procedures (devprocID, several) once, daily, weekly or biweekly. */
  static void createBlock(IMSession s) throws IOException, IMException
  {
    if (!SchedulerInterface.checkAdminVersion(s)) return;
    String[] devprocs = s.request.getParameterValues("devprocID");
    // A missing devprocID gives an empty array and a missing mode gives the text "null", so
    // createBlock gets neither as null.
    SchedulerInterface.createBlock(s, devprocs == null ? new String[0] : devprocs, String.valueOf(param(s, "mode")), param(s, "blockFrom"),
        param(s, "blockTo"), param(s, "dateFrom"), param(s, "dateTo"), flag(s, "overwrite"), flag(s, "unschedule"), param(s, "note"),
        param(s, "timeFrom"), param(s, "timeTo"));
  }

  /** deleteblocks.jsp: deletes the blocks of a group (groupID) starting from deleteFrom to deleteTo. */
  static void deleteBlocks(IMSession s) throws IOException, IMException
  {
    if (!SchedulerInterface.checkAdminVersion(s)) return;
    SchedulerInterface.deleteBlocks(s);
  }

  /**
   * table.jsp: the rows of a scheduler layout (cLayout, e.g. schDevice): the fields cField (all of its main table if
   * none), sorted by cSort (a_COLID, d_COLID), filtered by qf_COLID.
   */
  static void table(IMSession s) throws IOException, IMException
  {
    String layout = param(s, "cLayout");
    LayoutDescriptor ld = layout == null ? null : LayoutDescriptor.getLD4Type(layout);
    // A missing cLayout gives a null ld, which is tested first, so startsWith never sees null.
    // Only layouts starting with "sch" are served.
    if (ld == null || !layout.startsWith("sch")) {
      s.out.println("#Result=ERROR");
      s.out.println("#Error=Not a scheduler layout: " + layout);
      return;
    }
    String[] fields = s.imRequest.getVals("cField");
    // Without cField, every colid of the main table is used, sorted by the TreeSet so the column
    // order is stable.
    if (fields.length == 0) fields = new TreeSet<String>(IMBaseFieldManager.getColidSet(ld.getMainTable())).toArray(new String[0]);
    Properties filters = new Properties();
    for (Enumeration<String> e = s.imRequest.getParameterNames(); e.hasMoreElements();) {
      String name = e.nextElement();
      // The prefix is cut off: qf_0DNA=x filters the column 0DNA by x.
      if (name.startsWith("qf_")) filters.setProperty(name.substring(3), s.imRequest.getVal(name));
    }
    SchedulerInterface.sendOtherTable(s, ld.getMainTable(), ld.getIdColid(), fields, s.imRequest.getVals("cSort"), filters, layout);
  }

  /** init.jsp: what the client needs first: formats, server time, admin version, the lists and the reasons. */
  static void init(IMSession s) throws IOException
  {
    SchedulerInterface.sendFormats(s);
    SchedulerInterface.sendServerTime(s);
    // init needs no admin version check, because it tells the client which version is needed.
    s.out.println("#AdminVersionNeeded=" + SchedulerInterface.getAdminVersion());
    SchedulerInterface.sendLists(s);
    SchedulerInterface.sendReasons(s);
  }

  /** orderchangestate.jsp: the PACS changes the fields (SchedulerOrder colids, e.g. 0ZST) of the order cOrderID. */
  static void orderChangeState(IMSession s) throws IOException
  {
    Properties fields = new Properties();
    // Only the order table's colids are taken, and only those that were posted.
    for (String colid : IMBaseFieldManager.getColidSet(ORDERS)) {
      String value = param(s, colid);
      if (value != null) fields.setProperty(colid, value);
    }
    answer(s, SchedulerInterface.orderChangeState(param(s, "cOrderID"), fields));
  }

  /** orderdelete.jsp: the PACS deletes the order cOrderID. */
  static void orderDelete(IMSession s) throws IOException
  {
    answer(s, SchedulerInterface.orderDelete(param(s, "cOrderID")));
  }

  private static void answer(IMSession s, boolean done) throws IOException
  {
    // The embedded line break makes the error two protocol lines.
    s.out.println(done ? "#Result=OK" : "#Result=ERROR\n#Error=No matching order found");
  }

  // ---------------------------------------------------------------- correction of a PACS study's order (HTML)

  /**
   * correction.jsp: called with the study's PACS fields (ACCN, PANM, PAID, ..., cBack) it keeps them in a new
   * context and offers the devices that match; with cContext (and cOp) it offers the step's choices.
   */
  static void correction(IMSession s) throws IOException, IMException
  {
    // First call: the new context's id goes into both the wrapped HTTP request and imRequest, so
    // both readers find it as if cContext had been given.
    if (param(s, "cContext") == null) {
      String context = SchedulerInterface.remapAndWritePACSParams(s);
      s.request = withParameter(s.request, "cContext", context);
      s.imRequest.setProperty("cContext", context);
    }
    s.imRequest.mergeContext();
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_SCHEDULER"));
    SchedulerInterface.putLabel(s, "Order Correction", "Edit");
    SchedulerInterface.createCorrectionSelected(s);
    SchedulerInterface.createCorrection(s);
    IMServlet.foot(s);
  }

  /**
   * correctiondone.jsp: takes the choice of a step (&lt;step&gt;Select=Apply&amp;&lt;step&gt;=id) or goes a step back
   * (BackFrom&lt;step&gt;=Apply), then offers the next step's choices; after the last step the study gets its order:
   * the orders with its accession number, else a new order made from the study's fields and the choices.
   */
  static void correctionDone(IMSession s) throws IOException, IMException
  {
    String context = param(s, "cContext");
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_SCHEDULER"));
    SchedulerInterface.putLabel(s, "Order Correction", "Edit");
    if (context == null) {
      s.out.println("<p class=error>No correction (cContext) given.</p>");
      IMServlet.foot(s);
      return;
    }
    // The choices are read from and written back to the context's file, so they persist between
    // calls.
    String file = s.imRequest.getContextFileName(context);
    IMProperties values = new IMProperties();
    values.recRead(file);
    // The order of STEPS is the order of the correction: the next step is the first one without
    // its id key.
    for (int i = 0; i < STEPS.length; i++) {
      String id = param(s, STEPS[i][0]);
      // Only an empty or all-digit id is taken. An empty one is stored as "", which marks the step
      // as done with nothing chosen.
      if ("Apply".equals(param(s, STEPS[i][0] + "Select")) && (id == null || id.matches("[0-9]*"))) {
        values.setProperty(STEPS[i][1], id == null ? "" : id);
        String name = id == null || id.length() == 0 ? null : SchedulerInterface.getFieldByID(STEPS[i][3], STEPS[i][1], id, STEPS[i][4]);
        values.setProperty(STEPS[i][2], name == null ? "" : name);
      }
      // Going back from step i clears step i-1 and every later step, so step i-1 is offered again.
      // For example, BackFromPatient clears Procedure, Patient and Referrer. Going back from the
      // first step does nothing.
      if ("Apply".equals(param(s, "BackFrom" + STEPS[i][0])) && i > 0) {
        for (int j = i - 1; j < STEPS.length; j++) {
          values.remove(STEPS[j][1]);
          values.remove(STEPS[j][2]);
        }
      }
    }
    // Written before mergeContext so the merge sees this call's choices.
    values.recWrite(file);
    s.imRequest.mergeContext();
    String next = null;
    for (String[] step : STEPS) {
      // An id stored as "" counts as chosen; only an absent key makes a step the next one.
      if (next == null && values.getProperty(step[1]) == null) next = step[0];
    }
    if (next != null) {
      // cOp names the step whose choices createCorrection offers.
      s.request = withParameter(s.request, "cOp", next);
      SchedulerInterface.createCorrectionSelected(s);
      SchedulerInterface.createCorrection(s);
    } else {
      SchedulerInterface.createCorrectionSelected(s);
      String accession = s.imRequest.getVal("0ZAN");
      List<String> orders = SchedulerInterface.getExistingOrders(accession, s, true);
      // With no order for the accession number, a single new one is made.
      if (orders == null || orders.isEmpty()) orders = Arrays.asList(createOrder(s, accession));
      s.out.println("<p>Order " + Helper.htmlEncode(String.join(", ", orders)) + " of the study " + Helper.htmlEncode(accession) + ".</p>");
      String back = s.imRequest.getVal("backToPACS");
      // backToPACS comes from the context. If it is missing or empty, the link goes to
      // /qc/index.jsp.
      s.out.println("<a href=\"" + Helper.htmlEncode(back == null || back.length() == 0 ? "/qc/index.jsp" : back) + "\">"
          + LocalizedMessage.getSimpleMessage("BUTTON_BACK") + "</a>");
    }
    IMServlet.foot(s);
  }

  /** A new order of the study: the fields of the context and the chosen patient, procedure, device and referrer. */
  private static String createOrder(IMSession s, String accession) throws IMException
  {
    DBLayoutDataSource ds = new DBLayoutDataSource(s, null, ORDERS, "0ZID", null);
    DBLDSEntry entry = new DBLDSEntry(ds);
    ds.setEntry(entry);
    DBLDSRecord order = entry.addRecord(ORDERS, null);
    // the colids of a table, as IMBaseFieldManager.getColidSet reads them
    SchedulerInterface.setFieldsFromRequest(order, s.imRequest, ORDERS);
    String procedure = s.imRequest.getVal("0HID");
    // Set after setFieldsFromRequest, so these values stand even if the context held 0ZPI or 0ZRI.
    order.setValue("0ZPI", s.imRequest.getVal("0PAI"));
    order.setValue("0ZRI", procedure);
    String devproc = SchedulerInterface.getDeviceProcedureID(s.imRequest.getVal("0DID"), procedure);
    String start = s.imRequest.getVal("0ZSS");
    // Without a device procedure for the device and procedure, the order gets neither 0ZDP nor an
    // end.
    if (devproc != null) {
      order.setValue("0ZDP", devproc);
      String minutes = SchedulerInterface.getDevProcTime(devproc);
      // The end is the start plus 60 times the procedure's minutes (20 minutes add 1200). It is
      // set only when the start parses as a date; minutes that are not a number throw
      // NumberFormatException.
      if (minutes != null && start != null && Helper.getCalendarFromDate(start) != null) {
        order.setValue("0ZSE", SchedulerInterface.addToDateTime(start, 60 * Integer.parseInt(minutes)));
      }
    }
    order.setValue("0ZVE", Helper.calcDayTimeStr(new GregorianCalendar()));
    SchedulerInterface.setLastModified(entry, "0ZMT");
    entry.saveToDB();
    // The new row's id is read after saveToDB; the referrer row, the log and the PACS message all
    // use it.
    String id = order.m_rowID.get(0);
    String referrer = s.imRequest.getVal("0XID");
    // With no referrer chosen, no referrer row is written.
    if (referrer != null && referrer.length() > 0) {
      String table = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
      // String[] keys hash by identity, so a lookup needs the very array that was used as the key.
      Map<String[], String[]> row = new HashMap<String[], String[]>();
      SchedulerInterface.setColumn(row, table, "", "0YOI", id);
      SchedulerInterface.setColumn(row, table, "", "0YRI", referrer);
      new DBLayoutDataSource(s, null, table, "0YID", null).applyFormData(row);
    }
    Properties log = new Properties();
    log.setProperty("0LAC", "Create");
    log.setProperty("0LIN", "Order of a PACS study");
    SchedulerInterface.makeLogFieldsFromOrder(s, id, log);
    SchedulerInterface.logIntoTable(s, log);
    SchedulerInterface.sendOrderMessageToPacs(1, id, s, accession, true);
    return id;
  }

  /**
   * valueSelectorPopupTable.jsp: a popup of the rows of the scheduler table cTable, narrowed by the qf_&lt;colid&gt;
   * filters, with the columns cDispField; cJoinPath "A_B" joins B to the table and A to B for filters on their
   * columns. A row chosen hands its cIDField value and its shown values to applySelectedValue(cInputID, id, values)
   * of the page that opened the popup.
   */
  static void valueSelector(IMSession s) throws IOException, IMException
  {
    // A missing cTable becomes the text "null", which then fails the check below.
    String table = String.valueOf(param(s, "cTable"));
    String idColid = param(s, "cIDField");
    String[] fields = s.imRequest.getVals("cDispField");
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("ALT_TEXT_SELECT_FROM_TABLE"));
    DBLayoutDataSource ds = new DBLayoutDataSource(s, null, table, idColid, null);
    String path = param(s, "cJoinPath");
    List<String> joined = new ArrayList<String>(Arrays.asList(path == null ? new String[0] : path.split("_")));
    // A path "A_B" joins B to the table, then A to B, all on idColid.
    for (int i = joined.size() - 1; i >= 0; i--) ds.addJoinTable(i == joined.size() - 1 ? table : joined.get(i + 1), joined.get(i), idColid);
    // The main table joins the list so that the check below covers it too.
    joined.add(table);
    // the tables of the scheduler's layouts only
    Set<String> scheduler = new HashSet<String>();
    for (String type : LayoutDescriptor.getKnownLayoutTypes()) {
      if (type.startsWith("sch")) scheduler.addAll(Arrays.asList(LayoutDescriptor.getLD4Type(type).getTableNames()));
    }
    // Needs display fields, idColid in the table, and every table (joined ones included) in some
    // layout whose type starts with "sch".
    if (fields.length == 0 || !IMBaseFieldManager.getColidSet(table).contains(idColid) || !scheduler.containsAll(joined)) {
      s.out.println("<p class=error>Not a scheduler table with the fields " + Helper.htmlEncode(idColid) + ": " + Helper.htmlEncode(table) + "</p>");
      IMServlet.foot(s);
      return;
    }
    IMBaseFieldManager fm = new IMBaseFieldManager(ds.getTables());
    // the filter form's fields, and filter strings qf_<colid> as table.jsp takes them
    Properties filters = IMServlet.filters(s, fm, fields);
    List<String> kept = new ArrayList<String>(); // the given filters on columns the form has no box for go with it
    for (String name : ds.getTables()) {
      for (String colid : IMBaseFieldManager.getColidSet(name)) {
        String value = param(s, "qf_" + colid);
        // A filter the form already set is kept. Of the others, those on columns without a box are
        // carried as hidden inputs, so the filter form passes them on.
        if (value != null && value.length() > 0 && !filters.containsKey(colid)) {
          filters.setProperty(colid, value);
          if (!Arrays.asList(fields).contains(colid)) kept.add("qf_" + colid);
        }
      }
    }
    TableDescriptor td = allRows();
    td.setFieldManager(fm);
    td.getTableParams().setFields(fields);
    td.getTableParams().setFilters(filters);
    // Ascending on the first display field; the check above makes sure there is one.
    td.getTableParams().setSort(new String[] { "a_" + fields[0] });
    DBLDSWrapperNatSqlResult rows = new DBLDSWrapperNatSqlResult(td, ds, 2);
    td.setResult(rows);

    s.out.println("<form method=get action=\"/scheduler/valueSelectorPopupTable.jsp\">");
    hiddenInputs(s, "cTable", "cIDField", "cInputID", "cDispField", "cJoinPath");
    hiddenInputs(s, kept.toArray(new String[0]));
    s.out.println("<table>");
    for (String colid : fields) s.out.print(fm.inputFilter(s, colid, filters.getProperty(colid), td.getTableProperties()));
    s.out.println("</table><input type=submit value=\"" + LocalizedMessage.getSimpleMessage("termFILTER") + "\"></form>");
    s.out.print("<table border=1 cellspacing=0><tr>");
    for (String colid : fields) s.out.print("<th>" + Helper.htmlEncode(fm.getHeaderName(colid)) + "</th>");
    s.out.println("</tr>");
    while (rows.next()) {
      StringBuilder cells = new StringBuilder();
      List<String> shown = new ArrayList<String>();
      for (String colid : fields) {
        String value = rows.getValue(colid);
        cells.append("<td>").append(fm.display(value, colid, rows, td.getTableProperties(), s)).append("</td>");
        if (value != null && value.length() > 0) shown.add(Helper.htmlEncode(fm.displayText(value, colid)));
      }
      String call = "opener.applySelectedValue(" + jsString(param(s, "cInputID")) + ", " + jsString(rows.getValue(idColid)) + ", "
          + jsString(String.join(", ", shown)) + "); window.close();";
      // The call is JavaScript-escaped by jsString first, then HTML-encoded because it sits in a
      // double-quoted attribute. The browser undoes the HTML encoding before running it.
      s.out.println("<tr style=\"cursor:pointer\" onclick=\"" + Helper.htmlEncode(call) + "\">" + cells + "</tr>");
    }
    rows.close();
    s.out.println("</table>");
    IMServlet.foot(s);
  }

  /** The request's values of the parameters as hidden inputs of a form. */
  private static void hiddenInputs(IMSession s, String... names) throws IOException
  {
    for (String name : names) {
      // Each value of a repeated parameter, such as cDispField, becomes its own input.
      for (String value : s.imRequest.getVals(name)) {
        s.out.println("<input type=hidden name=" + name + " value=\"" + Helper.htmlEncode(value) + "\">");
      }
    }
  }

  private static String jsString(String value)
  {
    // Backslashes are escaped first so the ones added for quotes are not doubled. A null value
    // gives 'null'.
    return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
  }

  /**
   * patients.jsp?cOp=NewCorrection&amp;cContext=..&amp;cBack=..: the form of a new scheduler patient (layout
   * schPatient), for users with right A or p. Saved (cSave) when the layout's rules pass, it goes back to cBack.
   */
  static void patients(IMSession s) throws IOException, IMException
  {
    String layoutName = "schPatient";
    String back = String.valueOf(backAddress(s));
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_SCHEDULER"));
    SchedulerInterface.putLabel(s, "Patient", "New");
    LayoutRoot layout = LayoutCache.getSystemLayout(s, layoutName);
    if (!"NewCorrection".equals(param(s, "cOp")) || !s.hasRight("Ap") || layout == null) {
      s.out.println("<p class=error>" + (layout == null ? "The " + layoutName + " layout is missing."
          : "You may not add patients here.") + "</p>");
      IMServlet.foot(s);
      return;
    }
    DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(s, layoutName);
    DBLDSEntry entry = new DBLDSEntry(ds);
    ds.setEntry(entry);
    DBLDSRecord patient = entry.addRecord(ds.getTable(), null);
    if (param(s, "cSave") != null) {
      for (String colid : IMBaseFieldManager.getColidSet(ds.getTable())) {
        FieldPointer field = new FieldPointer(ds.getTable(), colid);
        String value = param(s, ds.getFormInputName(field));
        // Blank values and non-editable fields are skipped; values are stored trimmed.
        if (value != null && value.trim().length() > 0 && ds.isEditable(field)) patient.setValue(colid, value.trim());
      }
      // If the rules fail, the form below is shown again over the same entry.
      if (Validator.doValidation(s, layoutName, ds, null, null)) {
        entry.saveToDB();
        Properties log = new Properties();
        log.setProperty("0LAC", "Create");
        SchedulerInterface.makeLogFieldsForLayout(s, layoutName, patient.m_rowID.get(0), log, null);
        SchedulerInterface.logIntoTable(s, log);
        Validator.makeLogs(s, ds, layoutName);
        // location.replace keeps the form out of the browser history; toJSON makes back a script
        // string.
        s.out.println("<p>" + LocalizedMessage.getSimpleMessage("WEB_SAVED") + "</p><script>location.replace(" + JSHelper.toJSON(back)
            + ");</script>\n<a href=\"" + Helper.htmlEncode(back) + "\">" + LocalizedMessage.getSimpleMessage("BUTTON_BACK") + "</a>");
        IMServlet.foot(s);
        return;
      }
    }
    s.out.println("<form name=\"saveForm\" method=post action=\"/scheduler/patients.jsp\">");
    // Carried on so that the save passes the check above and returns to the same cBack.
    hiddenInputs(s, "cOp", "cContext", "cBack");
    s.out.println(layout.getHtml("", LayoutPart.EDITING, ds));
    s.out.println("<input type=submit name=cSave value=\"" + LocalizedMessage.getSimpleMessage("BUTTON_SAVE") + "\"></form>");
    s.out.println("<a href=\"" + Helper.htmlEncode(back) + "\">" + LocalizedMessage.getSimpleMessage("BUTTON_CANCEL") + "</a>");
    IMServlet.foot(s);
  }

  // ---------------------------------------------------------------- check-in (HTML)

  /**
   * orders.jsp: cOp=CheckIn checks in the order c0ZID and offers the patient's other orders of that day;
   * cOp=MultiCheckIn checks in c0ZID and cOtherIDs. cBack is where the user goes afterwards.
   */
  static void orders(IMSession s) throws IOException, IMException
  {
    String op = param(s, "cOp");
    String id = param(s, "c0ZID");
    IMServlet.head(s, LocalizedMessage.getSimpleMessage("WEB_SCHEDULER"));
    SchedulerInterface.putLabel(s, "Order", "CheckIn");
    // Bit 1 means warnings and bit 2 means refused. Or'ed over several orders, 3 means at least
    // one of each.
    int result = 0; // checkIn's answers or'ed
    // result is set even when the check-in fails. When generateOtherCheckInOrders returns true,
    // the page ends here, without the back link and the foot.
    if ("CheckIn".equals(op) && (result = checkIn(s, id)) == 0) {
      DBLayoutDataSource order = new DBLayoutDataSource(s, null, ORDERS, "0ZID", id);
      if (SchedulerInterface.generateOtherCheckInOrders(s, id, order.getValue("0ZPI"), order.getValue("0ZSS"))) return;
    } else if ("MultiCheckIn".equals(op)) {
      result = checkIn(s, id);
      for (String other : s.imRequest.getVals("cOtherIDs")) result |= checkIn(s, other);
    } else if (!"CheckIn".equals(op)) {
      s.out.println("<p class=error>Unknown operation " + Helper.htmlEncode(op) + "</p>");
    }
    if ((result & 1) != 0) {
      // The same request again with cIgnoreWarns=true, each value URL-encoded.
      StringBuilder again = new StringBuilder("/scheduler/orders.jsp?cIgnoreWarns=true");
      for (String name : new String[] { "cOp", "cBack", "c0ZID", "cOtherIDs" }) {
        for (String value : s.imRequest.getVals(name)) again.append('&').append(name).append('=').append(Helper.URLEncode(value));
      }
      s.out.println("<p><a href=\"" + Helper.htmlEncode(again.toString()) + "\">Check in despite the warnings</a></p>");
    }
    String back = backAddress(s);
    if (back != null) s.out.println("<a href=\"" + Helper.htmlEncode(back) + "\">" + LocalizedMessage.getSimpleMessage("BUTTON_BACK") + "</a>");
    IMServlet.foot(s);
  }

  /**
   * Checks in the order (check state -30, a scheduled or unscheduled one also state -30) as its check-in form does:
   * validated as a change of the check state (cIgnoreWarns=true passes warnings), saved, logged, sent to the PACS.
   * 0 if it is checked in, 1 if the rules gave only warnings (which cIgnoreWarns=true passes), 2 if it is refused: no
   * such order, no start (the rules of a checked-in order read its start and end), or the rules gave errors.
   */
  private static int checkIn(IMSession s, String id) throws IOException, IMException
  {
    String layout = "schOrder.CheckIn";
    DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(s, layout);
    DBLDSEntry entry = new DBLDSEntry(ds);
    ds.setEntry(entry);
    entry.initFromDB(id);
    DBLDSRecord order = entry.getRootRecord();
    String state = order == null ? null : order.getCurrentValue("0ZST", "-80");
    // A state of -35 is refused like a missing order; a missing state reads as -80.
    if (order == null || "-35".equals(state)) {
      s.out.println("<p class=error>No order " + Helper.htmlEncode(id) + " to check in.</p>");
      return 2;
    }
    if (order.getCurrentValue("0ZSS", "").isEmpty()) {
      s.out.println("<p class=error>Order " + Helper.htmlEncode(order.getCurrentValue("0ZAN", id))
          + " is not scheduled: schedule it before checking it in.</p>");
      return 2;
    }
    order.setValue("0ZCS", "-30");
    // Only a state below -30 is raised: -80 becomes -30, while -20 stays. A state that is not a
    // number throws NumberFormatException.
    if (Integer.parseInt(state) < -30) order.setValue("0ZST", "-30");
    order.setValue("0ZVE", Helper.calcDayTimeStr(new GregorianCalendar()));
    FieldInstancePointer changed = new FieldInstancePointer(new FieldPointer(ORDERS, "0ZCS"), order.m_rowID);
    // Validated before saving, so a refused check-in is not saved. Passed warnings give 1,
    // otherwise 2.
    if (!Validator.doValidation(s, layout, ds, "fieldChange", changed)) return ds.getPassedWarnings().isEmpty() ? 2 : 1;
    SchedulerInterface.setLastModified(entry, "0ZMT");
    entry.saveToDB();
    Properties log = new Properties();
    log.setProperty("0LAC", "CheckIn");
    SchedulerInterface.makeLogFieldsFromOrder(s, id, log);
    SchedulerInterface.logIntoTable(s, log);
    Validator.makeLogs(s, ds, layout);
    // Both the new and the old state go along, so the message can depend on the change.
    SchedulerInterface.sendOrderMessageToPacsBasedOnState(order.getCurrentValue("0ZST", state), state, id, s);
    s.out.println("<p>Order " + Helper.htmlEncode(order.getCurrentValue("0ZAN", id)) + " checked in.</p>");
    return 0;
  }
}
