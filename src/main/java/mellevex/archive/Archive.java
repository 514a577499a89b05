/*
 * Archives one DICOM object of a study into a dated directory tree under ARCHIVE_DIR, or into a
 * temporary no-archive directory, and keeps the study's row in the archive table in step. put() is
 * the entry point: it locks the study, skips retrieved studies and orders, optionally compresses
 * the object or applies PbR hard edits to a temp copy, then calls putFileToArchive (which goes
 * through addStudy to find or create the directory and row) or putFileToNoArchive. After either
 * one, checkNoArchive moves earlier no-archive files into the archive, and the stored copy is
 * compared byte for byte with the prepared file. Static configuration read from archive.cfg and
 * the cached archive column names are shared by all instances.
 */
package mellevex.archive;

import mellevex.actions.UserList;
import mellevex.dicom.DataExtractor;
import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.SingleFileDataExtractor;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.LockMgr;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance handles one object (m_file) of one study (m_study); the static fields are shared
 * process-wide and refreshed through checkCfg.
 */
public class Archive {

    /**
     * Keyed by study UID in put(), so only one put per study runs at a time across all instances;
     * released in put's finally block.
     */
    public static final LockMgr PUT_LOCKS = new LockMgr();

    /**
     * Receives the operation log entries written at level 6 by addStudy, putFileToArchive and
     * putFileToNoArchive.
     */
    private static final Syslog OPER_LOGGER = new Syslog("archive", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    /**
     * Root of the archive tree; archive directories read from the ARCHDIR column are relative to
     * it, and putFileToArchive refuses to run when it is null.
     */
    private static final String ARCHIVE_DIR = IMEnvBase.getEnv("ARCHIVE_DIR");

    /**
     * Mount point below ARCHIVE_DIR, prefixed to new archive directories; stays null until
     * checkCfg first loads the configuration, then defaults to "".
     */
    private static String ms_cfgMountPoint = null;
    /**
     * Archive table column names shared with the study table, filled once by readArchiveTags and
     * then reused for every study.
     */
    private static HashSet<String> ms_archiveTags = null;
    /**
     * Directory for objects not (yet) to be archived; checkCfg replaces it with ArchiveTempDir
     * from the configuration, falling back to the environment value when that is empty.
     */
    private static String ms_cfgNoArchive = IMEnvBase.getEnv("ARCHIVE_TEMPDIR");
    /**
     * Year offsets stored as YYYYMMDD-integer deltas, so 18 years is 180000 and adding it to
     * 20150301 gives 20330301; checkCfg resets both to these defaults before each reload.
     */
    private static int ms_cfgRulesAgeYears = 180000;
    private static int ms_cfgRulesKeepYears = 70000;

    /**
     * Duplicate-key error code; insertStudyFromFile treats it as zero rows inserted so the caller
     * falls back to an update.
     */
    static final int ER_DUP_ENTRY = 1062;
    private static final UserList ARCHIVE_FILTER = new UserList();
	
	static {
		// The filter list is the system user's ".archive" list; is2BArchived matches studies
		// against it only when its list file exists.
		ARCHIVE_FILTER.setUser("@system");
		ARCHIVE_FILTER.setList(".archive");			//name of the file with archive filters
	}

    /**
     * Reloads archive.cfg only when checkAndLoad reports a change (returns 1), so checkCfg can be
     * called on every operation.
     */
    static final IMPropsConfigReader ARCHIVE_CONFIG_READER = new IMPropsConfigReader(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
    /**
     * Written both by checkCfg and by every constructor call, so the latest writer wins for all
     * instances.
     */
    static Properties ms_archiveConfig = null;

    String m_study;
    String m_file;
    String m_host;
    String m_studyDirectory;
    /**
     * Temp output of compressFile and of the hard-edit step; each is set only when such a temp
     * file was made, and removeTempFiles deletes both.
     */
    String m_compressedFile;
    String m_hardeditedFile;
    /**
     * The file that actually gets copied: the compressed or hard-edited temp file when one exists,
     * otherwise the repository original.
     */
    String m_preparedFile;
    IMScriptContext m_context;
    /**
     * Parsed form of m_studyDirectory/m_file, filled lazily by parseDicomFile and reused by
     * getDataExtractor when the same path is asked for.
     */
    DicomFile m_fileContent;
    OperLogEntry m_logEntry;
    /**
     * Set by put() for the target study directory before getArchiveStatus is reached; addStudy
     * called without it would throw a NullPointerException.
     */
    ObsInfo m_obsInfo;

    /**
     * Serializes checkNoArchive moves across all instances so two threads never move the same
     * no-archive directory at once.
     */
    private static Object MONITOR = new Object();

    /**
     * Refreshes the static settings from archive.cfg; synchronized so the several static fields
     * are replaced together.
     */
    private static synchronized void checkCfg() {
        if(ARCHIVE_CONFIG_READER.checkAndLoad() == 1) {
            ms_archiveConfig = ARCHIVE_CONFIG_READER.getConfiguration().getProperties();
            ms_cfgMountPoint = ms_archiveConfig.getProperty("MountPoint", "");
            ms_cfgNoArchive = ms_archiveConfig.getProperty("ArchiveTempDir");
            if(ms_cfgNoArchive == null || "".equals(ms_cfgNoArchive)) {
                ms_cfgNoArchive = IMEnvBase.getEnv("ARCHIVE_TEMPDIR");
            }
            ms_cfgRulesAgeYears = 180000;
            ms_cfgRulesKeepYears = 70000;
            try {
                // Age and KeepYears are given in years and multiplied by 10000 to add to a
                // YYYYMMDD integer; a non-numeric value keeps the default set just above, e.g.
                // "abc" leaves 180000.
                ms_cfgRulesAgeYears = Integer.parseInt(ms_archiveConfig.getProperty("Age", "18")) * 10000;
            } catch(NumberFormatException nfe) {
            }
            try {
                ms_cfgRulesKeepYears = Integer.parseInt(ms_archiveConfig.getProperty("KeepYears", "7")) * 10000;
            } catch(NumberFormatException nfe) {
            }
        }
    }

    /**
     * mkdirs' own result is not relied on; the isDirectory check afterwards decides, so a plain
     * file at the path or a failed creation returns false after logging.
     */
    private static boolean checkAndCreateDirectory(File directory) {
        if(!directory.exists())
           directory.mkdirs();
        if(!directory.isDirectory()) {
            Helper.ERRORLOG("ArchivePut", "Archive dir "+directory.getPath()+" could not be ctreated");
            return false;
        }
        return true;
    }
    
    /**
     * The status depends only on whether the study is marked obsolete: -100 if so, otherwise 10;
     * it is stored in the ARCHST column.
     */
    private int getArchiveStatus(String archiveDir) {
    	return m_obsInfo.isStudyObsolete() ? -100 : 10;
    }
    
    /**
     * Copies through a hidden ".name.bak" file in the target directory and then renames it, so
     * readers never see a half-written object; returns the source length.
     */
    private static long copyFile(String fromPathName, File todir, String todest) throws IOException
    {
        long byteCount = 0;
        File from = new File(fromPathName);
        // The leading dot also keeps the temp name out of the object count in addStudy, which
        // skips names starting with ".".
        File tmp = new File(todir, "." + todest + ".bak");
        File to = new File(todir, todest);
        try
        {
            try(java.io.FileInputStream in = new java.io.FileInputStream(from);
                java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                // Size is taken from the source file before copying, not from the bytes actually
                // written.
                byteCount = from.length();
                byte[] buf = new byte[4096];
                int len;
                while(0 < (len = in.read(buf)))
                    out.write(buf, 0, len);
            }
            
            tmp.renameTo(to);
			
			return byteCount;
        }
        catch(IOException e)
        {
            // Removes the partial temp file before logging and rethrowing, so a failed copy leaves
            // no .bak behind.
            tmp.delete();
            Helper.ERRORLOG("ArchivePut", "Error when copying "+todest+" to "+todir.getPath()+": "+e.getMessage());
			throw e;
        }
    }
    
    /**
     * Parses the repository object once and caches it in m_fileContent; later calls return at
     * once. Parse errors are logged and rethrown to the caller.
     */
    private boolean parseDicomFile() throws IOException, InterruptedException {
        if(m_fileContent != null)
            return true;
        try {
            DicomParser parser = new DicomParser(m_studyDirectory+"/"+m_file);
            parser.parse();
            m_fileContent = DicomFile.createDicomFile(parser);
            return true;
        }
        catch(IOException e) {
            Helper.ERRORLOG("ArchivePut", "Error parsing DICOM object "+m_studyDirectory+"/"+m_file+": "+e.getMessage());
            throw e;
        }
        catch(InterruptedException ie) {
            Helper.ERRORLOG("ArchivePut", "Parsing DICOM object "+m_studyDirectory+"/"+m_file+" has been interrupted: "+ie.getMessage());
            throw ie;
        }
    }

    /**
     * Reuses the cached parse when the path names the same file as m_fileContent; otherwise parses
     * the given path afresh. The error messages name m_file even when a different path failed.
     */
    private SingleFileDataExtractor getDataExtractor(String path) throws IOException, InterruptedException {
        if(m_fileContent != null && (new File(m_fileContent.getDicomParser().getFileName())).equals(new File(path)))
            return new SingleFileDataExtractor(m_fileContent, null);
        DicomParser parser = new DicomParser(path);
        try {
            parser.parse();
        }
        catch(IOException e) {
            Helper.ERRORLOG("ArchivePut", "Error parsing DICOM object "+m_studyDirectory+"/"+m_file+": "+e.getMessage());
            throw e;
        }
        catch(InterruptedException ie) {
            Helper.ERRORLOG("ArchivePut", "Parsing DICOM object "+m_studyDirectory+"/"+m_file+" has been interrupted: "+ie.getMessage());
            throw ie;
        }
        DicomFile dicomFile = DicomFile.createDicomFile(parser);
        return new SingleFileDataExtractor(dicomFile, null);
    }
    
    /**
     * Loaded once per process: later calls return at once while the set is non-null, so changes to
     * the column tables need a restart to be seen.
     */
    private static synchronized void readArchiveTags() throws SQLException {
        if(ms_archiveTags != null)
            return;
        // Selects the study-table column names (DBNAME) whose column IDs are also listed for the
        // Archive table, i.e. the columns both tables share.
        String sql = "SELECT DICOMTAG, DBNAME FROM Dcfields natural join Dctables where TABLENAME='Dcstudy' AND "
            +"COLID in (select COLID from Dctables where TABLENAME='Archive') order by ID";
        PreparedStatement statement = IMEnv.getDB().prepareStatement(sql);
        ResultSet resultSet = statement.executeQuery();
        ms_archiveTags = new HashSet<String>();
        while(resultSet.next()) {
            String tag = resultSet.getString("DBNAME");
            if(tag != null)
                ms_archiveTags.add(tag);
        }
        resultSet.close();
    }

    /**
     * Copies the shared columns from the study table row into the archive table in one REPLACE ...
     * SELECT. With tags {PID, PNAME}, dir "203303/1" and status 10 it yields REPLACE T
     * (PID,PNAME,ARCHDIR,ARCHST) SELECT PID,PNAME,'203303/1',10 FROM S WHERE STYIUID='...'. Both
     * lists are built in the same loop, so columns and values line up. Returns 0 when the study
     * has no study-table row.
     */
    private int replaceFromWorklist(String archiveDir, int archiveStatus) throws SQLException {
    	String archiveTags, valueTags;
    	archiveTags = valueTags = "";
    	for(String tag : ms_archiveTags) {
    		archiveTags += "," + tag;
    		valueTags += "," + tag;
    	}           
    	archiveTags += ",ARCHDIR,ARCHST";
    	valueTags += ",'" + Helper.sqlEncode(archiveDir) + "'," + archiveStatus;
        String sql = "REPLACE " + IMEnvBase.getEnv("ARCHIVETBL") + " ("+archiveTags.substring(1)+") SELECT "+ valueTags.substring(1) + " FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID='"+Helper.sqlEncode(m_study)+"'";
        IMEnv.debugLog("Archive::replaceFromWorklist() query: "+sql);
        PreparedStatement statement = IMEnv.getDB().prepareStatement(sql);
        int affected = statement.executeUpdate();
        IMEnv.debugLog("Archive::replaceStudyFromFile() query returns: "+affected);
        return affected;
    }

    /**
     * Fallback when the study table has no row: inserts the shared columns from the parsed object.
     * Columns whose value is null are left out, and NUMOFOBJ is skipped in the loop because it is
     * appended explicitly with the given count.
     */
    private int insertStudyFromFile(DataExtractor extractor, String archiveDir, int archiveStatus, int numOfObj) throws SQLException {
    	String result = "";
    	String columns = "";
    	Vector<Object> values = new Vector<Object>();
        for(String dbName : ms_archiveTags) {
            // NUMOFOBJ will be defined below separately
            if("NUMOFOBJ".equals(dbName))
                continue;
            String value = extractor.getValueForDbName(dbName);
            if(value != null) {
                columns += "," + dbName;
                result += ",?";
                // MAINST is bound as an integer; a non-numeric value is stored as 0.
                if("MAINST".equals(dbName)) {
                    // as updateStudyFromFile reads it: a status that is no number counts 0
                    int mainStatus = 0;
                    try {
                        mainStatus = Integer.parseInt(value);
                    }
                    catch(NumberFormatException nfe) {/*ignore*/}
                    values.add(mainStatus);
                }
                else
                    values.add(value);
            }
        }
        columns += ",ARCHDIR,ARCHST,NUMOFOBJ";
        // The status and object count are placed in the SQL text; only archiveDir is bound, as the
        // last parameter, matching the single "?" added here.
        result += ",?,"+archiveStatus+","+numOfObj;
        values.add(archiveDir);
        String sql = "insert "+IMEnvBase.getEnv("ARCHIVETBL")+" ("+columns.substring(1)+") VALUES ("+result.substring(1)+")";
        PreparedStatement statement;
        int affected = 0;
        try {
            IMEnv.debugLog("Archive::insertStudyFromFile() query: "+sql+" "+values);
            statement = IMEnv.getDB().prepareStatement(sql);
            for(int i = 0; i < values.size(); ++i)
                statement.setObject(i + 1, values.get(i));
            affected = statement.executeUpdate();
        }
        catch(SQLException se) {
            // A duplicate key means the row already exists; returning 0 makes addStudy run
            // updateStudyFromFile instead.
            if(ER_DUP_ENTRY == se.getErrorCode())
                affected = 0;
            else
                throw se;
        }
        IMEnv.debugLog("Archive::insertStudyFromFile() query returns: "+affected);
        return affected;
    }

    /**
     * Updates the existing archive row from the parsed object with literal, sqlEncode-quoted
     * values, overwriting ARCHDIR, ARCHST and NUMOFOBJ unconditionally.
     */
    private int updateStudyFromFile(DataExtractor extractor, String archiveDir, int archiveStatus, int numOfObj) throws SQLException {
        StringBuffer sql = new StringBuffer("update "+IMEnvBase.getEnv("ARCHIVETBL")+" SET ");
        for(String dbName : ms_archiveTags) {
            // NUMOFOBJ will be defined below separately
            if("NUMOFOBJ".equals(dbName))
                continue;
            String value = extractor.getValueForDbName(dbName);
            if(value != null) {
                if("MAINST".equals(dbName)) {
                    int mainStatus = 0;
                    try {
                        mainStatus = Integer.parseInt(value);
                    }
                    catch(Throwable t) {/*ignore*/}
                    // MAINST is written only when it parses to a positive number, so a zero,
                    // negative or non-numeric value leaves the stored status as it was.
                    if(mainStatus > 0) 
                        sql.append("MAINST="+value+",");
                }
                else
                    sql.append(dbName+"='"+Helper.sqlEncode(value)+"',");
            }
        }
        sql.append("ARCHDIR='"+Helper.sqlEncode(archiveDir)+"', ARCHST="+archiveStatus+", NUMOFOBJ="+numOfObj+" where STYIUID='"+Helper.sqlEncode(m_study)+"'");
        IMEnv.debugLog("Archive::updateStudyFromFile() query: "+sql.toString());
        PreparedStatement statement = IMEnv.getDB().prepareStatement(sql.toString());
        int affected = statement.executeUpdate();
        IMEnv.debugLog("Archive::updateStudyFromFile() query returns: "+affected);
        return affected;
    }

    /**
     * Dumps the study's archive table row as a "replace into" statement into
     * ARCHIVE_DIR/ARCHDIR/study/.info/insert.sql beside the archived objects. Returns false when
     * there is no ARCHDIR or on any file error, and throws ArchiveException for a column type
     * other than CHAR or INTEGER.
     */
    public static boolean createOrUpdateInsertSQLFile(String study, boolean update) throws SQLException, ArchiveException {
        String result = "";
        String columns = "";
        String archiveDir = "";
        String sql = "select * from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(study)+"'";
        PreparedStatement statement = IMEnv.getDB().prepareStatement(sql);
        ResultSet resultSet = statement.executeQuery();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int column, columnCount = metaData.getColumnCount();
        if(resultSet.next())
            for(column = 1; column <= columnCount; column++) {
                // Auto-increment columns are left out so that replaying the statement lets the
                // database assign them.
                if(metaData.isAutoIncrement(column))
                    continue;
                columns += "," + metaData.getColumnName(column);
                if(metaData.getColumnType(column) == Types.CHAR) {
                    String value = resultSet.getString(column);
                    if(resultSet.wasNull())
                        result += ", NULL";
                    else {
                        result += ",'" + Helper.sqlEncode(value)+"'";
                        if("ARCHDIR".equals(metaData.getColumnName(column)))
                        	archiveDir = value;
                    }
                }
                else if(metaData.getColumnType(column) == Types.INTEGER) {
                    int value = resultSet.getInt(column);
                    if(resultSet.wasNull())
                        result += ", NULL";
                    else
                        result += "," + value;
                }
                else
                    throw new ArchiveException("Unknown column");
            }

        String insertSql = "replace into " + IMEnvBase.getEnv("ARCHIVETBL") + " (" + columns.substring(1) + ")" + " VALUES (" + result.substring(1) + ")";
        
        // No ARCHDIR means the study is not archived yet, so no info file is written.
        if("".equals(archiveDir))
        	//No need to think about this file if it's not archived so far
        	return false;
            
        String fullInfoDir = IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archiveDir + "/" + study + "/" + ".info";

        File finfoDir = new File(fullInfoDir);
        try {
        	if(!checkAndCreateDirectory(finfoDir))
        		return false;
			File insertSql_File = new File(fullInfoDir + "/" + "insert.sql");
			// Equivalent to "update or no file yet": an existing insert.sql is rewritten only when
			// update is true.
			if(insertSql_File.exists() && update || !insertSql_File.exists()) {
				File insertSql_temp_File = new File(fullInfoDir + "/" + "insert.sql" + "_temp");
				// Written to insert.sql_temp and then renamed, so insert.sql is either the old or
				// the complete new statement.
				FileOutputStream out = new FileOutputStream(insertSql_temp_File);
				out.write(insertSql.getBytes("ISO-8859-1"));
				out.close();
				if(!insertSql_temp_File.renameTo(insertSql_File))
					return false;
			}
		} catch (Throwable e) {
			// Any failure, including a failed rename, is reported only through the false result.
			return false;
		}
        return true;
        
    }

    /**
     * Works out the archive directory name from the study date and the date in pbDate. The
     * directory date is the later of studyDate + KeepYears and pbDate + Age. With defaults, date
     * 20200115 and pbDate 20150301 give 20270115 and 20330301, so the result is built from
     * 20330301.
     */
    private static String applyRules(String date, String pbDate) {
        if(date == null)
            date = "";
        else
            date = date.trim();
        if(pbDate == null)
            pbDate = "";
        else
            pbDate = pbDate.trim();
        // A missing or non-8-digit study date is replaced by today, taken from characters 0-3, 5-6
        // and 8-9 of Helper.getTimeDate().
        if((date.length() != 8) || !Helper.containsOnly(date, "0..9")) {
            String now = Helper.getTimeDate();
            date = now.substring(0,4)+now.substring(5,7)+now.substring(8,10);
        }
        // An invalid pbDate gives a release date of 0, so the keep date always wins in that case.
        if((pbDate.length() != 8) || !Helper.containsOnly(pbDate, "0..9"))
            pbDate = null;
        checkCfg();
        int releaseDate = pbDate == null ? 0 : Integer.parseInt(pbDate) + ms_cfgRulesAgeYears;
        int keepDate = Integer.parseInt(date) + ms_cfgRulesKeepYears;
        int resultDate = releaseDate > keepDate ? releaseDate : keepDate;
        String result = String.valueOf(resultDate);
        // Takes characters 0-5, a slash and character 7 of the 8-digit result, so 20330301 becomes
        // "203303/1".
        return result.substring(0,6)+"/"+result.substring(7,8);
    }

    /**
     * Finds or creates the study's archive directory and archive row and returns the directory
     * relative to ARCHIVE_DIR. An existing ARCHDIR is kept; otherwise one is derived by
     * applyRules. The row is filled from the study table when possible, otherwise from the
     * prepared file, and insert.sql is refreshed afterwards.
     */
    private synchronized String addStudy() throws ArchiveException, SQLException, IOException, InterruptedException {
        String archiveDir = null;
        // add study to ARCHIVETBL
        int exist = 0;
        SingleFileDataExtractor extractor = null;
        Connection dbConnect = IMEnv.getDB();
        readArchiveTags();
        String sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
        PreparedStatement statement = dbConnect.prepareStatement(sql);
        ResultSet resultSet = statement.executeQuery();
        // exist=1 marks a study already in the archive table; its directory is kept and no
        // study-level log line is written again.
        if(resultSet.next()) {
            exist = 1;
            archiveDir = resultSet.getString("ARCHDIR");
        }
        resultSet.close();
        
        
        String stydate = null;
        String stytime = null;
        String pbdate = null;
        String pid = null;
        String accno = null;
        String styDescr = null;
        int numOfObj = -1;
        
		sql = "select * from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID='"+Helper.sqlEncode(m_study)+"'";
        statement = dbConnect.prepareStatement(sql);
        resultSet = statement.executeQuery();
        
        m_logEntry.setField(OperLogEntry.FIELD.STUDY, m_study);
        m_logEntry.setField(OperLogEntry.FIELD.FNAME, m_file);
        
        // Study-table data wins; the prepared file is parsed only when the study has no row there.
        if(resultSet.next()) 
        {
			stydate = resultSet.getString("STYDATE");
			pbdate = resultSet.getString("PBDATE");
			m_logEntry.setField(OperLogEntry.FIELD.PNAME, resultSet.getString("PNAME"));
			m_logEntry.setField(OperLogEntry.FIELD.MODALITY, resultSet.getString("MODALITY"));
			stytime = resultSet.getString("STYTIME");
			pid = resultSet.getString("PID");
			accno = resultSet.getString("ACCNO");
			styDescr = resultSet.getString("STYDESCR");
			numOfObj = resultSet.getInt("NUMOFOBJ");
        }
        else
        {
			// Without a study-table row, the dates, identifiers and log fields come from the
			// prepared object itself.
			extractor = getDataExtractor(m_preparedFile);
			
            stydate = extractor.getValueForDbName("THEDATE");
            stytime = extractor.getValueForDbName("THETIME");
            pbdate = extractor.getValueForDbName("PBDATE");
			m_logEntry.setField(OperLogEntry.FIELD.PNAME, extractor.getValueForDbName("PNAME"));
			m_logEntry.setField(OperLogEntry.FIELD.MODALITY, extractor.getValueForDbName("MODALITY"));
			pid = extractor.getValueForDbName("PID");
			accno = extractor.getValueForDbName("ACCNO");
			styDescr = extractor.getValueForDbName("STYDESCR");
			
			// Counts objects already in the archive study directory plus this one, skipping dot
			// files and the prepared file's name. E.g. files {a, b, .info} with prepared name c
			// give 3. A null archiveDir or a missing directory falls back to 1.
			try {
				if(archiveDir == null) throw new Throwable();
				File studyDirectory = new File(ARCHIVE_DIR + "/" + archiveDir + "/" + m_study);
				String[] fileNames = studyDirectory.list();
				String preparedFileName = (new File(m_preparedFile)).getName();
				numOfObj = 1;
				for(int i = 0; i < fileNames.length; ++i) {
					if(!fileNames[i].equals(preparedFileName) && !fileNames[i].startsWith("."))
						++numOfObj;
				}
			}
			catch(Throwable t) {
				numOfObj = 1;
			}

            IMEnv.debugLog("parseDicomFile:: studyDate: " + stydate + " accno " + accno + " descr: " + styDescr + " pbDate: "+pbdate+" #objs: "+numOfObj);
        }
        
        resultSet.close();
        
        m_logEntry.setField(OperLogEntry.FIELD.PID, pid);
        m_logEntry.setField(OperLogEntry.FIELD.ACCNO, accno);
        m_logEntry.setField(OperLogEntry.FIELD.STUDYDESCR, styDescr);
        if(stytime == null)
			m_logEntry.setField(OperLogEntry.FIELD.STUDYDATE, stydate);
        else
			m_logEntry.setField(OperLogEntry.FIELD.STUDYDATE, stydate == null ? stytime : (stydate + "_" + stytime));
        
        // Only new studies get a rule-based directory, placed under the configured mount point.
        if(exist == 0) {
            if(ms_cfgMountPoint == null)
                archiveDir = applyRules(stydate, pbdate);
            else
                archiveDir = ms_cfgMountPoint + "/" + applyRules(stydate, pbdate);
        }
        if(archiveDir == null)
            throw new ArchiveException("Expire dir is null for study " + m_study);

        m_logEntry.setField(OperLogEntry.FIELD.MESSAGE, archiveDir);
        
        int archiveStatus = getArchiveStatus(archiveDir);
        // Prefers copying from the study table; when that affects no row, it inserts from the
        // object, and when the insert hits an existing row it updates it.
        if(0 == replaceFromWorklist(archiveDir, archiveStatus)) {
            if(extractor == null) extractor = getDataExtractor(m_preparedFile);
            if(0 == insertStudyFromFile(extractor, archiveDir, archiveStatus, numOfObj))
                updateStudyFromFile(extractor, archiveDir, archiveStatus, numOfObj);
        }
        
        // The info file must exist afterwards; failure aborts the put with an ArchiveException.
        if(!createOrUpdateInsertSQLFile(m_study, true))
            throw new ArchiveException("An error occured while trying to create insert.sql file");

        if(exist == 0) {
			// Study-level operation log line, written once when the study enters the archive.
			m_logEntry.log(OPER_LOGGER, 6);
		}
        
        return archiveDir;
    }

    /**
     * Copies the prepared file into ARCHIVE_DIR/archiveDir/study/m_file. The mount point must
     * already exist as a directory; addStudy runs first to get the directory, and before the study
     * directory is created, files waiting in the no-archive directory are moved in.
     */
    public boolean putFileToArchive() throws ArchiveException, SQLException, IOException, InterruptedException {
        if(null == m_file || null == m_study || null == ARCHIVE_DIR)
            throw new ArchiveException("missing parameter or environment: " + m_file + " " + m_study + " " + ARCHIVE_DIR);
        checkCfg();

        File archiveDirFile1;
        // ms_cfgMountPoint was just loaded by checkCfg, so this checks ARCHIVE_DIR/mountpoint; a
        // missing mount aborts with ArchiveException.
        archiveDirFile1 = new File(ARCHIVE_DIR+"/"+ms_cfgMountPoint);
        if(!archiveDirFile1.exists() || !archiveDirFile1.isDirectory())
            throw new ArchiveException("Archive is not mounted or went wrong!");
        
        String archiveDir = addStudy();
        File archiveDirFile = new File(ARCHIVE_DIR + "/" + archiveDir);
        if(!checkAndCreateDirectory(archiveDirFile)) return false;
        File studyDirFile = new File(archiveDirFile, m_study);
        // multi thread can run checkNoArchive concurrently
        synchronized(Archive.MONITOR) {
			// Only when the study directory does not exist yet are earlier no-archive files moved
			// in, under the shared MONITOR.
			if(!studyDirFile.exists())
				checkNoArchive();
		}
        if((!checkAndCreateDirectory(studyDirFile))) return false;
        long byteCount = copyFile(m_preparedFile, studyDirFile, m_file);
		
		// The same log entry is switched to object level, so the object line carries the study
		// fields set in addStudy plus the copied size.
		m_logEntry.setLevel(OperLogEntry.LEVEL.OBJECT);
		m_logEntry.setField(OperLogEntry.FIELD.SIZE, ""+byteCount);
		m_logEntry.log(OPER_LOGGER, 6);

        return true;
    }

    /**
     * Copies the prepared file to ms_cfgNoArchive/study/m_file, creating the study directory as
     * needed. Every error, including unchecked ones, is turned into a false result without logging
     * here.
     */
    public boolean putFileToNoArchive() {
        try {
            if(null == m_file || null == m_study || null == ARCHIVE_DIR)
                throw new ArchiveException("missing parameter or environment: " + m_file + " " + m_study + " " + ARCHIVE_DIR);
            checkCfg();
            
            File noArchiveDirFile = new File(ms_cfgNoArchive);
            File studyDirFile = new File(noArchiveDirFile, m_study);
            if(!studyDirFile.exists())
                studyDirFile.mkdirs();
            if(!studyDirFile.exists() || !studyDirFile.isDirectory()) 
                throw new ArchiveException("NoArchive is messed up!");
            long byteCount = copyFile(m_preparedFile, studyDirFile, m_file);
            
			m_logEntry.setLevel(OperLogEntry.LEVEL.OBJECT);
			m_logEntry.setField(OperLogEntry.FIELD.SIZE, ""+byteCount);
			m_logEntry.setField(OperLogEntry.FIELD.MESSAGE, ms_cfgNoArchive);
			m_logEntry.log(OPER_LOGGER, 6);
			
        }
        catch(ArchiveException ae) {
            return false;
        }
        catch(Throwable t) {
            return false;
        }
        return true;
    }
    
    /**
     * Moves a study's files from the no-archive directory into its archive directory once the
     * archive table has an ARCHDIR for it. Returns true when there is nothing to move or no
     * ARCHDIR yet (files stay where they are), and false when a target directory cannot be
     * created.
     */
    boolean checkNoArchive() throws SQLException, ArchiveException, IOException {
        checkCfg();
        
        File dir = new File(ms_cfgNoArchive+"/"+m_study);
        if((!dir.exists()) || (!dir.isDirectory()))
            return true;

        String archiveDir = "";
            Connection dbConnect = IMEnv.getDB();
            readArchiveTags();
            String sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
            PreparedStatement statement = dbConnect.prepareStatement(sql);
            ResultSet resultSet = statement.executeQuery();
            if(resultSet.next())
                archiveDir = resultSet.getString("ARCHDIR");
        if((archiveDir == null) || (archiveDir.length() == 0))
            return true; // very bad!!!    

        File archiveDirFile = new File(ARCHIVE_DIR + "/" + archiveDir);
        if(!checkAndCreateDirectory(archiveDirFile)) return false;
        
        File studyDirFile = new File(archiveDirFile, m_study);
        if((!checkAndCreateDirectory(studyDirFile))) return false;
        
        // Each regular file is copied and then deleted; subdirectories are left in place.
        File[] files = dir.listFiles();
        for(int i = 0; i < files.length; ++i) {
            if(files[i].isFile()) {
                copyFile(files[i].getAbsolutePath(), studyDirFile, files[i].getName());
                files[i].delete();
            }
        }
        // File.delete removes a directory only when it is empty, so the directory stays if
        // anything could not be moved.
        dir.delete();
        return true;
    }

    /**
     * Recounts the archived objects of the study with ObjectFileFilter and stores the count in
     * NUMOFOBJ; returns silently when the study has no archive row.
     */
    void updateNumObjsField() throws SQLException {
        String sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
        ResultSet resultSet = IMEnv.getDB().prepareStatement(sql).executeQuery();
        if(!resultSet.next())
            return;
        String archdir = resultSet.getString("ARCHDIR");
        String fullStudyPath = IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archdir + "/" + m_study;
        File dir = new File(fullStudyPath);
        int numOfObj = dir.listFiles(new ObjectFileFilter()).length;
        sql = "update " + IMEnvBase.getEnv("ARCHIVETBL") + " set NUMOFOBJ=" + numOfObj +" where STYIUID='" + Helper.sqlEncode(m_study)+"'";
        IMEnv.getDB().prepareStatement(sql).executeUpdate();
    }

    /**
     * Decides whether the study goes to the archive. It is true when the study already has an
     * archive row or no filter file exists. For a study in the study table, the filter match
     * decides. For one absent from it, the result is true only if its stored ProcessMode is
     * "Deleted", otherwise IMException.
     */
    boolean is2BArchived() throws SQLException, IMException {
        String sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
        ResultSet resultSet = IMEnv.getDB().prepareStatement(sql).executeQuery();
        if(resultSet.next())
            return true;
        File f = new File(ARCHIVE_FILTER.getListFileName());
        if(f.exists()) {
	        Statement s = IMEnv.getDB().createStatement();
    	    ResultSet rs = s.executeQuery("select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID='"+Helper.sqlEncode(m_study)+"'");
        	if(rs.first()) 
        	{
				boolean archiveThis = ARCHIVE_FILTER.isMatching(m_study);
				if(archiveThis == false) {
					// After a non-match, the study row is read again; if it has vanished in the
					// meantime an IMException is thrown instead of returning false.
					rs = IMEnv.getDB().createStatement().executeQuery("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")+" where STYIUID='"+Helper.sqlEncode(m_study)+"'");
					if(!rs.first()) throw new IMException();
			    }
    	        return archiveThis;
       		}
    		else
    		{
    			StoreState state = new StoreState(m_study);
    			state.load();
				if("Deleted".equals(state.getAttribute("ProcessMode")))
					return true;
				else
    				throw new IMException();
    		}
		}
		else
			return true;
    }

    /**
     * Sets up one put for one object; m_studyDirectory is null when the study is not in the DICOM
     * repository, which put() reports as result 1.
     */
    public Archive(IMScriptContext context, String study, String file, String host) {
        m_study = study;
        m_file = file;
        m_host = host;
        m_studyDirectory = RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), study);
        m_compressedFile = null;
        m_hardeditedFile = null;
        // Reloads the shared configuration properties on every construction, so compressFile and
        // put see the current file.
        ms_archiveConfig = IMEnv.getConfigProperties(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
        m_fileContent = null;
        // A missing context is replaced by a fresh one, so child tasks can always be created.
        m_context = context == null ? new IMScriptContext() : context;
        m_logEntry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "put_to_archive");
        m_obsInfo = null;
    }
    
    /**
     * Compresses the repository object into a temp file per CompressionMode and checks the result
     * with objdiff. It returns true without a temp file for mode "None" or when there is no pixel
     * data (tag 7fe0,0010). Only full success sets m_compressedFile, so put() falls back to the
     * original otherwise.
     */
    boolean compressFile() throws IOException, InterruptedException {
        String compressedFile;
        String compressionMode = ms_archiveConfig.getProperty("CompressionMode", "None");
        if("None".equals(compressionMode))
            return true;

        if(!parseDicomFile()) return false;
        if(null == m_fileContent.getValueForTag("7fe0,0010"))
            return true; // no pixel data
        // The counter makes the temp name unique per call, even for the same study and object.
        compressedFile = IMEnvBase.getEnv("TMP") + "/arch_" + m_study + "_" + m_file + "_" + Helper.getCounter();
            
        Vector<String> argv = new Vector<String>();
        if("JPEGLossless".equals(compressionMode) || "JPEGLosslessSV1".equals(compressionMode)) {
            argv.add(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmcjpeg");
            // The two JPEG modes differ only in the option passed to dcmcjpeg; the JPEG 2000 modes
            // likewise choose between +ty and +tl for convert.
            if("JPEGLossless".equals(compressionMode))
                argv.add("+el");
            else
                argv.add("+e1");
        }
        else if("JPEG2000Lossless".equals(compressionMode) || "JPEG2000Lossy".equals(compressionMode)) {
            argv.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert");
            if("JPEG2000Lossy".equals(compressionMode))
                argv.add("+ty");
            else
                argv.add("+tl");
        }
        else {
            Helper.ERRORLOG("ArchivePut", "Unrecognized compression mode is set: " + compressionMode);
            return false;
        }
        argv.add(m_studyDirectory+"/"+m_file);
        argv.add(compressedFile);
        
        // A failed tool run deletes any partial output so no temp file is left unreferenced.
        if(Helper.runCommandEx(argv.toArray(new String[0]), null).getExitCode() != 0) {
            Helper.ERRORLOG("ArchivePut", "Compression failed: " + argv.toString());
            File cf = new File(compressedFile);
            if(cf.exists()) cf.delete();
            return false;
        }
        argv.clear();
        // objdiff must confirm the compressed file against the original; a non-zero exit discards
        // it.
        argv.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/objdiff");
        argv.add(m_studyDirectory+"/"+m_file);
        argv.add(compressedFile);
        if(Helper.runCommandEx(argv.toArray(new String[0]), null).getExitCode() != 0) {
            File cf = new File(compressedFile);
            if(cf.exists()) cf.delete();
            return false;
        }
        m_compressedFile = compressedFile;
        return true;
    }
    
    /**
     * Called from put's finally block, so temp files are removed on every return path, including
     * exceptions.
     */
    void removeTempFiles() {
        if(m_compressedFile != null) {
            File compressedFile_File = new File(m_compressedFile);
            if(compressedFile_File.exists()) compressedFile_File.delete();
        }
        if(m_hardeditedFile != null) {
            File hardeditedFile_File = new File(m_hardeditedFile);
            if(hardeditedFile_File.exists()) hardeditedFile_File.delete();
        }
    }
    
    /**
     * Returns the first item of the sequence at element (F215,1062), or null when the dataset is
     * null or the element is missing, not a sequence, or empty.
     */
    DicomItem getEditSequenceItem(DicomItem dataset) {
        if(dataset == null) return null;
        DicomElement de = dataset.getElement(0xF215, 0x1062);
        if(de == null || !(de instanceof DicomSequence) || ((DicomSequence)de).getItems().isEmpty())
            return null;
        return ((DicomSequence)de).getItems().firstElement();
    }

    /**
     * Compares the edit sequence of the repository object with the one in the already archived
     * file at pbrFilePath. It is false when the new object has no or an empty edit sequence. It is
     * true when the archived file is missing, unparsable, or lacks a sequence, or when elements
     * differ in identity, value or count.
     */
    boolean isEditSequenceModified(String pbrFilePath) throws IOException, InterruptedException {
        if(!parseDicomFile()) return false;
        DicomItem editSequenceItem = getEditSequenceItem(m_fileContent.getDicomParser().getDataset());
        if(editSequenceItem == null || editSequenceItem.isEmpty()) return false;
        
        DicomItem platoEditSequenceItem = null;
        if(pbrFilePath != null && new File(pbrFilePath).exists()) {
            DicomParser parser = new DicomParser(pbrFilePath);
            try {
                parser.parse();
                platoEditSequenceItem = getEditSequenceItem(parser.getDataset());
            }
            catch(Exception e) {
                Helper.ERRORLOG("ArchivePut", Helper.throwable2String(e));
            }
        }
        if(platoEditSequenceItem == null) return true;

        Iterator editIterator = editSequenceItem.iterator();
        Iterator platoEditIterator = platoEditSequenceItem.iterator();
        // Walks both items in step: with 3 new elements and 2 archived ones, the third step finds
        // the archived side exhausted and returns true; equal null values count as a match.
        while(editIterator.hasNext()) {
            if(!platoEditIterator.hasNext()) return true;
            DicomElement editElement = (DicomElement)editIterator.next();
            DicomElement platoEditElement = (DicomElement)platoEditIterator.next();
            if(!editElement.equals(platoEditElement)) return true;
            String editValue = editElement.getValue();
            String platoEditValue = platoEditElement.getValue();
            if(editValue == null) {
                if(platoEditValue == null)
                    continue;
                else
                    return true;
            }
            if(!editValue.equals(platoEditValue)) return true;
        }
        if(platoEditIterator.hasNext()) return true;
        return false;
    }

    public static boolean applyChangesToFile(String fileToUpdate, String pbrFile) {
    	return applyChangesToFile(fileToUpdate, pbrFile, null);
    }

    /**
     * Runs the external applyChanges tool with the PbR file on fileToUpdate, adding "-t" with the
     * clone path when one is given; success is exit code 0.
     */
    static boolean applyChangesToFile(String fileToUpdate, String pbrFile, String fileToUpdateClone) {
        Vector argv = new Vector();
        argv.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/applyChanges");
        argv.add("-p");
        argv.add(pbrFile);
        argv.add("-o");
        argv.add(fileToUpdate);
        if(fileToUpdateClone != null) {
            argv.add("-t");
            argv.add(fileToUpdateClone);
        }

        return Helper.runCommandEx((String[])argv.toArray(new String[0]), null).getExitCode() == 0;
    }

    /**
     * Same tool in directory mode ("-d"), synchronous; success is exit code 0.
     */
    public static boolean applyChangesToDirectory(String directory, String pbrFile) {
        Vector argv = new Vector();
        argv.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/applyChanges");
        argv.add("-p");
        argv.add(pbrFile);
        argv.add("-d");
        argv.add(directory);

        return Helper.runCommandEx((String[])argv.toArray(new String[0]), null).getExitCode() == 0;
    }

    /**
     * Asynchronous variant: queues an APPLY_CHANGES child task whose class name is built from
     * ARCHIVE_HOME plus ".ApplyChanges", passing study, directory and PbR path.
     */
    void startApplyChangesToDirectory(String directory, String pbrFile) {
        StringBuffer sb = new StringBuffer(256);
        sb.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME"))+".ApplyChanges");
        sb.append(" -s \"").append(m_study).append("\"");
        sb.append(" -d \"").append(directory).append("\"");
        sb.append(" -p \"").append(pbrFile).append("\"");
        m_context.createChildTask("APPLY_CHANGES", sb.toString(), "class");
    }

    /**
     * Archives one object and returns 0 for done or deliberately skipped, 1 for failure, and -1
     * when the object file is missing from the repository. The study lock is held for the whole
     * run and released, with temp files removed, in the finally block.
     */
    public int put() {
        if(m_studyDirectory == null) {
            Helper.ERRORLOG("ArchivePut", "Study was not found in dicom repository: "+m_study);
            return 1;
        }
        File file = new File(m_studyDirectory+"/"+m_file);
        if(!file.exists()) {
            Helper.ERRORLOG("ArchivePut", "Object was not found in dicom repository: "+file.getPath());
            return -1;
        }
        // The study is locked with argument 5; when the lock is not obtained the put fails with 1
        // and nothing is touched.
        if(!PUT_LOCKS.lock(m_study, 5)) {
            Helper.DEBUG("ArchivePut", m_study+" could not be locked");
            return 1;
        }
        try {
            DotcomDevice selfDevice = DotcomConfig.selfDevice();
            
            StoreState state = new StoreState(m_study);
            state.load();
            boolean retrieved = "yes".equals(state.getAttribute("Retrieved"));
            String archiveDevice = state.getArchiveDevice();
            // Retrieved studies or studies with a recorded archive device are skipped unless this
            // device owns them. "@TOP" is skipped only when this device has a non-db-only parent.
            // A retrieved study with no device is always skipped, since getId() never equals null.
            if (retrieved || archiveDevice != null)
                if ("@TOP".equals(archiveDevice)) {
                    if (null != selfDevice.getParent() && !DotcomConfig.isParentDbOnly()) {
                        Helper.DEBUG("ArchivePut", m_study + " is a retrieved (prior) study (archive device is @TOP and has a non dbonly parent: " + selfDevice.getParent());
                        return 0;
                    }
                }
                else if (!(selfDevice.getId().equals(archiveDevice))) {
                    Helper.DEBUG("ArchivePut", m_study + " is a retrieved (prior) study (archive device is " + archiveDevice + ")");
                    return 0;
                }
            // Check whether Plato or PbR is a order than we do nothing
            boolean isPbR = m_file.startsWith("PbR.");
            // Objects named "PbR.*" are checked for being orders: by StudyToolbox first, then by a
            // MAINST value starting with "-".
            if(isPbR) {
                if(StudyToolbox.isOrder(m_study)) {
                    Helper.INFOLOG("ArchivePut:: "+m_study+" is an order");
                    return 0;
                }
                if(!parseDicomFile()) {
                    Helper.ERRORLOG("archive.Put", "PbR file could not be parsed: "+file.getPath());
                    return 1;
                }
                if(m_fileContent.getValueForDbName("MAINST").startsWith("-")) {
                    Helper.INFOLOG("archive.Put:: "+file.getPath()+" is an order");
                    return 0;
                }
            }
            
            String archdir = null;
            
            String sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
            ResultSet resultSet = IMEnv.getDB().prepareStatement(sql).executeQuery();
            if(resultSet.next())
                archdir = resultSet.getString("ARCHDIR");
            resultSet.close();
            
            Properties configProperties = IMEnv.getConfigProperties(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg");
            String studyDirectory;
            // A study without an archive row is looked for in the temp directory; the StopArchive
            // marker file for the configured mount point stops new studies with result 1.
            if(archdir == null) {
                String mountPoint = configProperties.getProperty("MountPoint", "");
                File f = new File(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive."+mountPoint+".StopArchive");
                if(f.exists()) {
                    Helper.ERRORLOG("ArchivePut", "Object can not be archived because mount point ("+mountPoint+") is full");
                    return 1;
                }
                studyDirectory = IMEnvBase.getEnv("ARCHIVE_TEMPDIR")+"/"+m_study;
            }
            else {
                studyDirectory = IMEnvBase.getEnv("ARCHIVE_DIR")+"/"+archdir+"/"+m_study;
            }
            // Obsolete flags are read from the study's current archive or temp directory.
            m_obsInfo = new ObsInfo(studyDirectory);
            
            // The result is ignored; a failed or skipped compression leaves m_compressedFile null
            // and the original file is archived.
            compressFile();
            m_preparedFile = m_compressedFile == null ? file.getPath() : m_compressedFile;
            File archiveStudyDirectory = new File(studyDirectory);
            // Edit handling applies only when the study directory already exists and the object is
            // not marked obsolete there.
            if(archiveStudyDirectory.isDirectory() && !m_obsInfo.isFileObsolete(m_file, m_preparedFile)) {
				if(isPbR) 
				{
                    Helper.DEBUG("ArchivePut", "Archiving PbR "+m_preparedFile);
                    // For a PbR whose edit sequence differs from the stored copy, the edits are
                    // reapplied to the whole directory in a child task, unless
                    // ForceDICOMConformance is "false".
                    if(isEditSequenceModified(studyDirectory+"/"+m_file)) 
                    {
                    	if(!"false".equals(ms_archiveConfig.getProperty("ForceDICOMConformance", "true")))
							startApplyChangesToDirectory(studyDirectory, studyDirectory+"/"+m_file);
                    }    
				}
                else {
                	// check for hardedit sequence
                	File[] fArr = archiveStudyDirectory.listFiles(new FilterNames("PbR.", 1));
                	// For a normal object, the first non-obsolete, parseable PbR file with a
                	// non-empty edit sequence supplies hard edits; unparsable ones are logged and
                	// skipped.
                	if(fArr != null) {
                		for(int i = 0; i < fArr.length; ++i) {
                            // check whether file is marked obsolete
                            if(m_obsInfo.isFileObsolete(fArr[i].getName()))
                                continue;
                            DicomParser parser = new DicomParser(fArr[i].getPath());
                            try {
                                parser.parse();
                            }
                            catch(Exception e) {
                                IMEnv.debugLog(Helper.throwable2String(e));
                                continue;
                            }
		                    DicomItem editSequenceItem = getEditSequenceItem((DicomFile.createDicomFile(parser)).getDicomParser().getDataset());
        			        if(editSequenceItem != null && !editSequenceItem.isEmpty()) {
        			        	// Without compression the edits go to a new temp file, so the
        			        	// repository original stays untouched. With compression the clone
        			        	// is null and applyChanges edits the compressed temp file in
        			        	// place.
        			        	m_hardeditedFile = m_compressedFile == null ? IMEnvBase.getEnv("TMP") + "/arch_" + m_study + "_" + m_file + "_" + Helper.getCounter() : null;
		                		if(applyChangesToFile(m_preparedFile, fArr[i].getAbsolutePath(), m_hardeditedFile) && m_hardeditedFile != null)
   		             				m_preparedFile = m_hardeditedFile;
								// Only the first PbR with edits is applied, whether or not
								// applyChanges succeeded.
								break;
           			        }
                        }
                	}
                }
            }
            boolean toBeArchived = false;
            try {
	            // An IMException from the filter check counts as "not to be archived", so the
	            // object goes to the no-archive directory.
	            toBeArchived = is2BArchived();
            }
            catch(IMException imex) {
            	//ignored
            }
            //We put object to archive or NoArchive dir
            boolean put = toBeArchived ? putFileToArchive() : putFileToNoArchive();
            // Runs after either kind of put; for a study without an ARCHDIR this returns at once
            // and the no-archive files stay.
            if (put)
	            checkNoArchive();
            if(put) 
            {
				if (toBeArchived)
					updateNumObjsField();
				File of = null;
				//finally check the stored copy
				if (toBeArchived) {
					sql = "select ARCHDIR from " + IMEnvBase.getEnv("ARCHIVETBL") + " where STYIUID='" + Helper.sqlEncode(m_study) + "'";
					resultSet = IMEnv.getDB().prepareStatement(sql).executeQuery();
					if (!resultSet.next()) {
						Helper.ERRORLOG("ArchivePut", "Error checking " + m_study + "/" + m_file + " in the archive: Study not found in Archive table");
						resultSet.close();
						return 1;
					}
					of = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + resultSet.getString("ARCHDIR") + "/" + m_study + "/" + m_file);
					resultSet.close();
				}
				else
					of = new File(ms_cfgNoArchive + "/" + m_study + "/" + m_file);
				if(!of.exists()) {
					Helper.ERRORLOG("ArchivePut", "Error checking " + m_study + "/" + m_file + " in the archive: File not found in archive");
					return 1;
				}
				// The stored copy must be byte-identical to the prepared file, otherwise the put
				// counts as failed even though the file is in place.
				if(!Helper.filesAreIdentical(of, new File(m_preparedFile))) {
					Helper.ERRORLOG("ArchivePut", "Error checking " + m_study + "/" + m_file + " in the archive: " + of.getPath() + " and " + m_preparedFile + " are different");
					return 1;
				}
				// When a requesting host is known, a COMMITMENT_SENDER child task is queued for
				// this object after the successful check.
				if(m_host != null) 
				{
					StringBuffer sb = new StringBuffer(256);
					sb.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".CommitmentSender");
					sb.append(" -f -s \"").append(m_study).append("\"");
					sb.append(" -o \"").append(m_file).append("\"");
					sb.append(" -H \"").append(m_host).append("\"");
					m_context.createChildTask("COMMITMENT_SENDER", sb.toString(), "class");
				}
				return 0;
			}
			else
				return 1;
        }
        catch(IMException ie) {
            Helper.ERRORLOG("ArchivePut", "IMException caught: "+Helper.throwable2String(ie));
            return 1;
        }
        catch(SQLException sqle) {
            Helper.ERRORLOG("ArchivePut", "SQLException caught: "+Helper.throwable2String(sqle));
            return 1;
        }
        catch(IOException ioe) {
            Helper.ERRORLOG("ArchivePut", "IOException caught: "+Helper.throwable2String(ioe));
            return 1;
        }
        catch(ArchiveException ae) {
            return 1;
        }
        catch(InterruptedException ie) {
            Helper.ERRORLOG("ArchivePut", "InterruptedException caught: "+Helper.throwable2String(ie));
            return 1;
        }
        finally {
        	// Release comes before temp-file removal; both run on every return and exception.
        	PUT_LOCKS.release(m_study);
			removeTempFiles();
		}
    }
}
