/*
 * Static request handlers for a scheduling server: they read and write order, block,
 * device-procedure and log records through layout data sources or plain JDBC, and answer the
 * client with '#Key=value' lines followed by tab-separated tables. Scheduling and unscheduling
 * first compare the order's 0ZVE revision value with the one the client saw, while block creation
 * checks collisions per device. Order edits then run the schOrder validator, are saved and logged
 * through makeLogFieldsFromOrder and logIntoTable, and these handlers end by sending a fresh order
 * table through sendOrderTable and sendTable. State changes are forwarded to PACS with
 * sendOrderMessageToPacs when checkStatusToPACS finds the old or new state listed in
 * SendOrdersToPACS.cfg. The static initializer creates the blocking procedure and its
 * device-procedure rows and fills the shared needed-colid set that addNeededFields adds to the
 * columns sent, and m_adminVersion is shared by all requests and compared by checkAdminVersion.
 */
package mellevex.scheduler;

import mellevex.dcprocessing.OrderImport;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMMergeResult;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.MTDBIterator;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.string.IMTypePN;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * All members are static and shared by every request; m_neededColids is only set once the static
 * initializer has run, and addNeededFields and addNeededFieldsSet read it on every call.
 */
public class SchedulerInterface 
{

  /**
   * Appended after an existing condition, hence the leading AND. sendTable adds it to the worklist
   * query so only orders with a state below -40 are listed there; schedule moves a -80 order to
   * -40, which takes it out of this set.
   */
  public static final String m_unscheduledWhereClause = " AND (STATE < -40) ";
  /**
   * Counterpart of the clause above: states from -40 upward, with -35 left out; unScheduleOrder
   * keeps -35 orders at -35 instead of moving them to -80.
   */
  public static final String m_scheduledWhereClause = " AND (STATE >= -40) AND (STATE != -35) ";
  /**
   * Matches rows whose BLOCK column holds 'no', the value used besides 'yes' for block flags
   * throughout this class.
   */
  public static final String m_notBlockWhereClause = " AND (BLOCK = 'no') ";

  /**
   * Uses the database column name that the field manager maps to 0HBL, resolved once when the
   * class loads; createCorrection appends it to the procedure match so procedures flagged as
   * blocking are never offered as choices.
   */
  public static final String m_notBlockProcedureWhereClause = 
   " AND (" + IMBaseFieldManager.staticGetDbName ("0HBL") +" = 'no') ";


  /*
    Config file names
  */
  private static final String m_propertiesConfigFileName = "properties.config";
  /**
   * sendConfig compares the client's cFileName against these names, so a requested name must match
   * one of them exactly or nothing is sent.
   */
  private static final String m_bubbleConfigFileName = "bubble.config";
  private static final String m_infoPanelConfigFileName = "infopanel.config";
  /**
   * The patient info panel is the only field config resolved with the schPatient field manager;
   * the bubble and the order info panel use schOrder, see sendFieldConfig.
   */
  private static final String m_infoPanelPatientConfigFileName = "infopanelPatient.config";
  /**
   * Read per skin from the stylesheet directories by sendGUIConfig, not from the scheduler config
   * directories used for the other config files.
   */
  private static final String m_GUIConfigFileName = "ui.config";


  /*
     This is the main version of the administration info, which should
     be included in every request coming from the client

     When this changes, the client needs to be notified that it should
     reload the admin info

  */
  private static String m_adminVersion;


  /*
    some colids are needed at certain places
    we check these and if present and reacheable
    we add them to the default GET
  */
  private static Set<String> m_neededColids;

  /*
    static init
  */
  static
  {

    // One try covers all steps, so a failure in an earlier step skips every later one; for example
    // a database error in createBlockingProcedure leaves m_neededColids empty, and addNeededFields
    // then returns its input unchanged.
    try
      {
        // Created first so the set is never null for addNeededFields even when a later step
        // throws.
        m_neededColids = new HashSet<String>();
        // A fixed start value that setNewAdminVersion replaces at once with the current time, so
        // each server start gives a new version and checkAdminVersion makes clients holding the
        // previous one reload.
        m_adminVersion = "19700101_000000";
        setNewAdminVersion();

        // Order matters: the blocking procedure must exist before fixDevProcBlocking flags the
        // device procedures that use it and before the missing blocking device-procedure rows are
        // added for each device.
        createBlockingProcedure();
        fixDevProcBlocking();
        SchedulerInterface.createBlockingDevProcRecordWhereNeeded();
        
        m_neededColids.clear();
        // Each call reads the first comma-separated field of every non-comment line; the union
        // over all three files is what addNeededFields later adds to the order table columns.
        getNeededColids( m_bubbleConfigFileName );
        getNeededColids( m_infoPanelConfigFileName );
        getNeededColids( m_infoPanelPatientConfigFileName );
      }
    catch ( Throwable t )
      {
        // Throwable is caught so a failure cannot abort class loading, which would make every
        // later use of the class fail; it is only written to the error log.
        Helper.ERRORLOG( "SchedulerInterface::static", Helper.throwable2String( t ) );
      }
  }

  /*
    Make a where clauses to filter soft deleted objects
  */
  public static String getNoDeletedWhereClause( String p_tableName )
    {
      // The soft-delete column is named after the table with an _D suffix, the same convention
      // orderDelete and deleteRecord write; for table T this gives ' (T_D != 'yes') '. Unlike the
      // constants above it has no leading AND, so the caller must supply the connective.
      return  " (" + p_tableName + "_D != 'yes') ";
    }


  /*
    Send the order table
    - with needed fields (if any)
    - the orders starting in the given interval,
      the ones running over its start
      and the unscheduled ones of the worklist
  */
  public static boolean sendOrderTable( IMSession p_session,
                                        TableDescriptor tableDescriptor,
                                        TableParams tableParams, 
                                        String timeFrom1, 
                                        String timeTo1 ) 
      throws IOException, IMException
    {
      // Columns always sent for orders; addNeededFields may add colids from the bubble and info
      // panel configs, and because it builds a set the final column order can differ from this
      // list.
      String [] p_fields = new String [] { "0ZID", "0ZSS", "0ZSE", "0ZST", "0ZPI", "0ZNO", "0ZVE",
                         "0ZDP", "0ZBL", "0NAM", "0BDT", "0SEX", "0SSN", "0EDI", "0DNA", "0EPI", 
                         "0HNA", "0ETI", "0ZRI", "0ZAN", "0UPI", "0ZGR" , "0ZWF", "0ZTI", "0ZPY", "0ZCS"};

      String[] sort = new String [0];

      /*
        add the needed, but not listed fields
      */
      String[] fields = addNeededFields( p_fields, p_session, "schOrder" ) ;

      Properties filters = new Properties();
      String queryString = "(";

      // The main block selects orders whose start 0ZSS lies in the window. The upper bound is
      // timeTo1 minus one, so an order starting exactly at the window's end is left out; with
      // timeFrom1 '100' and timeTo1 '200' the filter is '(100-199)()()'. A null bound stays empty,
      // giving an open range.
      if ( timeFrom1 != null ) 
        { queryString += timeFrom1; }
      queryString += "-";

      if ( timeTo1 != null ) 
        { 
          try
            {
              // Parsing only succeeds for numeric strings within int range; otherwise the catch
              // just logs and the upper bound stays empty, so the range is open-ended, e.g.
              // '(100-)()()'.
              int timeToInt = Integer.parseInt ( timeTo1 ) -1;
              queryString += timeToInt;
            }
          catch ( Throwable t )   
            { Helper.DEBUG("sendOrderTable","Cannot convert to int (timeTo):" + timeTo1 ); }
        }
      queryString += ")()()";

      Helper.DEBUG("getstate.jsp", "Query:" + queryString );
      filters.setProperty("0ZSS", queryString );

      // The same state filter is applied to both filtered blocks here and to both queries in
      // checkCollision.
      String stateString = "-40;-30:";
      Helper.DEBUG("getstate.jsp", "State Query:" + stateString );
      filters.setProperty("0ZST", stateString );

      // Second block: orders that start before the window and end at or after its start, i.e. ones
      // running over the start. With timeFrom1 '100' the filters are 0ZSS '(-99)()()' and 0ZSE
      // '(100-)()()'; with a null timeFrom1 both are '(-)()()', and a non-numeric one only loses
      // the 0ZSS bound.
      Properties filters15 = new Properties();
      String start = "(-";

      if ( timeFrom1 != null ) 
        { 
          try
            {
              int timeFromInt = Integer.parseInt ( timeFrom1 ) - 1;
              start += timeFromInt; 
            }
            catch ( Throwable t )   
            { Helper.DEBUG("sendOrderTable","Cannot convert to int (timeFrom):" + timeFrom1 ); }
        }
       
      start += ")()()";
      Helper.DEBUG("getstate.jsp", "Query15 (Start):" + start );
      filters15.setProperty("0ZSS", start );

      String end = "(";
      if ( timeFrom1 != null ) 
        { end += timeFrom1; }
      end += "-)()()";

      Helper.DEBUG("getstate.jsp", "Query15 (End):" + end );
      filters15.setProperty("0ZSE", end );

      filters15.setProperty("0ZST", stateString );

      // Empty filters handed to sendTable in its p_filters15 position; since the layout is
      // schOrder, that block does not use them and lists unscheduled worklist orders from
      // WorklistTableParams instead.
      Properties filters30 = new Properties();


      // the orders running over the start go first, the worklist part gets the empty filters
      return sendTable( p_session, 
                        IMEnvBase.getEnv( "SCHEDULERORDERTBL" ),
                        "0ZID", 
                        tableDescriptor,
                        tableParams,
                        fields,
                        sort,
                        "schOrder",
                        filters,
                        filters30,
                        filters15 );
    }


  /*

    send a table
    s:
    - table name
    - ID column 
    - fields to include
    - sort columns
    - filters
    - name of layout

  */
  public static boolean sendOtherTable( IMSession p_session,
                                        String p_tableName,
                                        String p_idColumn,
                                        String[] p_fields,
                                        String[] p_sort,
                                        Properties p_filters,
                                        String p_layout )
    throws IOException, IMException
    { 

      // Page 1 with a page size of -1 makes the single page hold every row, the same setup the
      // request handlers below use before sending a table.
      TableParams tableParams = new TableParams();
      tableParams.setDefaultPage( 1 );
      tableParams.setDefaultPageSize( -1 );//to include everything

      TableDescriptor tableDescriptor = new TableDescriptor();
      tableDescriptor.setTableParams( tableParams );
      tableDescriptor.setTablePackage("mellevex.imtables");
      tableDescriptor.setTableProperties( new TableProperties() );

      // The field manager comes from the named layout, so column names and types match the data
      // source sendTable builds for the same layout.
      tableDescriptor.setFieldManager( 
        DBLayoutFactory.getDefaultFieldManager ( p_session, p_layout) );

      // Only this entry point writes the result line itself; direct callers of sendTable must
      // print their own '#Result=' line before it, as the request handlers below do.
      p_session.out.println( "#Result=OK");

      return sendTable( p_session, 
                        p_tableName,
                        p_idColumn,
                        tableDescriptor,
                        tableParams,
                        p_fields,
                        p_sort,
                        p_layout,
                        p_filters );
    }

  /*
    send a table with the given filters only
  */
  public static boolean sendTable( IMSession p_session,
                                   String p_tableName,
                                   String p_idColumn,
                                   TableDescriptor tableDescriptor,
                                   TableParams tableParams,
                                   String[] p_fields,
                                   String[] p_sort,
                                   String p_layout,
                                   Properties p_filters )
    throws IOException, IMException
    { 
    	// With both extra filter sets null only the main block is printed, followed by
    	// '#Tableend'.
    	return sendTable(p_session,p_tableName,p_idColumn,tableDescriptor,tableParams,
    			p_fields,p_sort,p_layout,p_filters,null,null);
    }


  /*
    send a table, then the rows of p_filters30 and of p_filters15 (if given);
    for orders the p_filters15 part lists the unscheduled worklist orders
  */
  public static boolean sendTable( IMSession p_session,
                                   String p_tableName,
                                   String p_idColumn,
                                   TableDescriptor tableDescriptor,
                                   TableParams tableParams,
                                   String[] p_fields,
                                   String[] p_sort,
                                   String p_layout,
                                   Properties p_filters,
                                   Properties p_filters15,
                                   Properties p_filters30)

    throws IOException, IMException
    { 
      // These setters change the caller's TableParams; the later blocks replace the filters again
      // on the same object, so after the call it holds the filters of the last block printed.
      tableParams.setFilters( p_filters );
      tableParams.setSort( p_sort );
      tableParams.setFields( p_fields );

      int filter = 1;
      boolean customLoad = true;

      // Procedures are read with the global restriction lifted and without the custom load flag;
      // every other layout, including schOrder, keeps both.
      if ( "schProcedure".equals( p_layout ) )
        {
          filter = 0;
          customLoad = false;
        }

      DBLayoutDataSource dbLayoutDataSource = 
        DBLayoutFactory.getDefaultDBLDS( p_session, p_layout);

      // The main block and the p_filters30 block share this data source and these constructor
      // arguments, so their rows line up with the '#Columns=' header.
      Result result = new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource,
                                                    2,
                                                    false,customLoad );

      if ( filter == 0 )
        { ((DBLDSWrapperNatSqlResult)result).ignoreGlobalRestriction(); }

      // The descriptor holds one result at a time; each later block swaps in its own result before
      // a new Table is built, so Table must be constructed after setResult.
      tableDescriptor.setResult( result );

      Table table = new Table( tableDescriptor );

      // full output
      p_session.out.print( "#Columns=" );
      // Wire format: '#Columns=' with the header row, then '#Table=' and the rows. The later
      // blocks add rows only, so the client receives one table made of up to three row sets,
      // closed by '#Tableend'.
      table.printTabSepFieldsRow( p_session.out );
      p_session.out.println( "#Table=" );
      table.printTabSepPageContent( p_session.out, true, true );


       // Printed before p_filters15 even though it comes last in the parameter list;
       // sendOrderTable passes its running-over-start filters here so they follow the main block.
       if ( p_filters30 != null )
        { 

          tableParams.setFilters( p_filters30 );

          DBLDSWrapperNatSqlResult result30 = 
            new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource,
                                          2,
                                          false,customLoad );

          if ( filter == 0 )
            { result30.ignoreGlobalRestriction(); }

          tableDescriptor.setResult( result30 );

          Table table30 = new Table( tableDescriptor );
          table30.printTabSepPageContent( p_session.out, true, true ); 
      } 

      if ( p_filters15 != null )
        { 

          // For schOrder these filters are set but the worklist result below is built after the
          // descriptor switches to its own WorklistTableParams.
          tableParams.setFilters( p_filters15 );

          Result result15;
          if ( !"schOrder".equals( p_layout ) )
            {
              result15 = new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource,
                                                       2,
                                                       false,customLoad );

              if ( filter == 0 )
                { ((DBLDSWrapperNatSqlResult)result15).ignoreGlobalRestriction(); }
            }
          else
            {
              // The request context is merged first, then worklist parameters are built for the
              // profile user; the third argument is true when the user's registration rights
              // contain 'A'.
              p_session.imRequest.mergeContext ();
              WorklistTableParams workParams = new WorklistTableParams( p_session,
                                                                        p_session.getProfileUser(),
                                                                        p_session.regRights.indexOf( 'A' ) > -1,
                                                                        p_session.isRegisteredViewer() );
              // Defaults are those of the scheduler index page, then the fields are replaced with
              // p_fields so the worklist rows carry the same columns as the header printed above.
              workParams.setDefaults("/scheduler/index.jsp",p_session);
              Helper.DEBUG( "SendTable", "setDefaults: " + workParams.getFilters() );  
              workParams.setFields(p_fields);
              // The caller's descriptor keeps these worklist parameters after the call returns;
              // the handlers in this class call sendOrderTable as their last step, so they do not
              // use the descriptor afterwards.
              tableDescriptor.setTableParams( workParams );

              // Built after the descriptor was switched to workParams; the extra where clause
              // added next limits its rows to orders with a state below -40.
              result15 = new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource, 2 );
              ((DBLDSWrapperNatSqlResult)result15).addToWhereClause( new QueryPart( m_unscheduledWhereClause ) );

              if ( filter == 0 )
                { ((DBLDSWrapperNatSqlResult)result15).ignoreGlobalRestriction(); }
            }
              
          tableDescriptor.setResult( result15 );
              
          Table table15 = new Table( tableDescriptor );
          table15.printTabSepPageContent( p_session.out, true, true ); 
        }

      // Always returns true: failures surface as IOException or IMException instead of a false
      // result.
      p_session.out.println( "#Tableend" );

      return true;
    }

  /*
    methods for handling requests

  */

  /*
    schedule order
    - find it by ID, 
    - check currentness
    - run validator
    - log it
    ...
    if OK , send OK
    in both cases send table
  */
  public static void schedule( IMSession p_session,
                               String p_orderID,
                               String p_checkID,
                               String p_devproID,
                               String p_timeFrom,
                               String p_timeTo,
                               boolean p_urgent,
                               boolean p_checkColl,
                               boolean p_collNoted,
                               String p_note,
                               String p_orderTimeFrom,
                               String p_orderTimeTo,
                               boolean p_ignoreWarns ) 
      throws IOException, IMException
    {
      // Order and device-procedure table names come from the environment, so the same code serves
      // whatever tables are configured.
      String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
      String deviceProcedureTable = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );

      String ordersIDField = "0ZID";
      String deviceProcedureIDField = "0ZDP";

      TableParams tableParams = new TableParams();
      tableParams.setDefaultPage( 1 );
      tableParams.setDefaultPageSize( -1 );//to include everything

      TableDescriptor tableDescriptor = new TableDescriptor();
      tableDescriptor.setTableParams( tableParams );
      tableDescriptor.setTablePackage("mellevex.imtables");
      tableDescriptor.setTableProperties( new TableProperties() );

      tableDescriptor.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

      /**
       * get the order by id, check currentness, validate, save
       */
      DBLayoutDataSource dbLayoutDataSource = 
        new DBLayoutDataSource( p_session, null, table, ordersIDField, p_orderID);

      // Joins the device-procedure table through 0ZDP so the order lookup below can also reach
      // device-procedure fields.
      dbLayoutDataSource.addJoinTable(table, deviceProcedureTable, deviceProcedureIDField);


      // No order with this ID: the client gets ERROR lines and, as on every other path, a fresh
      // order table so its view is redrawn from current data.
      if ( dbLayoutDataSource.getRepeatCount( table ) == 0 )
        {
          p_session.out.println( "#Result=ERROR" );
          p_session.out.println( "#Error=No matching order found" );
          sendOrderTable( p_session,
                          tableDescriptor,
                          tableParams,  
                          p_orderTimeFrom, 
                          p_orderTimeTo );
          return;
        }

      // -80 is assumed when the order has no state, so such an order is treated as unscheduled; a
      // non-numeric state makes parseInt throw before anything is changed.
      int state = -80;
      String strState = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZST" ) );
      if ( strState != null ) { state = Integer.parseInt( strState ); }

      // unscheduled orders become scheduled, the others keep their state
      int newState = state;
      // Only -80 changes, to -40. Any other state, e.g. -40 for an order being moved, is written
      // back unchanged, which makes the call a reschedule for the log below.
      switch ( state )
      {
        case -80: newState = -40; break;
      }

      // 0ZVE is a revision timestamp rewritten on every save here, in unScheduleOrder and in
      // makeNewBlock. The client sends the value it last saw as p_checkID; if another save
      // happened in between the two differ, the client gets NOTCURRENT and nothing is written. An
      // order with no stored value skips the check.
      String currentID = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZVE" ) );

      if ( ( currentID != null ) && !currentID.equals( p_checkID ) )
        {
          p_session.out.println( "#Result=NOTCURRENT" );
          sendOrderTable( p_session, tableDescriptor, tableParams,  p_orderTimeFrom, p_orderTimeTo );
          return;
        }

      String result = "OK";
      boolean validation = true;

      // check whether this is a block from the current value
      String block = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZBL" ) );
      // Blocks are recognised from the stored 0ZBL value; only 'yes' counts, null or anything else
      // is a normal order. A block is validated, saved and logged like an order but never reported
      // to PACS.
      boolean isBlock = false;
      if ( block != null )
        {
          if ( block.equals( "yes" ) )
            { isBlock = true; }
        }


      // Stays true unless validation fails or an exception occurs; only then is the '#Result='
      // line left out, while the order table is sent either way.
      boolean valOK = true;

      /*
        validation, incl. send request, log it, save it
        and eventually send to pacs too
      */
      if ( validation == true )
      {
        try
        {
          String layoutName = "schOrder";

          // A second, fresh data source loaded through the schOrder layout, so the change goes
          // through that layout's validator and save rather than through the lookup source used
          // for the checks above.
          DBLayoutDataSource dbldsRefreshed = DBLayoutFactory.getDefaultDBLDS( p_session, layoutName );

          DBLDSEntry entry = new DBLDSEntry( dbldsRefreshed );
          dbldsRefreshed.setEntry( entry );
          entry.initFromDB( p_orderID );

          // Both request properties are set on the shared request before validation; nothing here
          // removes them, so they stay set for the rest of this request.
          p_session.imRequest.setProperty( "cDisplayType", "TextOnly" );
          
          Helper.DEBUG( "checkintest", "Validation" );

          if ( p_ignoreWarns )
            {
              p_session.imRequest.setProperty( "cIgnoreWarns", "true" );
              Helper.DEBUG( "checkintest", "with IgnoreWarns" );
            }

          DBLDSRecord rootRecord = entry.getRootRecord();
          // The new times, device procedure and state are put into the root record before
          // validation, so the validator sees the order as it would be saved.
          rootRecord.setValue( "0ZSS", p_timeFrom );
          rootRecord.setValue( "0ZSE", p_timeTo );
          rootRecord.setValue( deviceProcedureIDField, p_devproID );
          rootRecord.setValue( "0ZST", ( new Integer( newState ) ).toString() );
          // Loads the device-procedure child rows of the root record from the database before
          // validation runs.
          rootRecord.collectChildrenFromDB( IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" ), true );

          /*Non-user fields*/
          rootRecord.setValue( "0ZVE", Helper.calcDayTimeStr( new GregorianCalendar() ) );
          // The note is stored as reason 0ZRC only when the order was already at -40, i.e. a
          // reschedule. On a first scheduling from -80 the record's reason is left alone, but the
          // note still becomes the log entry's reason through makeLogFieldsFromOrder.
          if ( p_note != null && !"".equals( p_note ) )
            {
              if ( state == -40 )
                {
                  rootRecord.setValue( "0ZRC", p_note );
                }
            }

          // A failed validation leaves the database, the log and PACS untouched.
          if ( !Validator.doValidation( p_session, layoutName, dbldsRefreshed, null, null ) )
            {
              valOK = false;
            }
          else
            {
              // 0ZMT is stamped right before the save so it reflects the saved change.
              setLastModified( entry, "0ZMT" );

              // save
              entry.saveToDB();
              Properties others = new Properties();

              // A previous state of -80 logs 'Schedule', any other 'Reschedule'; getOrderNum
              // counts only 'Schedule' entries, so moving an order does not count it again.
              if ( -80 == state ) { others.setProperty( "0LAC", "Schedule" ); }
              else { others.setProperty( "0LAC", "Reschedule" ); }
 
              // Reads the order after the save, so the log shows the new times and device
              // procedure; a non-null note becomes the log reason instead of the stored 0ZRC.
              SchedulerInterface.makeLogFieldsFromOrder( p_session, p_orderID, others, p_note);
              logIntoTable( p_session, others );
              Validator.makeLogs( p_session, dbldsRefreshed, layoutName );
              // The new and old states go out as strings; sendOrderMessageToPacsBasedOnState
              // decides from SendOrdersToPACS.cfg whether a create, an update, a removal or
              // nothing is sent.
              if ( !isBlock )
                { 
                  SchedulerInterface.sendOrderMessageToPacsBasedOnState( "" + newState, "" + state, 
                                                               p_orderID, p_session ); }
            }
        }
        catch( Throwable ex  )
        {
          // Any Throwable from validation, save, logging or PACS ends here; the save may already
          // have happened, yet the client then gets no '#Result=' line.
          Helper.DEBUG( "Schedule", "Exception in validation:" + Helper.toString( ex ) );
          valOK = false;
        }
      } // perform validation

      if ( valOK )
        { p_session.out.println( "#Result=" + result ); }

      // Sent on success and failure alike so the client always redraws from current data.
      sendOrderTable( p_session, tableDescriptor, tableParams, 
        p_orderTimeFrom, p_orderTimeTo );
    } 



