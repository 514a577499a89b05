/*
 * Sends one study's database rows to a reference server so that server's copy matches the local
 * one. makeRequest reads rows of the study, object and report tables into a multipart request with
 * numbered parameters, and sendMprToHost posts it to a sync page on the target host over HTTP or
 * HTTPS. syncQuery ties these together under a per-study lock. Before sending, it clears the DIRTY
 * flag on the objects it sends, and it sets the flag back if anything fails. startTask queues the
 * same work as a child task; runTask tries it inline first and falls back to queuing.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class StudySynchronizer {
  /**
   * Shared by all calls; syncQuery locks it by study UID and always releases it in its finally
   * block, so two syncs of one study cannot overlap here.
   */
  static LockMgr lm = new LockMgr();
  /**
   * Time to wait for the study lock, passed to lm.lock; the default of 1000 is replaced by
   * calcTimeout on every syncQuery.
   */
  static int m_timeout = 1000;   
  
  /**
   * Reads SyncStudyTimeout from dotcom.cfg in the CONF directory; any failure, such as a value
   * like "abc" that parseInt rejects, is swallowed and leaves m_timeout at its previous value.
   */
  static void calcTimeout() {
    try {
      String fname = IMEnvBase.getEnv("CONF") + "/dotcom.cfg";
      
      String ms = IMEnv.getConfigProperty( 
          fname,
          "SyncStudyTimeout", "1000");
      
      m_timeout = Integer.parseInt(ms);    
    } catch(Throwable t) {}
  }
  
  /**
   * Looks up the target's host and protocol, then posts the request to /dotcom/syncStudy.jsp and
   * accepts only HTTP 200 with a reply containing "OK"; each other outcome throws IMException.
   */
  public static void sendMprToHost(String targetId, MultipartRequest mpr)
      throws SQLException, IOException, IMException
  {
    // Prepare to send request
    // 1. Get host for targetId server
    //
    String host = null;
    boolean useHttps = false;
    
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
          "select HOST, PROTOCOL from " +
          IMEnvBase.getEnv("TARGETTBL") +
          " where ID=?");
      ps.setString(1, targetId);
      
      ResultSet rs = ps.executeQuery();
      
      if (!rs.next()) {
        rs.close();
        ps.close();
        // The statement and result set are closed by hand before the throw, because this block
        // does not use try-with-resources.
        throw new IMException("Device " + targetId + " is not found in the devices table"); 
      }
      
      host = rs.getString("HOST");
      // A PROTOCOL of "S" selects HTTPS; any other value, including null, selects HTTP.
      useHttps = "S".equals(rs.getString("PROTOCOL"));
  
      rs.close();
      ps.close();
    }    
    
    // 2. Get http port from the environment
    //
    String protocol = useHttps ? "https" : "http";

    // Stays -1 if the port variable is missing or not numeric, and is passed on to
    // IMRemoteHttpCommand unchanged.
    int portNo = -1;
    
    {
      String sPort = useHttps ?
          IMEnvBase.getEnv("HTTPS_PORT") :
            IMEnvBase.getEnv("HTTP_PORT");
      
      try {
        portNo = Integer.parseInt(sPort);
      } catch(Throwable t) {}      
    }
    
    // Filled by rhc.call with response metadata; HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE are
    // read from it below.
    Properties out = new Properties();
  
    // 3. Post mpr to the sync page
    //
    String URI = "/dotcom/syncStudy.jsp";

    Properties reqHeaders = new Properties();
    reqHeaders.setProperty("Content-Type", mpr.getContentType());

    IMRemoteHttpCommand rhc = new IMRemoteHttpCommand(protocol, host, portNo, URI);
    // This call timeout is fixed and separate from m_timeout, which governs only waiting for the
    // lock.
    rhc.setTimeout(120000L);

    String reply = 
      rhc.call(mpr.getMultipartBody(), reqHeaders, out);
    
    int code = 0;
    
    try {
      code = Integer.parseInt(out.getProperty("HTTP_RESPONSE_CODE"));
    } catch(Throwable t) {}

    // A missing or unparsable response code leaves code at 0, which is reported as a connection
    // failure rather than an HTTP error.
    if (code == 0) {
      throw new IMException("Can't connect to reference server " + 
          "http status code :" + code);
    }
    
    if (HttpURLConnection.HTTP_OK != code) {
      throw new IMException(out.getProperty( "HTTP_RESPONSE_MESSAGE", "" ));
    }
    
    // The check is a substring search, so any reply containing "OK" anywhere passes.
    if (reply.indexOf("OK") == -1) {
      throw new IMException("Database Only server failed");
    }
  }

  /**
   * Each entry is "table:uniqueColumn"; the order here sets the order in which tables are read and
   * numbered in the request.
   */
  public static final String TableNameWithUniqAttr[] = { 
    "Dcstudy:FOLDER",
    "Dcobject:FNAME",
    "Dcreport:SOPIUID"
  };
  
  /**
   * Builds one block of parameters per sent table. Dcreport rows are matched by SRCSTUDY and the
   * other tables by STYIUID. Dcstudy always sends the whole study. When sopInstanceUIDs is
   * non-null, an empty array skips Dcobject and Dcreport, and a non-empty one restricts them to
   * those SOP UIDs.
   */
  private static MultipartRequest makeRequest(String studyInstanceUID, String[] sopInstanceUIDs) throws SQLException, IMException {
    MultipartRequest mpr = new MultipartRequest();
    mpr.addParam("cStudy", studyInstanceUID, MultipartRequest.FIELD);
    
    // Counts only the tables actually added, so suffixes stay contiguous: if Dcobject is skipped,
    // Dcstudy gets 0, Dcreport gets 1, and cNumTables is 2.
    int inx = 0;
    
    for(int i = 0; i < TableNameWithUniqAttr.length; ++i) {
      String tblName  = TableNameWithUniqAttr[i].split(":")[0];
      String uniqAttr = TableNameWithUniqAttr[i].split(":")[1];

      boolean goodToSend = true;

      String studyUidName = "Dcreport".equals(tblName) ? "SRCSTUDY" : "STYIUID";

      if ( "Dcobject".equals(tblName) && DotcomConfig.selfDevice().isNoObjectTable() ) {
        goodToSend = false;
      }

      String query = 
        "select * from " + tblName +
        " where " + studyUidName +" = ?";
      String[] sopParams = null;

      if ( ( sopInstanceUIDs != null ) && ( !"Dcstudy".equals(tblName) ) ) {
        if ( sopInstanceUIDs.length == 0 ) {
          goodToSend = false;
        } else if ("Dcobject".equals(tblName) || "Dcreport".equals(tblName)) {
          query += " and SOPIUID " + createSOPIUIDWhereClausePart(sopInstanceUIDs);
          sopParams = sopInstanceUIDs;
        }
      }

      if (goodToSend) {
        int nRows = 0;
        
        StringBuffer values = new StringBuffer(1024);
        StringBuffer uniqValues = new StringBuffer(2048);
        Helper.DEBUG("StudySynchronizer Sending Query: " + query);
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        ps.setString(1, studyInstanceUID);
        if (sopParams != null) {
          for (int p = 0; p < sopParams.length; ++p) {
            // Placeholder 1 holds the study UID, so SOP UIDs start at 2; with three UIDs they fill
            // 2, 3 and 4 to match " IN (?,?,?)".
            ps.setString(p + 2, sopParams[p]);
          }
        }

        ResultSet rs = ps.executeQuery();
        
        ResultSetMetaData rsmd = rs.getMetaData();
        
        int nCols = rsmd.getColumnCount();

        StringBuffer fields = new StringBuffer(1024);
        // Columns are scanned once to find DIRTY and the ID column ("ID" or table name plus "ID");
        // the ID column is left out of both the field list and every row's values.
        int nDirtyInx = -1, nIDInx = -1;
        
        for(int c = 1; c <= nCols; ++c) {
          String colName = rsmd.getColumnName(c);
          
          if (colName.equals("DIRTY")) {
            nDirtyInx = c;
          }
          
          if (colName.equals("ID") || colName.equals(tblName + "ID")) {
            nIDInx = c;
          } else {
            // Each name gets a leading comma, which substring(1) strips when the list is sent.
            fields.append(",").append(colName);
          }
        }
        
        while(rs.next()) {
          StringBuffer value = new StringBuffer(1024);
          
          for(int c = 1; c <= nCols; ++c) {
            if (c == nIDInx) continue;
            
            String attrValue = rs.getString(c);

            if (c == nDirtyInx) {
              // DIRTY is always sent as 1, whatever the local value, since the local flag is
              // cleared by syncQuery.
              attrValue = "1";
            }
            
            // wasNull refers to the getString just made for column c. String columns are quoted
            // and sqlEncoded, other non-null values are sent raw, and nulls become the literal
            // null: a row of 'a', 5 and null becomes "'a',5,null".
            if (rsmd.getColumnClassName(c).equals("java.lang.String") && !rs.wasNull()) {
              value.append(",'").append(Helper.sqlEncode(attrValue)).append("'");
            } else {
              if (!rs.wasNull()) {
                value.append(",").append(attrValue);
              } else {
                value.append(",").append("null");
              }
            }
          }
          
          // One line per row in each buffer, in the same order, so the n-th unique value belongs
          // to the n-th values line; the leading newline is stripped when sent.
          uniqValues.append("\n").append(rs.getString(uniqAttr));
          values.append("\n").append(value.toString().substring(1));
          
          ++nRows;
        }
        rs.close();
        ps.close();
        
        Helper.DEBUG("StudySynchronizer fields: " + fields.toString().substring(1));
        
        {
          String num = "" + ( inx );

          mpr.addParam( "cTableName" + num, tblName, MultipartRequest.FIELD );
          mpr.addParam( "cTableRows" + num , "" + nRows, MultipartRequest.FIELD );
          mpr.addParam( "cUniqAttr" + num, uniqAttr, MultipartRequest.FIELD );
          mpr.addParam( "cFields" + num, fields.toString().substring(1), MultipartRequest.FIELD );

          // With no rows, both parameters are still sent, as empty strings, so the receiver sees
          // every numbered key for each table counted in cNumTables.
          if (0 < nRows) {
            Helper.DEBUG("StudySynchronizer Uniqvalues: " + uniqValues.toString().substring(1));
            Helper.DEBUG("StudySynchronizer values: " + values.toString().substring(1));
            mpr.addParam( "cUniqValues" + num, uniqValues.toString().substring(1), MultipartRequest.FIELD );
            mpr.addParam( "cValues" + num, values.toString().substring(1), MultipartRequest.FIELD );
          } else {
            mpr.addParam( "cUniqValues" + num, "", MultipartRequest.FIELD );
            mpr.addParam( "cValues" + num, "", MultipartRequest.FIELD );
          }
          ++inx;
        }
      } else {
        Helper.DEBUG("Not sending table " + tblName + " for study: " + studyInstanceUID);
      }
    }
    
    mpr.addParam("cNumTables", "" + inx, MultipartRequest.FIELD);
    
    return mpr;
  }
  
  /**
   * Holds the study lock for the whole sync. suffix, when non-null, is sent as cNumSources.
   */
  public static void syncQuery(String targetId, String studyUID, boolean bForced, boolean bForceRequest, String suffix) throws SQLException, IMException {
    calcTimeout();
    
    if (!lm.lock(studyUID, m_timeout)) {
      throw new IMException("Can't get synchronization lock for study " + studyUID + " [" + m_timeout + " ms]");
    }
   
    String [] imageUIDs = null;
    
    // Wrap all this logic within a single try-catch-finally block
    // to return the dirty bits to their original value
    try {
      long start = System.currentTimeMillis();
      
      IMEnv.debugLog("Dotcom::syncQuery()");
      
      MultipartRequest mpr = null;
  
      // without an object table there are no dirty flags to track
      if ( DotcomConfig.selfDevice().isNoObjectTable() ) {
        mpr = makeRequest(studyUID, null);
      } else {
        // A forced sync clears DIRTY on every object of the study and sends every row. Otherwise
        // only dirty objects are sent. If there are none and bForceRequest is false, mpr stays
        // null and nothing is posted. If bForceRequest is true with none, only Dcstudy is sent.
        if ( bForced ) {
          // clear all dirty bits if forced synch
          setOrRemoveDirtyFlags(studyUID, null, false);
          mpr = makeRequest(studyUID, null);
        } else {
          imageUIDs = getDirtyObjects(studyUID);
  
          // make request only if there are objects require sync
          if (imageUIDs.length != 0 || bForceRequest) {
            // Flags are cleared before the send so that the catch block knows exactly which ones
            // to set back to 1 on failure.
            setOrRemoveDirtyFlags(studyUID, imageUIDs, false);
            mpr = makeRequest(studyUID, imageUIDs);
          }
        }
      }
  
      if (mpr != null) {
        if (bForced) {
          mpr.addParam( "cForced", "yes", MultipartRequest.FIELD );
        }
        
        if (suffix != null) {
          mpr.addParam("cNumSources", suffix, MultipartRequest.FIELD);
        }
  
        // The study UID goes into the multipart boundary.
        mpr.setBoundary("--[" + studyUID + "]--");
        
        String fileName = RepositoryHandler.getLocation(RepositoryHandler.DATA, 
                                studyUID) + "/.info/doAutoRetrieve";
        
        File markerFile = new File(fileName);
        
        // The marker file is deleted as soon as cAutoRetrieve is added, before the send, so a
        // failed send does not bring it back.
        if (markerFile.exists()) {
          mpr.addParam("cAutoRetrieve", "true", MultipartRequest.FIELD);
          markerFile.delete();
        }
        
        sendMprToHost(targetId, mpr);
      }
      
      IMEnv.debugLog("Dotcom::syncQuery take: " + 
          (System.currentTimeMillis() - start));
    }
    catch (Exception e) {
      // Failures are logged, DIRTY is set back for the same objects that were cleared, and the
      // error is rethrown as an IMException carrying only its text.
      Helper.ERRORLOG("StudySynchronizer.syncQuery", 
          "EXCEPTION: " + Helper.throwable2String(e));
      // return the dirty bits to their original value
      if (bForced)
        setOrRemoveDirtyFlags(studyUID, null, true);
      else if (imageUIDs != null) 
        setOrRemoveDirtyFlags(studyUID, imageUIDs, true);
      // rethrow the exception again
      throw new IMException(e.toString());
    } finally {
      // Runs on every path once the lock is held, including after the rethrow.
      lm.release(studyUID);
    }
  }
  
  /**
   * Produces one placeholder per UID, e.g. three UIDs give " IN (?,?,?)"; both callers pass it
   * only non-empty arrays.
   */
  private static String createSOPIUIDWhereClausePart(String[] sopInstanceUIDs) {
      String whereClausePart = " IN (";
      int length = sopInstanceUIDs.length;
      for ( int i = 0; i < length; i++ ) {
          whereClausePart += "?,";
      }
      whereClausePart = whereClausePart.substring(0, whereClausePart.length() - 1);
      whereClausePart += ")";
      return whereClausePart;
  }
  
  /**
   * A null array updates every object of the study; bSet chooses whether DIRTY is written as 1 or
   * as 0.
   */
  private static void setOrRemoveDirtyFlags( String studyInstanceUID, 
                                        String[] sopInstanceUIDs, boolean bSet ) throws SQLException {
    // Nothing to update for an empty list of SOP Instance UIDs
    if ( ( sopInstanceUIDs != null ) && ( sopInstanceUIDs.length == 0 ) ) {
      return;
    }
    try {
      String sqlString = "update Dcobject set DIRTY=" +
        ( bSet ? "1" : "0" ) +
        " where STYIUID = ?";
      if ( sopInstanceUIDs != null ) {
          sqlString += " and SOPIUID " + createSOPIUIDWhereClausePart(sopInstanceUIDs);
      }
    
      PreparedStatement st = IMEnv.getDB().prepareStatement(sqlString);
      st.setString(1, studyInstanceUID);
      if ( sopInstanceUIDs != null ) {
        for (int p = 0; p < sopInstanceUIDs.length; ++p) {
          st.setString(p + 2, sopInstanceUIDs[p]);
        }
      }
      st.executeUpdate();
      st.close();
    } catch (SQLException ex) {
      Helper.ERRORLOG("StudySynchronizer.setOrRemoveDirtyFlags", 
          "EXCEPTION: " + Helper.throwable2String(ex));
      throw ex;
    }
  }

  /**
   * Returns the SOP UIDs of the study's objects whose DIRTY is 1, skipping null UIDs; the array is
   * empty, never null, when there are none.
   */
  private static String[] getDirtyObjects(String studyInstanceUID) throws SQLException {
    String sqlString = "select SOPIUID from Dcobject where STYIUID = ? AND DIRTY=1";
    try (PreparedStatement st = IMEnv.getDB().prepareStatement(sqlString)) {
      st.setString(1, studyInstanceUID);
      
      ResultSet rs = st.executeQuery();
      
      java.util.List list = new java.util.ArrayList();
      
      Helper.DEBUG("getDirtyObjects query: " + sqlString);
      
      while ( rs.next() ) {
        String s = rs.getString(1);
        Helper.DEBUG("getDirtyObjects SOPIUID: " + s);
        if (s != null) {
          list.add(s);
        }
      }

      return (String[]) list.toArray(new String[0]);
    } catch (SQLException e) {
      Helper.ERRORLOG("StudySynchronizer.getDirtyObjects", 
          "EXCEPTION: " + Helper.throwable2String(e));     
      throw e;
    }
  }
  
  public static void startTask(
      IMScriptContext context, String studyUID, boolean bForce)
  {
    startTask(context, studyUID, bForce, false);
  }
  
  public static void startTask(
      IMScriptContext context, String studyUID, boolean bForce, boolean bSend)
  {
    startTask(context, studyUID, bForce, bSend, null);
  }
  
  /**
   * Acts only when the parent is database-only. It names the class by the last path segment of
   * DOTCOM_HOME plus ".StudySynchronizerTask", e.g. "dc.StudySynchronizerTask -f -s\"1.2\"". -y
   * marks bSend and -n the target. IMException is logged, not rethrown.
   */
  public static void startTask(
      IMScriptContext context, String studyUID, boolean bForce, boolean bSend, String targetId)
  {
    try {
      if (!DotcomConfig.isParentDbOnly())
        return;
      
      String s = IMEnvBase.getEnv("DOTCOM_HOME");
      
      int i = s.lastIndexOf('/');
      
      if (i != -1) s = s.substring(i + 1);
      
      StringBuffer command = new StringBuffer();
      
      command.append(s).append(".StudySynchronizerTask");
      
      if (bForce) {
        command.append(" -" + "f");
      }
      if (bSend) {
        command.append(" -" + "y");
      }
      command.append(" -s\"").append(studyUID).append("\"");
      if (targetId != null) {
        command.append(" -n\"").append(targetId).append("\"");
      }
      
      // With no caller context, a new job context is created so the child task can still be
      // queued.
      if(context == null) {
        context = new IMScriptContext( new IMScriptContext.JobInfo(
            null,
            "Synchronize study data to worklist server"
            ));
      }
      
      context.createChildTask(
        "STUDY_SYNCHRONIZER",
          command.toString(),  // command
          "class");       
    } catch (IMException ex) {
      IMEnv.debugLog(ex.toString());
    }
  }
  
  public static void runTask(
      IMScriptContext context, String studyUID, boolean bForce)
  {
    runTask(context, studyUID, bForce, false);
  }
  
  /**
   * In database-only mode, tries the sync inline against the parent; only if that throws does it
   * fall through to queuing a task. Outside that mode, startTask returns without doing anything.
   */
  public static void runTask(
      IMScriptContext context, String studyUID, boolean bForce, boolean bSend)
  {
    try {
      if (DotcomConfig.isParentDbOnly()) {
        try {
          // bSend becomes bForceRequest, so a study with no dirty objects still sends its Dcstudy
          // rows.
          syncQuery(DotcomConfig.selfParent(), studyUID, bForce, bSend, null);
          return;
        } catch(Throwable t) {
          Helper.DEBUG("StudySynchronizer.runTask",
              Helper.throwable2String(t));
        }
      }
    } catch (IMException ex) {
      IMEnv.debugLog(ex.toString());
    }

    startTask(context, studyUID, bForce, bSend);
  }
  
}
