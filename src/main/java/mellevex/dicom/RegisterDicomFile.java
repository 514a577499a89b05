/*
 * Registers one stored DICOM object of a study in the database and runs the follow-up work. The
 * constructor loads the study's StoreState and classifies the sender. parseDicomFile reads and
 * validates the object, and registerDicomFile drives everything else: under a per-object lock it
 * builds column fragments from the field metadata tables through createQueries, inserts or updates
 * the object and study rows, and recomputes the study aggregates. After releasing that lock it
 * writes operation log entries, may run the order-completion script, applies report or PbR side
 * effects, and may start ownership, synchronization and shortcut re-registration tasks. Static
 * helpers recompute study status and object-derived counters under named LockMgr locks, and
 * startDcreg runs a registration inline or queues it as a child task.
 */
package mellevex.dicom;

import mellevex.dcprocessing.AutoCorrection;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FingerPrint;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.ConfigQR;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.LockMgr;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
    Registers a DICOM file. The register process alters several database tables and creates the necessary log entries and it is factored in these methods:
<OL>
 <LI>parseDicomFile -  parses the DICOM file
 <LI>registerDicomFile
 <UL>
     <LI>checks for DICOM object obsolescence
     <LI>updates the OBJECT table
     <LI>updates the STUDY table
     <LI>posts the DICOM object log entry
     <LI>checks for completed order and runs the processorder.sh if needed
     <LI>posts the STUDY acquired log entries
 </UL>
</OL>
*/
public class RegisterDicomFile {

	/**
	 * calcMinSopI uses this SOP class to rank objects: a study's minimum SOP instance UID is taken
	 * first from objects of any other class, and from this class only when no other object with
	 * pixel data exists.
	 */
	static final String SecondaryCapturedSOPClassUID = "1.2.840.10008.5.1.4.1.1.7";

	static final String DocScanCreatorUID = "1.2.826.0.1.3680043.2.93.6.2";

	/** The stduy Instance UID */
	String m_study;
	/** The sop Instance UID */
	String m_file;
	/** The name of the device or file of the file source */
	String m_receivedFrom;
	/** "C"=cases, "P"=pacs, "D"=other DICOM device */
	String m_ipType;
	/** The operator name */
	String m_user;
	/** Defines the reindex status: <TT>true</TT> - reindex, <TT>false</TT> - initial import */
	boolean m_isReindex;
	/** Defines the import status: <TT>true</TT> - import, <TT>false</TT> - initial acquisition */
	boolean m_isImport;
	/** Defines whether this is a retrieved study or not */
	boolean m_isRetrieve;	
	
	/** The stored DICOM file as initially received in which is subject of registration */
	DicomFile m_dicomFile;
	/** The server-recognized state of the study */
	StoreState m_storestate;
	/** The study directory containing the current DICOM file */
	String m_studyDir;
	/** The base instance UID of the file in register - locked for the register duration */
	Lock m_lock;
	/** Defines whether the study shortcuts should be updated */
	boolean m_updateShortcuts;

	/**
	 * Tag passed to Syslog.debugLog. needLog also synchronizes on this string constant, so its
	 * check-and-create of the marker file is serialized across every instance in the JVM.
	 */
	private final static String LOG_IDENT	= "Dcreg";
	/**
	 * Created in the static initializer from LOG_FACILITY and LOG_OPER_FACILITY; the operation
	 * logger receives the OperLogEntry records, and the general logger receives the
	 * RegisterException messages and error traces.
	 */
	public static Syslog m_genLogger		= null;
	public static Syslog m_operLogger		= null;
	
	/**
	 * Set only after parseDicomFile finishes successfully, so that later calls return at once
	 * instead of parsing the file again.
	 */
	private boolean   m_isParsed;
	/**
	 * Used to spawn child tasks (StealOwnership, StudySynchronizer, DCREG); the constructor
	 * creates a fresh context when the caller passes null.
	 */
	IMScriptContext   m_taskContext;
	
	/**
	 * Process-wide named locks: updateStudy holds "UpdateStudy_<study>" and
	 * updateStudyOnObjectTable holds "UpdateOnObject_<study>", so concurrent registrations into
	 * one study serialize these recalculations.
	 */
	static LockMgr LOCK_MGR = null;
	
	/**
	 * MySQL's duplicate-key error code. The insert paths treat it as "row already exists" and then
	 * fall back to an UPDATE or return false instead of failing.
	 */
	static final int ER_DUP_ENTRY = 1062;
	
	/**
	 * Per-table column names that createQueries never fills from the parsed object. Most of them
	 * are written explicitly elsewhere: the study counters and flags by insertStudy and
	 * createUpdateStudyOnObjectTbl, the report summary by updateMainStatus, FNAME and DIRTY by
	 * insertUpdateObject, and IKEYIMAGE by updateInterpretation.
	 */
	static Map<String, Set<String>> m_hashDontSet = null;

    /**
     * Last path segment of CASES_HOME; startDcreg uses it as the class prefix of the queued Dcreg
     * task.
     */
    private static final String CASES;
    	
	static {
		m_hashDontSet = new Hashtable<String, Set<String>>();
		Set<String> setS=new HashSet<String>();
		setS.add("MAINST");
		setS.add("RETRIEVED");
		setS.add("DERIVED");
		setS.add("REPORTST");
		setS.add("MINSOPIUID");
		setS.add("NUMOFOBJ");
		setS.add("NUMOFIMG");
		setS.add("SUMSIZE");
		setS.add("NUMOFSER");
		setS.add("MODALITY");
		setS.add("FOLDER");
		setS.add("NORMALST");
		setS.add("THERAD");
		setS.add("SBIRADS");
		setS.add("KEYIMAGES");
		setS.add("ETAG");
		setS.add("Dcstudy_D");
		setS.add("DcstudyID");
		Set<String> setO=new HashSet<String>();
		setO.add("FNAME");
		setO.add("DIRTY");
		setO.add("DcobjectID");
		Set<String> setR=new HashSet<String>();
		setR.add("DcreportID");
		setR.add("IKEYIMAGE");
		m_hashDontSet.put("Dcstudy",setS);
		m_hashDontSet.put("Dcobject",setO);
		m_hashDontSet.put("Dcreport",setR); 
		
        // Runs once per class load. CASES_HOME must be set: if getEnv returns null, lastIndexOf
        // throws and class initialization fails.
        m_genLogger=new Syslog("dcreg", 0, IMEnvBase.getEnv( "LOG_FACILITY"));
		m_operLogger = new Syslog("dcreg", 0, IMEnvBase.getEnv( "LOG_OPER_FACILITY"));	

		LOCK_MGR = new LockMgr();
		String tmp =(IMEnvBase.getEnv( "CASES_HOME"));
		// Example: "/a/b/cases" yields "cases", while a value without any '/' is used as it is.
		int lastPos = tmp.lastIndexOf('/');
		if(lastPos != -1){
			CASES = tmp.substring(lastPos+1);
		}else{
			CASES = tmp;
		}
	}
	

    /**
     * Looks up the exclusion set of table oT and tests column oF; a table without an entry
     * excludes nothing. For example ("Dcstudy","MAINST") gives true and ("Dcobject","SIZE") gives
     * false.
     */
    private static boolean isDontSet(String oT, String oF)
    {
      Set<String> setStr=m_hashDontSet.get(oT);
      if (null!=setStr)
        return setStr.contains(oF);
      return false;
     
   
	}
	
    /**
     * Returns true only for the first caller per study directory, because createNewFile atomically
     * creates .info/logged and returns false when it already exists. Every image of a study calls
     * this, so the study-level log entry is written once. The lock also covers creating the .info
     * directory.
     */
    private static boolean needLog(String studyDir) throws IOException {
		File fi;
		String dir;
		synchronized( LOG_IDENT ) {
			dir = studyDir + "/.info";
			fi = new File(dir);
			if( !fi.exists() ) fi.mkdir();
			fi = new File( dir + "/logged" );
			return fi.createNewFile();
		}
    }
    
	/**
	 * Reads the StoreState from disk and queries TARGETTBL twice (isImport, getIpType), so SQL
	 * failures from getIpType surface here. A null user is stored as "system".
	 */
	public RegisterDicomFile(	
			IMScriptContext task,
			String studyIUID, String fileIUID, 
			String receivedFrom, String user,
			boolean isReindex
			) throws SQLException, IMException {

		m_study = studyIUID;
		m_file = fileIUID;
		m_receivedFrom = receivedFrom;
		m_user = (user == null) ? "system" : user;
		m_isReindex = isReindex;		
		
		m_dicomFile = null;
		m_lock = null;
		m_updateShortcuts = false;
		m_taskContext = (task == null) ? 
				new IMScriptContext(new IMScriptContext.JobInfo(user, "Registering DICOM object")) :
				task;
		m_storestate = new StoreState( m_study );
		m_storestate.load();
		m_studyDir = null;
		// isImport and getIpType both depend on m_receivedFrom, so the assignments above must come
		// first; m_isRetrieve reads the StoreState loaded two lines earlier.
		m_isImport = isImport();
		m_ipType = getIpType();
		m_isRetrieve =  "yes".equals(m_storestate.getAttribute("Retrieved")) ;
		
		m_isParsed=false;
	}
	
	/**
	 * Resolves the study's DATA repository location once and caches it. startStealOwnership and
	 * postRegister read m_studyDir directly and rely on registerDicomFile having called this
	 * method first.
	 */
	String getStudyDir() {
		if( m_studyDir == null ) {
			m_studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		}
		return m_studyDir;
	}
 	