/*
  check collisions quick way too

*/
  public static IMMergeResult checkCollision( IMSession p_session,
                                              String p_deviceID,
                                              String p_orderID,
                                              TableDescriptor tableDescriptor,
                                              TableParams tableParams,
                                              String p_table,
                                              String p_timeFrom,
                                              String p_timeTo )

    throws IMException
    {

      // Two result sets that together find every order on the device overlapping the interval;
      // they are merged into one IMMergeResult at the end.
      SQLResult[] result = new SQLResult[2];

      String[] fields = new String[] { "0ZID", "0ZPI","0ZBL", "0ZST" };

      // Shifting by one second lets touching intervals pass. With p_timeFrom day_100000 and
      // p_timeTo day_110000, the first query finds orders starting from day_100000 to day_105959,
      // the second those starting at or before day_100000 and ending at or after day_100001; an
      // order ending at day_100000 or starting at day_110000 is not returned.
      String timeFrom1 = addToDateTime( p_timeFrom, 1 );
      String timeTo1 = addToDateTime( p_timeTo, -1 );

      Properties filters = new Properties();
      String queryString = "(";

      queryString += p_timeFrom;

      queryString += "-";

      queryString += timeTo1;

      queryString += ")()()";

      filters.setProperty("0ZSS", queryString );
      filters.setProperty("0ZST", "-40;-30:" );

      // Without a device ID the check spans all devices.
      if ( p_deviceID != null ) 
        { filters.setProperty("0EDI", p_deviceID ); }

      // The '!' prefix excludes the order being moved so it never collides with its own current
      // slot; makeNewBlock passes null, so nothing is excluded there.
      if ( p_orderID != null ) 
        { filters.setProperty( "0ZID", "!" + p_orderID  );}


      // These setters change the caller's TableParams, which makeNewBlock reuses for every device
      // procedure and then for the final order table.
      tableParams.setFilters( filters );
      tableParams.setFields( fields );

      // to get join paths correctly
      DBLayoutDataSource dbLayoutDataSource = 
        new DBLayoutDataSource( p_session, null, IMEnvBase.getEnv("SCHEDULERORDERTBL"), "0ZID", null ); 
      // The device ID lives on the device table, reached from the order through 0ZDP and then
      // 0EDI; both joins are needed for the 0EDI filter to resolve.
      dbLayoutDataSource.addJoinTable(p_table, IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"), "0ZDP");
      dbLayoutDataSource.addJoinTable(IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"), IMEnvBase.getEnv("SCHEDULERDEVICETBL"),"0EDI");

      result[0] = new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource, 2, 
        false,true );

      tableDescriptor.setResult( result[0] );

      // If the first query returns a row it is rewound with reset, so the merge starts reading it
      // from its first row.
      if ( result[0].next() )
        { result[0].reset(); }

       // result[0] was built with the first filters before they are replaced here; result[1] is
       // built with the second set.
       filters = new Properties();
      queryString = "(";

      queryString += "-";
      queryString += p_timeFrom;

      queryString += ")()()";

      filters.setProperty("0ZSS", queryString );

      queryString = "(";

      queryString += timeFrom1;

       queryString += "-";

      queryString += ")()()";

      filters.setProperty("0ZSE", queryString );


      filters.setProperty("0ZST", "-40;-30:" );

      if ( p_deviceID != null ) 
        { filters.setProperty("0EDI", p_deviceID ); }

      if ( p_orderID != null ) 
        { filters.setProperty( "0ZID", "!" + p_orderID  );}

      tableParams.setFilters( filters );

      result[1] = new DBLDSWrapperNatSqlResult( tableDescriptor, dbLayoutDataSource, 2, 
        false,true );


      // The caller's descriptor gets a schOrder field manager bound to p_table, and the merge
      // reads its field manager from there.
      IMBaseFieldManager fieldManager = DBLayoutFactory.getDefaultFieldManager (p_session, "schOrder");
      fieldManager.setTableName( p_table );
      tableDescriptor.setFieldManager( fieldManager );

      // 0ZID is handed to the merge as its unique field; both queries return it for every order.
      String[] uniqueFields = new String [] { "0ZID" };

      return new IMMergeResult( result, tableDescriptor.getFieldManager(), 
        tableParams, uniqueFields);
    }


  /**
   * Short form used by makeNewBlock when a block overwrites an order: no note, and cIgnoreWarns
   * set to true for the validation.
   */
  public static boolean unScheduleOrder( IMSession p_session,
                                         DBLayoutDataSource dbLayoutDataSource,
                                         String p_table,
                                         String p_orderID )
    {
    	return unScheduleOrder(p_session,dbLayoutDataSource, p_table,
    			p_orderID,null, true);
    }

  public static boolean unScheduleOrder( IMSession p_session,
                                         DBLayoutDataSource dbLayoutDataSource,
                                         String p_table,
                                         String p_orderID,
                                         String p_note,
                                         boolean p_ignoreWarns)
    {
      boolean valOK = true;

            // One calendar taken up front, so the 0ZVE revision written below is the moment the
            // call started.
            java.util.GregorianCalendar revisionDate = new java.util.GregorianCalendar();

      /*
        check state,
        reset date and resource fields, update revision data,
        put note into the reason
      */

      String state = dbLayoutDataSource.getValue( new FieldPointer( p_table, "0ZST" ) );
      // Target state unless the order is at -35, which keeps its state.
      String newState = "-80";

      try
        {
          String layoutName = "schOrder";

          DBLayoutDataSource dbldsRefreshed = DBLayoutFactory.getDefaultDBLDS( p_session, layoutName );

          DBLDSEntry entry = new DBLDSEntry( dbldsRefreshed );
          dbldsRefreshed.setEntry( entry );
          entry.initFromDB( p_orderID );

          p_session.imRequest.setProperty( "cDisplayType", "TextOnly" );
          if ( p_ignoreWarns )
            { p_session.imRequest.setProperty( "cIgnoreWarns", "true" ); }

          DBLDSRecord rootRecord = entry.getRootRecord();
          // An order at -35 stays at -35 and its start and end become '_', the value
          // makeLogFieldsFromOrder skips when copying times; every other order goes to -80 and
          // keeps its times.
          if ( "-35".equals( state ) )
            {
              newState = "-35";
              rootRecord.setValue( "0ZST", "-35" );
              rootRecord.setValue( "0ZSS", "_" );
              rootRecord.setValue( "0ZSE", "_" );
            }
          else
            {
              rootRecord.setValue( "0ZST", "-80" );
            }
          rootRecord.setValue( "0ZVE", Helper.calcDayTimeStr( revisionDate ) );
          // The device procedure is cleared in both cases by writing the string 'NULL'.
          rootRecord.setValue( "0ZDP", "NULL" );
          // Unlike schedule, a non-empty note is always written as the reason here, whatever the
          // previous state.
          if ( p_note != null && !"".equals( p_note ) )
            {
              rootRecord.setValue( "0ZRC", p_note );
            }

          // A failed validation returns false without saving, logging or notifying PACS.
          if ( !Validator.doValidation( p_session, layoutName, dbldsRefreshed, null, null ) )
            {
              valOK = false;
            }
          else
            {
              setLastModified( entry, "0ZMT" );

              // save
              entry.saveToDB();
              Properties others = new Properties();

              others.setProperty( "0LAC", "Unschedule" );
              
              SchedulerInterface.makeLogFieldsFromOrder( p_session, p_orderID, others, p_note);
              logIntoTable( p_session, others );
              Validator.makeLogs( p_session, dbldsRefreshed, layoutName);
              // The old state is the stored one and the new one -80 or -35; for -35,
              // sendOrderMessageToPacs reads the saved state and turns any message into a removal.
              SchedulerInterface.sendOrderMessageToPacsBasedOnState( newState, state, p_orderID, p_session );
            }
        }
      catch( Throwable ex )
        {
          // Any failure, even one after the save, makes the result false.
          Helper.DEBUG( "UnSchedule", "Exception in validation:" + Helper.toString( ex ) );
          valOK = false;
        }

      return valOK;
    }


  /*
    unschedule
    basically set state to -80
    and clear the device procedure;
    blocks are deleted instead
  */
  public static void unSchedule( IMSession p_session,
                                 String p_orderID,
                                 String p_checkID, 
                                 String p_note,
                                 String p_orderTimeFrom,
                                 String p_orderTimeTo,
                                 boolean p_ignoreWarns)
    throws IOException, IMException
    {

      String table = IMEnvBase.getEnv("SCHEDULERORDERTBL");
      String idField = "0ZID";
      TableParams tableParams = new TableParams();
      tableParams.setDefaultPage( 1 );
      tableParams.setDefaultPageSize( -1 );//to include everything

      TableDescriptor tableDescriptor = new TableDescriptor();
      tableDescriptor.setTableParams( tableParams );
      tableDescriptor.setTablePackage("mellevex.imtables");
      tableDescriptor.setTableProperties( new TableProperties() );

      tableDescriptor.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

      DBLayoutDataSource dbLayoutDataSource = 
        new DBLayoutDataSource( p_session, null, table, idField, p_orderID);

      // Same two checks as schedule: a missing order gives ERROR, a changed 0ZVE gives NOTCURRENT,
      // and both still send the order table.
      if ( dbLayoutDataSource.getRepeatCount( table ) == 0 )
        {
          p_session.out.println( "#Result=ERROR" );
          p_session.out.println( "#Error=No matching order found" );
          sendOrderTable( p_session,
                          tableDescriptor,
                          tableParams,  
                          p_orderTimeFrom, 
                          p_orderTimeTo );
          return;
        }

      String currentID = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZVE" ) );

      if ( ( currentID != null ) && !currentID.equals( p_checkID ) )
        {
          p_session.out.println( "#Result=NOTCURRENT" );
          sendOrderTable( p_session, tableDescriptor, tableParams,  p_orderTimeFrom, p_orderTimeTo );
          return;
        }

      // check whether this is a block
      String block = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZBL" ) );
      boolean isBlock = false;
      if ( block != null )
        {
          if ( block.equals( "yes" ) )
            { isBlock = true; }
        }

      boolean valOK = true;
      // Blocks are removed instead of unscheduled, without validation; the log entry is written
      // first so makeLogFieldsFromOrder can still read the block's fields before the row is gone.
      // valOK stays true on this path.
      if ( isBlock )
        { 
          Properties others = new Properties();
          others.setProperty( "0LAC", "Delete" );
          others.setProperty( "0LIN", "Block deleted" );
              
          SchedulerInterface.makeLogFieldsFromOrder( p_session, p_orderID, others );
          logIntoTable( p_session, others );
          dbLayoutDataSource.deleteRecord( table, Arrays.asList( new String[]{ p_orderID } ) );
        }
      else
        {
          // Normal orders go through validation; its result decides whether '#Result=OK' is
          // printed.
          valOK = unScheduleOrder( p_session, dbLayoutDataSource, table, p_orderID, p_note, p_ignoreWarns );
        }


      if ( valOK )
        { p_session.out.println( "#Result=OK" ); }

      sendOrderTable( p_session, tableDescriptor, tableParams, 
        p_orderTimeFrom, p_orderTimeTo );
    }

  /*
    delete the blocks of a group within the given interval
  */
  public static void deleteBlocks( IMSession p_session )
    throws IOException, IMException
    {

      // this should be the interval of the current browser window here
      String timeFrom1 = p_session.request.getParameter( "timeFrom" );
      // These bound only the order table sent back; the blocks to delete are chosen by deleteFrom,
      // deleteTo and groupID.
      String timeTo1 = p_session.request.getParameter( "timeTo" );

      String table = IMEnvBase.getEnv("SCHEDULERORDERTBL");
      String idField = "0ZID";
      TableParams tableParams = new TableParams();
      tableParams.setDefaultPage( 1 );
      tableParams.setDefaultPageSize( -1 );//to include everything

      TableDescriptor tableDescriptor = new TableDescriptor();
      tableDescriptor.setTableParams( tableParams );
      tableDescriptor.setTablePackage("mellevex.imtables");
      tableDescriptor.setTableProperties( new TableProperties() );

      // A schOrder field manager bound to the order table, so the SQLResult below resolves the
      // filter colids against that table.
      IMBaseFieldManager fieldManager =
        DBLayoutFactory.getDefaultFieldManager( p_session, "schOrder" );
      fieldManager.setTableName( table );

      tableDescriptor.setFieldManager( fieldManager );

      String groupID = p_session.request.getParameter( "groupID" );

      // Without a group ID nothing is deleted and the client gets an Error result, but still the
      // order table.
      if ( ( groupID != null ) && !"".equals( groupID ) )
        {
          // the custom date interval
          String timeFrom = p_session.request.getParameter( "deleteFrom" );
          // Bounds on the block start 0ZSS; a missing bound leaves that side open, so with both
          // missing the whole group is deleted.
          String timeTo = p_session.request.getParameter( "deleteTo" );

          Properties filters = new Properties();
          String queryString = "(";

          if ( timeFrom != null ) 
            { queryString += timeFrom; }
          queryString += "-";

          if ( timeTo != null ) 
            { queryString += timeTo; }
          queryString += ")()()";

          Helper.DEBUG("deleteblocks.jsp", "Query:" + queryString );
          filters.setProperty("0ZSS", queryString );

          // A range from the group ID to itself, i.e. an exact match. createBlock stamps every
          // block of one call with the same group value, so this picks all blocks made together.
          queryString = "(" + groupID + "-" + groupID + ")()()";

          Helper.DEBUG("deleteblocks.jsp", "GroupQuery:" + queryString );
          filters.setProperty("0ZGR", queryString );

          // Rows not flagged as blocks are never deleted here.
          filters.setProperty("0ZBL", "yes" ); // it is a block

          String[] fields =  new String [] { "0ZID" };

          tableParams.setFilters( filters );
          tableParams.setFields( fields );

          SQLResult result = new SQLResult( tableDescriptor );
          DBLayoutDataSource dbLayoutDataSource = 
            new DBLayoutDataSource( p_session, null, table, idField, null );
          // One log entry and one delete per matching block; rows with an empty ID are skipped.
          while ( result.next() )
            {
              String orderID = result.getValue( "0ZID", "" );

              if ( "".equals( orderID ) )
                { continue; }

          Properties others = new Properties();
          others.setProperty( "0LAC", "Delete" );
          others.setProperty( "0LIN", "Block deleted by Group" );
              
          // Logged before deleting so the block's fields can still be read into the log.
          SchedulerInterface.makeLogFieldsFromOrder( p_session, orderID, others );
          logIntoTable( p_session, others );

           dbLayoutDataSource.deleteRecord( table, Arrays.asList( new String[]{ orderID } ) );
            }
          p_session.out.println( "#Result=OK" );
        }  
      else
        {
          p_session.out.println( "#Result=Error" );
          p_session.out.println( "#Error=groupID not found in deleteblocks" );
        }

      sendOrderTable( p_session, tableDescriptor, tableParams, 
        timeFrom1,timeTo1 );
    } 


  /*
    merge 2 statuses
  */
  public static String mergeStatuses( String s1, String s2)
  {
    // Returns the more severe of two statuses in the order OK, OCCUPIED, HEAVILYOCCUPIED. For
    // example s1 OCCUPIED and s2 OK give OCCUPIED, while s1 OK and s2 OCCUPIED give s2, OCCUPIED.
    // s1 must not be null.
    if (s1.equals("HEAVILYOCCUPIED")){return s1;}
    else if (s1.equals("OCCUPIED"))
    {
        if ( s2.equals("OK") ){return s1;}
    }

    return s2;
  }

  /*
    create a resource block
  */
  public static void createBlock( IMSession p_session,
                                  String[] p_devproIDs,
                                  String p_mode,
                                  String p_timeFrom,
                                  String p_timeTo,
                                  String p_dateFrom,
                                  String p_dateTo,
                                  boolean p_overwrite,
                                  boolean p_unschedule,
                                  String p_note,
                                  String p_orderTimeFrom,
                                  String p_orderTimeTo )
    throws IOException, IMException
  {
               

    String status;


    TableParams tableParams = new TableParams();
    tableParams.setDefaultPage( 1 );
    tableParams.setDefaultPageSize( -1 );//to include everything

    TableDescriptor tableDescriptor = new TableDescriptor();
    tableDescriptor.setTableParams( tableParams );
    tableDescriptor.setTablePackage("mellevex.imtables");
    tableDescriptor.setTableProperties( new TableProperties() );

    tableDescriptor.setFieldManager( IMBaseFieldManager.DEFAULTFIELDMANAGER );

                
    // One timestamp used as the group value of every block this call creates, in any mode;
    // deleteBlocks uses it to remove them together.
    String group = Helper.calcDayTimeStr( new GregorianCalendar() );

    // 'once' uses the given start and end as they are.
    if (p_mode.equals("once"))
    {
     status = makeNewBlock( p_session,
                            tableDescriptor,
                            tableParams,
                            p_devproIDs,
                            p_timeFrom,
                            p_timeTo,
                            p_overwrite,
                            p_unschedule,
                            p_note,
                            group);

      p_session.out.println("#Result="+status);
    }
    else if (p_mode.equals("daily"))
    {
      status = "OK";

      // p_dateFrom and p_dateTo are read as yyyyMMdd; the month is reduced by one because
      // GregorianCalendar counts months from zero.
      int year = Integer.parseInt( p_dateFrom.substring(0,4) );
      int month = Integer.parseInt( p_dateFrom.substring(4,6) );

      GregorianCalendar dateF =
        new GregorianCalendar( year, month - 1, Integer.parseInt( p_dateFrom.substring(6,8)) );


      int yearT = Integer.parseInt( p_dateTo.substring(0,4) );
      int monthT = Integer.parseInt( p_dateTo.substring(4,6) );

      GregorianCalendar dateT =
        new GregorianCalendar(   yearT, monthT - 1, Integer.parseInt( p_dateTo.substring(6,8)) );

      String timeF;
      String timeT;

      int iTimeF;
      int iTimeT;

      String day;

      String dateF2;
      String dateT2;

      String tmpStatus;

      // Inclusive loop: a block is made for every day from dateF through dateT.
      while ( !dateF.after(dateT) )
      {
        // Only the time of day is taken from p_timeFrom and p_timeTo, the characters at index 9
        // through 14, after the eight-digit day and one separator.
        timeF = p_timeFrom.substring(9,15);
        timeT = p_timeTo.substring(9,15);

        iTimeF = Integer.parseInt( timeF );
        iTimeT = Integer.parseInt( timeT );

        day = Helper.calcDayStr(dateF);
        
        dateF2 = day+"_"+timeF;
        dateT2 = "";
        // An end time later than the start keeps the block within one day; otherwise it ends on
        // the following day. With 220000 and 060000 the block runs from day_220000 to the next
        // day's _060000, and equal times give a block of one full day.
        if ( iTimeT > iTimeF )
        {
          dateT2 = day+"_"+timeT;
        }

        // Advancing here serves both as the loop step and as the next-day date for blocks that
        // cross midnight.
        dateF.add( Calendar.DATE, 1 );

        if ( iTimeT <= iTimeF )
        {
          day = Helper.calcDayStr(dateF);
          dateT2 = day+"_"+timeT;
        }

        tmpStatus = makeNewBlock( p_session,
                                  tableDescriptor,
                                  tableParams,
                                  p_devproIDs,
                                  dateF2,
                                  dateT2,
                                  p_overwrite,
                                  p_unschedule,
                                  p_note,
                                  group);
        // Each day's status is merged in, so the final result reports the most severe one seen.
        status = mergeStatuses(tmpStatus,status);
      }

      p_session.out.println("#Result="+status);
    }
    else if ( p_mode.equals("weekly") || p_mode.equals("biweekly") )
    {
      status = "OK";
      
      int year = Integer.parseInt( p_dateFrom.substring(0,4) );
      int month = Integer.parseInt( p_dateFrom.substring(4,6) );

      GregorianCalendar dateF =
        new GregorianCalendar( year, month - 1, Integer.parseInt(p_dateFrom.substring(6,8)) );


      int yearT = Integer.parseInt( p_dateTo.substring(0,4) );
      int monthT = Integer.parseInt( p_dateTo.substring(4,6) );

      GregorianCalendar dateT =
        new GregorianCalendar( yearT, monthT - 1, Integer.parseInt(p_dateTo.substring(6,8)) );


      int dayF;
      int dayT;

      String timeF;
      String timeT;

      while ( !dateF.after(dateT) )
      {
        // The two characters at index 6 and 7 of p_timeFrom and p_timeTo are used as day offsets
        // from the current week start dateF.
        dayF = Integer.parseInt( p_timeFrom.substring(6,8) );
        dayT = Integer.parseInt( p_timeTo.substring(6,8) );

        timeF = p_timeFrom.substring(9,15);
        timeT = p_timeTo.substring(9,15);
        
        // The three adds in one pass sum to 7 or 14 days: dayF, then dayT minus dayF, then 7 or 14
        // minus dayT. With dayF 2 and dayT 3 a block runs from dateF plus 2 to dateF plus 3, and
        // the next pass starts 7 days after the previous one for weekly, 14 for biweekly.
        dateF.add( Calendar.DATE, dayF );
        
        timeF = Helper.calcDayStr( dateF)+"_"+timeF;

        dateF.add( Calendar.DATE, dayT-dayF );
        
        timeT = Helper.calcDayStr( dateF) +"_"+timeT;
        // dateF now points at the block's end day; a block whose end day falls after dateT is not
        // created.
        if ( !dateF.after(dateT) )
        {
          String tmpStatus = makeNewBlock( p_session,
                                           tableDescriptor,
                                           tableParams,
                                           p_devproIDs,
                                           timeF,
                                           timeT,
                                           p_overwrite,
                                           p_unschedule,
                                           p_note,
                                           group);

          status = mergeStatuses(tmpStatus,status);
        }
        
        if ( p_mode.equals("weekly"))
        {
          dateF.add( Calendar.DATE, 7-dayT );
        }
        else
        {
          dateF.add( Calendar.DATE, 14-dayT );
        }

      }
      
      
      p_session.out.println("#Result="+status);
    }
    else
    {
      // Unknown modes create nothing; the error names the four accepted modes.
      p_session.out.println("#Result=Error");
      p_session.out.println("#Error=Illegal mode:"+p_mode+" (legal modes are 'once', 'daily', 'weekly', 'biweekly')");
    }

    // The order table is sent for every mode, including the error case.
    sendOrderTable( p_session, tableDescriptor, tableParams, p_orderTimeFrom,p_orderTimeTo );
  }

  /*
    put a column value into the form data map
  */
   public static void setColumn(  Map<String[], String[]>  ht, 
                                 String table,
                                 String rowID,
                                 String colid,
                                 String value )
   {
     // Array keys compare by identity in a HashMap, so every call adds a new entry even for the
     // same table, row and colid. The value pair holds an empty first element and the value
     // second, the shape passed on to applyFormData.
     ht.put( new String[]{ table, rowID, colid },
             new String[]{ "", value } );
   }

  /*
    sub function for create block:
    makes a block from timeFrom to timeTo for each device procedure,
    returns the occupation status
  */
   public static String makeNewBlock( IMSession p_session,
                                       TableDescriptor tableDescriptor,
                                       TableParams tableParams,
                                       String[] p_devproIDs,
                                       String p_timeFrom,
                                       String p_timeTo,
                                       boolean p_overwrite,
                                       boolean p_unschedule,
                                       String p_note,
                                       String p_group )
    throws IOException, IMException
   {

     String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );

     String ordersIDField = "0ZID";

     // to get valid device records
     String deviceProcedureTable = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
     // The given IDs are looked up by 0EID in the device-procedure table to find their device and
     // procedure.
     String deviceProcedureIDField = "0EID";

    String status = "OK";

    for ( int i=0; i < p_devproIDs.length; i++ )
    {
      String devproID = p_devproIDs[i];

      DBLayoutDataSource dbLayoutDataSource = 
        new DBLayoutDataSource( p_session, null, deviceProcedureTable, deviceProcedureIDField, devproID);
      String deviceID = dbLayoutDataSource.getValue( "0EDI" );
      String procedureID = dbLayoutDataSource.getValue( "0EPI" );

      // Collisions are checked per device, not per device procedure, so orders on any procedure of
      // the same device count. The shared descriptor and params are overwritten by each check.
      IMMergeResult resultSet = checkCollision( p_session, deviceID, null, tableDescriptor, tableParams, table, 
                                                p_timeFrom, p_timeTo );

      // Cleared by a non-block collision that may not be overwritten; a cleared flag skips the
      // block for this device procedure only.
      boolean save = true;
      
      if ( resultSet.getRowNum() != 0 )
      {
        // Every colliding row is inspected: blocks never prevent a new block; any other order
        // raises the status to at least OCCUPIED, and a state of -30 or above makes it
        // HEAVILYOCCUPIED and stops the save even with p_overwrite. Lower states are overwritten
        // when p_overwrite is set, and also unscheduled when p_unschedule is set; without
        // p_overwrite the save is dropped.
        while ( resultSet.next() )
        {

          // check whether this is a block
          String block = resultSet.getValue( "0ZBL", "" );// may be null
          boolean isBlock = false;
          if ( block != null )
            {
              if ( block.equals( "yes" ) )
                { isBlock = true; }
            }

          if ( !isBlock )
            {
              if ( status.equals( "OK" ) )
                { status = "OCCUPIED"; }

              // For example, with p_overwrite set, a colliding order at -40 keeps save true, while
              // one at -30 sets HEAVILYOCCUPIED and prevents the block.
              if (  Integer.parseInt( resultSet.getValue( "0ZST" ) )  >= -30 )
                {
                  status = "HEAVILYOCCUPIED";
                  save = false;
                }
              else if ( p_overwrite )
                {
                  if ( p_unschedule )
                    {
                      String orderID = resultSet.getValue( "0ZID" );

                      if ( orderID != null )
                        {
                          DBLayoutDataSource dbLayoutDataSource1 = 
                            new DBLayoutDataSource( p_session, null, table, ordersIDField, orderID);
                          // Its return value is ignored: the block is saved even if unscheduling
                          // failed validation.
                          unScheduleOrder( p_session, dbLayoutDataSource1, table, orderID );
                        }
                    }
                }
              else
                { save = false; }
            }
        }
      }
      
      
      if ( save )
      {
        // add record to orders

        DBLayoutDataSource dbLayoutDataSource1 = 
            new DBLayoutDataSource(p_session, null, table, ordersIDField, null);
        DBLDSEntry dbldsEntry = new DBLDSEntry( dbLayoutDataSource1 );
        dbLayoutDataSource1.setEntry( dbldsEntry );

        //add new record to the "table"
        DBLDSRecord record = dbldsEntry.addRecord( dbLayoutDataSource1.getTable(), null );

        // let's set the fields,
        record.setValue( "0ZSS", p_timeFrom );

        record.setValue( "0ZSE", p_timeTo );
        // A new block gets state -40, the value schedule gives a newly scheduled order.
        record.setValue( "0ZST", "-40" );
        record.setValue( "0ZDP", devproID );
        record.setValue( "0ZRI", procedureID );
        // 0ZBL 'yes' marks the row as a block, which schedule and unSchedule test and which
        // collision checks skip.
        record.setValue( "0ZBL", "yes" );
        record.setValue( "0ZVE", Helper.calcDayTimeStr( new GregorianCalendar() ) );
        record.setValue( "0ZNO", p_note );
        record.setValue( "0ZGR", p_group );

        try
          {
            setLastModified( dbldsEntry, "0ZMT" );

            // save
            dbldsEntry.saveToDB();
          }
        catch ( Throwable ex )
          {
            // A failed save aborts the whole call as an unchecked exception; blocks saved for
            // earlier device procedures stay saved and no order table is sent.
            throw new RuntimeException( Helper.throwable2String( ex ) );
          }
        // The row ID is read after saveToDB; if it is null the log entry is written without the
        // order's fields.
        String orderID = record.m_rowID.get( 0 );
        Properties others = new Properties();
        others.setProperty( "0LAC", "Create" );
        others.setProperty( "0LIN", "Block created" );

        // info from order
        if ( orderID != null )
          { SchedulerInterface.makeLogFieldsFromOrder( p_session, orderID, others ); }
        else { Helper.DEBUG( "CreateNewBlock", "getIDFieldVal=null!!!"); }
        SchedulerInterface.logIntoTable( p_session, others );
      }
    }
    
    return status;
  
  }


  /*
    log staff
  */
  /*
    maps the colids of a layout to the log colids they are logged into
  */
  static public Properties getColidsToLog( String layoutName )
    {
  
      // Maps a layout's colid to the log colid that receives it; an empty target means the field
      // is listed but not copied by fillLogFieldsWithSimpleData. An unknown layout gives an empty
      // mapping, so nothing is copied.
      Properties mapping = new Properties();
  
      if ( layoutName.equals( "schPatient" ) || layoutName.equals( "schPatient.CheckIn" ) )
        {

          mapping.setProperty( "0NAM", "0LLP" );
          mapping.setProperty( "0UPI", "0LPD" );
        }
  
      else if ( layoutName.equals( "schOrder" ) || layoutName.equals( "schOrder.CheckIn" ) ||
                layoutName.equals( "schOrder.CheckOut" ) || layoutName.equals( "schOrder.Cancel" ) )  
        {
          mapping.setProperty( "0ZST", "0LST" );
          mapping.setProperty( "0ZAN", "0LLA" );
          mapping.setProperty( "0ZYT", "0LSD" );
          // Times, reasons, patient, procedure and device procedure are handled explicitly by
          // makeLogFieldsFromOrder rather than through this mapping.
          mapping.setProperty( "0ZSS", "" );  
          mapping.setProperty( "0ZSE", "" );  
          mapping.setProperty( "0ZRF", "" );  
          mapping.setProperty( "0ZRO", "" );  
          mapping.setProperty( "0ZRC", "" );  
          mapping.setProperty( "0ZPI", "" );  
          mapping.setProperty( "0ZDP", "" );  
        mapping.setProperty( "0ZRI", "" );  
        }

      else if ( layoutName.equals( "schProcedure" ) )
        {

          mapping.setProperty( "0HTY", "0LMO" );
          mapping.setProperty( "0HBP", "0LBP" );
          mapping.setProperty( "0HNA", "0LDS" );
      
        }


      else if ( layoutName.equals( "schDevice" ) )
        {
          mapping.setProperty( "0DFA", "" );
      
        }
      else if ( layoutName.equals( "pacsStudyEdit" ) || layoutName.equals( "pacsStudy" ) )
        {
          mapping.setProperty( "PANM", "0LLP" );
          mapping.setProperty( "MODY", "0LMO" );
          // The study UID keeps its own colid in the log.
          mapping.setProperty( "SYUI", "SYUI" );
          mapping.setProperty( "PAID", "0LPD" );

          mapping.setProperty( "SYDT", "0LSD" );
          mapping.setProperty( "ACCN", "0LLA" );
          mapping.setProperty( "DSCR", "0LDS" );
          mapping.setProperty( "BDYP", "0LBP" );


          mapping.setProperty( "SCHD", "0LSS" );
          mapping.setProperty( "SCSD", "0LSE" );
          mapping.setProperty( "REAS", "0LRE" );

        }
      
      return mapping;
    }
  
  static public void fillLogFieldsWithSimpleData( DBLayoutDataSource p_dbLayoutDataSource, 
                                                  String p_tableName, 
                                                  String p_layoutName,
                                                  Properties p_others /* to be filled */ )
    {
      
      // Only non-empty targets still unset in p_others are filled, so the first writer wins:
      // makeLogFieldsFromOrder fills order fields before patient or procedure fields, and values
      // the caller set beforehand are never overwritten. A null value leaves the target unset.
      Properties mapping = SchedulerInterface.getColidsToLog( p_layoutName );

      Enumeration mappingKeys = mapping.keys();
      while ( mappingKeys.hasMoreElements() )
        {
          String from = ( String )( mappingKeys.nextElement() );
          String to = mapping.getProperty( from );

          // only mapped fields that are not filled yet
          if ( ( to != null ) && !"".equals( to ) && ( p_others.getProperty( to ) == null ) )
            {
              String value = p_dbLayoutDataSource.getValue( new FieldPointer( p_tableName, from ) );

              if ( value != null )
                { p_others.setProperty( to, value ); }
            }
        }
    }


  /*
     fills the log fields from an order,
     also from its patient, procedure, facility and device
  */
  static public void makeLogFieldsFromOrder( IMSession p_session,
                                             String p_orderID,
                                             Properties p_others /* to be filled */)
    {
      // Short forms pass null for what they lack, so the order is loaded by ID and, without a
      // reason, one is read from the order's own fields.
      makeLogFieldsFromOrder(p_session, p_orderID, p_others, null, null, null);
    }
  
  static public void makeLogFieldsFromOrder( IMSession p_session,
                                             String p_orderID,
                                             Properties p_others, /* to be filled */
                                             String p_reason,
                                             String p_state)
    {
    	// p_state, when given, replaces the 0LST value copied from the order's state.
    	makeLogFieldsFromOrder(p_session, p_orderID, p_others, null, p_reason, p_state);
    }

  static public void makeLogFieldsFromOrder( IMSession p_session,
                                             String p_orderID,                      
                                             Properties p_others, /* to be filled */
                                             DBLayoutDataSource p_dbLayoutDataSource)
    
    {
    	makeLogFieldsFromOrder(p_session, p_orderID, p_others, p_dbLayoutDataSource, null, null);
    }

  static public void makeLogFieldsFromOrder( IMSession p_session,
                                             String p_orderID,
                                             Properties p_others, /* to be filled */
                                             String p_reason)
    {
    	makeLogFieldsFromOrder(p_session, p_orderID, p_others, null, p_reason, null);
    }

  static public void makeLogFieldsFromOrder( IMSession p_session,
                                             String p_orderID,                      
                                             Properties p_others, /* to be filled */
                                             DBLayoutDataSource p_dbLayoutDataSource,
                                             String p_reason,
                                             String p_state)
    
    {
      String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
      String devproTable = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
      String devTable = IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );

      String idField = "0ZID";

      // When only a data source is given, the order ID is read from it.
      if ( p_orderID == null && p_dbLayoutDataSource != null )
        {
          p_orderID = p_dbLayoutDataSource.getValue( new FieldPointer( table, idField ) );
        }    
      
      DBLayoutDataSource dbLayoutDataSource;
      
      // Without a caller source the order is loaded by ID with joins to the device-procedure and
      // device tables, which the facility and device lookups below need.
      if ( p_dbLayoutDataSource == null )
        {
          dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, idField, p_orderID);
          
          dbLayoutDataSource.addJoinTable(table, devproTable, "0ZDP");
          dbLayoutDataSource.addJoinTable(devproTable, devTable, "0EDI");
        }  
      else  {  dbLayoutDataSource = p_dbLayoutDataSource;  }
      

      // IDs starting with 'new' belong to records not yet saved and are not logged.
      if ( ( p_orderID != null ) && !p_orderID.startsWith( "new" ) )
        { p_others.setProperty( "0LOI", p_orderID ); }

      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schOrder", p_others );

      String startTime = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZSS" ) );
      // '_' is the cleared time unScheduleOrder writes for -35 orders; it is treated as no time.
      if ( ( startTime != null ) && !"_".equals( startTime ) )
        { p_others.setProperty( "0LSS", startTime ); }
              
      String endTime = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZSE" ) );
      if ( ( endTime != null ) && !"_".equals( endTime ) )
        { p_others.setProperty( "0LSE", endTime ); }
      
      // Set after the simple fields, so an explicit state replaces the one copied from 0ZST.
      if (p_state != null)
    	  { p_others.setProperty( "0LST", p_state ); }
    	  
      // Without an explicit reason it depends on the action: Cancel reads 0ZRF, Create reads 0ZRO,
      // PassWarning gets none, and every other action reads 0ZRC.
      if( p_reason == null)
      {
          if ( "Cancel".equals( p_others.getProperty( "0LAC" ) ) ) 
              p_reason = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZRF" ) );
          else if ( "Create".equals( p_others.getProperty( "0LAC" ) ) ) 
              p_reason = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZRO" ) );
          // passed warnings get no reason
          else if ( !"PassWarning".equals( p_others.getProperty( "0LAC" ) ) ) 
              p_reason = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZRC" ) );
      }
      if( p_reason != null)
    	  p_others.setProperty( "0LRE", p_reason );


      // various selectors inside
      String patID = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZPI" ) );
      // The related helpers receive the caller's data source, possibly null, not the local one, so
      // with null each loads its own record by ID.
      if ( patID != null ) 
        { SchedulerInterface.makeLogFieldsFromPatient( p_session,patID, p_others, p_dbLayoutDataSource ); }
      
      String devproID = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZDP" ) );
      if ( devproID != null ) 
        { p_others.setProperty( "0LDP", devproID ); }     


      String procID = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZRI" ) );
      if ( procID != null ) 
        { SchedulerInterface.makeLogFieldsFromProcedure( p_session, procID, p_others, p_dbLayoutDataSource ); }

      // Facility and device are only logged when the order has a device procedure; the facility ID
      // comes through the device table joined above.
      if ( devproID != null )
        {
          String facID = dbLayoutDataSource.getValue( new FieldPointer( devTable, "0DFA" ) );
          if ( facID != null ) 
            { SchedulerInterface.makeLogFieldsFromFacility( p_session, facID, p_others, p_dbLayoutDataSource ); }


          String devID = dbLayoutDataSource.getValue( new FieldPointer( devproTable, "0EDI" ) );
          if ( devID != null ) 
            { SchedulerInterface.makeLogFieldsFromDevice( p_session, devID, p_others, p_dbLayoutDataSource ); }

        }
      
      // Each helper called above overwrites 0LTA with its own level, so it is set back to Order
      // last; logIntoTable uses this level to decide on callbacks.
      p_others.setProperty( "0LTA", "Order" );


    }

  // loggers for occuring selectors
  static public void makeLogFieldsFromPatient( IMSession p_session,
                                               String p_patID,
                                               Properties p_others )
    {
      makeLogFieldsFromPatient( p_session, p_patID, p_others, null );
    }

  static public void makeLogFieldsFromPatient( IMSession p_session,
                                               String p_patID,                      
                                               Properties p_others, /* to be filled */
                                               DBLayoutDataSource p_dbLayoutDataSource)
    {

      String table = IMEnvBase.getEnv( "SCHEDULERPATIENTTBL" );

      String idField = "0PAI";
      
      // Callers passing a data source but no ID get the patient ID read from it.
      if ( p_patID == null && p_dbLayoutDataSource != null )
        {
          p_patID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0PAI" ) );
        }    
      
      DBLayoutDataSource dbLayoutDataSource;
      
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, idField, p_patID); }
      else  {  dbLayoutDataSource = p_dbLayoutDataSource;  }
      
      p_others.setProperty( "0LTA", "Patient" );
      
      if ( ( p_patID != null ) && !p_patID.startsWith( "new" ) )
        { p_others.setProperty( "0LPI", p_patID ); }

      // The schPatient mapping copies 0NAM and 0UPI into 0LLP and 0LPD unless those are already
      // set.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schPatient", p_others );
    }

  static public void makeLogFieldsFromFacility( IMSession p_session,
                                                String p_facID,
                                                Properties p_others )
    {
      makeLogFieldsFromFacility( p_session, p_facID, p_others, null );
    }
  

  static public void makeLogFieldsFromFacility( IMSession p_session,
                                                String p_facID,                      
                                                Properties p_others, /* to be filled */
                                                DBLayoutDataSource p_dbLayoutDataSource)


    { 

      String table = IMEnvBase.getEnv( "SCHEDULERFACILITYTBL" );

      // The level is set here, before the facility fields; makeLogFieldsFromDevice and
      // makeLogFieldsFromOrder set their own level again after calling this.
      p_others.setProperty( "0LTA", "Facility" );
      
      if ( p_facID == null && p_dbLayoutDataSource != null )
        {
          p_facID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0FID" ) );
        }    
      
      // The 'new' prefix marks unsaved records, whose IDs are not logged; every makeLogFieldsFrom
      // helper follows the same rule.
      if ( ( p_facID != null ) && !p_facID.startsWith( "new" ) )
        { p_others.setProperty( "0LFA", p_facID ); }
      
      DBLayoutDataSource dbLayoutDataSource;
      
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "0FID", p_facID); } 
      else { dbLayoutDataSource = p_dbLayoutDataSource; }

      // getColidsToLog has no entry for schFacility, so this adds nothing beyond the level and ID.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schFacility", p_others );
    }
  


  static public void makeLogFieldsFromProcedure( IMSession p_session,
                                                 String p_procID,
                                                 Properties p_others )
    {
      makeLogFieldsFromProcedure(p_session, p_procID, p_others, null);
    }
  

  static public void makeLogFieldsFromProcedure( IMSession p_session,
                                                 String p_procID,                      
                                                 Properties p_others, /* to be filled */
                                                 DBLayoutDataSource p_dbLayoutDataSource)


    { 
      
      String table = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
      
      if ( p_procID == null && p_dbLayoutDataSource != null )
        {
          p_procID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0HID" ) );
        }    
      
      DBLayoutDataSource dbLayoutDataSource;
      
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "0HID", p_procID); } 
      else { dbLayoutDataSource = p_dbLayoutDataSource; }
      
      p_others.setProperty( "0LTA", "Procedure" );
      
      if ( ( p_procID != null ) && !p_procID.startsWith( "new" ) )
        { p_others.setProperty( "0LEI", p_procID ); }
      

      // The schProcedure mapping copies 0HTY, 0HBP and 0HNA into 0LMO, 0LBP and 0LDS.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schProcedure", p_others );
    }


  static public void makeLogFieldsFromInsurer( IMSession p_session,
                                               String p_insID,
                                               Properties p_others )
    {
      makeLogFieldsFromInsurer(p_session, p_insID, p_others, null);
    }
  

  static public void makeLogFieldsFromInsurer( IMSession p_session,
                                               String p_insID,                      
                                               Properties p_others, /* to be filled */
                                               DBLayoutDataSource p_dbLayoutDataSource)


    { 
      
      String table = IMEnvBase.getEnv( "SCHEDULERINSURERTBL" );
      p_others.setProperty( "0LTA", "Insurance Provider" );
      
      if ( p_insID == null && p_dbLayoutDataSource != null )
        {
          p_insID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0IID" ) );
        }    
      
      if ( ( p_insID != null ) && !p_insID.startsWith( "new" ) )
        { p_others.setProperty( "0LII", p_insID ); }
      
      DBLayoutDataSource dbLayoutDataSource;
      
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "0IID", p_insID); } 
      else { dbLayoutDataSource = p_dbLayoutDataSource; }

      // getColidsToLog has no entry for schInsurer, so only the level and ID end up in the log.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schInsurer", p_others );
    }


  static public void makeLogFieldsFromICD9( IMSession p_session,
                                           String p_icd9ID,
                                           Properties p_others )
    {
      makeLogFieldsFromICD9(p_session, p_icd9ID, p_others, null);
    }
  

  static public void makeLogFieldsFromICD9( IMSession p_session,
                                           String p_icd9ID,                      
                                           Properties p_others, /* to be filled */
                                           DBLayoutDataSource p_dbLayoutDataSource)


    { 

      String table = IMEnvBase.getEnv( "SCHEDULERICD9TBL" );
      p_others.setProperty( "0LTA", "ICD9 Code" );

      if ( p_icd9ID == null && p_dbLayoutDataSource != null )
        {
          p_icd9ID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "09ID" ) );
        }   


      if ( ( p_icd9ID != null ) && !p_icd9ID.startsWith( "new" ) )
        { p_others.setProperty( "0L9I", p_icd9ID ); }
      
      DBLayoutDataSource dbLayoutDataSource;
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "09ID", p_icd9ID); } 
        else { dbLayoutDataSource = p_dbLayoutDataSource; }     

      // getColidsToLog has no entry for schICD9, so only the level and ID end up in the log.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schICD9", p_others );
    }


  static public void makeLogFieldsFromReferrer( IMSession p_session,
                                                String p_refID,
                                                Properties p_others )
    {
      makeLogFieldsFromReferrer(p_session, p_refID, p_others, null);
    }
  

  static public void makeLogFieldsFromReferrer( IMSession p_session,
                                                String p_refID,                      
                                                Properties p_others, /* to be filled */
                                                DBLayoutDataSource p_dbLayoutDataSource)


    { 


      String table = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
      p_others.setProperty( "0LTA", "Referring Physician" );

      if ( p_refID == null && p_dbLayoutDataSource != null )
        {
          p_refID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0XID" ) );
        }   

      if ( ( p_refID != null ) && !p_refID.startsWith( "new" ) )
        { p_others.setProperty( "0LRI", p_refID ); }
      
      DBLayoutDataSource dbLayoutDataSource;
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "0XID", p_refID); } 
        else { dbLayoutDataSource = p_dbLayoutDataSource; }     

      // getColidsToLog has no entry for schReferrer, so only the level and ID end up in the log.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schReferrer", p_others );
    }
  

  static public void makeLogFieldsFromDevice( IMSession p_session,
                                              String p_devID,
                                              Properties p_others )
    {
      makeLogFieldsFromDevice(p_session, p_devID, p_others, null);
    }
  

  static public void makeLogFieldsFromDevice( IMSession p_session,
                                              String p_devID,                      
                                              Properties p_others, /* to be filled */
                                              DBLayoutDataSource p_dbLayoutDataSource)


    { 

      String table = IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );

      if ( p_devID == null && p_dbLayoutDataSource != null )
        {
          p_devID = p_dbLayoutDataSource.getValue( new FieldPointer( table, "0DID" ) );
        }    

      DBLayoutDataSource dbLayoutDataSource;
      
      if ( p_dbLayoutDataSource == null )
        { dbLayoutDataSource = new DBLayoutDataSource( p_session, null, table, "0DID", p_devID); } 
      else { dbLayoutDataSource = p_dbLayoutDataSource; }

      
      if ( ( p_devID != null ) && !p_devID.startsWith( "new" ) )
        { p_others.setProperty( "0LDI", p_devID ); }

      // schDevice maps only 0DFA, with an empty target, so nothing is copied here; the facility is
      // logged through the call below instead.
      fillLogFieldsWithSimpleData( dbLayoutDataSource, table, "schDevice", p_others );
      
      // The facility ID comes from this method's own source, but the facility helper gets the
      // caller's source, which may be null.
      String facID = dbLayoutDataSource.getValue( new FieldPointer( table, "0DFA" ) );
      if ( facID != null ) 
        { SchedulerInterface.makeLogFieldsFromFacility( p_session, facID, p_others, p_dbLayoutDataSource ); }
      
      // Set after the facility helper, which sets its own level, so the Device level is what
      // remains.
      p_others.setProperty( "0LTA", "Device" );
    }



  // log procedure for inserted get layout
  static public void makeLogFieldsForLayout( IMSession session,
                                             String layoutName,
                                             String logID,
                                             Properties others /* to be filled */,
                                             DBLayoutDataSource dbLayoutDataSource)
    {
      // Dispatches on the layout name; names not listed add nothing here, and PACS study, order or
      // report layouts additionally get fields from OperLogEntry, so a layout can be handled by
      // both parts.
      if ( layoutName.equals( "schPatient" ) || layoutName.equals( "schPatient.CheckIn" ) )
        {
          SchedulerInterface.makeLogFieldsFromPatient( session, logID, others, dbLayoutDataSource );
        }
  
      else if ( layoutName.equals( "schOrder" ) || layoutName.equals( "schOrder.CheckIn" ) 
                || layoutName.equals( "schOrder.CheckOut" )|| layoutName.equals( "schOrder.Cancel" ) ) 
        {
            SchedulerInterface.makeLogFieldsFromOrder( session, logID, others, dbLayoutDataSource );
  
        }

      else if ( layoutName.equals( "schFacility" ) )
        {
          SchedulerInterface.makeLogFieldsFromFacility( session, logID, others, dbLayoutDataSource );
        }

      else if ( layoutName.equals( "schDevice" ) )
        {
          SchedulerInterface.makeLogFieldsFromDevice( session, logID, others, dbLayoutDataSource );
        }
      else if( layoutName.equals( "schProcedure" ) )
        {
          SchedulerInterface.makeLogFieldsFromProcedure( session, logID, others, dbLayoutDataSource );
        }
      else if( layoutName.equals( "schInsurer" ) )
        {
          SchedulerInterface.makeLogFieldsFromInsurer( session, logID, others, dbLayoutDataSource );
        }
      else if( layoutName.equals( "schICD9" ) )
        {
          SchedulerInterface.makeLogFieldsFromICD9( session, logID, others, dbLayoutDataSource );
        }
      else if( layoutName.equals( "schReferrer" ) )
        {
          SchedulerInterface.makeLogFieldsFromReferrer( session, logID, others, dbLayoutDataSource );
        }

      if( LayoutDescriptor.isLayoutTypePACSStudyOrderOrReportType( layoutName ) )
        {
          OperLogEntry.makeLogFieldsFromStudyOrPACSOrder( session, logID, others, dbLayoutDataSource );
        }
    }
    
  /*
    writes a log record and starts the callbacks
    registered for its action
  */
  static public void logIntoTable( IMSession session,
                                   Properties others )
    { 
      String table = IMEnvBase.getEnv( "SCHEDULERLOGTBL" );

      // A fresh schLog layout source with no ID; applyFormData below writes the collected columns
      // into it as one log row.
      DBLayoutDataSource log = new DBLayoutDataSource( session, null, table, "0LID", null, "schLog");
          
      Map<String[], String[]> ht = new HashMap<String[], String[]>();
          
      // Every property is copied SQL-encoded under the log table with an empty row ID; null values
      // are skipped.
      Enumeration othersKeys = others.propertyNames();
      while ( othersKeys.hasMoreElements() )
        {
          String colid = ( String )( othersKeys.nextElement() );
          String val = others.getProperty( colid );
          if( val!= null )  
            SchedulerInterface.setColumn( ht, table, "", colid, Helper.sqlEncode( val ) );
        }
          
      
      // Event time, user, type and the local location are filled in here, user and type only when
      // the caller did not set them. A null session stands for an entry with no user and is logged
      // as PACS, as orderChangeState and orderDelete do.
      SchedulerInterface.setColumn( ht, table, "", "0LED", Helper.calcDayTimeStr( new GregorianCalendar() ) );
      if ( others.getProperty( "0LUI" ) == null ) 
        {
          if (session != null)
              { SchedulerInterface.setColumn( ht, table, "", "0LUI", session.getProfileUser() ); }
          else { SchedulerInterface.setColumn( ht, table, "", "0LUI", "PACS" ); } /* log created without User Info (Id) e.g. received from PACS */
        }
      if ( others.getProperty( "0LTY" ) == null ) 
         { SchedulerInterface.setColumn( ht, table, "", "0LTY", "INFO" ); }

      String selfLocation = DotcomConfig.selfId();
      if( selfLocation != null )
         { SchedulerInterface.setColumn( ht, table, "", "0LLS", selfLocation ); }

      log.applyFormData( ht );


      //
      // now generate the callbacks
      //

      String level = others.getProperty("0LTA");
      String action = others.getProperty("0LAC");

      Helper.DEBUG( "callback: level:" + level + " action:" + action ); 

      // Entries without an action never start callbacks; the log row is already written at this
      // point.
      if ( action == null )
          { return; }

      // Callbacks run only for entries with a level that is set and is not ADMIN, OTHER or
      // TIMESTAMP, such as the Order, Patient or Device levels the makeLogFields helpers set.
      if (! (level == null || OperLogEntry.LEVEL.ADMIN.equals( level ) ||
            OperLogEntry.LEVEL.OTHER.equals( level ) ||
            OperLogEntry.LEVEL.TIMESTAMP.equals( level ) ) )
      {

        // get any interested parties for this action
        try
          {
            // Names of active callbacks registered for this action, from the callback registry
            // joined with the callback URL table.
            String sql = "select CBNAME from " + IMEnvBase.getEnv( "CALLBACKREGISTRYTBL") + " natural left join "
               + IMEnvBase.getEnv( "CALLBACKURLTBL") +  " where LOGACTION='" + Helper.sqlEncode( action ) + "' AND ACTIVE='yes'";


              Helper.DEBUG( "callback: query:" + sql ); 


            try ( java.sql.PreparedStatement urlStmt = IMEnv.getDB().prepareStatement( sql );
                  java.sql.ResultSet urlRS = urlStmt.executeQuery() )
            {
            while (  urlRS.next() )
              {
                String cbname = urlRS.getString( "CBNAME" );


                // One task file per registered callback, each running the CallbackTask class with
                // the callback name in quotes.
                String cmd = Helper.convertPathForJavaTask( IMEnvBase.getEnv( "CASES_HOME" ) ) 
                  + ".CallbackTask -c \"" + cbname + "\"";

                CreateTaskFile.createTaskFileNative( "CALLBACK_HOOK", cmd, "class" );      

                Helper.DEBUG( "callback: " + cbname + " command:" + cmd );

              }
            }
          }
        catch ( SQLException e )
          {
            // A failed lookup only skips the callbacks; the log entry stays.
            Helper.ERRORLOG( "Exception:" + Helper.throwable2String( e ) );
          }

        return;
      }

    }

  /*
    puts the reason into the form data map of an order
  */
  public static void appendReason( DBLayoutDataSource p_dbLayoutDataSource, 
                                   Map<String[], String[]> p_ht,
                                   String p_reason,
                                   String p_rowID )
  {
    // Puts p_reason into 0ZRC of the given order row in the form data map; the caller applies the
    // map.
    SchedulerInterface.setColumn( p_ht, IMEnvBase.getEnv( "SCHEDULERORDERTBL" ), p_rowID, "0ZRC", p_reason );
  }

  //join all in DBLDS
  static public void joinAll( DBLayoutDataSource dbLayoutDataSource )
  { 
    // Join graph rooted at the order table: patient, device procedure, procedure, order-referrer
    // link, order-insurer link and ICD9 hang off the order; the device off the device procedure,
    // the facility off the device, the referrer off its link, insurers through the patient-insurer
    // link, and the inter table off the procedure.
    String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
    String patientTable = IMEnvBase.getEnv( "SCHEDULERPATIENTTBL" );
    String devproTable = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
    String devTable = IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );
    String procedureTable = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
    String facilityTable = IMEnvBase.getEnv( "SCHEDULERFACILITYTBL" );
    String orderRefJTable = IMEnvBase.getEnv( "SCHEDULERORDERREFERRERTBL" );
    String refTable = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
    String patientInsJTable = IMEnvBase.getEnv( "SCHEDULERPATIENTINSURERTBL" );
    String insTable = IMEnvBase.getEnv( "SCHEDULERINSURERTBL" );
    String orderInsJTable = IMEnvBase.getEnv( "SCHEDULERORDERINSURERTBL" );
    String interTable = IMEnvBase.getEnv( "SCHEDULERINTERTBL" );
    String icd9Table = IMEnvBase.getEnv( "SCHEDULERICD9TBL" );


    dbLayoutDataSource.addJoinTable(table, patientTable,"0PAI");
    dbLayoutDataSource.addJoinTable(table, devproTable,"0EID");
    dbLayoutDataSource.addJoinTable(devproTable, devTable,"0DID");
    dbLayoutDataSource.addJoinTable(table, procedureTable,"0HID");
    dbLayoutDataSource.addJoinTable(devTable, facilityTable,"0FID");
    dbLayoutDataSource.addJoinTable(table, orderRefJTable,"0YID");
    dbLayoutDataSource.addJoinTable(orderRefJTable, refTable,"0XID");
    dbLayoutDataSource.addJoinTable(table, orderInsJTable,"0QID");
    dbLayoutDataSource.addJoinTable(patientTable, patientInsJTable,"0BID");
    dbLayoutDataSource.addJoinTable(patientInsJTable, insTable,"0IID");
    dbLayoutDataSource.addJoinTable(procedureTable, interTable,"0RID");
    dbLayoutDataSource.addJoinTable(table, icd9Table, "09ID");
  }


  /*
    changes the state (and other given fields) of an order on request of PACS,
    logs the change
  */
  public static boolean orderChangeState( String p_orderID, Properties p_fields )
  {
    // Without an order ID nothing is done and false is returned.
    if ( p_orderID == null )
      { return false; }

    try
      {
        boolean updated = false;
        // Two statements because rows are read from one while updates run on the other; executing
        // on the statement that produced an open ResultSet would close it.
        Statement stmt = IMEnv.getDB().createStatement();
        Statement smt = IMEnv.getDB().createStatement();

        String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
        String dbID = IMBaseFieldManager.staticGetDbName( "0ZID" );
        String dbState = IMBaseFieldManager.staticGetDbName( "0ZST" );
        String dbCheckState = IMBaseFieldManager.staticGetDbName( "0ZCS" );
        String newState = p_fields.getProperty( "0ZST" );

        ResultSet result = stmt.executeQuery( "select * from " + table + " where " + dbID + " = '"
                                              + Helper.sqlEncode( p_orderID ) + "'" );

        while ( result.next() )
          {
            Properties others = new Properties();
            // The request as received is logged first with the requested state; an override below
            // adds a second entry.
            others.setProperty( "0LAC", "PACSStateChange" );
            others.setProperty( "0LIN", IMTypeos.getDisplayedValue( newState ) );
            makeLogFieldsFromOrder( null, p_orderID, others, null, newState );
            logIntoTable( null, others );

            // Only for requested states -20, -5 and 0, and only when both the current state and
            // the 0ZCS check state are set: an order whose check state is '5' keeps its current
            // state on -20 and becomes '5' on -5 or 0. For example 0 requested on an order with
            // 0ZCS '5' writes 5 and logs PACSStateChange, then PACSStateChangeOverride.
            if ( "-20".equals( newState ) || "-5".equals( newState ) || "0".equals( newState ) )
              {
                String currentState = result.getString( dbState );
                String checkState = result.getString( dbCheckState );

                if ( currentState != null && checkState != null )
                  {
                    // a checked out order keeps its state
                    if ( newState.equals( "-20" ) )
                      {
                        if ( checkState.equals( "5" ) )
                          {
                            newState = currentState;
                            others.setProperty( "0LAC", "PACSStateChangeOverride" );
                            others.setProperty( "0LIN", IMTypeos.getDisplayedValue( newState ) );
                            makeLogFieldsFromOrder( null, p_orderID, others, null, newState );
                            logIntoTable( null, others );
                          }
                      }
                    else if ( checkState.equals( "5" ) )
                      {
                        newState = "5";
                        others.setProperty( "0LAC", "PACSStateChangeOverride" );
                        others.setProperty( "0LIN", IMTypeos.getDisplayedValue( newState ) );
                        makeLogFieldsFromOrder( null, p_orderID, others, null, newState );
                        logIntoTable( null, others );
                      }
                  }
              }

            String sqlUpdate = "update " + table + " set ";
            String setPart = "";

            // The modification time is added to the caller's own p_fields when absent.
            if ( p_fields.getProperty( "0ZMT" ) == null )
              { p_fields.setProperty( "0ZMT", Helper.calcDayTimeStr( new GregorianCalendar() ) ); }

            Enumeration fieldKeys = p_fields.keys();
            while ( fieldKeys.hasMoreElements() )
              {
                String colid = ( String )( fieldKeys.nextElement() );
                String val = p_fields.getProperty( colid );
                Helper.DEBUG( "PACSSTATECHANGE colid:" + colid + " ,value:" + val );

                // The state column takes newState, which may have been overridden above, instead
                // of the requested value.
                if ( "0ZST".equals( colid ) )
                  { val = newState; }

                // Each fragment from createSQLUpdateCommandFromColid begins with one separator
                // character, which is cut from the joined list below.
                if ( val != null )
                  { setPart = setPart + IMType.createSQLUpdateCommandFromColid( colid, val ); }
              }

            // With no non-null values nothing is updated; updated becomes true once any update
            // changes a row.
            if ( setPart.length() > 0 )
              {
                // drop the leading separator
                String setList = setPart.substring( 1 );
                String sql = sqlUpdate + setList + " where " + dbID + " = '" + Helper.sqlEncode( p_orderID ) + "'";
                Helper.DEBUG( "PACSSTATECHANGE update:" + sql );

                if ( smt.executeUpdate( sql ) > 0 )
                  { updated = true; }
              }
          }

        stmt.close();
        smt.close();
        return updated;
      }
    catch ( Throwable t )
      {
        // Any failure, SQL or other, reaches the caller as an unchecked RuntimeException carrying
        // the stack trace text.
        throw new RuntimeException( Helper.throwable2String( t ) );
      }
  }

  /*
    soft deletes an order on request of PACS
  */
  public static boolean orderDelete( String p_orderID )
  {
    // Without an order ID nothing is done and false is returned.
    if ( p_orderID == null )
      { return false; }

    try
      {
        boolean deleted = false;
        Statement stmt = IMEnv.getDB().createStatement();
        Statement smt = IMEnv.getDB().createStatement();

        String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
        String dbID = IMBaseFieldManager.staticGetDbName( "0ZID" );

        ResultSet result = stmt.executeQuery( "select * from " + table + " where " + dbID + " = '"
                                              + Helper.sqlEncode( p_orderID ) + "'" );
        // Soft delete: the row stays and its table-name-plus-_D column is set to 'yes', the flag
        // getNoDeletedWhereClause filters on.
        String dbTABLEDEL = table + "_D";

        while ( result.next() )
          {
            Properties others = new Properties();
            others.setProperty( "0LAC", "PACSDelete" );
            // Logged before the flag is set, once per matching row.
            makeLogFieldsFromOrder( null, p_orderID, others );
            logIntoTable( null, others );

            if ( smt.executeUpdate( "update " + table + " set " + dbTABLEDEL + "='yes' where " + dbID + " = '"
                                    + Helper.sqlEncode( p_orderID ) + "'" ) > 0 )
              { deleted = true; }
          }

        stmt.close();
        smt.close();
        return deleted;
      }
    catch ( Throwable t )
      {
        throw new RuntimeException( Helper.throwable2String( t ) );
      }
  }

  /*
    returns the IDs of the not deleted orders with the given accession number,
    optionally sends them to PACS as new orders
  */
  public static List<String> getExistingOrders( String p_accessionNumber, IMSession p_session, boolean p_sendToPacs )
  {
    // A null or blank accession number returns null, not an empty list, so callers must test for
    // null.
    if ( p_accessionNumber != null && !"".equals( p_accessionNumber.trim() ) )
      {
        try
          {
            List<String> orders = new ArrayList<String>();
            Statement stmt = IMEnv.getDB().createStatement();

            String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
            String dbAN = IMBaseFieldManager.staticGetDbName( "0ZAN" );
            String dbID = IMBaseFieldManager.staticGetDbName( "0ZID" );
            String dbDL = IMBaseFieldManager.staticGetDbName( "0ZDL" );

            // Only rows whose 0ZDL column is 'no' are returned.
            ResultSet result = stmt.executeQuery( "select * from " + table + " where " + dbAN + " = '"
                                                  + Helper.sqlEncode( p_accessionNumber ) + "' AND " + dbDL + " = 'no'" );

            while ( result.next() )
              {
                String orderID = result.getString( dbID );
                if ( orderID != null )
                  {
                    // Each order found is sent as type 1 in study mode, which makes
                    // sendOrderMessageToPacs call createOrderForStudy.
                    if ( p_sendToPacs )
                      { sendOrderMessageToPacs( 1, orderID, p_session, null, true ); }
                    orders.add( orderID );
                  }
              }

            stmt.close();
            return orders;
          }
        catch ( Throwable t )
          {
            throw new RuntimeException( Helper.throwable2String( t ) );
          }
      }

    return null;
  }

  /*
    returns all values of a field separated by ';'
  */
  public static String getAllValues( DBLayoutDataSource dbLayoutDataSource, String p_table, String p_colid )
  {
    // Joins the non-null values with ';', e.g. a, null, b gives 'a;b'; no values give an empty
    // string.
    String ret = "";
    String[] values = dbLayoutDataSource.getAllValues( new FieldPointer( p_table, p_colid ) );

    for ( int i = 0; i < values.length; i++ )
      {
        String val = values[i];
        if ( val != null )
          {
            if ( !"".equals( ret ) )
              { ret = ret + ";"; }
            ret = ret + val;
          }
      }

    return ret;
  }

  public static void sendOrderMessageToPacs( int p_type, String p_orderID, IMSession p_session )
  {
    // Short forms default to the accession stored on the order and to importOrder rather than
    // study mode.
    sendOrderMessageToPacs( p_type, p_orderID, p_session, null, false );
  }

  public static void sendOrderMessageToPacs( int p_type, String p_orderID, IMSession p_session, String p_accession )
  {
    sendOrderMessageToPacs( p_type, p_orderID, p_session, p_accession, false );
  }

  /*
    sends an order to PACS, one message for each procedure;
    p_type 1 creates, 2 updates, 3 removes the order
  */
  public static void sendOrderMessageToPacs( int p_type, String p_orderID, IMSession p_session,
                                             String p_accession, boolean p_forStudy )
  {
    // props collects the message for OrderImport; it is reused for every procedure message, so a
    // key set for one procedure stays in the next message unless overwritten.
    Properties props = new Properties();
    DBLayoutDataSource dbLayoutDataSource =
      new DBLayoutDataSource( p_session, null, IMEnvBase.getEnv( "SCHEDULERORDERTBL" ), "0ZID", p_orderID );
    // All joins from joinAll plus procedure to combined procedures through 0CID, so one source
    // reads order, patient, referrer, device, facility, ICD9 and combined procedure fields.
    joinAll( dbLayoutDataSource );

    String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
    String patientTable = IMEnvBase.getEnv( "SCHEDULERPATIENTTBL" );
    String refTable = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
    String devTable = IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );
    String procedureTable = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
    String combProcTable = IMEnvBase.getEnv( "SCHEDULERCOMBPROCTBL" );
    String facilityTable = IMEnvBase.getEnv( "SCHEDULERFACILITYTBL" );
    String icd9Table = IMEnvBase.getEnv( "SCHEDULERICD9TBL" );

    dbLayoutDataSource.addJoinTable( procedureTable, combProcTable, "0CID" );

    if ( p_accession == null )
      { p_accession = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZAN" ) ); }
    if ( p_accession != null )
      { props.setProperty( "ACCN", p_accession ); }

    props.setProperty( "SONR", p_orderID );

    // State -35 forces a removal (type 3) whatever the caller asked and sends no STAT; state 5 is
    // sent as -5; other states go as they are; a null state sends no STAT and keeps the type.
    String state = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZST" ) );
    if ( state != null )
      {
        String pacsState = null;
        if ( state.equals( "-35" ) )
          { p_type = 3; }
        else if ( state.equals( "5" ) )
          { pacsState = "-5"; }
        else
          { pacsState = state; }

        if ( pacsState != null )
          {
            props.setProperty( "STAT", pacsState );
            Helper.DEBUG( "sendOrderMessageToPacs", "PACS status:" + pacsState );
          }
      }

    try
      {
        // Removals carry only the accession, order ID, state and procedure index: one message per
        // combined procedure with PRID and SPSI set to 0, 1 and so on, or a single message with
        // index 0 when there are none.
        if ( p_type == 3 )
          {
            String[] procedures = dbLayoutDataSource.getAllValues( new FieldPointer( combProcTable, "0CPC" ) );
            if ( procedures.length > 0 )
              {
                for ( int i = 0; i < procedures.length; i++ )
                  {
                    props.setProperty( "PRID", "" + i );
                    props.setProperty( "SPSI", "" + i );
                    Helper.DEBUG( "sendOrderMessageToPacs", "importOrder called, PRID:" + i );
                    if ( !OrderImport.importOrder( p_type, props, p_session.getProfileUser(), "SCHEDULER" ) )
                      { Helper.DEBUG( "sendOrderMessageToPacs", "importOrder returns BAD!" ); }
                  }
              }
            else
              {
                props.setProperty( "PRID", "0" );
                props.setProperty( "SPSI", "0" );
                if ( !OrderImport.importOrder( p_type, props, p_session.getProfileUser(), "SCHEDULER" ) )
                  { Helper.DEBUG( "sendOrderMessageToPacs", "importOrder returns BAD!" ); }
              }
          }
        else
          {
            // patient
            String val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0UPI" ) );
            // Patient fields are copied only when present, so absent ones are simply missing from
            // the message.
            if ( val != null ) { props.setProperty( "PAID", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0NAM" ) );
            if ( val != null ) { props.setProperty( "PANM", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0BDT" ) );
            if ( val != null ) { props.setProperty( "PDOB", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0SEX" ) );
            if ( val != null ) { props.setProperty( "PSEX", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0PAD" ) );
            if ( val != null ) { props.setProperty( "PADD", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( patientTable, "0PHO" ) );
            if ( val != null ) { props.setProperty( "PAPH", val ); }

            // flags of the order set to yes
            String alerts = "";
            // Order flags, and below patient allergies, set to 'yes' are sent by their UI names
            // joined by a single backslash; a flag without a UI name is skipped. Two such flags
            // named A and B give 'A\B', and with none the key is not set.
            String[] alertColids = { "0ZPA", "0ZME", "0ZHC", "0ZHB", "0ZWM", "0ZPS", "0ZCL", "0ZDI", "0ZMM", "0ZPV",
                                     "0ZGL", "0ZAH", "0ZKP", "0ZIP", "0ZTB", "0ZGB", "0ZII" };
            for ( int i = 0; i < alertColids.length; i++ )
              {
                String colid = alertColids[i];
                if ( "yes".equals( dbLayoutDataSource.getValue( new FieldPointer( table, colid ) ) ) )
                  {
                    String uiName = IMBaseFieldManager.staticGetUiName( colid );
                    if ( uiName != null )
                      {
                        if ( !"".equals( alerts ) ) { alerts = alerts + "\\"; }
                        alerts = alerts + uiName;
                      }
                  }
              }
            if ( !"".equals( alerts ) )
              { props.setProperty( "PMAL", alerts ); }

            // allergies of the patient set to yes
            String allergies = "";
            String[] allergyColids = { "0AL1", "0AL2", "0AL3", "0AL4", "0AL5", "0AL6", "0AL7", "0AL8", "0AL9", "0AL0" };
            for ( int i = 0; i < allergyColids.length; i++ )
              {
                String colid = allergyColids[i];
                if ( "yes".equals( dbLayoutDataSource.getValue( new FieldPointer( patientTable, colid ) ) ) )
                  {
                    String uiName = IMBaseFieldManager.staticGetUiName( colid );
                    if ( uiName != null )
                      {
                        if ( !"".equals( allergies ) ) { allergies = allergies + "\\"; }
                        allergies = allergies + uiName;
                      }
                  }
              }
            if ( !"".equals( allergies ) )
              { props.setProperty( "PALL", allergies ); }

            // referrer
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XNA" ) );
            if ( val != null ) { props.setProperty( "PHRF", val ); }

            // Address parts are appended with fixed separators; street S, city C and zip Z give 'S
            // C Z'. RPAD is always set, to an empty string when no part exists.
            String address = "";
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XOA" ) );
            if ( val != null ) { address = address + val; }
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XO2" ) );
            if ( val != null ) { address = address + " , " + val; }
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XCI" ) );
            if ( val != null ) { address = address + " " + val; }
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XST" ) );
            if ( val != null ) { address = address + ", " + val; }
            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XZI" ) );
            if ( val != null ) { address = address + " " + val; }
            props.setProperty( "RPAD", address );

            val = dbLayoutDataSource.getValue( new FieldPointer( refTable, "0XOP" ) );
            if ( val != null ) { props.setProperty( "RPPH", val ); }

            val = dbLayoutDataSource.getValue( new FieldPointer( devTable, "0DAE" ) );
            if ( val != null ) { props.setProperty( "PSAE", val ); }

            val = dbLayoutDataSource.getValue( new FieldPointer( facilityTable, "0FNA" ) );
            if ( val != null ) { props.setProperty( "INSN", val ); }

            // order
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZSS" ) );
            if ( val != null ) { props.setProperty( "SCHD", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZSE" ) );
            if ( val != null ) { props.setProperty( "SCSD", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZWF" ) );
            if ( val != null ) { props.setProperty( "WFLG", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZLM" ) );
            if ( val != null ) { props.setProperty( "PLMD", val ); }

            // Taken from the order's 0ZPR flag: 'yes' gives 3, 'no' gives 1, anything else
            // including null gives 4.
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZPR" ) );
            if ( "yes".equals( val ) ) { props.setProperty( "PPRE", "3" ); }
            else if ( "no".equals( val ) ) { props.setProperty( "PPRE", "1" ); }
            else { props.setProperty( "PPRE", "4" ); }

            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZRO" ) );
            if ( val != null ) { props.setProperty( "REAS", val ); }
            val = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZPY" ) );
            if ( val != null ) { props.setProperty( "PRST", val ); }

            // The order's 0ZLA is appended to procedure names after ' - ' unless it is null or
            // '-'; name N with suffix L gives 'N - L'.
            String suffix = dbLayoutDataSource.getValue( new FieldPointer( table, "0ZLA" ) );
            String procedureName = dbLayoutDataSource.getValue( new FieldPointer( procedureTable, "0HNA" ) );
            if ( procedureName != null && suffix != null && !"-".equals( suffix ) )
              { procedureName = procedureName + " - " + suffix; }

            val = dbLayoutDataSource.getValue( new FieldPointer( icd9Table, "09CO" ) );
            if ( val != null ) { props.setProperty( "ICD9", val ); }

            // With combined procedures each gets its own message: MODA, CPT4 and DSCR come from
            // that procedure's record, PDSC is the order's main procedure name, and PRID and SPSI
            // carry the index.
            String[] procedures = dbLayoutDataSource.getAllValues( new FieldPointer( combProcTable, "0CPC" ) );
            if ( procedures.length > 0 )
              {
                for ( int i = 0; i < procedures.length; i++ )
                  {
                    String procID = procedures[i];
                    DBLayoutDataSource procSource =
                      new DBLayoutDataSource( p_session, null, procedureTable, "0HID", procID );

                    val = procSource.getValue( new FieldPointer( procedureTable, "0HTY" ) );
                    if ( val != null ) { props.setProperty( "MODA", val ); }
                    val = procSource.getValue( new FieldPointer( procedureTable, "0HCP" ) );
                    if ( val != null ) { props.setProperty( "CPT4", val ); }
                    val = procSource.getValue( new FieldPointer( procedureTable, "0HNA" ) );
                    if ( val != null )
                      {
                        if ( suffix != null && !"-".equals( suffix ) )
                          { val = val + " - " + suffix; }
                        props.setProperty( "DSCR", val );
                      }

                    if ( procedureName != null )
                      { props.setProperty( "PDSC", procedureName ); }

                    props.setProperty( "PRID", "" + i );
                    props.setProperty( "SPSI", "" + i );

                    // Study mode uses createOrderForStudy and ignores p_type; otherwise
                    // importOrder gets the type.
                    if ( p_forStudy )
                      {
                        Helper.DEBUG( "sendOrderMessageToPacs", "createOrderForStudy called, PRID:" + i );
                        if ( !OrderImport.createOrderForStudy( props, p_session.getProfileUser(), "SCHEDULER" ) )
                          { Helper.DEBUG( "sendOrderMessageToPacs", "createOrderForStudy returns BAD!" ); }
                      }
                    else
                      {
                        Helper.DEBUG( "sendOrderMessageToPacs", "importOrder called, PRID:" + i );
                        if ( !OrderImport.importOrder( p_type, props, p_session.getProfileUser(), "SCHEDULER" ) )
                          { Helper.DEBUG( "sendOrderMessageToPacs", "importOrder returns BAD!" ); }
                      }
                  }
              }
            else
              {
                // No combined procedures: one message with index 0, both descriptions set to the
                // order's own procedure name.
                props.setProperty( "PRID", "0" );
                props.setProperty( "SPSI", "0" );

                val = dbLayoutDataSource.getValue( new FieldPointer( procedureTable, "0HTY" ) );
                if ( val != null ) { props.setProperty( "MODA", val ); }
                val = dbLayoutDataSource.getValue( new FieldPointer( procedureTable, "0HCP" ) );
                if ( val != null ) { props.setProperty( "CPT4", val ); }

                if ( procedureName != null )
                  {
                    props.setProperty( "PDSC", procedureName );
                    props.setProperty( "DSCR", procedureName );
                  }

                if ( p_forStudy )
                  {
                    Helper.DEBUG( "sendOrderMessageToPacs", "createOrderForStudy called" );
                    if ( !OrderImport.createOrderForStudy( props, p_session.getProfileUser(), "SCHEDULER" ) )
                      { Helper.DEBUG( "sendOrderMessageToPacs", "createOrderForStudy returns BAD!" ); }
                  }
                else
                  {
                    Helper.DEBUG( "sendOrderMessageToPacs", "importOrder called" );
                    if ( !OrderImport.importOrder( p_type, props, p_session.getProfileUser(), "SCHEDULER" ) )
                      { Helper.DEBUG( "sendOrderMessageToPacs", "importOrder returns BAD!" ); }
                  }
              }
          }
      }
    catch ( IMException e )
      {
        // Only IMException is caught; an import returning false is only written to the debug log,
        // so callers are never told.
        Helper.DEBUG( "sendOrderMessageToPacs", "EXCEPTION in sendOrderMessageToPacs:" + Helper.throwable2String( e ) );
      }
  }

  /*
    admin version handling
  */
  public static void setNewAdminVersion()
  {
    // A new version is the current time string; any change makes checkAdminVersion reject clients
    // still sending the previous one.
    m_adminVersion = Helper.calcDayTimeStr( new GregorianCalendar() );
  }

  public static String getAdminVersion()
  {
    return m_adminVersion;
  }

  public static boolean checkAdminVersion( IMSession p_session )
    throws IOException
  {
    String clientVersion = p_session.request.getParameter( "adminVersion" );
    String adminVersion = getAdminVersion();

    // Exact string match; a missing client parameter is a mismatch. On mismatch the client is told
    // the version it needs and false is returned, so the caller must stop handling the request.
    if ( adminVersion.equals( clientVersion ) )
      { return true; }

    p_session.out.println( "#Result=ADMINVERSIONPROBLEM" );
    p_session.out.println( "#AdminVersionNeeded=" + adminVersion );
    return false;
  }

  public static void sendServerTime( IMSession p_session )
    throws IOException
  {
    // Server clock as a day-time string, the same format used for 0ZVE and the admin version.
    p_session.out.println( "#Servertime=" + Helper.calcDayTimeStr( new GregorianCalendar() ) );
  }

  /*
    sends the name, date and time formats
  */
  public static void sendFormats( IMSession p_session )
    throws IOException
  {
    // Each name format is a header line followed by one line per element of the array.
    p_session.out.println( "#Result=OK" );

    String[] listFormat = IMTypePN.getNameFormat( "ListNameFormat" );
    p_session.out.println( "#NameListFormat=" );
    for ( int i = 0; i < listFormat.length; i++ )
      { p_session.out.println( listFormat[i] ); }

    String[] commonFormat = IMTypePN.getNameFormat( "DefaultNameFormat" );
    p_session.out.println( "#NameCommonFormat=" );
    for ( int i = 0; i < commonFormat.length; i++ )
      { p_session.out.println( commonFormat[i] ); }

    p_session.out.println( "#DateFormat=" + IMTypeDA.getFormat() );
    p_session.out.println( "#TimeFormat=hh:mm" );
  }

  /*
    sends the saved lists of the user and of the user's group,
    and the selected list
  */
  public static void sendLists( IMSession p_session )
    throws IOException
  {
    String user = p_session.getProfileUser();
    // Filter directory type passed to getFilterDirectoryName for both the user and the group
    // lists.
    int filterType = 3;
    String selectedList = null;

    ListDescriptor listDescriptor = p_session.imRequest.getListDescriptor();
    Helper.DEBUG( "SendLists", "ld: " + listDescriptor );
    Helper.DEBUG( "SendLists", "request: " + p_session.imRequest );

    // Selected list naming: a saved list of another owner is 'owner/name', of the user 'name'; the
    // default state gives 'default', or user/default when the owner is someone else; any other
    // state gives a localized unnamed label between '--- ' and ' ---'.
    if ( listDescriptor != null )
      {
        String listOwner = listDescriptor.getListOwner();

        if ( listDescriptor.isStateSaved() )
          {
            String listName = listDescriptor.getListName();
            if ( listName != null && listOwner != null )
              {
                if ( !user.equals( listOwner ) ) { selectedList = listOwner + "/" + listName; }
                else { selectedList = listName; }
              }
          }
        else if ( listDescriptor.isStateDefault() )
          {
            Helper.DEBUG( "SendLists", "default state" );
            if ( listOwner != null && !user.equals( listOwner ) ) { selectedList = user + "/default"; }
            else { selectedList = "default"; }
          }
        else
          {
            Helper.DEBUG( "SendLists", "unnamed state" );
            selectedList = "--- " + LocalizedMessage.getSimpleMessage( "LISTSTOPCELL_UNNAMED" ) + " ---";
          }
      }

    p_session.out.print( "#Lists=" );

    UserListFileFilter userFilter = new UserListFileFilter();
    List<String> userLists = new ArrayList<String>();
    try
      {
        // File names lose their last four characters, e.g. 'week.ext' becomes 'week'. If the
        // directory cannot be listed the exception is caught before 'default' is added, so the
        // user part stays empty.
        String[] files = new File( IMType.getFilterDirectoryName( filterType, user ) ).list( userFilter );
        // list names without the file extension
        for ( int i = 0; i < files.length; i++ )
          { userLists.add( files[i].substring( 0, files[i].length() - 4 ) ); }
        userLists.add( "default" );
      }
    catch ( Throwable t )
      {
        Helper.DEBUG( "SendLists", "Exception(1): " + t.toString() );
      }

    GroupListFileFilter groupFilter = new GroupListFileFilter();
    List<String> groupLists = new ArrayList<String>();
    // The group comes from the user's row in the access table; group list entries are prefixed
    // with '#group/'.
    try ( PreparedStatement stmt = IMEnv.getDB().prepareStatement( "SELECT AGROUP FROM " + IMEnvBase.getEnv( "ACCESSTBL" )
                                                                   + " WHERE ID=?" ) )
      {
        stmt.setString( 1, user );
        ResultSet result = stmt.executeQuery();
        if ( result.next() )
          {
            String group = "#" + result.getString( "AGROUP" );
            String[] files = new File( IMType.getFilterDirectoryName( filterType, group ) ).list( groupFilter );
            for ( int i = 0; i < files.length; i++ )
              { groupLists.add( group + "/" + files[i].substring( 0, files[i].length() - 4 ) ); }
          }
      }
    catch ( Throwable t )
      {
        Helper.DEBUG( "SendLists", "Exception(2): " + t.toString() );
      }

    // A selected list found in neither part, such as an unnamed one, is added to the user part so
    // the client can show it.
    if ( selectedList != null && userLists != null && !userLists.contains( selectedList )
         && !groupLists.contains( selectedList ) )
      { userLists.add( selectedList ); }

    // Both parts are sorted case-insensitively and joined by tabs on one line; the tab between the
    // parts is written only when group lists exist.
    String[] sortedUserLists = Helper.sortCaseInSensitive( userLists.toArray( new String[0] ) );
    for ( int i = 0; i < sortedUserLists.length; i++ )
      {
        p_session.out.print( sortedUserLists[i] );
        if ( i != sortedUserLists.length - 1 )
          { p_session.out.print( "\t" ); }
      }

    String[] sortedGroupLists = Helper.sortCaseInSensitive( groupLists.toArray( new String[0] ) );
    if ( sortedGroupLists.length > 0 )
      { p_session.out.print( "\t" ); }
    for ( int i = 0; i < sortedGroupLists.length; i++ )
      {
        p_session.out.print( sortedGroupLists[i] );
        if ( i != sortedGroupLists.length - 1 )
          { p_session.out.print( "\t" ); }
      }
    p_session.out.print( "\n" );

    if ( selectedList != null )
      { p_session.out.println( "#ListSelected=" + selectedList ); }
  }

  /*
    set value into db
  */
  public static void setValueInDB( DBLayoutDataSource dbLayoutDataSource,
                                   String p_colid,
                                   String p_val )
  {

      // One-column form data for the row with an empty ID, applied to the source's own table for
      // p_colid.
      Map<String[], String[]> ht = new HashMap<String[], String[]>();
      SchedulerInterface.setColumn( ht,dbLayoutDataSource.getTableFor( p_colid ), "", p_colid,
         p_val );

      dbLayoutDataSource.applyFormData( ht );
  }


  /*
    creates the blocking procedure if it does not exist
  */
  public static void createBlockingProcedure()
  {
    java.sql.Statement stmt = null;
    java.sql.Statement smt = null;

    try
    {
      stmt = IMEnv.getDB().createStatement();
      smt = IMEnv.getDB().createStatement();

      String table = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
      String dbBLOCK = IMBaseFieldManager.staticGetDbName( "0HBL" );
      String dbNA = IMBaseFieldManager.staticGetDbName( "0HNA" );

      // One procedure named Blocking with 0HBL 'yes' is inserted only when none exists, so later
      // class loads find it and insert nothing.
      String sqlSelect = "select * from " +table+ " where " + dbBLOCK  + " = 'yes'";

      java.sql.ResultSet result = stmt.executeQuery ( sqlSelect );
      if ( !result.next() )
        {
          String sqlInsert = "insert into " +table+ " (" + dbBLOCK  + "," +
                                                    dbNA  + ") values('yes','Blocking')";

          smt.executeUpdate( sqlInsert );            
        }

      stmt.close();
      smt.close();
    }
    catch ( Throwable tr )
      {
        Helper.DEBUG("SchedulerInterface.createBlockingProcedure", Helper.toString( tr ) );

        // Rethrown as RuntimeException; in the static initializer this ends the setup before the
        // device-procedure steps run.
        throw new RuntimeException( Helper.throwable2String( tr ) ) ;
      }

  }

  /*
    adds a blocking device procedure record
    to every device that has none
  */
  public static void createBlockingDevProcRecordWhereNeeded()
  {
    // get Blocking procID,
    // for each deviceID, add record to devproc table with blocking procID if not already there

    java.sql.Statement stmt = null;
    java.sql.Statement smt = null;
    java.sql.Statement stmt2 = null;
    java.sql.Statement smt2 = null;

    try
    {
      // Four statements because three result sets are open at once while inserts run; reusing one
      // statement would close the outer result set.
      stmt = IMEnv.getDB().createStatement();
      smt = IMEnv.getDB().createStatement();
      stmt2 = IMEnv.getDB().createStatement();
      smt2 = IMEnv.getDB().createStatement();

      String table = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
      String dbBLOCK = IMBaseFieldManager.staticGetDbName( "0HBL" );
      String dbID = IMBaseFieldManager.staticGetDbName( "0HID" );
      String dbDID = IMBaseFieldManager.staticGetDbName( "0DID" );
      String sqlSelect = "select * from " +table+ " where " + dbBLOCK  + " = 'yes'";


      Helper.DEBUG("createBlockingDevProcRecordWhereNeeded" , "qeury1: " + sqlSelect );

      java.sql.ResultSet result = stmt.executeQuery ( sqlSelect );

      // Only the first procedure with 0HBL 'yes' is used as the blocking procedure.
      if ( result.next() )
        {
          String pID = result.getString( dbID );

          if ( pID != null )
            {

              String sqlSelect2 = "select * from " + IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );

              Helper.DEBUG("createBlockingDevProcRecordWhereNeeded" , "qeury2: " + sqlSelect2 );

              java.sql.ResultSet result2 = smt.executeQuery ( sqlSelect2 );

              // For each device a device-procedure row with 0EBL 'yes' is inserted only when the
              // device has none yet, so repeated runs add nothing.
              while ( result2.next() )
              {
                String dID = result2.getString( dbDID );

                if ( dID != null )
                  {
                    String dbI = IMBaseFieldManager.staticGetDbName( "0EPI" );
                    String dbD = IMBaseFieldManager.staticGetDbName( "0EDI" );
                    String dbB = IMBaseFieldManager.staticGetDbName( "0EBL" );
                    table = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );

                    String sqlSelect3 = "select * from " +table+ " where " + dbD  + "=" + 
                                                  dID + " AND " + dbB + "='yes'";


                    Helper.DEBUG("createBlockingDevProcRecordWhereNeeded" , "qeury3: " + sqlSelect3 );

                    java.sql.ResultSet result3 = stmt2.executeQuery ( sqlSelect3 );
                    if ( !result3.next() )
                      {
                        String sqlInsert3 = "insert into " +table+ " (" + dbI + "," + dbD + "," +
                               dbB  + ") values('" + pID + "','" + dID + "','yes')";

                        Helper.DEBUG("createBlockingDevProcRecordWhereNeeded" , "qeury4: " + sqlInsert3 );  
                        smt2.executeUpdate( sqlInsert3 );     
                      }            
                  }
                }
            }
        }
      stmt.close();
      smt.close();
      stmt2.close();
      smt2.close();
    }
    catch ( Throwable tr )
      {
        Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecordWhereNeeded", Helper.toString( tr ) );
        throw new RuntimeException( Helper.throwable2String( tr ) ) ;
      }

  }

  /*
    adds the blocking device procedure record of a device
  */
  public static void createBlockingDevProcRecord( String p_deviceID )
  {
    // Inserts the blocking device-procedure row for one device without checking for an existing
    // one, so a second call adds a second row; nothing is inserted when no blocking procedure
    // exists.
    java.sql.Statement stmt = null;
    java.sql.Statement smt = null;

    try
    {
      stmt = IMEnv.getDB().createStatement();
      smt = IMEnv.getDB().createStatement();

      String table = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
      String dbBLOCK = IMBaseFieldManager.staticGetDbName( "0HBL" );
      String dbID = IMBaseFieldManager.staticGetDbName( "0HID" );

      String sqlSelect = "select * from " +table+ " where " + dbBLOCK  + " = 'yes'";

      java.sql.ResultSet result = stmt.executeQuery ( sqlSelect );
      
      if ( result.next() )
        {
          String pID = result.getString( dbID );

          if ( pID != null )
            {
              String dbI = IMBaseFieldManager.staticGetDbName( "0EPI" );
              String dbD = IMBaseFieldManager.staticGetDbName( "0EDI" );
              String dbB = IMBaseFieldManager.staticGetDbName( "0EBL" );
              table = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );

              String sqlInsert = "insert into " +table+ " (" + dbI + "," + dbD + "," +
                                                            dbB  + ") values('" + pID + "','" + p_deviceID + "','yes')";

              smt.executeUpdate( sqlInsert );            
            }
        }

      stmt.close();
      smt.close();
    }
    catch ( Throwable tr )
      {
        Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecord", Helper.toString( tr ) );
        throw new RuntimeException( Helper.throwable2String( tr ) ) ;
      }

  }


  /*
    sends the reasons list
  */
  public static void sendReasons( IMSession session )
    throws IOException
    {

    // Every value of the 0ZRC.lst config list is followed by a tab, including the last, and the
    // line ends with a newline.
    session.out.print( "#Reasons=" );

      String colid = "0ZRC";
      Result result = new ConfigFileResult( colid, colid + ".lst" , "", true, false );

      String val = null;

      while ( result.next() )  
      {   

        val = result.getValue( colid );
        if ( val != null )
          { session.out.print( val + "\t" ); }

      }
      session.out.println();
    }

  /*
    checks whether orders in this state are sent to PACS
  */
  public static boolean checkStatusToPACS( String status )
  {
    // The state is compared by its displayed value against each line of SendOrdersToPACS.cfg; a
    // line 'All' accepts every state. The file is read again on every call.
    String s = IMTypeos.getDisplayedValue( status );

    Result result = new ConfigFileResult( "SendOrdersToPACS.cfg",
                                          IMEnvBase.getEnv( "SCHEDULER_HOME" ) + "/cfg",
                                          IMEnvBase.getEnv( "SCHEDULER_CONFIG" ) );

    String val = null;
    while ( result.next() )  
    {   
      val = result.getValue("");
      if ( "All".equals( val ) || s.equals(val) )
        { return true; }
    }

    return false;
  }

  /*
    sends an order message to PACS depending on whether
    the new and the old state are sent to PACS
  */
  public static void sendOrderMessageToPacsBasedOnState( String newState,
                                               String oldState, 
                                               String orderID, 
                                               IMSession p_session )
  { 
    // Both states are tested: old listed and new not sends type 3, old not and new listed type 1,
    // both listed type 2, neither nothing. For example an order moving from a listed state to -80,
    // when -80's displayed value is not listed, is removed from PACS.
    boolean m1 = checkStatusToPACS( newState );
    boolean m2 = checkStatusToPACS( oldState );

    //check state change for which a message should be sent
    if ( m2 && !m1 )
    {
        sendOrderMessageToPacs( 3, orderID, p_session ); // state is not sent to PACS any more
    }
    else if ( !m2 && m1 ) { sendOrderMessageToPacs( 1, orderID, p_session ); } // state newly sent to PACS
    else if (m1) { sendOrderMessageToPacs( 2, orderID, p_session ); } // state is sent to PACS before and now too
  }

  /*
    sends the orders of a patient whose state is sent to PACS again
  */
  public static void updatePACSOrdersForPatient(String patientID, IMSession p_session)
  {
    // For every order of the patient whose current state is listed for PACS an update (type 2) is
    // sent, which rereads the patient's data through the joined data source.
    try ( java.sql.Statement stmt = IMEnv.getDB().createStatement() )
      {
        String table = IMEnvBase.getEnv( "SCHEDULERORDERTBL" );
        String ordersIDField = IMBaseFieldManager.staticGetDbName( "0ZID" );
        String stateField = IMBaseFieldManager.staticGetDbName( "0ZST" );
        String dbPATID = IMBaseFieldManager.staticGetDbName( "0ZPI" );

        String sqlSelect = "select * from " +table+ " where " + dbPATID + " = '" + patientID + "'";

        java.sql.ResultSet result = stmt.executeQuery ( sqlSelect );

        while ( result.next() )
          {
                String orderID = result.getString( ordersIDField );

                if ( orderID != null )
                  {
                    String val = result.getString( stateField );
                    if ( val != null )
                      {
                        if( checkStatusToPACS( val ) )
                          { sendOrderMessageToPacs(2, orderID, p_session); }
                      }
                  }
          }
      }
    catch ( java.sql.SQLException ex )
        {
            Helper.ERRORLOG( "EXCEPTION in updatePACSOrdersForPatient:" + Helper.throwable2String( ex ) );
        }

  }

  /*
    delete generally
  */
  public static boolean deleteRecord(String table, String column, String value)
  {
    try
    {
      java.sql.Statement st = IMEnv.getDB().createStatement();

      column = IMBaseFieldManager.staticGetDbName( column );
      String dbTABLEDEL = table + "_D";
    
      // Soft delete as in orderDelete: every row matching the value gets its table-name-plus-_D
      // column set to 'yes'. The column is given as a colid and turned into its database name;
      // true when at least one row changed, false on no match or an SQL error.
      String callSql = "update " + table + " set " + dbTABLEDEL + " = 'yes'" +
      " where " + column + " = '"+value+"'";

      int updates = st.executeUpdate ( callSql );
    
      st.close();

      return updates > 0;    
    }
    catch ( java.sql.SQLException e )
    {
      Helper.DEBUG("Exception in SchedulerInterface.deleteRecord", Helper.toString( e ) );
    }
    return false;
  }

  /*
    marks the device procedures of the blocking procedure as blocking
  */
  public static void fixDevProcBlocking() 
  {
    try
    {
      java.sql.Statement st = IMEnv.getDB().createStatement();

      String dbEBL = IMBaseFieldManager.staticGetDbName( "0EBL" );
      String dbEPI = IMBaseFieldManager.staticGetDbName( "0EPI" );
      String dbHBL = IMBaseFieldManager.staticGetDbName( "0HBL" );

      // Sets 0EBL 'yes' on device-procedure rows whose 0EPI is among the values the subquery
      // selects from procedures with 0HBL 'yes'; it runs between creating the blocking procedure
      // and adding missing rows, so existing rows are flagged first.
      String callSql= "update " + IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" ) + 
                      " set " + dbEBL + "='yes'" +
                      " where " + dbEPI +  
                      " in ( select " + dbEPI + " from " + IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" ) +
                      " where " + dbHBL + "='yes' )";

      Helper.DEBUG( "fixDevProcBlocking", "update: " + callSql );

      st.executeUpdate ( callSql );

      st.close();
    }
    catch ( java.sql.SQLException e )
    {
      Helper.DEBUG( "Exception in SchedulerInterface.fixDevProcBlocking", Helper.toString( e ) );
    }   
  }

  /**
   * 
   * get the version string (plain text) 
   * of the PACS scanning tool
   */
  public static String getScanVersion()
  {
    // Returned when the file cannot be read. At most 128 bytes are read in one call; an empty file
    // makes read return -1, the String constructor then throws, and this default is returned.
    String ver = "VERSION=1,0,0,1";
    try
    {
      byte[] tmp = new byte[128];
      FileInputStream fis = new FileInputStream( IMEnvBase.getEnv( "SCHEDULER_HOME" )     
        + "/htdocs/scanocxversion.txt" );

      int k = fis.read( tmp );
      fis.close();
      ver=new String( tmp, 0, k );
    }
    catch ( Throwable thr )
    {}

    return ver;
  }



  /*
    sets the last modification time
  */
  public static void setLastModified( DBLDSEntry entry, String colid )
  {
    // The root record gets the current time string, the same format as 0ZVE.
    entry.getRootRecord().setValue( colid, Helper.calcDayTimeStr( new GregorianCalendar() ) );
  }



    /*
      writes specified configuration file out to client
    */
    public static void sendConfig(IMSession p_session) throws IOException
    {
        // An unknown or missing cFileName writes nothing at all.
        String cFileName = p_session.request.getParameter ("cFileName");

        if (m_GUIConfigFileName.equals (cFileName))
            sendGUIConfig (p_session);
        else if (m_bubbleConfigFileName.equals (cFileName) ||
                m_infoPanelConfigFileName.equals (cFileName) ||
                m_infoPanelPatientConfigFileName.equals (cFileName))
            sendFieldConfig (p_session, cFileName);
        else if (m_propertiesConfigFileName.equals (cFileName))
            sendPropertiesConfig (p_session);
    }


    /*
      utility: returns the content of the specified configuration file or null
    */
    public static String getConfigContent (String cFileName)
    {
        /* look for .config files in both local cfg directory and global one */
        String strContent = null;

        // The site config directory is tried first, then the scheduler home cfg directory; null
        // when neither file is readable.
        if (strContent == null)
        {
          strContent = Helper.readTextFile (
              IMEnvBase.getEnv ("SCHEDULER_CONFIG") + "/" + cFileName);
        }

        if (strContent == null)
        {
          strContent = Helper.readTextFile (
              IMEnvBase.getEnv ("SCHEDULER_HOME") + "/cfg/" + cFileName);
        }

        return strContent;
    }


    /*
        sends a FieldConfig file out, for bubble and info PaNeL
    */
    private static void sendFieldConfig(IMSession p_session, String cFileName) throws IOException
    {
        String strContent = getConfigContent(cFileName);

        if (strContent != null && 0 < strContent.length())
        {
            IMBaseFieldManager fieldManager = null;

            // The patient info panel resolves headers through the schPatient layout, the other
            // field configs through schOrder.
            if (m_infoPanelPatientConfigFileName.equals(cFileName))
            {
                fieldManager = DBLayoutFactory.
                                   getDefaultFieldManager (p_session,
                                                           "schPatient");
            }
            else
            {
                fieldManager = DBLayoutFactory.
                                   getDefaultFieldManager (p_session, "schOrder");
            }

            // Lines are colid, header, rest; lines starting with '#' are not sent. An empty header
            // is filled from the field manager, e.g. '0ZAN, ,x' becomes '0ZAN,<header of 0ZAN>,x';
            // lines with fewer than two commas, or a header the manager does not know, go out
            // unchanged.
            StringTokenizer stConfig = new StringTokenizer(strContent, "\n");

            while (stConfig.hasMoreTokens())
            {
                String strLine = stConfig.nextToken();

                if (!"".equals(strLine) && !strLine.startsWith("#"))
                {
                    String strNewLine = strLine;
                    int iComma = strLine.indexOf(',');

                    if (-1 != iComma)
                    {
                        String strColid = strLine.substring(0, iComma).trim();
                        String strDescr = strLine.substring(iComma + 1);

                        iComma = strDescr.indexOf(',');

                        if (-1 != iComma)
                        {
                            String strHeader =
                                      strDescr.substring(0, iComma).trim();
                            String strTail = strDescr.substring(iComma + 1);

                            if ("".equals (strHeader))
                            {
                                strHeader =
                                    fieldManager.getHeaderName (strColid);

                                if (strHeader != null)
                                    strNewLine = strColid + "," +
                                            strHeader + "," + strTail;
                            }
                        }
                    }

                    p_session.out.println (strNewLine);
                }
            }
        }
    }


    /*
      sends the GUI config of the skin out
    */
    private static void sendGUIConfig (IMSession p_session) throws IOException
    {
        String strSkinName = StyleToolbox.getSkinName (p_session);
        String strContent = null;

        // The skin's own ui.config is tried first, then the Default skin's under MAIN_HOME.
        if (null != strSkinName)
        {
            strContent = Helper.readTextFile (IMEnvBase.getEnv ("MAIN_DATA") +
                            "/Stylesheets/" + strSkinName + "/" + m_GUIConfigFileName);
        }

        if (null == strContent)
        {
            strContent =
                Helper.readTextFile (IMEnvBase.getEnv ("MAIN_HOME") +
                                     "/Stylesheets/" + "Default/" + m_GUIConfigFileName);
        }

        p_session.out.print (strContent);
    }


    /*
     * utility: sends properties out, filters hidden menu items
     */
    private static void sendPropertiesConfig (IMSession p_session) throws IOException
    {
        /* look for .config files in both local cfg directory and site specific
           one */
        String strContent =
            Helper.readTextFile (IMEnvBase.getEnv ("SCHEDULER_CONFIG") + "/" + m_propertiesConfigFileName);

        if (null == strContent)
        {
            strContent =
                Helper.readTextFile (IMEnvBase.getEnv ("SCHEDULER_HOME") + "/cfg/" + m_propertiesConfigFileName);
        }

        // Non-MENU lines are echoed as read; MENU lines are split at '.' and '=' and grouped into
        // blocks by the menu number in their second field. A block with an Edit, Check or Cancel
        // value whose right (oA, cA or xA) the user lacks is hidden, and MENU.ITEMS is lowered
        // once per such line.
        if (null != strContent && 0 < strContent.length())
        {
            /* loop through the lines:
                - filter hidden menu items
                - collect menu items for filtered properties
                - renumber menu items as needed
                - append other lines and filtredHidden info as needed
            */
            int iItems = 0;
            List<String> lstItemBlocks = new ArrayList<String>();
            List<String> lstHidden = new ArrayList<String>();
            // Blocks start from menu 1: a line with another number while the current block is
            // still empty is dropped without starting a block.
            String strPrevMenu = "1";
            String strItemBlock = "";
            String strHidden = "";
            StringTokenizer stToken = new StringTokenizer(strContent, "\n");

            while (stToken.hasMoreTokens())
            {
                String strLine = stToken.nextToken();

                if (null != strLine)
                {
                    if (strLine.startsWith("MENU"))
                    {
                        StringTokenizer stItem = new StringTokenizer(strLine, ".=");
                        int iIndex = 0;
                        String strFld = null;

                        while (stItem.hasMoreTokens())
                        {
                            strFld = stItem.nextToken();

                            if (1 == iIndex)
                            {
                                strFld = strFld.trim();

                                if ("ITEMS".equals(strFld))
                                {
                                    // MENU.ITEMS gives the starting count; its line is not echoed
                                    // because the count is printed after filtering.
                                    iItems = Integer.parseInt(stItem.nextToken().trim());
                                    break;
                                }
                                else if (strPrevMenu.equals (strFld))
                                {
                                    strItemBlock += strLine + "\n";
                                }
                                else /*finish block*/
                                {
                                    // A new menu number closes the current block together with its
                                    // hidden flag and starts the next block with this line.
                                    if (0 < strItemBlock.length())
                                    {
                                        lstItemBlocks.add(strItemBlock);
                                        lstHidden.add(strHidden);
                                        strItemBlock = strLine + "\n";
                                        strHidden = "";
                                        strPrevMenu = strFld;
                                    }
                                }
                            }
                            else if (3 == iIndex &&
                                     ((-1 != strFld.indexOf("Edit") && !p_session.hasRight("oA")) ||
                                      (-1 != strFld.indexOf("Check") && !p_session.hasRight("cA")) ||
                                      (-1 != strFld.indexOf("Cancel") && !p_session.hasRight("xA"))))
                            {
                                // Field 3 is the value after '='; for example 'MENU.2.LABEL=Edit
                                // order' seen by a user without the oA right hides menu block 2.
                                strHidden = "Y";
                                iItems--;
                            }

                            iIndex++;
                        }
                    }
                    else
                    {
                        p_session.out.println(strLine);
                    }
                }

            }

            /*collect the last block of menu items*/
            if (0 < strItemBlock.length())
            {
                lstItemBlocks.add(strItemBlock);
                lstHidden.add(strHidden);
            }

            /*send remaining data out*/
            p_session.out.println("MENU.ITEMS = " + iItems);
            // Visible blocks are renumbered from 1 by replacing the third token, the menu number,
            // since the tokenizer returns the delimiters too; with block 2 hidden,
            // 'MENU.3.LABEL=X' goes out as 'MENU.2.LABEL=X'.
            int iNewNumber = 0;

            for (int i = 0; i < lstItemBlocks.size(); i++)
            {
                String strMenu = lstItemBlocks.get(i);

                if (!"Y".equals(lstHidden.get(i)))
                {
                    p_session.out.println();
                    iNewNumber++;
                    // Returning the newline delimiters keeps the line breaks, which are printed
                    // like any other token.
                    StringTokenizer stWhole = new StringTokenizer(strMenu, "\n", true);

                    while (stWhole.hasMoreTokens())
                    {
                        String strLine = stWhole.nextToken();

                        if (null != strLine)
                        {
                            StringTokenizer stItem = new StringTokenizer(strLine, ".=", true);
                            int iIndex = 0;
                            String strFld = null;

                            while (stItem.hasMoreTokens())
                            {
                                strFld = stItem.nextToken();

                                if (2 == iIndex)
                                {
                                    p_session.out.print(iNewNumber);
                                }
                                else
                                {
                                    p_session.out.print(strFld);
                                }

                                iIndex++;
                            }
                        }
                    }
                }
            }
        }
    }


    /*
      collects colids from field-property config file
    */
    private static void getNeededColids (String cFileName)
    {
        // Adds the trimmed text before the first comma of each non-comment line to the shared set;
        // a file that cannot be read adds nothing.
        String strContent = getConfigContent(cFileName);

        if (strContent != null && 0 < strContent.length())
        {
            StringTokenizer stConfig = new StringTokenizer(strContent, "\n");

            while (stConfig.hasMoreTokens())
            {
                String strLine = stConfig.nextToken();

                if (!"".equals(strLine) && !strLine.startsWith("#"))
                {
                    int iComma = strLine.indexOf(",");

                    if (-1 != iComma)
                    {
                        String strColid = strLine.substring(0, iComma).trim();
                        m_neededColids.add(strColid);
                        Helper.DEBUG("getNeededColids", "added: " + strColid);
                    }
                }
            }
        }
    }


    /*
      returns a set of columns for the colids to be included in a table
    */
    public static Set<String> addNeededFieldsSet (String[] colids, IMSession p_session,
            String p_layoutName)
    {
        // A HashSet, so duplicates vanish and the order of the colids is not kept.
        Set<String> result = new HashSet<String>();

        for (int i = 0; i < colids.length; i++)
            result.add(colids[i]);

        if (0 == m_neededColids.size())
        {
            return result;
        }

        /* check if the colids is part of the layout as well */
        DBLayoutDataSource ld =
            DBLayoutFactory.getDefaultDBLDS (p_session, p_layoutName);

        Iterator<String> it = m_neededColids.iterator();

        while (it.hasNext())
        {
            String strColid = it.next();

            // A needed colid is added only when the field manager knows a table for it and the
            // layout's data source can reach that table.
            if (IMBaseFieldManager.staticGetTableNames (strColid) != null &&
                ld.getTableFor (strColid) != null)
            {
                result.add (strColid);
            }
        }

        return result;
    }


    public static String[] addNeededFields (String[] colids, IMSession p_session,
            String p_layoutName)
    {
        // With no needed colids the input array is returned as it is, keeping its order; otherwise
        // the order follows the set.
        if (0 == m_neededColids.size ())
        {
            return colids;
        }

        Set<String> result = addNeededFieldsSet (colids, p_session, p_layoutName);

        return result.toArray (new String[0]);
    }

    /*
      remap request parameters and rename the request, so later it can be used
      as an ordinary bubble result in the pacs order detail screen
    */
    public static String remapAndWritePACSParams (IMSession session)
    {
        IMRequest imRequest = session.imRequest;
        IMProperties ctxProps = new IMProperties();

        // PACS request parameter names paired with the colids they are stored under; cBack becomes
        // backToPACS, which createCorrection reads as its cancel target.
        String[][] requestMapping =
        {
        {"ACCN", "0ZAN"}, {"PANM", "0NAM"}, {"PAID", "0UPI"}
        , {"PDOB", "0BDT"}, {"PHRF", "0XNA"}, {"CPT4", "0HCP"}, {"DSCR", "0HNA"}
        , {"STNM", "0DAE"}, {"STAT", "0ZST"}, {"SCHD", "0ZSS"}
        , {"ICD9", "0ZI9"}, {"PSEX", "0SEX"}, {"MODY", "0DTY"}, {"BDYP", "0HBP"}
        , {"cBack", "backToPACS"}
        };

        for (int i = 0; i < requestMapping.length; i++)
        {
            String[] pair = requestMapping[ i];
            String strRequestCol = pair[ 0];
            String strDBCol = pair[ 1];
            String strVal = imRequest.getVal(strRequestCol);

            if (strVal != null)
            {
                ctxProps.setProperty(strDBCol, strVal);
            }
        }

        // The mapped values are written to a new context file whose name is returned for use in
        // later requests.
        String contextName = IMRequest.createContextName(session);
        ctxProps.recWrite (imRequest.getContextFileName( contextName));

        return contextName;
    }

    /*
      return the display field options to add to a popup table url
    */
    public static String getPopupTableFields (IMSession p_session, String p_layoutName)
    {
        String strFields = "";
        // '&amp;' because the parameters end up inside HTML, as in the popup link createCorrection
        // builds; an unknown layout gives an empty string.
        String strPrefix = "&amp;cDispField=";

        if ("schDevice".equals (p_layoutName))
        {
            strFields = strFields
               + strPrefix + "0DNA"
               + strPrefix + "0DAE"
               + strPrefix + "0DTY"
               + strPrefix + "0DLO";
        }
        else if ("schProcedure".equals (p_layoutName))
        {
            strFields = strFields
               + strPrefix + "0HNA"
               + strPrefix + "0HTY"
               + strPrefix + "0HBP"
               + strPrefix + "0HLA"
               + strPrefix + "0HCP"
               + strPrefix + "0HTI";
        }
        else if ("schPatient".equals (p_layoutName))
        {
            strFields = strFields
               + strPrefix + "0UPI"
               + strPrefix + "0NAM"
               + strPrefix + "0BDT"
               + strPrefix + "0SSN"
               + strPrefix + "0PAD"
               + strPrefix + "0PCI"
               + strPrefix + "0PSE";
        }
        else if ("schReferrer".equals (p_layoutName))
        {
            strFields = strFields
               + strPrefix + "0XNA"
               + strPrefix + "0XPI"
               + strPrefix + "0XCP"
               + strPrefix + "0XOA"
               + strPrefix + "0XCI"
               + strPrefix + "0XST"
               + strPrefix + "0XOP"
               + strPrefix + "0XOF";
        }

        return strFields;
    }

    /* returns the ID of the device procedure record of a device and a procedure
    */
    public static String getDeviceProcedureID (String p_deviceID, String p_procID)
    {
        try ( java.sql.Statement st = IMEnv.getDB().createStatement() )
        {
            String table = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
            String dbEID = IMBaseFieldManager.staticGetDbName( "0EID" );
            String dbEDI = IMBaseFieldManager.staticGetDbName( "0EDI" );
            String dbEPI = IMBaseFieldManager.staticGetDbName( "0EPI" );

            // The first device-procedure row for the device and procedure gives the ID; null when
            // none, and any failure becomes a RuntimeException.
            String sqlSelect= "select * from " + table
               + " where " + dbEDI + " = '" + p_deviceID + "'"
               + " AND " + dbEPI + " = '" + p_procID + "'";

Helper.DEBUG( "getDeviceProcedureID", "query: " + sqlSelect );

            java.sql.ResultSet rs = st.executeQuery ( sqlSelect );

            if ( rs.next() )
                { return rs.getString( dbEID ); }
        }
        catch ( Throwable t )
        {
            throw new RuntimeException( Helper.throwable2String( t ) ) ;
        }


        return null;
    }

    /* returns the time field of a device procedure record
    */
    public static String getDevProcTime ( String p_devProcID)
    {
        try ( java.sql.Statement st = IMEnv.getDB().createStatement() )
        {
            String table = IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
            String dbEID = IMBaseFieldManager.staticGetDbName( "0EID" );
            String dbETI = IMBaseFieldManager.staticGetDbName( "0ETI" );


            // Same kind of lookup by device-procedure ID, returning its 0ETI value.
            String sqlSelect= "select * from " + table
               + " where " + dbEID + " = '" + p_devProcID + "'";

Helper.DEBUG( "getDevProcTimeID", "query: " + sqlSelect );

            java.sql.ResultSet rs = st.executeQuery ( sqlSelect );

            if ( rs.next() )
                { return rs.getString( dbETI ); }
            }
        catch ( Throwable t )
        {
            throw new RuntimeException( Helper.throwable2String( t ) ) ;
        }

        return null;
    }


    /* copies the non-empty request values of the layout's colids into the record
    */
    public static void setFieldsFromRequest( DBLDSRecord p_record, IMRequest req, String p_layoutName)
    {
        Iterator it = IMBaseFieldManager.getColidSet( p_layoutName ).iterator();
        while( it.hasNext() )
        {
            String colid = (String)it.next();

            String val = req.getVal( colid );
            // Missing or empty request values are skipped, so they never clear a value already in
            // the record.
            if( val == null || "".equals( val ) )
                { continue; }

            p_record.setValue( colid, val );
        }
    }


    public static void createCorrectionSelected( IMSession p_session )
    {
        // Builds an HTML summary of the order from request values; values are HTML-encoded, and
        // name and date go through their types' display text. Device, procedure and patient lines
        // appear only when a selection was made.
        String creq = "";

      creq = creq + "&nbsp;&nbsp;Study Information<br>";

                String val = p_session.imRequest.getVal("0NAM");
                creq = creq + "&nbsp;&nbsp;&nbsp;&nbsp;Patient Name: ";
                if ( val != null )
                {
                    IMType colType = IMType.getTypeForColid("0NAM");
                    creq=creq+Helper.htmlEncode(colType.displayText(val));
                }

                val = p_session.imRequest.getVal("0ZAN");
                creq = creq + "<br>&nbsp;&nbsp;&nbsp;&nbsp;Accession Number: ";
                if ( val != null )
                    creq=creq+Helper.htmlEncode(val);

                val = p_session.imRequest.getVal("0HNA");
                creq = creq + "<br>&nbsp;&nbsp;&nbsp;&nbsp;Description: ";
                if ( val != null )
                    creq=creq+Helper.htmlEncode(val);

                val = p_session.imRequest.getVal("0ZSS");
                creq = creq + "<br>&nbsp;&nbsp;&nbsp;&nbsp;Date: ";
                if ( val != null )
                {
                    IMType colType = IMType.getTypeForColid("0ZSS");
                    creq=creq+Helper.htmlEncode(colType.displayText(val));
                }

                val = p_session.imRequest.getVal("DeviceName");
                if ( val != null )
                    creq=creq+"<br><br>&nbsp;&nbsp;Device Selected: "+Helper.htmlEncode(val)+"<br>";

                val = p_session.imRequest.getVal("ProcedureName");
                if ( val != null )
                    creq=creq+"&nbsp;&nbsp;Procedure Selected: "+Helper.htmlEncode(val)+"<br>";

                val = p_session.imRequest.getVal("PatientName");
                if ( val != null )
                {
                    IMType colType = IMType.getTypeForColid("0NAM");
                    creq=creq+"&nbsp;&nbsp;Patient Selected: "+Helper.htmlEncode(colType.displayText(val))+"<br>";
                }


                try
                {
                    p_session.out.println( creq );
                }
                catch ( java.io.IOException ex )
                {
                    ex.printStackTrace();
                }
        }


        /*
          prints the selection form for correcting the device, procedure,
          patient or referrer of an order
        */
        public static void createCorrection( IMSession p_session )
        {

        // Device is the default step; the URL-encoded context goes into every link so the next
        // page can restore the request.
        String cOp = p_session.request.getParameter( "cOp" );
        if (cOp == null || "".equals(cOp)) cOp = "Device";
        String creq = Helper.URLEncode( p_session.request.getParameter( "cContext" ) );

        String strGetValues = "";
	try
        {

    LooseMatching matchObj = null;

    String tName = null;
    String idField = null;
    String strOtherRequestParams = "";
    String strFields = null;
    String strObjectName = cOp;


    if ("Referrer".equals(strObjectName)) strObjectName = "Referring Physician";

    strGetValues += "<font size=4>Select " + strObjectName + "<br></font>";
    strGetValues += "<form method=post action=/scheduler/correctiondone.jsp>";
    strGetValues += "<select name=\""+cOp+"\" ";
    // Choosing an option loads correctiondone.jsp with <cOp>Select=Apply and the chosen ID as
    // parameter <cOp>.
    strGetValues += "onChange='" +
                    "l=options[selectedIndex].value;" +
                    "document.location.href=\"/scheduler/correctiondone.jsp?cContext=" +
                    creq +  "&" + cOp + "Select=Apply&"+cOp+"=\"+l;" +
                    "'>";

    strGetValues+="<option value=\"\" selected>---</option>";

    // cOp must be Device, Procedure, Patient or Referrer; matchObj is set only in these branches
    // and used unconditionally below.
    if ("Device".equals(cOp))
    {
        matchObj = new LooseMatching("deviceMatch.cfg", new String[]{"0DNA", "0DAE"}, "0DID");  tName = IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );
        idField = "0DID";
        strFields = getPopupTableFields( p_session, "schDevice");
        String f = p_session.imRequest.getVal("0DTY");
        if(f!=null && ! "".equals(f))
            strOtherRequestParams+= "&amp;qf_0DTY="+Helper.URLEncode( f );
    }
    else if ("Procedure".equals(cOp))
    {
        String devIDF= IMBaseFieldManager.staticGetDbName("0EDI");
        String devID = p_session.imRequest.getVal("0DID");
        String devPro= IMEnvBase.getEnv( "SCHEDULERDEVPROCTBL" );
        String dev= IMEnvBase.getEnv( "SCHEDULERDEVICETBL" );

        // Procedures are limited to those linked to the selected device through the
        // device-procedure table and not flagged as blocking.
        matchObj = new LooseMatching("procedureMatch.cfg", new String[]{"0HNA"}, "0HID",
                                    devIDF + "='" + ( devID != null ? Helper.sqlEncode( devID ) : devID ) + "'"
                                    + SchedulerInterface.m_notBlockProcedureWhereClause, new String[]{devPro,dev});

        tName = IMEnvBase.getEnv( "SCHEDULERPROCEDURETBL" );
        idField = "0HID";
        strFields = getPopupTableFields( p_session, "schProcedure");
        // The popup table gets the same restriction: joined through the device and
        // device-procedure tables and filtered on the device ID.
        strOtherRequestParams += "&amp;cJoinPath=" + dev + "_" + devPro + "&amp;qf_0DID=" + Helper.URLEncode( devID );
    }
    else if ("Patient".equals(cOp))
    {
        matchObj = new LooseMatching("patientMatch.cfg", new String[]{"0NAM", "0BDT", "0UPI"}, "0PAI");
        tName = IMEnvBase.getEnv( "SCHEDULERPATIENTTBL" );
        idField = "0PAI";
        strFields = getPopupTableFields( p_session, "schPatient");
    }
    else if ("Referrer".equals(cOp))
    {  // referrers get a none option
        matchObj = new LooseMatching("referrerMatch.cfg", new String[]{"0XNA"}, "0XID");
        tName = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
        idField = "0XID";
        strFields = getPopupTableFields( p_session, "schReferrer");
        strGetValues += "<option value=\"\">NONE</option>";
    }

    // Row 0 of the result holds the IDs used as option values, row 1 the texts shown.
    String[][] strResult = matchObj.getMatchingObjects( p_session.imRequest, tName);
    if (strResult != null && strResult[ 0] != null)
    {
        for (int i=0;i<strResult[ 0].length;i++)
        {
            strGetValues += "<option value=\""+strResult[ 0][ i]+"\">"+strResult[ 1][ i]+"</option>";
        }
    }

    strGetValues+="</select>&nbsp;&nbsp;";

    strGetValues += JSHelper.getJsInclude( "/cases/js/imPopup.js");
    strGetValues += JSHelper.getJsInclude( "/cases/js/LayoutScripts.js");

    // Opens the value selector table in a 1200 by 800 popup with the same table, ID field and
    // restrictions as the select box.
    String strTablePopupLink =
            "void IMpopup(" +
            "'" +
            "/scheduler/valueSelectorPopupTable.jsp" +
            "?cTable=" + tName +
            "&amp;cIDField=" + idField +
            "&amp;cInputID=xxx" +
            strFields +
            strOtherRequestParams +
            "', " +
            "'Value_selector', 1200, 800)";

    strGetValues += JSHelper.getJsButtonLink( p_session,
                                              strTablePopupLink, "dotdotButton", 24, 24,
                                              LocalizedMessage.getSimpleMessage("ALT_TEXT_SELECT_FROM_TABLE"));

        strGetValues += "<Script language=javascript>";
        // Defined for the popup's selection; it navigates like the select box, with the value
        // escaped.
        strGetValues +=  "function applySelectedValue(inputID, inputVal, dispValues) {this.document.location=\"/scheduler/correctiondone.jsp?cContext=" +  creq +  "&" + cOp + "Select=Apply&"+cOp+"=\"+escape(inputVal); }";
        strGetValues += "</script>";


        // Users with the Ap right get a button to create a patient, which returns to this Patient
        // step.
        if ("Patient".equals( cOp ) && p_session.hasRight( "Ap" ))
        {
           strGetValues += "&nbsp;&nbsp;";
           String newPatBack = "/scheduler/correction.jsp?cOp=Patient&cContext=" + creq ;
           String newPatButtonLink = "/scheduler/patients.jsp?cOp=NewCorrection&cContext=" + creq + "&cBack=" + Helper.URLEncode( newPatBack );
           strGetValues += JSHelper.getJsButtonSLink(p_session, newPatButtonLink, "newButton",0, 0 ,LocalizedMessage.getSimpleMessage("ALT_TEXT_ADD_PATIENT" ));
        }


        strGetValues += "<br><br>";

        // Every step except Device gets a Back link to the previous selection.
        if ( !"Device".equals(cOp) )
            {
                strGetValues += JSHelper.getJsButtonSLink(p_session,"/scheduler/correctiondone.jsp?cContext=" +
                     creq + "&BackFrom"+cOp+"=Apply", "Back",0, 0 ,LocalizedMessage.getSimpleMessage("ALT_TEXT_BACK_TO_PREVIOUS_SELECTION"));
               strGetValues += "&nbsp;&nbsp;";
             }

        // cancel goes back to PACS
        String toPACS = p_session.imRequest.getVal("backToPACS");
        // Cancel goes to the backToPACS value stored by remapAndWritePACSParams, or to
        // /qc/index.jsp when there is none.
        if ((toPACS == null) || ("".equals(toPACS))) { toPACS = "/qc/index.jsp"; }
        Helper.DEBUG( "createCorrection", "redirEnd: " + toPACS ) ;
        strGetValues += JSHelper.getJsButtonSLink(p_session, toPACS, "Cancel",0, 0,LocalizedMessage.getSimpleMessage("ALT_TEXT_CANCEL_ORDER_CREATION" ));

        strGetValues += "</form>";

        p_session.out.println( strGetValues );
    }
    catch ( java.io.IOException ex )
    {
        ex.printStackTrace();
    }

  }


    /**
     * Generates jsp for other patient non-checked in orders for the current day, if any
     */
    public static boolean generateOtherCheckInOrders ( IMSession p_session, String orderID,
            String patientID, String dateTimeFrom)
    {
      // Any null argument, or a date part that cannot be taken from dateTimeFrom, returns false
      // without output.
      if(orderID == null || patientID == null || dateTimeFrom == null) return false;
      String datePart = IMTypeDA_TM.getDatePart(dateTimeFrom);
      if("".equals(datePart)) return false;
      boolean ret = false;

      Properties filters = new Properties();
      // The whole day of the order from _000000 to _235959, the same patient, other orders only.
      filters.setProperty("0ZSS", "(" + datePart + "_000000-" + datePart + "_235959)()()");
      filters.setProperty("0ZPI", patientID);
      filters.setProperty("0ZID", "!" + orderID);
      filters.setProperty("0ZCS", "-100"); // selecting non checked-in orders
      DBLayoutDataSource ld = DBLayoutFactory.getDefaultDBLDS(p_session, "schOrder");
      MTDBIterator mti = new MTDBIterator( ld, new String[]{"0ZID", "0ZAN", "0HNA"}, filters);
      if(!mti.isEmpty())
      {
        try
        {
            ret = true;
            String cBack = p_session.request.getParameter("cBack");
            p_session.out.println("<CENTER><H2>The following other non-checked in Orders found for this Patient on the same day:</H2><br>");
            String multiCheckInOrders = "";
            String otherIds = "";
            boolean first = true;
            // The first order found is passed as c0ZID and the rest as repeated cOtherIDs in the
            // MultiCheckIn link.
            while(mti.next())
            {
                p_session.out.println("<b>Accession No.:</b> " + mti.getValue("0ZAN") + " <b>Procedure:</b> " + mti.getValue("0HNA")  + "<br>");
                if(first)
                {
                    first = false;
                    multiCheckInOrders += "&c0ZID=" + mti.getValue("0ZID");
                }
                else
                    otherIds += "&cOtherIDs=" + mti.getValue("0ZID");
            }
            p_session.out.println("<br>Do you wish to Check in these Orders, too?<br>");
            p_session.out.println("<a href=\"orders.jsp?cOp=MultiCheckIn&cBack=" + Helper.URLEncode(cBack) + multiCheckInOrders + otherIds + "\">"+
                                  JSHelper.getJsButton( p_session, "CheckIn", "Check In Orders")+"</a>");
            p_session.out.println("&nbsp;&nbsp;<a href=\"" + Helper.htmlEncode(cBack) + "\">" +
                                  JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_CANCEL_TITLE", false) + "</a>");
            p_session.out.println("</CENTER></body></html>");
        }
        catch ( IOException e )
        {
            throw new RuntimeException("Problem in generateOtherCheckInOrders: " + e);
        }
      }


      // True only when the list and buttons were printed.
      return ret;
    }


    /*
      checks whether the naturally joined tables have records with the given field value
    */
    public static boolean isReferenced( String fieldID, String fieldVal, List<String> tables )
    {
      // Natural-joins the given tables in list order and looks for any row with fieldID equal to
      // fieldVal; fieldID is used as a database column name without translation. An empty list or
      // any error gives false.
      boolean ret = false;
      try
      {
        java.sql.Statement stmt = IMEnv.getDB().createStatement();
        String sql = "select * from ";
        java.sql.ResultSet result;

        boolean first = true;
        for (String table1 : tables)
        {
          if ( first ) { first = false; }
          else { sql += " natural join "; }
          sql += table1;
        }
        sql += " where " + fieldID  + " = '" + fieldVal + "'";

        result = stmt.executeQuery ( sql );

        ret = result.next();
        stmt.close();
      }
      catch ( Throwable tr )
      {
        Helper.DEBUG("SchedulerInterface.isReferenced EXCEPTION: ", Helper.throwable2String( tr ) );
      }
      return ret;
    }


    /*
      returns the value of a field of the record with the given ID in the table,
      null if there is none or on error
    */
    public static String getFieldByID( String table, String idField, String idVal, String valField)
    {
      // Colids are translated to database column names while the table name is used as given. With
      // several matching rows the last one read wins; no row or an error gives null.
      String ret = null;
      try
      {
        idField = IMBaseFieldManager.staticGetDbName( idField );
        valField = IMBaseFieldManager.staticGetDbName( valField );

        java.sql.Statement stmt = IMEnv.getDB().createStatement();
        String sql = "select " + valField  + " from " + table ;
        java.sql.ResultSet result;

        result = stmt.executeQuery ( sql + " where " + idField + " = '" + idVal + "'");
        while(result.next())
        {
          ret = result.getString( valField );
        }
        stmt.close();
      }
      catch ( Throwable tr )
      {
        Helper.DEBUG("SchedulerInterface.getFieldByID EXCEPTION: ", Helper.throwable2String( tr ) );
      }
      return ret;
    }


    public static void sendCalendarSettings (IMSession p_session) throws IOException
    {
        // The user's own file when it exists, otherwise the scheduler default; each setting is
        // written as name, tab, value.
        String strUserID = p_session.getProfileUser();
        IMProperties props = new IMProperties();
        String cfgPath = null;

        if (null != strUserID)
        {
           cfgPath = IMEnvBase.getEnv ("USERS_DATA") + "/" + strUserID +
               "/calendarSettings.cfg";
        }

        if (null != cfgPath && new File (cfgPath).exists())
        {
            props.recRead (cfgPath);
        }
        else
        {
            props.recRead (IMEnvBase.getEnv ("SCHEDULER_HOME") + "/cfg/calendarSettings.cfg");
        }

        // send out the settings
        Enumeration en = props.propertyNames();

        while (en.hasMoreElements())
        {
            String strSetting = (String)en.nextElement();
            String strVal = props.getProperty (strSetting);

            p_session.out.println (strSetting + "\t" + strVal);
        }
    }


    public static void setCalendarSettings (IMSession p_session) throws IOException
    {
        String strUserID = p_session.getProfileUser();

        if (null == strUserID)
        {
            p_session.out.println("#Result=ERROR");
            p_session.out.println("#Error=User cannot be detected!");
            return;
        }

        // Existing settings, from the user file or else the defaults, are loaded first, so keys
        // not in the request keep their values; the first save copies all defaults into the user's
        // file.
        IMProperties props = new IMProperties();
        String cfgPath = IMEnvBase.getEnv ("USERS_DATA") + "/" + strUserID +
                         "/calendarSettings.cfg";

        if (null != cfgPath && new File (cfgPath).exists())
        {
            props.recRead (cfgPath);
        }
        else
        {
            props.recRead (IMEnvBase.getEnv ("SCHEDULER_HOME") + "/cfg/calendarSettings.cfg");
        }

        // collect and set the settings
        Enumeration en = p_session.imRequest.getParameterNames();

        // Every request parameter with a non-null value is stored as a setting.
        while (en.hasMoreElements())
        {
            String strSetting = (String)en.nextElement();
            String strVal = p_session.imRequest.getVal(strSetting);

            if (null != strVal)
            {
                props.setProperty (strSetting, strVal);
            }
        }

        // save settings
        props.recWrite (cfgPath);

        p_session.out.println("#Result=OK");
    }


    /*
      puts the old and new values of the changed fields into the log info
    */
    public static void logChangedFields( Set<FieldInstancePointer> p_changed, Properties p_others, DBLDSEntry p_entry )
    {
        // Builds one text covering each changed field found in the entry; one change gives
        // 'Changed fields: ', a line break, then 'Field: Name , Old Value: a , New Value: b '.
        // With no usable pointer 0LIN is set to an empty string.
        boolean first = true;
        String info = "";

        for (FieldInstancePointer pointer : p_changed)
        {
            String fieldID = pointer.m_sfieldID;
            if (fieldID != null)
            {
                DBLDSRecord record = p_entry.getRecord( pointer.m_source.m_stable, pointer.m_rowIDs );
                if (record != null)
                {
                    String currentValue = record.getCurrentValue( fieldID, null );
                    String oldValue = record.getOldValue( fieldID, null );

                    if (first)
                        info = info + "Changed fields: \n";
                    else
                        info = info + " \n ";

                    info = info + "Field: ";
                    String uiName = IMBaseFieldManager.staticGetUiName( fieldID );
                    // Fields without a UI name are listed as Unknown; a null old or new value
                    // leaves that part out.
                    if (uiName == null)
                        info = info + "Unknown ";
                    else
                        info = info + uiName + " ";

                    if (oldValue != null)
                        info = info + ", Old Value: " + oldValue + " ";
                    if (currentValue != null)
                        info = info + ", New Value: " + currentValue + " ";

                    first = false;
                }
            }
        }

        p_others.setProperty( "0LIN", info );
    }


    /*
      sets a new admin version if a field sent to the client has changed
    */
    public static void setNewAdminVersionIfNeeded( String[] p_fields, Set<FieldInstancePointer> p_changed,
                                                   IMSession p_session, String p_layoutName )
    {
        // The fields sent to the client are p_fields plus the needed colids reachable in the
        // schOrder layout; the first changed field among them sets a new admin version and ends
        // the loop.
        Set<String> fields = addNeededFieldsSet( p_fields, p_session, "schOrder" );

        for (FieldInstancePointer pointer : p_changed)
        {
            String fieldID = pointer.m_sfieldID;
            if (fieldID != null && fields.contains( fieldID ))
            {
                setNewAdminVersion();
                return;
            }
        }
    }


    /*
      returns the cContext parameter of a back url, or null
    */
    public static String getContextFromBack( String p_back )
    {
        // The value of cContext up to the next '&' or the end, e.g. 'x.jsp?a=1&cContext=abc&b=2'
        // gives 'abc'; null when there is none.
        String back = Helper.URLDecode( p_back );
        String context = null;

        int start = back.indexOf( "cContext=" );
        if (start != -1)
        {
            start = start + "cContext=".length();
            int end = back.indexOf( "&", start );
            if (end == -1)
                context = back.substring( start );
            else
                context = back.substring( start, end );
        }

        return context;
    }


    /*
      counts the orders scheduled within the given time
    */
    public static int getOrderNum( String p_from, String p_to )
    {
        // Counts distinct order IDs with an Order-level 'Schedule' log entry whose LOGEVENTDATE
        // lies between p_from and p_to inclusive; moves are logged as 'Reschedule' and not
        // counted. A database error returns 0.
        String table = IMEnvBase.getEnv( "SCHEDULERLOGTBL" );
        int num = 0;

        try ( Statement st = IMEnv.getDB().createStatement() )
        {
            ResultSet rs = st.executeQuery(
                "select count(distinct(" + IMBaseFieldManager.staticGetDbName( "0LOI" ) + ")) from " + table
                + " where " + IMBaseFieldManager.staticGetDbName( "0LTA" ) + "='Order' AND "
                + IMBaseFieldManager.staticGetDbName( "0LAC" ) + "='Schedule' AND "
                + "LOGEVENTDATE >='" + p_from + "' AND "
                + "LOGEVENTDATE <='" + p_to + "'" );

            if (rs.next())
                num = rs.getInt( 1 );
        }
        catch ( SQLException e )
        {
            Helper.ERRORLOG( "getCreatedOrders", "ERROR: " + Helper.throwable2String( e ) );
        }

        return num;
    }


    /*
      adds seconds to a date time string
    */
    public static String addToDateTime( String p_dateTime, int p_seconds )
    {
        // Carries over through the calendar, so day_235959 plus one second gives the next day's
        // _000000; checkCollision uses plus and minus one second.
        GregorianCalendar calendar = Helper.getCalendarFromDate( p_dateTime );
        calendar.add( Calendar.SECOND, p_seconds );
        return Helper.calcDayTimeStr( calendar );
    }


    /*
      prints simple text into table
    */
    public static void putLabel(IMSession session, String text, String cOp) throws IOException
    {
        // Nothing is printed for a null cOp or for Print.
        if(cOp == null || "Print".equals(cOp) ) return;

        String locPrefix = "EDIT";

        // The message key is a prefix plus the text upper-cased with spaces as underscores: View
        // or Cancel give VIEW or CANCEL, New…, CheckIn… and CheckOut… give NEW, CHECKIN and
        // CHECKOUT, anything else EDIT. For example 'Order Details' with View gives
        // VIEW_ORDER_DETAILS.
        if("View".equals(cOp) || "Cancel".equals(cOp) )locPrefix = cOp.toUpperCase();
        else if(cOp != null && cOp.startsWith( "New" )) locPrefix = "NEW";
        else if(cOp != null && cOp.startsWith( "CheckIn" )) locPrefix = "CHECKIN";
        else if(cOp != null && cOp.startsWith( "CheckOut" )) locPrefix = "CHECKOUT";

        session.out.println( "<table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\"><tbody>" +
                             "<tr><td class=BgShadow><font size=\"4\">&nbsp;&nbsp;" +
                             LocalizedMessage.getSimpleMessage( locPrefix  + "_" + text.replace(" ", "_").toUpperCase() ) +
                             "</font><br>" +
                             "</td>" +
                             "</tr></table>" );
    }

}