	/**
	 * True when the sender is the loopback device, or when it resolves to this server's SERVERIP
	 * together with the AE title from pb-scp.cfg (by default DICOM_AE_TITLE). m_receivedFrom is
	 * either a TARGETTBL ID or a "host:AE" pair.
	 */
	boolean isImport() {
		if( m_receivedFrom == null ) return false;
		if( ConfigQR.LOOPBACK_DEVICE.equals(m_receivedFrom) ) return true;
		
		String hostName = null;
		String aeTitle = null;
		
		// Splits at the first colon: "hostA:AE1" gives host "hostA" and AE "AE1". A value without
		// a colon is treated as a target ID and resolved through TARGETTBL.
		int pos = m_receivedFrom.indexOf(":");
		if( pos == -1 ) {
			try {
				ResultSet rs = IMEnv.getDB().prepareStatement(
						"select AE, HOST from " + IMEnvBase.getEnv("TARGETTBL") +
						" where ID='" + m_receivedFrom + "'").executeQuery();
				if( rs.next() ) {
					hostName = rs.getString("HOST");
					aeTitle = rs.getString("AE");
				}
				rs.close();
			} catch (SQLException e) {
				Helper.ERRORLOG("isImport", Helper.throwable2String(e));
			}
		} else {
			hostName = m_receivedFrom.substring(0, pos);
			aeTitle = m_receivedFrom.substring(pos + 1);
		}

		if( hostName == null || aeTitle == null ) return false;

		String pbaeName = IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/pb-scp.cfg",
				"AE_TITLE", IMEnvBase.getEnv("DICOM_AE_TITLE"));
		return (hostName.equals(IMEnvBase.getEnv("SERVERIP")) && aeTitle.equals(pbaeName));
	}
	
	/**
	 * Returns the TYPE column of the sender's TARGETTBL row, and "D" when there is no sender or no
	 * matching row. Unlike isImport, SQL errors propagate to the caller.
	 */
	String getIpType() throws SQLException {
		String type = "D";	// default ip type
		if (m_receivedFrom == null) return type;
		
		PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select TYPE" + 
				" from " + IMEnvBase.getEnv("TARGETTBL") +
				" where ID='" + m_receivedFrom + "'");
				
		ResultSet rs = st.executeQuery();
		if( rs.next() ) {
			type = rs.getString("TYPE");
		}
		rs.close();
		st.close();
		return type;
	}
	
	/**
	 * Releases the object lock and the parsed file and nulls both fields, so calling it a second
	 * time does nothing; startDcreg calls it after every inline registration.
	 */
	public void cleanup() {
		if(m_lock != null) {
			m_lock.unlock();
			m_lock = null;
		}
		if (m_dicomFile != null) {
			m_dicomFile.cleanup();
			m_dicomFile = null;
		}
	}

	
	/**
	 * Queues a STEAL_STUDY_OWNERSHIP class task only when all of these hold: the sender type is
	 * "C" or "P", self.rec marks this server as Master, the study is not already owned, the sender
	 * is not the parent while running parent-db-only, and Helper.createLockFile reports success
	 * for .info/stealownership. Each early return is logged at debug level.
	 */
	private void startStealOwnership() throws IMException {
		
		if( !"C".equals(m_ipType)
				&& !"P".equals(m_ipType)) {
			
			Helper.DEBUG("StorescpReg.startStealOwnership", "received from outside the dotcom");
			return;
		}
		
		if( !"yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "Master", "no")) ) {
			Helper.DEBUG("StorescpReg.startStealOwnership", "not a master");
			return;
		}
		
		if( "yes".equals(m_storestate.getAttribute("StudyOwner")) ) {
			Helper.DEBUG("StorescpReg.startStealOwnership", "already owner");
			return;
		}
		
		if( DotcomConfig.isParentDbOnly() &&
				DotcomConfig.selfParent().equals(m_receivedFrom) ) {
			
			Helper.DEBUG("StorescpReg.startStealOwnership", "received from WL server");
			return;
		}
		
		// An interrupt during lock-file creation is swallowed, and execution goes on to start the
		// task.
		try {
			if( !Helper.createLockFile(m_studyDir + "/.info/stealownership", false) ) {
				Helper.DEBUG("StorescpReg.startStealOwnership", "could not create a lock file");
				return;
			}
		} catch (InterruptedException e1) {
		}
		
		Helper.DEBUG("StorescpReg.startStealOwnership", "starting task");
		// Example command: "<converted CASES_HOME>.StealOwnership -s "<study>"", run as a
		// class-type child task.
		String command = 
			Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) 
			+ ".StealOwnership -s \"" + m_study +"\"";
	
		m_taskContext.createChildTask("STEAL_STUDY_OWNERSHIP", command, "class");		
	}
	

	/** Parses the DICOM object according to the IMConfig directives 
	 * @throws RegisterException if the DICOM object is missing, cannot be parsed or lacks required UIDs */
	void parseDicomFile() throws RegisterException{
		// Idempotent: a second call leaves the already created m_dicomFile untouched.
		if(m_isParsed) return;
		
		// The study's ProcessMode wins over self.rec's ProcessMode, which defaults to "Process";
		// only the value "Process" makes the first argument of dp.parse true.
		String defaultProcessMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "ProcessMode","Process");
		boolean b = "Process".equals(m_storestate.getAttribute("ProcessMode", defaultProcessMode) );		
		String studyDir = getStudyDir();
		String fn = studyDir + "/" + m_file;
		// The two existence checks give distinct messages, one for a missing study directory and
		// one for a missing object file, both with code -1.
		if( !new File(studyDir).exists()) {
			throw new RegisterException( -1, m_genLogger, "Study directory does not exist: " + m_study);
		}
		if( !new File(fn).exists() ) {
			throw new RegisterException( -1, m_genLogger, "DICOM object does not exist: " + m_file);
		}
		DicomParser dp = new DicomParser(m_study, m_file);
		boolean isParseOK = false;
		// The outer try/finally owns dp: cleanup runs on every failure path, including the
		// RegisterExceptions thrown below. It is skipped on success because the DicomFile created
		// afterwards takes over the parser.
		try{
		try {
			isParseOK = dp.parse(b, "dcreg" );
		} catch (Throwable e) {
			throw new RegisterException(1, m_genLogger, 
					"Error parsing DICOM file: " + fn + " [" + e.toString() + "]");
		}
		if (!isParseOK) {
			throw new RegisterException(1, m_genLogger, "Error reading DICOM file: " + fn);
		}		
		 // Reset to false so that any validation failure below still triggers dp.cleanup in the
		 // finally block.
		 isParseOK = false; // use isParseOK in this block as flag if to destroy dp
		 OperLogEntry rec = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "dcreg");
		 rec.setField(OperLogEntry.FIELD.USER, "system");
		 rec.setField(OperLogEntry.FIELD.FNAME, m_file);
		 rec.setField(OperLogEntry.FIELD.STUDY, m_study);
		 // Checks the DICOM elements (0008,0018) SOP Instance UID, (0020,000D) Study Instance UID,
		 // which must also equal m_study, and (0008,0016) SOP Class UID. Each failure logs an
		 // OBJECT entry at level 3 and throws code -4, -5, -6 or -4.
		 if(null == dp.getDataset().getElementValue(8,0x18)){
			 rec.setField(OperLogEntry.FIELD.MESSAGE, "SOP I UID is missing");
			 rec.log(m_operLogger,3);
			 throw new RegisterException(-4);
		 }
		 String siuid = dp.getDataset().getElementValue(32,13);
		 if(null == siuid){
			 rec.setField(OperLogEntry.FIELD.MESSAGE, "Study I UID is missing");
			 rec.log(m_operLogger,3);
			 throw new RegisterException(-5);
		 } else if( !siuid.equals(m_study)){
			 rec.setField(OperLogEntry.FIELD.MESSAGE, "Study I UID mismatch "+siuid);
			 rec.log(m_operLogger,3);
			 throw new RegisterException(-6);
		 }
		 if(null == dp.getDataset().getElementValue(8,0x16)){
			 rec.setField(OperLogEntry.FIELD.MESSAGE, "SOP CLASS UID is missing");
			 rec.log(m_operLogger,3);
			 throw new RegisterException(-4);
		 }
		isParseOK = true;
		} finally {
			if( !isParseOK ) dp.cleanup();
		}

		// createDicomFile picks the concrete subclass; the later instanceof tests on m_dicomFile
		// (report, PbR, PbD, image, order, document) select all type-specific behavior.
		m_dicomFile = DicomFile.createDicomFile( dp );
		m_isParsed = true;
	}

	/**
	 * Applies only to PbR and PbD objects, and only when PBR_CURRENT_VERSION is set. When private
	 * element (F215,1010), read as "---" if absent, differs from that value, convertreport.sh is
	 * launched and true is returned; registerDicomFile then stops with code 0 before writing
	 * anything.
	 */
	boolean checkAndStartConversion() 
    {
		boolean isPbR = m_dicomFile instanceof PbRDicomFile;
		boolean isPbD = m_dicomFile instanceof PbDDicomFile;
		if( !isPbR && !isPbD) return false;   // we are checking reports and dictation only

    	String gfv = IMEnvBase.getEnv("PBR_CURRENT_VERSION");
    	if (null==gfv) return false;
      
    	String G_ID_STR = m_dicomFile.getDicomParser().getDataset().getElementValue( 0xF215, 0x1010, "---" );
    	if ( G_ID_STR.equals(gfv) ) return false;   // the version is the current one
      
    	// A PbR object gets "convertreport.sh -S <study> -d" (4 entries), and a PbD object
    	// additionally gets "-f" (5 entries); the environment contains only HOME.
    	String [] cmdarray = new String[isPbD? 5:4];
    	String [] envp = new String[1];

    	cmdarray[0] = IMEnvBase.getEnv("SR_HOME") + "/convertreport.sh";
    	cmdarray[1] = "-S";
    	cmdarray[2] = m_study;
    	cmdarray[3] = "-d";
    	if (isPbD)
    		cmdarray[4] = "-f";
    	envp[0] = "HOME=" + IMEnvBase.getEnv("HOME");
    	Syslog.debugLog(LOG_IDENT, "convertreport.sh " + cmdarray[2]+"[ " + cmdarray.length+" ]");
    	Helper.runCommandEx(cmdarray, envp);
    	return true;
	}

	/**
	 * 
	 * @param dataSource - is a virtual table in memory which implements the DataExtractor interface
	 * @param tableNames - set of table (we take the major one like Dcstudy, Dcobject, Dcreport)
	 * @param dontSetCols - set of columns that we want to eliminate. The column name should be unique
	 * @return the "Set", "Val" and "Key" query parts keyed by the prefix and the table name
	 * @throws SQLException
	 */
	static Properties createQueries( DataExtractor dataSource , Set<String> tableNames, 
			Set<String> dontSetCols)	throws SQLException {
		// For each field-metadata row whose table is requested and whose column is not excluded,
		// the value is taken from dataSource, defaulted, converted by IMType, quoted, truncated
		// and escaped for CHAR types, and appended to three properties: "Set<table>" as
		// ",COL=val", "Val<table>" as ",val" and "Key<table>" as ",COL". Every fragment starts
		// with a comma, and callers either strip it or append it after their fixed columns.
		Properties cache = new Properties();
		String key;
		ResultSet rs ;
		StringBuffer t_set = new StringBuffer();
		String prev_set_query;
		String valPart="",tableName, colId,dbName, value,valStr, dbType, vr;

		// Called once before any getValueForDbName call, so that the extractor's date and time
		// values are ready when they are read.
		dataSource.calcTheDateTime();
	  
		
		// The IN list is built with a leading comma that substring(1) removes: {Dcstudy, Dcobject}
		// becomes "'Dcstudy','Dcobject'".
		StringBuffer t_q =new StringBuffer();
		for (Iterator <String> it=tableNames.iterator();it.hasNext();)
		    t_q.append(",'").append(it.next()).append("'");
		
		PreparedStatement readInfoQuery = IMEnv.getDB().prepareStatement( 
		    "SELECT f.COLID, f.DBNAME, f.MAXLEN, f.VR, t.LEN, t.DBTYPE, TABLENAME from "
					+ IMEnvBase.getEnv("FIELDSTBL") 
					+ " as f natural join Dctables, Dctypes as t WHERE TABLENAME IN ("
					+ t_q.substring(1) +	") AND f.VR=t.VR"
				);
		
		rs = readInfoQuery.executeQuery();		
	    while( rs.next() ) {
	    	colId = rs.getString("COLID");
	    	dbName = rs.getString("DBNAME");	    	
	    	dbType =  rs.getString("DBTYPE");
	    	vr =rs.getString("VR");
	    	tableName=rs.getString("TABLENAME");	   
	    	// Rows are skipped for tables that were not requested, for the static exclusions in
	    	// m_hashDontSet, and for the caller's dontSetCols; a null dontSetCols adds no
	    	// exclusions.
	    	if(!tableNames.contains(tableName)||isDontSet(tableName,dbName)||(null!=dontSetCols  && dontSetCols.contains(dbName))) continue;
	    	int len = rs.getInt("LEN");
	    	int maxLen = rs.getInt("MAXLEN");
	    	
	    	// The effective width is the smaller of the type LEN and a positive MAXLEN: LEN 64
	    	// with MAXLEN 16 gives 16, while MAXLEN 0 keeps 64.
	    	if(maxLen > 0 && maxLen < len) len = maxLen;
	    	value = dataSource.getValueForDbName(dbName);
	    	// A missing value becomes "" for CHAR types and "0" otherwise, and an empty value for
	    	// INT or FLOAT types also becomes "0", so that a numeric literal is never empty.
	    	if(null == value) value = dbType.indexOf("CHAR") > -1 ? "" : "0"; 
	    	else if( "".equalsIgnoreCase(value) && (dbType.indexOf("INT") > -1 || dbType.indexOf("FLOAT") > -1)) {
	    		value = "0";
	    	}
	    	valStr =(IMType.getTypeFor(colId,vr)).convertSQL(value);
	    	
	    	String q = "";
	    	// CHAR values are quoted, truncated to len, and then escaped, backslashes first and
	    	// single quotes second: O'Brien becomes 'O\'Brien'.
	    	if( dbType.indexOf("CHAR") > -1 ) {
	    		q = "'";
	    		if(valStr.length() > len ) valStr = valStr.substring(0, len);
	    		valStr = Helper.replace(Helper.replace(valStr, "\\", "\\\\"), "'", "\\'");
	    	}
	    	// Worked example: Dcobject columns A (INT, value 1) and B (CHAR, value x) give
	    	// SetDcobject ",A=1,B='x'", ValDcobject ",1,'x'" and KeyDcobject ",A,B". The property
	    	// names use the metadata TABLENAME, so callers that look them up through OBJECTTBL or
	    	// STUDYTBL find them only when those settings equal that name.
	    	t_set.setLength(0);
	    	prev_set_query = cache.getProperty("Set"+tableName, "");
	    	t_set.append(prev_set_query).append(",").append(dbName).append("=").append(q).append(valStr).append(q);
	    	prev_set_query = t_set.toString();
	    	 
	    	valPart = cache.getProperty("Val"+tableName, "");
	    	t_set.setLength(0);
	    	t_set.append(valPart).append(",").append(q).append(valStr).append(q);
	    	valPart = t_set.toString();
	    	
	    	key = cache.getProperty("Key"+tableName, "");
	    	t_set.setLength(0);
	    	t_set.append( key ).append(",").append(dbName);
	    	key = t_set.toString();

	    	cache.setProperty("Set"+tableName, prev_set_query);
	    	cache.setProperty("Val"+tableName, valPart);
	    	cache.setProperty("Key"+tableName, key);
	    	
	    	
	    }
		rs.close();
		readInfoQuery.close();
		return cache;		
	  }
 

	
   /**
    * Tries an INSERT with FNAME bound, DIRTY=1 and the Dcobject fragments. If no row is inserted,
    * or the insert fails on a duplicate key, it runs an UPDATE keyed by SOPIUID and STYIUID. Other
    * insert errors give code 10 and update errors code 11. Returns true only when the INSERT added
    * a row.
    */
   private boolean insertUpdateObject(Properties cache) throws RegisterException {

		if (m_dicomFile.getValueForDbName("SOPIUID") == null)
			throw new RegisterException(1);

		String SetPart,ValPart,KeyPart,tn= IMEnvBase.getEnv("OBJECTTBL");
		KeyPart = ValPart = SetPart="";
		boolean isInserted = false;
	
	 KeyPart = cache.getProperty("Key"+tn, "");		
	 ValPart = cache.getProperty("Val"+tn, "");	
	 SetPart = cache.getProperty("Set"+tn, "");		
	
		// The fragments begin with commas, so they follow "FNAME, DIRTY" and "?, 1" directly; the
		// "?" is the only insert placeholder and is bound to m_file.
		String insertQuery = "INSERT INTO " + tn + " (" + "FNAME, DIRTY" +
								KeyPart	+ ") VALUES (?, 1" + ValPart + ")";
		String updateQuery = "UPDATE " + IMEnvBase.getEnv("OBJECTTBL") + " SET "
							+ "FNAME=?, DIRTY=1 " + SetPart
							+ " WHERE SOPIUID=? and STYIUID=?";
		// Bound in order to the UPDATE placeholders: FNAME, then SOPIUID and STYIUID in the WHERE
		// clause.
		String[] updateValues = { m_file, m_dicomFile.getValueForDbName("SOPIUID"), m_study };
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(insertQuery)) {
			st.setString(1, m_file);
			isInserted = 0 != st.executeUpdate();
			if( !isInserted ) {
				PreparedStatement st2 = IMEnv.getDB().prepareStatement(updateQuery);
				for(int i = 0; i < updateValues.length; ++i) st2.setString(i + 1, updateValues[i]);
				st2.executeUpdate();
				st2.close();
			}
		} catch (SQLException e) {
			if( e.getErrorCode() != ER_DUP_ENTRY ) {
				Helper.ERRORLOG("badquery", insertQuery);
				throw new RegisterException(10, m_genLogger, "EXCEPTION (insert object): " +
						Helper.throwable2String(e));
			}
			try{
				Syslog.debugLog( LOG_IDENT, updateQuery);
				PreparedStatement st3 = IMEnv.getDB().prepareStatement(updateQuery);
				for(int i = 0; i < updateValues.length; ++i) st3.setString(i + 1, updateValues[i]);
				st3.executeUpdate();
				st3.close();		
			} catch (SQLException e2) {
				throw new RegisterException(11, m_genLogger, "EXCEPTION (update object): " +
						Helper.throwable2String(e2));
			}
		}
		
		// Records that the database holds a reference to the object file under OBJECTFILE; this
		// step is skipped for studies whose ProcessMode is "Deleted".
		if( !"Deleted".equals(m_storestate.getAttribute("ProcessMode")) )
			ReferenceCounter.createReference("OBJECTFILE", m_study + "/" + m_file, "database");
		
		return isInserted;
	 
	 }
	
	
	/** Inserts or updates all necessary tables whose fields are subject of the register procedure - 
	 * STUDY, OBJECT, REPORT - and creates the log entries. */
	public int registerDicomFile() throws RegisterException {
		int result = 0;
		
		Syslog.debugLog(LOG_IDENT, "NEW RegisterDicomfile started");

		String studyDir = getStudyDir();
		String fn = studyDir + "/" + m_file;
		
		// An obsolete object throws code 0; any other exception from the check becomes code 1,
		// while the inner RegisterException is rethrown with its own code.
		try {
			if( ObsolescenceInfo.isDicomFileObsolete(m_study, fn)) throw
			new RegisterException( 0, m_genLogger, "The study has been nuked/obsoleted or the DICOM object is invalidated [" +
					m_study + "/" + m_file + "]");
		} catch( RegisterException ex ) {
			throw ex;
		} catch( Exception ex ) {
			throw new RegisterException( 1, m_genLogger, "The DICOM object could not be parsed [" +
					m_study + "/" + m_file + "]");			
		}
				
		// A TMP/resend.<study> marker resets the study's ProcessMode to the self.rec default and
		// reloads the state so later reads see it. The marker is then deleted so the reset happens
		// once.
		try {
			File f = new File(IMEnvBase.getEnv("TMP") + "/" + "resend." + m_study);
			if( f.exists() ) {
				Vector<String> args = new Vector<String>();
				args.add("--processmode");
				args.add(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "ProcessMode","Process"));				
				m_storestate.setMode(StoreState.MODE_UPDATE);
				m_storestate.modify(args);
				m_storestate.load();
				f.delete();
			}
		} catch (IMException e3) {
			throw new RegisterException(1, m_genLogger, "Resetting ProcessMode for " + m_study + " failed");
		}		
		parseDicomFile();
		if (m_dicomFile == null) throw new RegisterException(1, m_genLogger, "0 The dicomfile object is null");


	 	// A started conversion throws code 0 before any lock or database write; startDcreg counts
	 	// code 0 as success.
	 	if(checkAndStartConversion()) {
			m_genLogger.syslog( 6, "Conversion started [" +
					m_study + "/" + m_file + "]");
			throw new RegisterException(0);
		} 
	 	
		m_lock = new Lock("o_"+m_file, "dcreg" + Helper.getCounter());
		if (m_lock.lock(50L) == null) 
			throw new RegisterException(6, m_genLogger, "Could not lock o_" + m_file);
   
		// Every exit from this block must release m_lock. Each handler unlocks and nulls the
		// field, and the outer handlers unlock only when the field is still set, so unlock is
		// never called twice.
		boolean inserted=false;
		try{	
		  if (m_dicomFile == null) {
			m_lock.unlock();
			m_lock = null;
			throw new RegisterException(1, m_genLogger, "2 The dicomfile object is null");
		  }
		  Properties cache;
		  try{
			// For studies that are not orders, NUMOFATT is excluded from the generated fragments
			// because insertStudy and createUpdateStudyOnObjectTbl write it explicitly; for orders
			// set stays null and nothing extra is excluded.
			Set<String> set=null;
			if(!StudyToolbox.isOrder(m_study)){
				set=new HashSet<String>();
				set.add("NUMOFATT");				
			
			}			
			Set<String> tables=new HashSet<String>();
			tables.add("Dcstudy");
			tables.add("Dcobject");
			// One single-file extractor over the parsed object and the store state supplies both
			// the Dcstudy and the Dcobject fragments.
			cache= createQueries(new SingleFileDataExtractor( m_dicomFile, m_storestate), tables,set);
			if(null==cache) {					 
				m_lock.unlock();
				m_lock = null;		  
				throw new RegisterException(8);
				}
	 		} catch(SQLException e) {
				m_lock.unlock();
				m_lock = null;
				throw new RegisterException(10, m_genLogger, "EXCEPTION: " + e.toString());				
	 		}
		 
		
		// The object row is written before the study work, so that calcMinSopI and the aggregate
		// counts in updateStudy already include this object.
		insertUpdateObject(cache);

		if( !"Deleted".equals(m_storestate.getAttribute("ProcessMode")) )
			ReferenceCounter.createReference("STUDYDB", m_study, "database");
	
		// insertStudy returns false on a duplicate key, so inserted is true only when this object
		// created the study row.
		inserted=insertStudy(cache);
		
		
		// A RegisterException from updateStudy is replaced by code 13, losing its message, and an
		// SQLException becomes code 14.
		try {
			updateStudy();
		} catch( RegisterException ex) {
			m_lock.unlock();
			m_lock = null;
			throw new RegisterException(13);			
		} catch (SQLException e) {
			m_lock.unlock();
			m_lock = null;
			throw new RegisterException(14, m_genLogger, "EXCEPTION (update study): " + e.toString());
		}
		
	} 	catch (RegisterException e) {
			if(m_lock != null) {
				m_lock.unlock();
				m_lock = null;
			}
			throw e;
	} catch (Throwable th) {
		if(m_lock != null) {
			m_lock.unlock();
			m_lock = null;
		}
		throw new RegisterException(16, m_genLogger, "Uncought EXCEPTION: " + Helper.throwable2String(th));
	}
		// On success the lock is released before logging and the post-register steps, so those run
		// without holding the object lock.
		if(m_lock != null) {
			m_lock.unlock();
			m_lock = null;
		}

		// createLogEntries returns true only for the first logged image of a study that was not
		// retrieved, so the completion check runs once per study.
		if (createLogEntries( inserted)) {
			try {
				checkCompleted();
			} catch( RegisterException ex) {
				throw new RegisterException(101, m_genLogger, "EXCEPTION in checkCompleted():" + ex.toString());				
			}
		}

		// Errors from postRegister abort with their own code, while ownership configuration errors
		// are only logged.
		postRegister();
		try {
			startStealOwnership();
		} catch (IMException e2) {
			m_genLogger.syslog(3, "Dotcom config error: " + e2.getMessage());
		}
		
		// For a newly created study from a type "D" device, when the object is not an order,
		// AutoCorrection gets the object's properties with MODALITY taken from OMODALITY (or "-").
		// If no correction happens and messageFlow.cfg sets AlwaysSendCompletedMessage to "true",
		// an order update is sent to the RIS.
		if( inserted && "D".equals(m_ipType) && !(m_dicomFile instanceof OrderDicomFile)) {
			Syslog.debugLog( LOG_IDENT, " getMatchingStudy ");
		   boolean f = false;
           try {
              Properties params = m_dicomFile.toProperties();
              params.setProperty("MODALITY", params.getProperty("OMODALITY", "-") );
              f = AutoCorrection.correctStudy(params);
		    } catch (Throwable e) {
		    	m_genLogger.syslog(3, "EXCEPTION: " + e.toString());
			}
		  
		  if (!f && "true".equals(IMEnv.getConfigProperty( IMEnvBase.getEnv("IFACE_VAR") + "/messageFlow.cfg","AlwaysSendCompletedMessage")))
			  StudyToolbox.sendOrderUpdateToRIS(m_study, true);
		  }
		 	      		
	    // In parent-db-only mode, non-order objects are marked DIRTY=1 again by FNAME and a
	    // StudySynchronizer task is started; a failed update is only logged, while a DotcomConfig
	    // IMException becomes code 102.
	    try{
	        boolean isOrder = ( (m_dicomFile) instanceof OrderDicomFile);
	        if( 0 == result && DotcomConfig.isParentDbOnly() &&	    	   !isOrder ) {
	      try {
	        String query = "UPDATE " + IMEnvBase.getEnv("OBJECTTBL") +
	          " SET DIRTY=1 WHERE FNAME=? and STYIUID='"
	          + m_study + "'";

	        PreparedStatement st3 = IMEnv.getDB().prepareStatement(query);
	        st3.setString(1, m_file);
	        st3.executeUpdate();
	      } catch (Throwable e1) {
	     	m_genLogger.syslog(3,"EXCEPTION: " + e1.toString());			 
	      }
	      
	      	StudySynchronizer.startTask( m_taskContext, m_study, false, false);
	        }
		} catch( IMException ex) {
			throw new RegisterException(102, m_genLogger, "IMException in DotcomConfig: " + ex.toString());			
		}
		
		// updateStudy sets m_updateShortcuts only when it refreshed the study fields of a study
		// that is its own source; the shortcut studies are then re-registered, and an SQL error
		// gives code 103.
		if(m_updateShortcuts) {
			try {
				updateShortcuts(m_taskContext, m_study, m_user);
			} catch (SQLException ex) {
				throw new RegisterException(103, m_genLogger, "IMException in updateShortcuts: " + ex.toString());
			}						
		}				
		
		Syslog.debugLog(LOG_IDENT, "NEW RegisterDicomfile finished");
		return result;
	}

	/**
	 * Finds the first author to the original report.
	 * @param study instance UID
	 * @return the name of the first author 
	 * @throws SQLException
	 */
	static String calcTheRad(String studyIUID) throws SQLException {
	    String rad = null;
	    Statement st = IMEnv.getDB().createStatement();
	    ResultSet rs = st.executeQuery(
	       "select IAUTHOR from " + IMEnvBase.getEnv("REPORTTBL") +
	       " where SRCSTUDY='" + studyIUID + "' ORDER BY ITYPE='REPORT', INTID desc"
	    );
	    if(rs.next()) rad = rs.getString("IAUTHOR");
	    rs.close();
	    if( null != rad && !"".equals(rad)) return rad;
	    rs = st.executeQuery(
	       "select NAMEOFPHREAD from " + IMEnvBase.getEnv("STUDYTBL") +
	       " where STYIUID='" + studyIUID + "'"
	    );
	    if(rs.next()) rad = rs.getString("NAMEOFPHREAD");
	    rs.close();
	    return (null == rad) ? "" : rad;
	}

	/**
	 * Gets the report date and time of the original report.
	 * @param study instance UID
	 * @return report date and report time
	 * <TT>DICOMDATE</TT> and <TT>DICOMTIME </TT> or "NULL" if the study does not have any report yet
	 * @throws SQLException
	 */
	static String[] calcRepDT(String studyIUID) throws SQLException {
		String[] ret = new String[] { "NULL", "NULL" };
		String query = 
			"select IMGDATE, IMGTIME from Dcreport natural JOIN Dcobject where SRCSTUDY='" + studyIUID +"' AND ITYPE='REPORT'";
									
		Statement st = IMEnv.getDB().createStatement();
		ResultSet rs = st.executeQuery(query);
		if(rs.next()) {
			ret[0] = "'" + rs.getString("IMGDATE") + "'";
			ret[1] = "'" + rs.getString("IMGTIME")  + "'";
		}
		return ret;
	}

	/**
	 * The current MAINST of the object becomes 0 when missing or not numeric, the report status is
	 * -1 for non-report objects, and the source study comes from the store state.
	 */
	boolean updateMainStatus( String addInfo) {
		
		int oldMainSt = 0;
		try { oldMainSt = Integer.parseInt( m_dicomFile.getValueForDbName("MAINST")); } catch( Throwable th) {}
		
		int reportStatus = -1;
		if( (m_dicomFile) instanceof ReportDicomFile) 
			reportStatus = ((ReportDicomFile) m_dicomFile).getReportStatus();
		
		return updateMainStatus( m_study, m_storestate.getSourceStudy(true), reportStatus, oldMainSt, addInfo);		
	}

	/**
	 * Updates the study on report table when a report has been removed. This method should be used in remove report procedure
	 */
	public static boolean updateStudyOnReportTable(IMScriptContext  taskContext, String studyIUID, String user) {
		
		boolean ret = updateMainStatus( studyIUID, null, -2, 0, null);
		try {
			updateShortcuts(taskContext, studyIUID, user);
		} catch (SQLException ex) {
			Helper.ERRORLOG("updateStudyOnReportTable", Helper.throwable2String(ex));
		}
		return ret;
	}
	
	/**
	 * Static and synchronized, so status recalculation is serialized across all threads of the
	 * JVM. It derives MAINST, NORMALST, KEYIMAGES, THERAD, REPDATE, REPTIME, REPORTST and SBIRADS
	 * from the report rows of sourceStudy and writes them to the study and to every study whose
	 * SRCSTUDY is that study. Returns false on any SQL error.
	 */
	private synchronized static boolean updateMainStatus( String study, String sourceStudy, 
			int newReportStatus, int curMainSt, String addInfo) {
		try {
			int theOldST = 0;
			int iReportStatus = 0;
			int mainSt = 0;
			if( sourceStudy == null ) sourceStudy = study;
			
			// The previous MAINST is read only when a status log entry may be written.
			if( addInfo != null ) {
				ResultSet rs = IMEnv.getDB().prepareStatement(
					"select MAINST from " +
					IMEnvBase.getEnv("STUDYTBL") + 
					" where STYIUID='" + study +"'"									
				).executeQuery();
				if(rs.next()) theOldST = rs.getInt("MAINST");
				rs.close();
			}

			PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select ITYPE, ISTATUS from " +
				IMEnvBase.getEnv("REPORTTBL") + 
				" where SRCSTUDY='" + sourceStudy +"'"									
			);

			ResultSet rs = st.executeQuery();

			// mainSt starts at the first nonzero status and then drops to any later positive
			// smaller one: statuses 0, 80, 40, 100 give 0, 80, 40, 40. iReportStatus is taken from
			// the first REPORT row. A result of 0 falls back to curMainSt.
			while(rs.next()) {
				int curST = ReportDicomFile.convertStatusId(rs.getString("ISTATUS"));
				if("REPORT".equals(rs.getString("ITYPE")) && iReportStatus == 0) iReportStatus = curST;
				if( mainSt == 0 ) {
					mainSt = curST;
				} else {
					if( !((0 < curST) && (curST < mainSt))) continue;
					mainSt = curST;
				}
			}
			rs.close();
			st.close();
			mainSt =  (mainSt == 0) ? curMainSt : mainSt;

			rs = IMEnv.getDB().prepareStatement(
					"select distinct INORMALST from " +
					IMEnvBase.getEnv("REPORTTBL") + 
					" where SRCSTUDY='" + sourceStudy +"'"									
			).executeQuery();

			// Reduces the distinct INORMALST values pairwise with IMTypeni.getMinNormalityStatus;
			// with no report rows the value stays "UNKNOWN" before the numeric conversion.
			String minNST = "UNKNOWN";
			if(rs.first()) minNST = rs.getString("INORMALST");
			while(rs.next()) {
				minNST = IMTypeni.getMinNormalityStatus(minNST, rs.getString("INORMALST"));
			}
			rs.close();
			String theNST = "" + IMTypeni.getNumeric( minNST );
		
			// BIRADS values in ITYPE-descending then INTSOPIUID order, with nulls as "-", are
			// merged into one SBIRADS string by IMTypeBRDS.cummulate.
			Vector<String> bs = new Vector<String>();
			rs = IMEnv.getDB().prepareStatement(
				"select RBIRADS from " +
				IMEnvBase.getEnv("REPORTTBL") + 
				" where SRCSTUDY='" + sourceStudy +"'" + 
				" order by ITYPE desc, INTSOPIUID"
			).executeQuery();
		
			while(rs.next()) {
				String theBIRADS = rs.getString("RBIRADS");
				bs.add((theBIRADS == null) ? "-" : theBIRADS );
			}
			rs.close();
		
			// SUM over no rows yields NULL, which getInt reads as 0 key images.
			int theNK = 0;
			rs = IMEnv.getDB().prepareStatement(
				"select sum(IKEYIMAGE) as N from " +
				IMEnvBase.getEnv("REPORTTBL") + 
				" where SRCSTUDY='" + sourceStudy +"'"							
			).executeQuery();
		
			if(rs.next()) theNK = rs.getInt("N"); 
			rs.close();
							
			String theRAD = calcTheRad(study);
		
			StringBuffer extraSetFields = new StringBuffer();		
			extraSetFields.append(" set MAINST=").append(mainSt);
			extraSetFields.append(",NORMALST='").append(theNST).append("'");
			extraSetFields.append(",KEYIMAGES=").append(theNK);
			extraSetFields.append(",THERAD='").append(Helper.sqlEncode(theRAD)).append("'");
			String[] theDateTime = calcRepDT(study); // return REPDATE and REPTIME
			extraSetFields.append(",REPDATE=").append( theDateTime[0] ).append(",REPTIME=").append( theDateTime[1] );
			
			// not a report: take the report status of the source study
			if (newReportStatus == -1) {
				if( !study.equals(sourceStudy) ) {
				ResultSet rs1 = IMEnv.getDB().prepareStatement(
					"select REPORTST from " +
					IMEnvBase.getEnv("STUDYTBL") + 
					" where STYIUID='" + sourceStudy +"'"									
					).executeQuery();
				if(rs1.next()) newReportStatus = rs1.getInt("REPORTST");
				rs1.close();
				}
			}
			
			if( -2 == newReportStatus ) {
				extraSetFields.append(",REPORTST=").append( iReportStatus );
			} else if ( -1 != newReportStatus) {
				extraSetFields.append(",REPORTST=").append( newReportStatus );
			}
			
			extraSetFields.append(",SBIRADS='").append(Helper.sqlEncode(IMTypeBRDS.cummulate(bs))).append("'");
			
			Syslog.debugLog(LOG_IDENT, "Report Update query: UPDATE " +
				IMEnvBase.getEnv("STUDYTBL") + extraSetFields.toString() +
				" where STYIUID='" + study  + "'");

			// The OR on SRCSTUDY makes every shortcut study that points at this study receive the
			// same summary values.
			PreparedStatement st1 = IMEnv.getDB().prepareStatement(
				"UPDATE " +
				IMEnvBase.getEnv("STUDYTBL") + extraSetFields.toString() +
				" where STYIUID='" + study  + "' or SRCSTUDY='" + study + "'"
			);
			st1.executeUpdate();
			st1.close();		
		
			// A status entry is logged only when addInfo is given and MAINST actually changed from
			// the value read before.
			if( addInfo != null  && mainSt != theOldST ) {
				OperLogEntry rec = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "status");
				
				rec.setBasicStudyFields(new IMSession("system"), study);
				
				rec.setField(OperLogEntry.FIELD.USER, "system");
				rec.setField(OperLogEntry.FIELD.MESSAGE, addInfo);
				rec.setField(OperLogEntry.FIELD.STATUS, "" + mainSt);
				rec.log(m_operLogger, 6);
			}
		
		} catch( SQLException ex) {
			m_genLogger.syslog(3, "EXCEPTION in updateMainStatus(): " + Helper.throwable2String(ex));
			return false;
		}
		return true;
	}

	
	/**
	 * Requires a ReportDicomFile, and the cast throws otherwise. It upserts one Dcreport row per
	 * interpretation and restores the previously current item. When the SOP UID is known but there
	 * are no interpretations, index 0 is still written and the RESULTS cleanup is skipped.
	 * Otherwise RESULTS rows whose RESIUID is this SOP UID are deleted, and SQL errors there are
	 * ignored.
	 */
	private void updateReportTable() throws RegisterException, ClassCastException {
		ReportDicomFile rep = (ReportDicomFile) m_dicomFile;
		int ni = rep.getNumberOfInterpretations();
		int cur = rep.setCurrentItem(ReportDicomFile.RESULTS_ITEM);
		String sopIUID = rep.getValueForDbName("SOPIUID");

		boolean hasResults = true;
		if( sopIUID != null && ni == 0 ) {
			updateInterpretation( 0 );
			hasResults = false;
		}				
				
		for(int i = 0; i < ni; ++i) {
			updateInterpretation( i );
		}
		
		rep.setCurrentItem(cur);
		
		if( sopIUID == null || !hasResults ) return;

		try {	// delete unlinked RESULTS items
			PreparedStatement st = IMEnv.getDB().prepareStatement(
					"delete from " + IMEnvBase.getEnv("REPORTTBL") +
					" where ITYPE='RESULTS' and RESIUID=?");
			st.setString(1, sopIUID);
			st.executeUpdate();
			st.close();
		} catch (SQLException ex) {
			// ignore it
		}
		
		
	}

	/**
	 * Selects the given interpretation item so the extractor reads its values, builds the Dcreport
	 * fragments plus IKEYIMAGE, then runs the INSERT followed by an UPDATE keyed by INTSOPIUID. A
	 * duplicate key leads to a plain UPDATE, while other errors give code 16 or 17.
	 */
	private void updateInterpretation( int numResultsRecord) throws RegisterException, ClassCastException {
		ReportDicomFile rep = (ReportDicomFile) m_dicomFile;
		
		rep.setCurrentItem(ReportDicomFile.INTERPRETATION_ITEM, numResultsRecord);

		String intSopIUID = rep.getValueForDbName("INTSOPIUID");
		int numOfKeyImages = rep.getNumOfKeyImages();
		
		Properties cache;
		try {	
			Set<String> tables=new HashSet<String>();
			tables.add("Dcreport");
	        cache=createQueries(new SingleFileDataExtractor( m_dicomFile, m_storestate), tables,null);			
		} catch (SQLException ex) {
			throw new RegisterException( 15, m_genLogger, "SQL Exception in createQueries: " + ex.toString());
		}

		if (cache == null) {
			throw new RegisterException( 15, m_genLogger, "interpretation Queries are null");
		}		
		
		String KeyPart = cache.getProperty("KeyDcreport", "");
		String ValPart = cache.getProperty("ValDcreport", "");
		String SetPart = cache.getProperty("SetDcreport", "");
		
		// The leading comma is dropped: KeyPart ",A,B" becomes "A,B,IKEYIMAGE", and an empty
		// KeyPart gives just "IKEYIMAGE"; the values and SET clause follow the same pattern.
		String theKeys = (KeyPart.length() > 0) ? KeyPart.substring(1) + ",IKEYIMAGE" :
							"IKEYIMAGE";
		String theValues = (ValPart.length() > 0) ? ValPart.substring(1) + "," + numOfKeyImages :
							"" + numOfKeyImages;
		String theSet = (SetPart.length() > 0) ? SetPart.substring(1) + ",IKEYIMAGE=" + numOfKeyImages :
							"IKEYIMAGE=" + numOfKeyImages;

		String insertQuery = "INSERT INTO " + IMEnvBase.getEnv("REPORTTBL") + " (" 
								+ theKeys + ") VALUES ("
								+ theValues + ")";

		String updateQuery = "UPDATE " + IMEnvBase.getEnv("REPORTTBL") + " SET " +
									theSet + " WHERE INTSOPIUID=?";

		Syslog.debugLog( LOG_IDENT, "insertQuery=" + insertQuery);
		Syslog.debugLog( LOG_IDENT, "updateQuery=" + updateQuery);
		
		boolean isIns = false;
		// After a successful insert the UPDATE still runs and writes the same values onto the new
		// row.
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement(insertQuery);
			st.executeUpdate();
			st.close();
			PreparedStatement st2 = IMEnv.getDB().prepareStatement(updateQuery);
			st2.setString(1, intSopIUID);
			st2.executeUpdate();
			st2.close();
			isIns = true;
		} catch (SQLException ex) {
			// Only a duplicate key is tolerated; in that case the row already exists and is
			// updated by INTSOPIUID.
			if( ex.getErrorCode() != ER_DUP_ENTRY )
				throw new RegisterException( 16, m_genLogger, "EXCEPTION (report insert/update)" + ex.toString());

			if( !isIns) {
				try {
					PreparedStatement st3 = IMEnv.getDB().prepareStatement(updateQuery);
					st3.setString(1, intSopIUID);
					st3.executeUpdate();
					st3.close();
				} catch (SQLException ex2) {
				throw new RegisterException( 17, m_genLogger, "EXCEPTION (report insert/update)" + ex2.toString());
				}				
			}			
		}			
	}

	/**
	 * Status changes are logged only for objects received from a type "D" device.
	 */
	boolean needLogStatus() {
		return  m_receivedFrom != null &&
			"D".equals(m_ipType);
	}
	
	/**
	 * An HL7 report is triggered only with a known sender, HL7 enabled in the enterprise
	 * configuration, a type "D" sender, and TRIGGER_HL7_REPORT "true" in the device file named
	 * after the sender.
	 */
	boolean needTriggerORU() {
		
		if( m_receivedFrom == null || !DotcomConfig.getConfig().hasHl7InEnterprise()) {
			return false;
		}
				
		if( !"D".equals(m_ipType) ) return false;
		
		return "true".equals(IMEnv.getConfigProperty(
				IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + m_receivedFrom + ".cfg",				
				"TRIGGER_HL7_REPORT")
		);
	}
	/**
	 * Type-specific follow-up. For PbR objects it updates the study status, then moves the
	 * fingerprint and obsinfo files from the processed directory into .info, and moving obsinfo
	 * triggers post-obsoleting. For reports it updates the report table and status, may send an
	 * HL7 report, and purges cached .ima and .jpg files. For image and document objects it calls
	 * moveTemp2Processed when a processed directory exists.
	 */
	private void postRegister() throws RegisterException {

		if( (m_dicomFile) instanceof PbRDicomFile) {
			
			String theEvent = null;
			// A null event suppresses the status log entry in updateMainStatus.
			if( needLogStatus() ) theEvent = "acquired from " + m_receivedFrom;
			
			if( needLogStatus() ) Syslog.debugLog("PostRegister", "Status change need to be logged for PbR received from " + m_receivedFrom);			
			if( !updateMainStatus( theEvent ) )  throw new RegisterException( 16);
			
			if( m_dicomFile.getDicomParser().getProcessedDirectory() == null ) return;
			
			File oldDest = null;
			File newDest = null;
		
			boolean ret = false;		
			String err = "";
			oldDest = new File(m_dicomFile.getDicomParser().getProcessedDirectory() + "/" + m_file + ".fingerprint" );			
			if( oldDest.exists() ) {
				newDest = new File(m_studyDir + "/.info/fingerprint");
				try {
					ret = Helper.renameTo( oldDest, newDest);
				} catch (IOException e1) {
					err = Helper.toString(e1);
				}
				if( !ret ) {
					Helper.ERRORLOG("RegisterDicomFile.postRegister", "Moving " + oldDest.getAbsolutePath() +
							" to " + newDest.getAbsolutePath() + " failed: " + err);
					// Any destination file left after a failed move is deleted, so .info does not
					// keep a stale fingerprint.
					if( newDest.exists() ) newDest.delete();	
				}
			}
			
			oldDest = new File(m_dicomFile.getDicomParser().getProcessedDirectory() + "/" + m_file + ".obsinfo");
			if(!oldDest.exists() ) return;

			newDest = new File(m_studyDir + "/.info/obsinfo.rec");		
			try {
				// An identical existing obsinfo.rec skips both the move and post-obsoleting; an
				// IOException during the comparison is ignored and the move proceeds.
				if( newDest.exists() && Helper.filesAreIdentical(oldDest, newDest) ) return; 
			} catch (IOException e) {

			}
			
			ret = false;
			err = "";								
			try {
			    ret = Helper.renameTo( oldDest, newDest);
			} catch (IOException ex1) {
					err = Helper.toString( ex1 );
			}				
			if( !ret ) {
				Helper.ERRORLOG("RegisterDicomFile.postRegister", "Moving " + oldDest.getAbsolutePath() +
						" to " + newDest.getAbsolutePath() + " failed: " + err);				
			} else {				
				try {
					StudyRemover.postObsolete(m_study);
				} catch (SQLException ex2) {
					Helper.ERRORLOG("RegisterDicomFile.postRegister", "PostObsoleting  " + m_study +
							" failed: " + ex2.getMessage());
					// A post-obsoleting failure is logged and surfaces as code 17.
					throw new RegisterException( 17);
				}
			}
		} else if( (m_dicomFile) instanceof ReportDicomFile) {
			
			String theEvent = null;
			if( needLogStatus() ) theEvent = "acquired from " + m_receivedFrom;

			if( needLogStatus() ) Syslog.debugLog("PostRegister", "Status change need to be logged for report received from " + m_receivedFrom);
			updateReportTable();
			if( !updateMainStatus( theEvent )) throw new RegisterException( 16);

			if( needTriggerORU() ) {
				int status = ((ReportDicomFile)m_dicomFile).getStatus();
				Syslog.debugLog("PostRegister", "need Trigger ORU for " + m_receivedFrom +
						" [" + status + "]");
				// Status 100 sends an APPROVED report, 80 to 99 a PRELIMINARY one, and anything
				// below 80 sends nothing; for example, 90 is sent as preliminary.
				if ( status == 100) {					
					StudyToolbox.sendReportToRIS(m_study, m_studyDir + "/" + m_file,"HL7_REPORT_APPROVED");
				} else if( status >= 80) {
					StudyToolbox.sendReportToRIS(m_study, m_studyDir + "/" + m_file,"HL7_REPORT_PRELIMINARY");
				}
			}
			
			String processedDir = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m_study );
			String webDir = RepositoryHandler.getLocation(RepositoryHandler.CACHE, m_study );
			
			if(processedDir != null ) {
				File fi = new File(processedDir);
				// Deletes the files matched by FilterNames(".ima", 0) in the processed directory;
				// a missing directory makes listFiles return null, which is skipped.
				File[] imas = fi.listFiles(new FilterNames(".ima", 0));				
				if(imas != null ) {
					for(int i = 0; i < imas.length; ++i) {
						imas[i].delete();
					}
				}
			};
			if(webDir != null ) {
				File fi = new File(webDir);
				File[] jpgs = fi.listFiles(new FilterNames(".jpg", 2));
				if(jpgs != null ) {
					for(int i = 0; i < jpgs.length; ++i) {
						// In the web cache only .jpg files whose name contains a lowercase "r" are
						// deleted.
						if(-1 == jpgs[i].getName().indexOf("r") ) continue;
						jpgs[i].delete();
					}
				}
			};			
		} else if( (m_dicomFile) instanceof ImageDicomFile) {
			if(m_dicomFile.getDicomParser().getProcessedDirectory() != null )  m_dicomFile.moveTemp2Processed();
		}else if((m_dicomFile) instanceof DocumentDicomFile) {
			if(m_dicomFile.getDicomParser().getProcessedDirectory() != null )  m_dicomFile.moveTemp2Processed();
		}
	
	}

	/**
	 * Missing values become "-" so that log entries never carry null fields.
	 */
	private String getValue( String dbField) {
		String ret = m_dicomFile.getValueForDbName( dbField);
		if( ret == null ) ret = "-";
		return ret;
	}

	/**
	 * if a problem occurs, an exception will be thrown.
	 * @throws SQLException
	 * @throws RegisterException 
	 */
	private void updateStudy() throws SQLException, RegisterException {
		
		String sopIUID = m_dicomFile.getValueForDbName("SOPIUID");
		
		if( m_study == null || sopIUID == null ) {
			throw new RegisterException( 40, m_genLogger, "BAD dataset");
		}

		String strLock = "UpdateStudy_" + m_study;						
		StringBuffer updQuery = new StringBuffer();
		String sourceStudy = m_storestate.getSourceStudy(true);
		LOCK_MGR.lock(strLock);
		try {
			String minSopIUID = calcMinSopI( sourceStudy );
			Syslog.debugLog( LOG_IDENT, "MIN SOP I UID='" + minSopIUID + "'");
			// MIN compares UIDs as strings: with existing images "1.2.9" and "1.2.10", the minimum
			// is "1.2.10", so only registering that image refreshes the study fields.
			boolean isMinSopImage = ((m_dicomFile) instanceof ImageDicomFile) && minSopIUID.equals(sopIUID);
			if( ((m_dicomFile instanceof PbMDicomFile) || (m_dicomFile instanceof PbRDicomFile)) || isMinSopImage ) {
				Syslog.debugLog( LOG_IDENT, "createStudyUpdateFromDicom() : " + isMinSopImage );
				updQuery.append( createStudyUpdateFromDicom( minSopIUID ) );
				m_updateShortcuts = m_study.equals(sourceStudy);
			}

			String updRCVPart = "";
			String rcvDate = m_dicomFile.getValueForDbName("RCVDATE");
			String rcvTime = m_dicomFile.getValueForDbName("RCVTIME");
			// The receive part is built only for a non-empty date, and a null time is written as
			// ''.
			if( null != rcvDate && !"".equals( rcvDate ) ) {
				if( rcvTime == null ) rcvTime = "";
				updRCVPart = ",RCVDATE='" + rcvDate + "', RCVTIME='" + rcvTime +"'";
			}			
			
			if(isMinSopImage) updQuery.append( updRCVPart );

			String folder = m_storestate.getAttribute("Folder", "");			
			if( !"".equals(folder)) updQuery.append(",FOLDER='").append(folder).append("'");
			
		    String derived = m_storestate.getAttribute("Derived", "no");		    
		    updQuery.append(",DERIVED='").append( derived ).append("'");
			  
			// Dcstudy_D indicates in table Dcstudy if study is deleted or not
			String deleted =  "Deleted".equals(m_storestate.getAttribute("ProcessMode")) ? "yes" : "no";	
			updQuery.append(",Dcstudy_D='").append(deleted).append("'");
	
			// DERIVED and Dcstudy_D are always appended, so the clause is never empty; each
			// fragment starts with a comma, and substring(1) removes only the first one.
			if (!"".equals(updQuery)) { 
			PreparedStatement st = IMEnv.getDB().prepareStatement(
					"update " + IMEnvBase.getEnv("STUDYTBL") +
					" set " + updQuery.substring(1) + " where STYIUID='" + m_study + "'");
			st.executeUpdate();
			st.close();
			}
			
			// For PbM and PbR objects the receive date and time are written only when the study
			// has none yet, so earlier values are kept.
			if( ((m_dicomFile instanceof PbMDicomFile) || (m_dicomFile instanceof PbRDicomFile)) && !"".equals(updRCVPart) ) {
				PreparedStatement st2 = IMEnv.getDB().prepareStatement(
						"update " + IMEnvBase.getEnv("STUDYTBL") +
						" set " + updRCVPart.substring(1) + " where STYIUID='" + m_study + "'" +
						" and (RCVDATE='' OR RCVDATE IS NULL)");
				st2.executeUpdate();
				st2.close();
			}
		} finally {
			LOCK_MGR.release(strLock);		
		}
		// Runs after the UpdateStudy lock is released and takes its own UpdateOnObject lock.
		updateStudyOnObjectTable(m_study);
	}

	

	/** Inserts the study record into the study table.
	 * @return <TT>true</TT> if a new record was inserted, <TT>false</TT> otherwise (also on a duplicate entry)
	 */
	boolean insertStudy( Properties cache ) throws RegisterException {
	boolean isInserted = false;
	
    boolean t_isRetr = ("yes".equals(m_storestate.getAttribute("Retrieved"))) || ("yes".equals(m_storestate.getAttribute("FromQR")));  

		String mst = m_dicomFile.getValueForDbName("MAINST");
		String mno = m_dicomFile.getValueForDbName("MINSOPIUID");

		String folder = m_storestate.getAttribute("Folder", "");
  		String deleted = "Deleted".equals(m_storestate.getAttribute("ProcessMode")) ? "yes" : "no";
		String derived = m_storestate.getAttribute("Derived", "no");

	  	String tn=IMEnvBase.getEnv("STUDYTBL");
      StringBuilder keyS=new StringBuilder(512);
      StringBuilder valS=new StringBuilder(512);

      	// substring(1) strips the leading comma and requires at least one Dcstudy metadata column,
      	// since it throws on an empty fragment.
      	keyS.append(cache.getProperty("Key"+tn,"").substring(1));
      	valS.append(cache.getProperty("Val"+tn,"").substring(1));
      	
			keyS.append(",MAINST,MINSOPIUID,NUMOFOBJ,NUMOFIMG,SUMSIZE,NUMOFSER,RETRIEVED,DERIVED,FOLDER,Dcstudy_D");
			valS.append(","+mst+",?,0,0,0,0,'"+((t_isRetr) ? "yes" : "no")+"','"+derived+"','"+folder+"','"+deleted+"'");
		
		 if(!(StudyToolbox.isOrder(m_study))){
		    keyS.append(",NUMOFATT"); 
		    valS.append(",0"); 
		}
		String insertStudy = "INSERT INTO " + tn + " (" +keyS+") VALUES ("+valS+ ")";
	 
		Syslog.debugLog( LOG_IDENT, "STUDY insert query was: " + insertStudy );
		try (PreparedStatement st2 = IMEnv.getDB().prepareStatement( insertStudy )) {
			st2.setString(1, mno);
			//executing the query insert
			isInserted = (1 == st2.executeUpdate());
			//and if it is not inserted
			if(!isInserted) return false;
		}
		 catch( SQLException ex ) {
		    	if (ex.getErrorCode()!=ER_DUP_ENTRY)	throw new RegisterException( 12, m_genLogger, "EXCEPTION (insert study): " + 
		    	ex.toString() +insertStudy);
		    
		        return false; 
		}
		return true;
	}

	/**
	 * The operation is chosen with reindex first, then retrieve, then import, then acquire.
	 * Outside retrieval, image objects write one study-level entry per study, gated by needLog;
	 * during retrieval that entry is written when the study row was inserted. One object-level
	 * entry is always written. Returns true only for the non-retrieve study-level entry.
	 */
	private boolean createLogEntries(boolean inserted) {
		
		boolean ret = false;
		
		String op = "acquire";
		if(m_isReindex) op = "reindex";
		else if(m_isRetrieve) op = "retrieve";
		else if(m_isImport) op = "import";
		
		String patname = getValue("PNAME");
		String size = getValue("SIZE");
		String doctor = null;
		String mainST = null;
		String msg = "image";
		String modality = getValue("OMODALITY");
		String host = m_receivedFrom;
		String user = m_user;
		if( user == null || user.length() == 0) user = "system";
		
		String pid = getValue("PID");
		String accno = getValue("ACCNO");
		String studyDate = getValue("THEDATE");
		String institution = getValue("INSTNAME");
		String studyDescr = getValue("STYDESCR");
		String mainSt = getValue("MAINST");
		String derivedStr = m_storestate.getAttribute("Derived");
		
		if( !m_isRetrieve ) {
			if( (m_dicomFile) instanceof ImageDicomFile) {
				boolean canLog = false;
				try {
					canLog = needLog( getStudyDir());
					} catch (IOException e) {}

				if( canLog ) {
					ret = true;
					// The retrieve case cannot occur inside this branch, so op1 only distinguishes
					// reindex, import and acquire.
					String op1 = m_isReindex ? "reindex" : m_isImport ? "import" : "acquire";
					
					// A "system" user may be replaced by the contents of the study's .info/user
					// file, which checkAndReadUserFile then deletes.
					String theUser = checkAndReadUserFile(m_study, user);
					OperLogEntry rec = new OperLogEntry(OperLogEntry.LEVEL.STUDY, op1);
					rec.setField(OperLogEntry.FIELD.USER, theUser);
					rec.setField(OperLogEntry.FIELD.FNAME, m_file);
					rec.setField(OperLogEntry.FIELD.STUDY, m_study);
					rec.setField(OperLogEntry.FIELD.PNAME, patname);
					rec.setField(OperLogEntry.FIELD.MODALITY, modality);
					rec.setField(OperLogEntry.FIELD.HOST, host);
					rec.setField(OperLogEntry.FIELD.DERIVED, derivedStr);
					rec.setField(OperLogEntry.FIELD.MESSAGE, "study_inserted");
					rec.setField(OperLogEntry.FIELD.PID, pid);
					rec.setField(OperLogEntry.FIELD.ACCNO, accno);
					rec.setField(OperLogEntry.FIELD.STUDYDATE, studyDate);
					rec.setField(OperLogEntry.FIELD.INSTITUTION, institution);
					rec.setField(OperLogEntry.FIELD.STUDYDESCR, studyDescr);
					rec.setField(OperLogEntry.FIELD.STATUS, mainSt);
					rec.log(m_operLogger, 6);		
				}
			}
		} else if (inserted) {
				OperLogEntry rec = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "retrieve");
				String theUser = checkAndReadUserFile(m_study, user);
				rec.setField(OperLogEntry.FIELD.USER, theUser);
				rec.setField(OperLogEntry.FIELD.FNAME, m_file);
				rec.setField(OperLogEntry.FIELD.STUDY, m_study);
				rec.setField(OperLogEntry.FIELD.PNAME, patname);
				rec.setField(OperLogEntry.FIELD.MODALITY, modality);
				rec.setField(OperLogEntry.FIELD.HOST, host);
				rec.setField(OperLogEntry.FIELD.DERIVED, derivedStr);
				rec.setField(OperLogEntry.FIELD.MESSAGE, "study_inserted");
				rec.setField(OperLogEntry.FIELD.PID, pid);
				rec.setField(OperLogEntry.FIELD.ACCNO, accno);
				rec.setField(OperLogEntry.FIELD.STUDYDATE, studyDate);
				rec.setField(OperLogEntry.FIELD.INSTITUTION, institution);
				rec.setField(OperLogEntry.FIELD.STUDYDESCR, studyDescr);
				rec.setField(OperLogEntry.FIELD.STATUS, mainSt);
				rec.log(m_operLogger, 6);			
		}
		// For reports, AUTHOR is read from the interpretation item and MAINST from the dataset,
		// both URL-encoded, and the original current item is restored afterwards so later readers
		// see the same state.
		if( (m_dicomFile) instanceof ReportDicomFile) {
			int origCurrItem = ((ReportDicomFile)m_dicomFile).setCurrentItem(ReportDicomFile.INTERPRETATION_ITEM);
			doctor = Helper.URLEncode(getValue("AUTHOR"));
			((ReportDicomFile)m_dicomFile).setCurrentItem(ReportDicomFile.DATASET);
			mainST = Helper.URLEncode(getValue("MAINST"));
			((ReportDicomFile)m_dicomFile).setCurrentItem(origCurrItem);
			msg = "report";
		} else if( (m_dicomFile) instanceof PbRDicomFile) {
			msg = "pbr";
		} else if((m_dicomFile) instanceof PbDDicomFile) {
			msg = "dictation";
		} 
		
		OperLogEntry theEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, op);
		// The object entry always uses m_user, not the user that may have been read from the
		// study's user file.
		theEntry.setField(OperLogEntry.FIELD.USER, m_user);
		theEntry.setField(OperLogEntry.FIELD.FNAME, m_file);
		theEntry.setField(OperLogEntry.FIELD.STUDY, m_study);
		theEntry.setField(OperLogEntry.FIELD.PNAME, patname);
		theEntry.setField(OperLogEntry.FIELD.DERIVED, derivedStr);
		theEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
		theEntry.setField(OperLogEntry.FIELD.HOST, host);
		theEntry.setField(OperLogEntry.FIELD.SIZE, size);
		theEntry.setField(OperLogEntry.FIELD.MESSAGE, msg);
		theEntry.setField(OperLogEntry.FIELD.AUTHOR, doctor);
		theEntry.setField(OperLogEntry.FIELD.ACCNO, accno);
		theEntry.setField(OperLogEntry.FIELD.MAINST, mainST);
		theEntry.log(m_operLogger, 6);		
	    
		return ret;
	}

	

	/**
	 * Three tiers: the minimum SOP UID among objects with nonzero rows and columns whose class
	 * differs from the constant class, then among objects of that class, then over all objects of
	 * the study. An aggregate returns one row with NULL when nothing matches, which sends the
	 * search to the next tier.
	 */
	private static String calcMinSopI(String sourceStudy) throws SQLException {

		String theMINOBJECT = null;

		Connection conn = IMEnv.getDB();

		PreparedStatement readMinObjQuery =	conn.prepareStatement( 
				"select  MIN(SOPIUID) as MSOP from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND SOPCLUID<>'" + SecondaryCapturedSOPClassUID + 
				"' AND IROWS<>0 AND ICOLUMNS<>0"
			);
		ResultSet rs = readMinObjQuery.executeQuery();
		if(rs.next()) theMINOBJECT = rs.getString("MSOP");
		rs.close();
		readMinObjQuery.close();
		if(theMINOBJECT != null ) return theMINOBJECT; 

		readMinObjQuery =	conn.prepareStatement( 
				"select  MIN(SOPIUID) as MSOP from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND SOPCLUID='" + SecondaryCapturedSOPClassUID +							
				"' AND IROWS<>0 AND ICOLUMNS<>0"
		);
		rs = readMinObjQuery.executeQuery();
		if(rs.next()) theMINOBJECT = rs.getString("MSOP");
		rs.close();
		readMinObjQuery.close();
		if(theMINOBJECT != null ) return theMINOBJECT; 

		readMinObjQuery = conn.prepareStatement(
			"select MIN(SOPIUID) as MSOP from " + IMEnvBase.getEnv("OBJECTTBL") +
			" where STYIUID='" + sourceStudy + "'"
		);
		rs = readMinObjQuery.executeQuery();
		if(rs.next()) theMINOBJECT = rs.getString("MSOP");
		else theMINOBJECT = "ZZZZZZZ";				
		rs.close();
		readMinObjQuery.close();
		
		return theMINOBJECT ;
	}
	
	/**
	 * Recomputes SUMSIZE and NUMOFOBJ over all objects, NUMOFIMG as the frames of non-attachment
	 * objects with pixels, and NUMOFSER as the distinct series with pixels. For non-orders
	 * NUMOFATT is the attachment frames plus the PDF attachment count. It also sets MINSOPIUID,
	 * MODALITY, ETAG and CHANGED. Fingerprint errors are only logged, and ETAG and CHANGED are
	 * then left out.
	 */
	private static String createUpdateStudyOnObjectTbl(String sourceStudy) throws SQLException {
		StringBuilder updQuery = new StringBuilder(256);

		long sumSize = 0;
		int numberOfImages = 0;
		int numberOfSeries = 0;
		int numberOfObjects = 0;
		String theMINOBJECT = null;
		String numOfATT = "";

		Connection conn = IMEnv.getDB();

		PreparedStatement readInfoQuery =conn.prepareStatement( 
				"select sum(SIZE) as SUMSIZE, count(*) as NUMOBJS from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "'"
			);
		ResultSet rs = readInfoQuery.executeQuery();
		// SUM over zero rows is NULL, which getLong reads as 0.
		if (rs.next()) { // at least one record is guaranteed
			sumSize = rs.getLong("SUMSIZE");
			numberOfObjects = rs.getInt("NUMOBJS");
		}
		rs.close();
		readInfoQuery.close();

		readInfoQuery =	conn.prepareStatement( 
				"select sum(NOOFFRAMES) as NUMIMGS from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND IROWS<>0 AND ICOLUMNS<>0 AND NOT "
							 + IMTypeATNM.isAttachmentClause() 
			);
		rs = readInfoQuery.executeQuery();
		if( rs.next() ) {
			numberOfImages = rs.getInt("NUMIMGS");
		}
		rs.close();
		readInfoQuery.close();
		
		if(!(StudyToolbox.isOrder(sourceStudy))) {
			int numAtt = 0;
			String query = "select sum(NOOFFRAMES) as NUMATTS from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND " 
				+ IMTypeATNM.isSCAttachmentClause() ;
			Syslog.debugLog( LOG_IDENT, query); 
			readInfoQuery =	conn.prepareStatement(query );
			rs = readInfoQuery.executeQuery();
			if( rs.next() ) {
				numAtt += rs.getInt("NUMATTS");
			}
			rs.close();
			readInfoQuery.close();

			query = "select count(*) as NUMATTS from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND " 
				+ IMTypeATNM.isPDFAttachmentClause() ;
			Syslog.debugLog( LOG_IDENT, query); 
			readInfoQuery =	conn.prepareStatement(query );
			rs = readInfoQuery.executeQuery();
			if( rs.next() ) {
				numAtt += rs.getInt("NUMATTS");
			}
			rs.close();
			readInfoQuery.close();
			numOfATT =  ", NUMOFATT=" + numAtt;
			
		} 
		
		theMINOBJECT = calcMinSopI(sourceStudy);		
	
		readInfoQuery =	conn.prepareStatement( 
				"select DISTINCT SERIUID from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND IROWS<>0 AND ICOLUMNS<>0"
		);
		rs = readInfoQuery.executeQuery();
		while (rs.next()) {
			++numberOfSeries;
		}
		rs.close();
		readInfoQuery.close();

		String modality = "";
		readInfoQuery = conn.prepareStatement( 
				"select DISTINCT OMODALITY from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID='" + sourceStudy + "' AND OMODALITY is not NULL" +
				" AND IROWS<>0 AND ICOLUMNS<>0 AND NOT "+
				IMTypeATNM.isAttachmentClause() +				
				" order by OMODALITY desc"
		);
		rs = readInfoQuery.executeQuery();
		// Distinct modalities in descending order are joined with backslashes: MR and CT give
		// "\MR\CT", which becomes "MR\CT" once the leading separator is cut.
		while(rs.next()) {
			String theModality = rs.getString("OMODALITY");
			if(theModality != null && !"".equals(theModality)) {
				modality = modality + "\\" + theModality;
			}
		};
		rs.close();
		readInfoQuery.close();
		// When no image modality exists, the OMODALITY of the PbR object (PBREPORT_SOPCLASS) is
		// used instead.
		if ("".equals(modality)) {
			// fall back to the modality of the PbR object
			readInfoQuery = conn.prepareStatement( 
					"select OMODALITY from " + IMEnvBase.getEnv("OBJECTTBL") +
					" where STYIUID='" + sourceStudy + "' AND OMODALITY is not NULL" +
					" AND SOPCLUID='"+IMEnvBase.getEnv("PBREPORT_SOPCLASS")  +"'"
			);
			rs = readInfoQuery.executeQuery();
			if(rs.next()) {
				String theModality = rs.getString("OMODALITY");
				if(theModality != null && !"".equals(theModality)) {
					modality = modality + "\\" + theModality;
				}
			};
			rs.close();
			readInfoQuery.close();
		}

		if( !"".equals(modality) ) modality = modality.substring(1);
		modality = Helper.sqlEncode(modality);		

		updQuery.append("SUMSIZE=" + sumSize)
				.append(", NUMOFOBJ=" + numberOfObjects)
				.append(", NUMOFIMG=" + numberOfImages)
				.append(", NUMOFSER=" + numberOfSeries)
				.append( numOfATT)
				.append(", MINSOPIUID='" + Helper.sqlEncode(theMINOBJECT) + "'")
				.append(", MODALITY='" + modality + "'");
		
		// The current fingerprint is compared with the stored one; CHANGED is the
		// IMTypeCHGD.CHANGEDSTATES entry at the flag's index.
		try {
			FingerPrint newFingerPrint = FingerPrint.getCurrentFingerprint(sourceStudy);
			FingerPrint.ChangedFlag changedState = newFingerPrint.isChanged(FingerPrint.getStoredFingerprint(sourceStudy));						
			String newTag = newFingerPrint.toETag();
			String changedStr = IMTypeCHGD.CHANGEDSTATES[changedState.getIntValue()];
			updQuery.append(", ETAG='").append(newTag).append("'")
					.append(", CHANGED='").append(changedStr).append("'");
		} catch (NoSuchAlgorithmException e) {
			Helper.ERRORLOG(LOG_IDENT, "There's no MD5 Digest algorythm to calculate ETag for study");
		} catch (IMException e) {
			Helper.ERRORLOG(LOG_IDENT, "IMException was cought while calculating study fingerprint for " + sourceStudy
					+ ": " + Helper.throwable2String(e));
		} catch (IOException e) {
			String message = e.getMessage();
			// A FileNotFoundException whose message starts with "Study " gets a separate message
			// saying the study is probably being deleted.
			if (message != null && e instanceof FileNotFoundException && message.startsWith("Study ")) {				
				Helper.ERRORLOG(LOG_IDENT, "Stored fingerprint could not get for " + sourceStudy +
						"; the study is probably being deleted");
			} else {
				Helper.ERRORLOG(LOG_IDENT, "IOException was cought while calculating study fingerprint for " + sourceStudy
						+ ": " + Helper.throwable2String(e));
			}
		}
		
		Syslog.debugLog( LOG_IDENT, "createUpdateStudyOnObjectTbl:" + updQuery);
		
		return updQuery.toString();		
	}
	
	/**
	 * Resolves the source study and writes the recomputed aggregates to every study row with that
	 * SRCSTUDY; the lock is keyed by the given study. Any Throwable is logged and yields false.
	 */
	public static boolean updateStudyOnObjectTable(String study) {
		boolean ret = true;
		String strLock = "UpdateOnObject_" + study;						
		LOCK_MGR.lock(strLock);
		try {
			String sourceStudy = StudyToolbox.getSourceStudy(study);
			String updQuery = createUpdateStudyOnObjectTbl( sourceStudy);
			if (null == updQuery || "".equals( updQuery)) return ret;
			// build the whole update query now:
			String query = "update " + IMEnvBase.getEnv("STUDYTBL") +
				" set " + updQuery + " where SRCSTUDY='" + sourceStudy  + "'";
			PreparedStatement st = IMEnv.getDB().prepareStatement( query);
			st.executeUpdate();
			st.close();
		} catch (Throwable t) {
			ret = false;
			m_genLogger.syslog( 3, "RegisterDicomFile::updateStudyOnObjectTable() Exception: " + Helper.throwable2String(t));			
		}
		finally {
			LOCK_MGR.release(strLock);
		}		
		return ret;
	}

	/**
	 * Creates the SET part of the study update ("<FIELD>='<VALUE>',<FIELD>='<VALUE>',...")
	 * from the image and PbR objects of the study.
	 */
	private String createStudyUpdateFromDicom( String minSopI) throws RegisterException, SQLException {
		
		DicomFile iof = (m_dicomFile instanceof ImageDicomFile) ? m_dicomFile : null;
		DicomFile pbf = (m_dicomFile instanceof PbRDicomFile) ? m_dicomFile : null;

		// Objects that are neither images nor PbR, such as PbM, produce no field refresh.
		if( iof == null && pbf == null ) return "";
		
		DicomFile sourceFile = null;
		
		String sourceStudy = m_storestate.getSourceStudy(false);
		if( sourceStudy !=null ) {
			sourceFile = pbf;
			pbf = null;
		} else
			sourceStudy = m_study;
		
		Connection conn = IMEnv.getDB();

		ResultSet rs;
		if( iof == null ) {
			PreparedStatement readMinObjQuery =	conn.prepareStatement( 
					"select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") +
					" where STYIUID='" + sourceStudy + "' AND SOPIUID=?"
					);
			readMinObjQuery.setString(1, minSopI);
			rs = readMinObjQuery.executeQuery();
			if(rs.next()) iof = readDicomFile(rs.getString("FNAME"), sourceStudy);
			rs.close();
			readMinObjQuery.close();
		}
		
		
		if( pbf == null ) {
			PreparedStatement readMinObjQuery =	conn.prepareStatement( 
					"select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") +
					" where STYIUID='" + sourceStudy + "' AND SOPCLUID='" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "'"
					);
			rs = readMinObjQuery.executeQuery();
			if(rs.next()) pbf = readDicomFile(rs.getString("FNAME"), sourceStudy);
			rs.close();
			readMinObjQuery.close();
		}

		Vector<DicomFile> dicomFiles = new Vector<DicomFile>();
		if( sourceFile != null ) dicomFiles.add( sourceFile );
		if( pbf != null ) dicomFiles.add( pbf ); 
		if( iof != null ) dicomFiles.add( iof );

	    Set<String> ds=new HashSet<String>();
	    ds.add("RCVDATE");
	    ds.add("RCVTIME");
		Set<String> tables=new HashSet<String>();
		tables.add("Dcstudy");

		return createQueries( new MultiFileDataExtractor( 				 
				dicomFiles.toArray(new DicomFile[0]), m_storestate), tables, ds).getProperty("SetDcstudy");		
	}

	/**
	 * A parse result of false or any other failure becomes code 1 naming the study and file.
	 */
	private static DicomFile readDicomFile(String fn, String studyIUID) throws RegisterException {
		try {
			DicomParser d = new DicomParser(RepositoryHandler.getLocation(RepositoryHandler.DATA, studyIUID) + "/" + fn);
			if( !d.parse() ) throw new Throwable("parse failed");
			return DicomFile.createDicomFile(d);
		} catch (Throwable th) {
			throw new RegisterException( 1, m_genLogger, "Error reading DICOM file for study (" + studyIUID + "): " + fn);
		}
	}
	
	/**
	 * Only the "system" user is replaced. The file content is returned and the file deleted, so
	 * only the first call uses it; an empty file yields "system" and is kept.
	 */
	public static String checkAndReadUserFile( String study, String user) {
		if( !"system".equals(user) ) return user;
		File f = new File(StudyToolbox.getStudyDir(study) + "/.info/user");
		if( !f.exists() ) return user;
		Syslog.debugLog(LOG_IDENT, "Read " + f.getPath());
		String ret = Helper.readTextFile(f.getPath());
		Syslog.debugLog(LOG_IDENT, "User Read :" + ret);
		if(ret == null || ret.length() == 0 ) {
			return "system";
		}
		f.delete();
		return ret;
	}
	
	/**
	 * When the study's MAINST is negative, it writes an argument file holding the study UID and
	 * (F215,BA02)=0, runs processorder.sh with it as SYSTEM_MERGE, and then sets dontedit and
	 * dontdelete to "no" in the store state. SQL errors give code 101 and IMExceptions code 102.
	 */
	private void checkCompleted() throws RegisterException {
		try {
			int curr;
			PreparedStatement st = IMEnv.getDB().prepareStatement(
					"select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + 
					" where STYIUID='" + m_study + "'");
			ResultSet rs = st.executeQuery();
			if(rs.next() && (curr = rs.getInt("MAINST")) < 0 ) {
					String[] cmd = new String[5];
					String[] envp = new String[1];

					// Time plus counter keeps the argument file name unique across concurrent
					// calls.
					String tfn =  IMEnvBase.getEnv("TMP") + 
								"/completeorder." + System.currentTimeMillis() + "." + Helper.getCounter();

					Helper.writeTextFile(tfn, 
							"-t \"(0020,000d)\" -r UI -v \"" + m_study + "\"\n" + 
							"-t \"(f215,ba02)\" -r IS -v \"0\"\n"
					);

					cmd[0] = (IMEnvBase.getEnv("IFACE_HOME") + "/processorder.sh");
					cmd[1] = "-f";
					cmd[2] = tfn;
					cmd[3] = "-u";
					cmd[4] = "SYSTEM_MERGE";
					envp[0] = "HOME=" + IMEnvBase.getEnv("HOME");

					Helper.runCommand(cmd, envp);
					Helper.writeTextFile(tfn, null);
					
					StoreState sst = new StoreState(m_study);
					Vector<String> args = new Vector<String>();
					args.add("--dontedit");
					args.add("no");
					args.add("--dontdelete");
					args.add("no");
					sst.setMode(StoreState.MODE_UPDATE);
					sst.modify(args);					
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			throw new RegisterException( 101, m_genLogger, "EXCEPTION in checkCompleted():" + Helper.throwable2String(e) );
		} catch (IMException e1) {
			throw new RegisterException( 102, m_genLogger, "EXCEPTION in checkCompleted():" + Helper.throwable2String(e1) );
		}
		
	}
	
	/**
	 * Every object of every shortcut study (SRCSTUDY is sourceStudy but STYIUID differs) is
	 * re-registered as a reindex through startDcreg, which queues a child task for any inline
	 * failure.
	 */
	static void updateShortcuts( IMScriptContext taskContext, String sourceStudy, String user ) throws SQLException {
		String query = "select o.STYIUID as STUDY,FNAME from " + IMEnvBase.getEnv("STUDYTBL") + " as s, " +
					IMEnvBase.getEnv("OBJECTTBL") + " as o where SRCSTUDY='" + sourceStudy + "'"+
					" AND s.STYIUID != SRCSTUDY AND s.STYIUID=o.STYIUID"; 
			Statement st = IMEnv.getDB().createStatement();
			ResultSet rs = st.executeQuery(query);
			
			String study, fname;
			while(rs.next()) {
				study = rs.getString("STUDY");
				fname = rs.getString("FNAME");
				Syslog.debugLog( LOG_IDENT, "Updating Shortcut: " + study + " / " + fname );
				startDcreg(taskContext, study, fname, user, true, null, true, null);
			}
			rs.close();			
	}

	/**
	 * Adds an OBJECTFILE reference held by "dcreg" first. With registerFile set it registers
	 * inline, and on code 0 it removes the reference and returns. Otherwise, or when registerFile
	 * is false, it queues a DCREG class task with the same options and leaves the reference held.
	 * host is passed on as the sender.
	 */
	public static void startDcreg( 
			IMScriptContext ctx,
			String studyIUID,
			String fileIUID,
			String userName,
			boolean isReindex,
			String host,
			boolean registerFile,
			String jobTitle
		) {
		
		StringBuffer args = new StringBuffer();
		 
	    if(isReindex) args.append(" -r");
	    if(host != null && host.length() > 0) args.append(" -H \"").append(host).append("\"");
	    if(userName!= null) args.append(" -u \"").append(userName).append("\"");
	    
	    ReferenceCounter.addReference("OBJECTFILE", studyIUID + "/" + fileIUID, "dcreg");
	    
	    if(registerFile) {
	    	RegisterDicomFile reg = null;
	    	// ret starts at 1 so a failure during construction counts as failed; a
	    	// RegisterException keeps its own code.
	    	int ret = 1;
	    	try {
	    		reg = new RegisterDicomFile(
	    			ctx,
	    			studyIUID, fileIUID,
	    			host, userName,
	    			isReindex
	    			);

	    		ret = reg.registerDicomFile();
	    	} catch (RegisterException ex) {
	    		ret = ex.getErrorCode();
	    		m_genLogger.syslog(3, "EXCEPTION in runDcreg: " + Helper.throwable2String(ex));
	    	} catch (Throwable th) {
	    		ret = 1;
	    		m_genLogger.syslog(3, "EXCEPTION in runDcreg: " + Helper.throwable2String(th));
	    	}
	    	if(reg!=null )reg.cleanup();
	    	if(ret == 0) {
	    		ReferenceCounter.removeReference("OBJECTFILE", studyIUID + "/" + fileIUID, "dcreg");
	    		return;
	    	}
	    }
		ctx.createChildTask("DCREG", CASES + ".Dcreg -f \"" + fileIUID + "\" -s \"" + studyIUID + "\"" + 
				args, "class", jobTitle);		
		

	}
}
