package mellevex.jsputil;

import mellevex.dcprocessing.DescEntry;
import mellevex.dcprocessing.DescFile;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.taskd.IMScriptContext;
import mellevex.types.IMType;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.string.IMTypePN;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.UserPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class StudyToolbox {

	private static IMPropsConfigReader EXTRASOPCLUID_CFG =
			new IMPropsConfigReader(
					IMEnvBase.getEnv("CONF") + "/viewerNotifySOPClasses.prp",
					IMEnvBase.getEnv("DOWNLOAD_HOME") + "/viewerNotifySOPClasses.prp");

	/**
	 * A full removal with no rules and no invalidation, routed like any batch of one.
	 */
	public static void deleteStudy(
			String styIUID, String user, boolean deleteShortcuts)
					throws IMException, SQLException {
		deleteStudies(new String[] {styIUID}, user, deleteShortcuts, null, false);
	}

	
	/**
	 * The argument file name combines the time in milliseconds with a counter, so concurrent calls
	 * use different files. The script runs with only HOME set in its environment.
	 */
	public static void deleteOrder(String orderId, String user) {
		String tmp = IMEnvBase.getEnv("TMP") + "/" + "cancelorder."
				+ System.currentTimeMillis() + "."
				+ Helper.getCounter();
		String iface_home = IMEnvBase.getEnv("IFACE_HOME");
		String cmd[] = new String[5];
		String env[] = new String[1];

		String content = "-t \"(f215,1044)\" -r SQ\n" +
						"-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"" +
						orderId + "\"\n";
		Helper.writeTextFile(tmp, content);
		String processOrder = "processorder.sh";
		cmd[0] = iface_home + "/" + processOrder;
		cmd[1] = "-f";
		cmd[2] = tmp;
		cmd[3] = "-u";
		cmd[4] = user;

		env[0] = "HOME=" + IMEnvBase.getEnv("HOME");
		Helper.runCommand(cmd, env);
		Helper.writeTextFile(tmp, null);
	}

	
	/**
	 * A null array does nothing. On a database-only device, deletion is delegated to the owner
	 * devices. Otherwise studies are deleted here one by one, and an exception stops the remaining
	 * ones.
	 */
	public static void deleteStudies(
			String[] styIUIDs, String user, boolean deleteShortcuts,
				Collection<String> rules,
				boolean invalidate)
					throws IMException, SQLException {
		if (null == styIUIDs)
			return;

		if (DotcomConfig.selfDevice().isDbOnly()) {
			deleteStudiesFromChildren(styIUIDs, user, deleteShortcuts, rules, invalidate);
		} else {
			for (int i = 0; i < styIUIDs.length; i++)
				deleteStudy(styIUIDs[i], user, deleteShortcuts, rules, invalidate);
		}
	}

	
	/**
	 * Orders go to deleteOrder and ignore rules, invalidate and deleteShortcuts. Invalidation runs
	 * before removal. A non-null rules collection, even an empty one, selects partial deletion,
	 * and deleteShortcuts applies only to full removal.
	 */
	static void deleteStudy(
			String styIUID, String user, boolean deleteShortcuts,
				Collection<String> rules, boolean invalidate)
			throws SQLException, IMException {
		if (isOrder(styIUID)) {
			deleteOrder(styIUID, user);
			return;
		}
		if (invalidate)
			StudyRemover.invalidate(null, styIUID, null, null, user);
		if (rules != null)
			StudyRemover.partialDelete(null, styIUID, user, rules);
		else
			StudyRemover.removeStudy(null, styIUID, null, user, deleteShortcuts);
	}
	 
	
	/**
	 * Studies are grouped by the OwnerDevice from their store state, and each owner gets one
	 * request covering all its studies. Owners are contacted in sorted order because the map is a
	 * TreeMap. Errors are collected rather than stopping the loop, and a single IMException
	 * listing all of them is thrown at the end.
	 */
	public static void deleteStudiesFromChildren(String[] styIUIDs, String user, boolean deleteShortcuts,
						Collection<String> rules, boolean invalidate) throws IMException {
		Map<String,Vector<String>> map = new TreeMap<String, Vector<String>>();
		Vector<String> studyOnServer;
		String ownerDevice;
		String errors = "";
		try {
			for (int i = 0; i < styIUIDs.length; i++) {
				// Orders are deleted locally only when this device has a single cluster. With
				// multiple clusters they are routed to their owner like any study.
				if (isOrder(styIUIDs[i])
						&& !DotcomConfig.selfDevice().hasMultipleClusters()) {
					deleteOrder(styIUIDs[i], user);
				} else {
					StoreState storeState = new StoreState(styIUIDs[i]);
					storeState.load();
					ownerDevice = storeState.getAttribute("OwnerDevice");
					// A study without a known owner is skipped and reported, and the remaining
					// studies are still processed.
					if (ownerDevice == null) {
						errors += "\nERROR " + styIUIDs[i] + ": the owner device is not known";
						continue;
					}
					if ((studyOnServer = map.get(ownerDevice)) == null) {
						studyOnServer = new Vector<String>();
						map.put(ownerDevice, studyOnServer);
					}
					studyOnServer.add(styIUIDs[i]);
				}
			}

			Iterator<String> selectedStudies;
			StringBuffer query;
			Iterator<String> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				ownerDevice = iterator.next();
				query = new StringBuffer();
				// Values are URL-encoded, and parameters with several values are repeated, e.g.
				// "cOper=Del&cStudy=a&cStudy=b&cRule=report".
				query.append("cOper=Del");
				selectedStudies = map.get(ownerDevice).iterator();
				while (selectedStudies.hasNext())
					query.append("&cStudy=").append(Helper.URLEncode(selectedStudies.next()));
				if (user != null)
					query.append("&cUser=").append(Helper.URLEncode(user));
				if (deleteShortcuts)
					query.append("&cForce=true");
				if (rules != null)
					for (String rule : rules)
						query.append("&cRule=").append(Helper.URLEncode(rule));
				if (invalidate)
					query.append("&cInvalidate=true");
				try {
					// the owner answers "OK <uid>" or "ERROR <uid>: <reason>" a line
					for (String line : Dotcom.getHttpPage(ownerDevice, "/dotcom/deleteFromHub.jsp", query.toString(), null, null).split("\n"))
						if (line.startsWith("ERROR"))
							errors += "\n" + line;
				} catch (IMException e) {
					// A failed request is reported against the whole list of that owner's studies,
					// printed like "[a, b]".
					errors += "\nERROR " + map.get(ownerDevice) + ": " + e.getMessage();
				}
			}
		} catch (Throwable e) {
			errors += "\nERROR " + e;
		}
		if (errors.length() > 0)
			throw new IMException("Studies not deleted on their owner devices:" + errors);
	}

	/**
	 * Returns the values of the requested fields for the given study,
	 * or null if no fields are given or the study is not found.
	 */
	public static Properties getStudyProperties(String styIUID, String[] fields, IMSession session) {
		// Null fields return null. An empty array returns empty properties without any query. A
		// study with no row returns null, and a field without a value is stored as "".
		Properties props = new Properties();
		if (fields == null)
			return null;
		if (fields.length > 0) {
			TableDescriptor td = new TableDescriptor();
			String[] tables = {IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL")};
			td.setFieldManager(new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"),
					IMEnvBase.getEnv("TYPESTBL"), tables));
			Properties filters = new Properties();
			filters.setProperty("SYUI", styIUID);
			WorklistTableParams params = new WorklistTableParams(session.regID);
			params.setDefaultFields(fields);
			params.setDefaultFilters(filters);
			td.setTableParams(params);
			WorklistResult result = new WorklistResult(session, td, true, true);
			result.setGlobal(true);
			if (!result.next())
				return null;
			for (int i = 0; i < fields.length; i++) {
				String value = result.getValue(fields[i]);
				if (value == null)
					value = "";
				props.setProperty(fields[i], value);
			}
		}
		return props;
	}

	/**
	 * Reads the DICOM objects in the location and returns the
	 * value for the specified tag or null if not found.
	 */
	public static String getDICOMTag(String location, DicomTag tag) {
		String value;
		DicomParser parser = new DicomParser(location);
		DicomItem dataset;

		// Any parse failure yields null, the same as a missing tag.
		try {
			parser.parse();
		}
		catch(Exception e)
		{
			return null;
		}

		dataset = parser.getDataset();
		value = dataset.getElementValue(tag);

		if (value != null)
			return value;

		// The top-level dataset wins. After that, these private sequences are searched in array
		// order, looking only at their direct items, and the first item holding the tag supplies
		// the value.
		int []ids = new int[] {0x101A, 0x1031, 0x1032, 0x1033, 0x1041,
							   0x1042, 0x1043, 0x1044, 0x1062, 0x1063,
							   0x1064, 0x106A, 0x1071, 0x107A, 0x107B};
		DicomSequence sequence;
		for (int i=0; i < ids.length; i++) {
			sequence = (DicomSequence) dataset.getElement(0xf215, ids[i]);
			if (sequence != null) {
				DicomItem item;
				Enumeration enumeration = sequence.getItems().elements();
				while (enumeration.hasMoreElements()) {
					item = (DicomItem) enumeration.nextElement();
					value = item.getElementValue(tag);
					if (value != null)
						return value;
				}
			}
		}
		return null;
	}

	public static String getStudyDir(String styIUID) {
		return RepositoryHandler.getLocation(RepositoryHandler.DATA, styIUID);
	}

	public static String[] getPbRs(String styIUID) {
		String[] pbRs;
		try {
			// Every failure yields an empty array, never null. This includes a null study
			// directory, which makes new File throw.
			pbRs = new File(getStudyDir(styIUID)).list(new FilterNames("PbR", 1));
			if (pbRs == null || pbRs.length == 0)
				return new String[0];
		} catch (Throwable t) {
			Helper.DEBUG("StudyToolbox.getPbRs", Helper.throwable2String(t));
			return new String[0];
		}
		return pbRs;
	}

	/**
	 * Returns the first found fingerprint of the study and "" if none found.
	 */
	public static String getStoredFingerprint(String styIUID) {
		// Returns the first non-empty value in directory listing order, which File.list does not
		// define. Unreadable files are skipped because getDICOMTag returns null for them.
		String location, fingerprint;
		File studyDirectory = new File(getStudyDir(styIUID));
		String[] pbRs = getPbRs(styIUID);

		for (int i = 0; i < pbRs.length; i++)
		{
			location = studyDirectory.getAbsolutePath() + "/" + pbRs[i];
			fingerprint = getDICOMTag(location, new DicomTag(0xf215, 0x103A));

			if (fingerprint != null && fingerprint.length() > 0) {
				return fingerprint;
			}
		}

		return "";
	}

	/**
	 * The property value is inserted as it stands, so it must already be an SQL list. For example,
	 * 'x','y' gives " OR SOPCLUID in ('x','y')", and an empty or missing value gives "".
	 */
	private static String getAddedSopClassUidsOrClause() {
		// checkAndLoad runs before every read, and the configuration object is shared by all
		// callers.
		EXTRASOPCLUID_CFG.checkAndLoad();
		Properties sopClasses =
				EXTRASOPCLUID_CFG.getConfiguration().getProperties();
		String addedSopClasses = sopClasses.getProperty("WatchedSopClasses", "");
		return (addedSopClasses.length() == 0) ?
					"" : " OR SOPCLUID in (" + addedSopClasses + ")";
	}

	/**
	 * Returns a properties which contain entries for PNAME and MODALITY.
	 * If info is not found than these values are not set
	 */
	public static Properties getStudyDataForLogs(String styIUID) {
		// Null or empty values are left out, and SQL errors are only logged, which leaves the
		// result empty.
		Properties ret = new Properties();
		String pname = null;
		String modality = null;

		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(
					"select * from " + IMEnvBase.getEnv("STUDYTBL") +
			" where STYIUID=?");
			stmt.setString(1, styIUID);
			ResultSet r = stmt.executeQuery();
			if (r.first()) {
				pname = r.getString("PNAME");
				modality = r.getString("MODALITY");
			}
			stmt.close();
		} catch (SQLException e) {
			Helper.DEBUG("getStudyDataForLogs()", Helper.throwable2String(e));
		}

		if (pname != null && !"".equals(pname))
			ret.setProperty("PNAME",pname);
		if (modality != null && !"".equals(modality))
			ret.setProperty("MODALITY",modality);

		return ret;
	}

	/**
	 * A study counts as an order exactly when its data directory holds .info/order. No location
	 * means not an order.
	 */
	public static boolean isOrder(String uid) {
		String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, uid);
		if (path == null)
			return false;
		return new File(
				path + "/.info/order").exists();
	}

	/**
	 * Writes UIDs for objects contained in the specified rule into the collection,
	 * which is not cleared.
	 * @param styIUID The UID of the study
	 * @param rule The data selection rule
	 * @param objectUIDs Collection, to which the objects will be added
	 * @return false if the report objects could not be listed, true otherwise
	 */
	static boolean collectObjectsByRule(String styIUID, String rule,
			Collection<String> objectUIDs) {
		// "study" selects every object. "report" adds the whitespace-separated UIDs printed by
		// listReportObjects. Any other rule adds nothing and still returns true.
		if ("study".equals(rule)) {
			addAllStudyObjects(styIUID, objectUIDs);
			return true;
		}

		if ("report".equals(rule)) {
			String[] cmd = new String[3];
			cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/bin/listReportObjects";
			cmd[1] = "-S";
			cmd[2] = styIUID;
			RunCommandResult ret = Helper.runCommandEx(cmd, null);
			if (ret == null || ret.getExitCode() != 0) {
				// Exit code -1 in the log means the command could not be started at all. On
				// failure nothing is added to the collection.
				int exitCode = (null == ret) ? -1 : ret.getExitCode();
				String cmdError = (null == ret) ? "Could not be started" : ret.getError();
				Helper.ERRORLOG("collectObjectsByRule", "listReportObjects returned error for " +
						styIUID + " : " + exitCode + " [" + cmdError + "]");
				return false;
			}
			StringTokenizer st = new StringTokenizer(ret.getOutput());
			while (st.hasMoreTokens()) {
				objectUIDs.add(st.nextToken());
			}
		}
		return true;
	}

	/**
	 * Writes UIDs for all files contained in the study
	 * into the specified collection, which is not cleared.
	 * @param styIUID The UID of the study
	 * @param objectUIDs Collection, to which the objects will be added
	 * @return true
	 */
	static boolean addAllStudyObjects(String styIUID, Collection<String> objectUIDs) {
		// Entries starting with "." are skipped, so .info and similar entries are never counted as
		// objects. A missing directory adds nothing.
		File studyDir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, styIUID));
		String[] objects = studyDir.list();
		if (objects != null)
			for (int i = 0; i < objects.length; i++) {
				if (!objects[i].startsWith("."))
					objectUIDs.add(objects[i]);
			}
		return true;
	}

	/**
	 *
	 * @param styIUID The UID of the study
	 * @param rules either <code>null</code>, which selects no objects,
	 *  or a collection of rules
	 * @param objectUIDs collection of <code>SOPInstanceUID</code>s to be written
	 *  into. The current contents of the collection will be removed by the method!
	 * @param excludeUIDs if not null, it will contain all <code>SOPInstanceUID</code>s
	 *  of the study, which do not meet the rules
	 * @return <code>false</code> if something went wrong
	 */
	public static boolean collectObjectsByRules(String styIUID,
			Collection<String> rules,
			Collection<String> objectUIDs,
			Collection<String> excludeUIDs) {
		// The result is the union over all rules, and a rule "!x" contributes every study object
		// not matched by x. For example, with objects A, B and report R and rules {"!report"},
		// objectUIDs becomes {A, B} and excludeUIDs becomes {R}. Null or empty rules leave
		// objectUIDs empty and put every object into excludeUIDs.
		TreeSet<String> allObjects = new TreeSet<String>();
		if (! addAllStudyObjects(styIUID, allObjects))
			return false;

		// The clear happens only after the directory listing, and a false return partway through
		// can leave objectUIDs partly filled and excludeUIDs untouched.
		objectUIDs.clear();
		if (null != rules) {
			for (String rule : rules) {
				if (rule.startsWith("!")) {
					TreeSet<String> excludeObjects = new TreeSet<String>();
					if (! collectObjectsByRule(styIUID, rule.substring(1), excludeObjects))
						return false;
					TreeSet<String> includeObjects = new TreeSet<String>(allObjects);
					includeObjects.removeAll(excludeObjects);
					objectUIDs.addAll(includeObjects);
				} else {
					if (! collectObjectsByRule(styIUID, rule, objectUIDs))
						return false;
				}
			}
		}
		if (excludeUIDs != null) {
			excludeUIDs.clear();
			excludeUIDs.addAll(allObjects);
			excludeUIDs.removeAll(objectUIDs);
		}

		return true;
	}

	/**
	 * Reads rules for partial deletion from a file
	 * @param path absolute path to the file
	 * @return collection of rules specified in the file,
	 *  <code>null</code> if the file does not exist;
	 *  if the file lists no rules, an empty collection is returned
	 * @throws IOException if an I/O problem occurs
	 */
	 public static Collection<String> readRulesFromFile(String path) throws IOException {
		 // A missing file gives null. Lines are trimmed, blank and "#" lines are skipped, and the
		 // TreeSet removes duplicates and sorts the rules.
		 File f = new File(path);
		 if (! f.exists())
			 return null;
		 Collection<String> rules = new TreeSet<String>();
		 BufferedReader reader = new BufferedReader(new FileReader(f));
		 String line = null;
		 while (null != (line = reader.readLine())) {
			 line = line.trim();
			 if (! "".equals(line) && ! line.startsWith("#"))
				 rules.add(line);
		 }
		 reader.close();
		 return rules;
	}

	/**
	 *
	 * @param path path to the file with rules (may or may not exist)
	 * @param rules collection of rules, which will be added to the file contents
	 * @throws IOException if an I/O problem occurs
	 */
	public static void addRulesToFile(String path, Collection<String> rules) throws IOException {
		// A null rules argument stands for the whole study. Because the set is sorted, a file
		// holding "report" plus rules {"!report"} is written back as "!report" then "report".
		Collection<String> fileRules = readRulesFromFile(path);
		if (fileRules == null)
			fileRules = new TreeSet<String>();

		if (rules == null)
			fileRules.add("study"); // default: the whole study
		else
			fileRules.addAll(rules);

		// "study" is equivalent to "all other rules";
		// so that the one rule "study" should remain
		if (fileRules.contains("study")) {
			fileRules.clear();
			fileRules.add("study");
		}
		// The rules are written to a sibling file first and then renamed onto the path, so the
		// target is replaced by one rename rather than rewritten in place.
		File f = new File(path + ".tmp." + Helper.getCounter());
		BufferedWriter out = new BufferedWriter(new FileWriter(f));
		Iterator<String> it = fileRules.iterator();
		while (it.hasNext()) {
			out.write(it.next());
			out.newLine();
		}
		out.close();
		f.renameTo(new File(path));
	}

	/**
	 * Converts a collection of rules into a string, which can be written into a data filter file or written into logfiles
	 * @param rules collection of rules in the form accepted by the routine {@link #addRulesToFile(String, Collection)}
	 * @return string, which lists all non-default rules divided by commas
	 */
	public static String rules2log(Collection<String> rules) {
		// The result is "-" for null, empty, or any set containing "study". Otherwise rules are
		// listed in collection order, e.g. {"!report", "x"} gives "non-report,x".
		if (rules == null || rules.isEmpty() || rules.contains("study"))
			return "-";
		StringBuffer buf = new StringBuffer();
		Iterator<String> it = rules.iterator();
		String rule;
		while (it.hasNext()) {
			buf.append(",");
			rule = it.next();
			if (rule.startsWith("!")) {
				buf.append("non-");
				rule = rule.substring(1);
			}
			buf.append(rule);
		}
		// A single empty rule leaves only the leading comma, which also gives "-".
		if (buf.length() > 1)
			return buf.substring(1);
		return "-";
	}

	public static String getSourceStudy(String styIUID) throws IMException {
		StoreState storeState = new StoreState(styIUID);
		storeState.load();
		return storeState.getSourceStudy(true);
	}


	public static String getSourceStudyDB(String styIUID)
					throws SQLException, IMException {
		return getSourceStudyDB(styIUID, false);
	}

	/**
	  * @param noFallback set to true to avoid calling {@link #getSourceStudy(String)}
	  * in case the database request returns nothing
	  */
	public static String getSourceStudyDB(String styIUID, boolean noFallback)
					throws SQLException, IMException {
		// An SQL error is swallowed unless this device is database only, in which case it is
		// rethrown. A row whose SRCSTUDY is NULL returns null without fallback. Only a missing row
		// falls back to the store state, and only when noFallback is false.
		ResultSet result = null;
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"select SRCSTUDY from " + IMEnvBase.getEnv("STUDYTBL")
				+ " where STYIUID=?");
			stmt.setString(1, styIUID);
			result = stmt.executeQuery();
			if (result.next())
				return result.getString("SRCSTUDY");
		} catch (SQLException e) {
			if (DotcomConfig.selfDevice().isDbOnly())
				throw (e);
		}
		if (noFallback)
			return null;
		return getSourceStudy(styIUID);
	}

	/**
	 * Returns true if another study refers to the specified study
	 * as its source study, i.e. a shortcut to the study exists.
	 */
	public static boolean hasShortcut(String styIUID) throws SQLException {
		// Rows where a study is its own source are excluded, so such a study alone never counts as
		// having a shortcut.
		ResultSet result = null;
		String SQLQuery = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")
				+ " where SRCSTUDY=?";

		/*Adds the shortcut condition if study is supposed to be the source study*/
		SQLQuery = SQLQuery + " AND STYIUID != SRCSTUDY";

		PreparedStatement stmt = IMEnv.getDB().prepareStatement(SQLQuery);
		stmt.setString(1, styIUID);
		result = stmt.executeQuery();
		return result.next();
	}

	/**
	 * If the study is served through a proxy, the whole call is run on that device and its result
	 * is returned unchanged. Text attributes are URL-encoded as UTF-8, while UIDs, file names and
	 * modality are written as they are.
	 */
	public static String getStudyDescriptionXML(RMISubstitute.RMIContext context, String study, String clientIP, String user) throws IMException, SQLException, IOException, ClassNotFoundException, InterruptedException{

		String method = "getStudyDescriptionXML";

		String proxyID = Dotcom.getProxyID(null,study,false);
		if (proxyID != null)
			return (String) RMISubstitute.invokeThere(context,proxyID,StudyToolbox.class,method,new Object[] {study, clientIP, user});

		StringBuilder xml = new StringBuilder();
		ResultSet r;
		String pname = IMBaseFieldManager.staticGetDbName("PANM");
		String psex = IMBaseFieldManager.staticGetDbName("PSEX");
		String page = IMBaseFieldManager.staticGetDbName("PAGE");
		String date = IMBaseFieldManager.staticGetDbName("DATE");
		String accession = IMBaseFieldManager.staticGetDbName("ACCN");
		String studyDesc = IMBaseFieldManager.staticGetDbName("DSCR");
		String pdob = IMBaseFieldManager.staticGetDbName("PDOB");
		String SSUI = IMBaseFieldManager.staticGetDbName("SSUI");
		String query = "select " + pname + "," + page + ", " + psex + "," + date + ", " + accession +
			", " + studyDesc + ", " + pdob + ", " + SSUI +
			" from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
		stmt.setString(1, study);
		r = stmt.executeQuery();

		if (!r.first()) {
			stmt.close();
			throw new IMException("study not found");
		}

		Properties refs = new Properties();

		// From here on, study holds the SSUI value read from the row, and that value is used by
		// all the later series and object queries.
		study = IMType.getValueFromRS(r, SSUI);
		xml.append( "<study" +
					" studyUID=\"" + study + "\"" +
					" isLocal=\"" + LocalIp.isLocal(clientIP) + "\""+
					" patientName=\"" + URLEncoder.encode(IMTypePN.displayOrdinaryText(
							IMType.getValueFromRS(r, pname)), "UTF-8") + "\"" +
					" studyDate=\"" +
						URLEncoder.encode(IMType.getValueDispFromRS(r, "DATE"), "UTF-8") + "\"" +
					" patientDOB=\"" +
						URLEncoder.encode(IMType.getValueDispFromRS(r,"PDOB"), "UTF-8") + "\"" +
					" studyDesc=\"" +
						URLEncoder.encode(IMType.getValueFromRS(r, studyDesc), "UTF-8") + "\"" +
					" studyAccn=\"" +
						URLEncoder.encode(IMType.getValueFromRS(r, accession), "UTF-8") + "\"" +
					" patientAge=\"" + URLEncoder.encode(IMType.getValueFromRS(r, page), "UTF-8") +
					"\" patientSex=\"" + URLEncoder.encode(IMType.getValueFromRS(r, psex), "UTF-8") +
					"\">\n");
		r.close();
		stmt.close();
		PreparedStatement serieStmt = IMEnv.getDB().prepareStatement(
				"select distinct SERIUID from Dcobject where STYIUID=? order by SERNUMBER");
		serieStmt.setString(1, study);
		ResultSet serieSet = serieStmt.executeQuery();
		String serie;
		while (serieSet.next()) {
			serie = serieSet.getString("SERIUID");
			String modality = IMBaseFieldManager.staticGetDbName("MODA");
			PreparedStatement serInfoStmt = IMEnv.getDB().prepareStatement("select SERDESCR,"+ modality +" from Dcobject where STYIUID=? AND SERIUID=? order by SOPIUID");
			serInfoStmt.setString(1, study);
			serInfoStmt.setString(2, serie);
			ResultSet serInfo = serInfoStmt.executeQuery();
			// Series description and modality are taken from the first object row ordered by
			// SOPIUID.
			serInfo.first();
			xml.append( "  <serie" +
						" serieUID=\"" + serie + "\"" +
						" serieDesc=\"" + URLEncoder.encode(IMType.getValueFromRS(serInfo, "SERDESCR"), "UTF-8") + "\"" +
						" serieModality=\"" + IMType.getValueFromRS(serInfo,modality) + "\">\n");
			serInfoStmt.close();
			String queryObject = "select FNAME, SOPIUID, IROWS, DOCTYPE, " + IMTypeATNM.isAttachmentClause() + 
					      			" as ISATT from Dcobject where STYIUID=? " +
									"AND SERIUID=? order by IMNUMBER,SOPIUID";
			Helper.DEBUG("attachment query:" + queryObject);
			PreparedStatement objectStmt = IMEnv.getDB().prepareStatement(queryObject);
			objectStmt.setString(1, study);
			objectStmt.setString(2, serie);
			ResultSet r2 = objectStmt.executeQuery();
			String fname;

			while (r2.next()) {
				if ( r2.getBoolean("ISATT") ) {
					// Attachments are listed only when the preference is exactly "true" and the
					// document type's web viewer access is not NO. An unknown preference,
					// signalled by IllegalArgumentException, counts as not set.
					UserPreferences userPrefs = new UserPreferences(user);
					userPrefs.load();
					String showScannedPrefValue = null;
					try {
						showScannedPrefValue = userPrefs.getPreference("webviewer_show_scanned");
					} catch (IllegalArgumentException e) {}

					//attachments are shown only if the user preference allows it and the doc type is accessible in the web viewer
					if ( !"true".equals(showScannedPrefValue) ||
							AttachmentManager.getAccess(r2.getString("DOCTYPE"), user, AttachmentManager.LOCATION.WEBVIEWER) == AttachmentManager.ACCESS.NO)
						continue;
				}

				fname = r2.getString("FNAME");
				xml.append( "    <object" +
						    " objectUID=\"" + r2.getString("SOPIUID") + "\"" +
							" fileName=\"" + fname + "\"" +
							" objectType=\"");
				// Rows with IROWS above zero become "image" objects, with size and display values
				// from the first description entry and one frame element per entry. All other rows
				// become "other".
				if( r2.getInt("IROWS") > 0 )  //images or attachments
				{
					DescFile desc = new DescFile(study, fname);
					desc.load();
					DescEntry entry = desc.firstElement();

					xml.append("image\"" +
						   " imageWidth=\"" + entry.getColumns() + "\"" +
						   " imageHeight=\"" + entry.getRows() + "\"" +
						   " rescaleIntercept=\"" + entry.getRescaleIntercept() + "\"" +
						   " rescaleSlope=\"" + entry.getRescaleSlope() + "\"" +
						   " spacingX=\"" + entry.getPixelSpacingX() + "\"" +
						   " spacingY=\"" + entry.getPixelSpacingY() + "\"" +
						   " windowWidth=\"" + entry.getWindowWidth() + "\"" +
						   " windowCenter=\"" + entry.getWindowCenter() + "\">\n");

					for(Iterator it = desc.iterator(); it.hasNext();)
					{
						DescEntry frameEntry = (DescEntry) it.next();

						xml.append("      <frame" +
								   " frameNum=\"" + frameEntry.getFrameNumber() + "\"" +
								   " bitDepth=\"" + frameEntry.getDepth() + "\"" +
								   " imageType=\"" + frameEntry.getImageType() + "\"");

						String forUID = frameEntry.getFrameOfReferenceUID();
						String position = frameEntry.getImagePositionPatient();
						String orientation = frameEntry.getImageOrientationPatient();
						String patientOrientation = frameEntry.getPatientOrientation();

						if(forUID != null)
						{
							// Each frame-of-reference UID gets a short index in order of first
							// appearance across the whole study, so the first UID becomes "0" and
							// the next new one "1". Frames that share a UID share the index.
							String ref = refs.getProperty(forUID);
							if(ref == null) {
								ref = ""+refs.size();
							}
							refs.setProperty(forUID, ref);
							xml.append(" reference=\"").append(ref).append("\"");
						}

						if(position != null) {
							// Backslash-separated multi-values are joined with ';', e.g.
							// "1\0\0\0\1\0" becomes "1;0;0;0;1;0".
							xml.append(" position=\"").append(position.replace('\\',';')).append("\"");
						}

						if(orientation != null) {
							xml.append(" orientation=\"").append(orientation.replace('\\',';')).append("\"");
						}

						if(patientOrientation != null) {
							xml.append(" patientOrientation=\"").append(patientOrientation.replace('\\',';')).append("\"");
						}

						xml.append("/>\n");
					}
				}
				else
					xml.append("other\">\n");
				xml.append("    </object>\n");
			}
			objectStmt.close();

			xml.append("  </serie>\n");
		}
		serieStmt.close();
		xml.append("</study>");
		return xml.toString();
	}

	public static String getStudyDescriptionXML(String study, String clientIP, String user) throws IMException, SQLException, IOException, ClassNotFoundException, InterruptedException{
		return getStudyDescriptionXML(null,study,clientIP,user);
	}

	/**
	 * Creates an ORU from the provided report
	 * @param styIUID UID of the study
	 * @param report path to the report to send
	 * @param event event which to generate the message for
	 * @return true if ORU message generation succeeded
	 */

	public static boolean sendReportToRIS(String styIUID, String report, String event){
		Vector<String> cmd = new Vector<String>();
		cmd.add(IMEnvBase.getEnv("HL7_HOME") + "/bin/createORUMessage.sh");
		cmd.add("-s");
		cmd.add("-S");
		cmd.add(styIUID);
		cmd.add("-f");
		cmd.add(report);
		cmd.add("-m");
		cmd.add("REPORT");
		cmd.add("-e");
		cmd.add(event);
		Helper.INFOLOG("SendReport: "+cmd.toString());
		RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]));
		// Only exit code 0 counts as success.
		return (result.getExitCode() == 0);
	}
	
	/**
	 * Creates ORU messages for all reports stored for the given study
	 * @param styIUID UID of the study
	 * @return true if all ORU messages were generated successfully
	 */

	static boolean sendReportToRIS(String styIUID) throws SQLException{
		// A missing repository location returns false without querying. Every report whose
		// SRCSTUDY is this study is sent. APPROVED maps to the approved event, and any other
		// status, including null, maps to preliminary. A failing report does not stop the rest,
		// and a study with no reports returns true.
		boolean isSuccess = true;
		ResultSet rs;
		String location = RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), styIUID);
		if (location == null)
			return false;
		String sql = "select FNAME, ISTATUS from " + IMEnvBase.getEnv("REPORTTBL") +
					" natural join " + IMEnvBase.getEnv("OBJECTTBL") +
					" where SRCSTUDY=? ";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
		stmt.setString(1, styIUID);
		rs = stmt.executeQuery();
		while(rs.next()){
			String fName = rs.getString("FNAME");
			String reportStatus = rs.getString("ISTATUS");
			Vector<String> cmd = new Vector<String>();
			cmd.add(IMEnvBase.getEnv("HL7_HOME") + "/bin/createORUMessage.sh");
			cmd.add("-s");
			cmd.add("-S");
			cmd.add(styIUID);
			cmd.add("-f");
			cmd.add(location + "/" + fName);
			cmd.add("-m");
			cmd.add("REPORT");
			cmd.add("-e");
			if ("APPROVED".equals(reportStatus))
				cmd.add("HL7_REPORT_APPROVED");
			else
				cmd.add("HL7_REPORT_PRELIMINARY");
			Helper.INFOLOG("SendReport: "+cmd.toString());
			RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]));
			if (result.getExitCode() != 0)
				isSuccess = false;
		}
		rs.close();
		return isSuccess;
	}
	
	/**
	 * Retrieves the location of the report files for the given studyInstanceUID and arranges each of the reports into
	 * an ORU message and sends them to ris.
	 * @param styIUID Study Instance UID
	 * @return <code>true</code> on success.
	 */
	public static Boolean rmiSendReportToRIS(RMISubstitute.RMIContext ctx, String styIUID)
			throws IMException, SQLException, IOException, ClassNotFoundException {
		// A database-only device forwards the call to the study's owner device. A missing
		// OwnerDevice attribute defaults to "NULL" and raises IMException.
		if (DotcomConfig.selfDevice().isDbOnly()) {
			StoreState storeState = new StoreState(styIUID);
			storeState.load();
			String ownerDevice = storeState.getAttribute("OwnerDevice","NULL");

			if("NULL".equals(ownerDevice))
				throw new IMException("Ownerdevice could not be detected for study "+styIUID);

			return  (Boolean)RMISubstitute.invokeThere(ctx, ownerDevice, 
					StudyToolbox.class, "rmiSendReportToRIS", new Object[]{styIUID});
		}
		return new Boolean(sendReportToRIS(styIUID));
	}
	

	/**
	 * Sends a order message depending on the value of boolean orderCompleted.
	 * If orderCompleted is set to "false" the HL7_ORDER_UPDATED event is used,
	 * HL7_ORDER_COMPLETED when it is set to "true".
	 *
	 * @param styIUID The study UID of the study to which the order is provided
	 * @param orderCompleted If this is set to "true" the order is considered COMPLETED, else UPDATED
	 *
	 * @return True if the order message is sent successfully. False otherwise.
	 */

	public static boolean sendOrderUpdateToRIS(String styIUID, boolean orderCompleted){
		boolean isSuccess = true;

		// The location is only checked for null and is not passed to the script.
		String location = RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), styIUID);

		if(location == null)
			return false;

		Vector<String> cmd = new Vector<String>();

		cmd.add(IMEnvBase.getEnv("HL7_HOME") + "/bin/createORMMessage.sh");
		cmd.add("-s");
		cmd.add("-S");
		cmd.add(styIUID);
		cmd.add("-m");
		cmd.add("ORDER");
		cmd.add("-e");
		if (orderCompleted)
			cmd.add("HL7_ORDER_COMPLETED");
		else
			cmd.add("HL7_ORDER_UPDATED");
		Helper.INFOLOG("SendOrder: "+cmd.toString());
		RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]));
		if (result.getExitCode() != 0)
			isSuccess = false;

		return isSuccess;
	}

	/**
	 * Sends an order update message for the given study to the RIS,
	 * on the owner device of the study if this device is database only.
	 * @param styIUID Study Instance UID
	 * @return <code>true</code> on success.
	 */
	public static Boolean rmiSendOrderToRIS(RMISubstitute.RMIContext ctx, String styIUID)
			throws IMException, SQLException, IOException, ClassNotFoundException {
		// Same routing as rmiSendReportToRIS. The event sent is always HL7_ORDER_UPDATED.
		if (DotcomConfig.selfDevice().isDbOnly()) {
			StoreState storeState = new StoreState(styIUID);
			storeState.load();
			String ownerDevice = storeState.getAttribute("OwnerDevice", "NULL");

			if ("NULL".equals(ownerDevice))
				throw new IMException("Ownerdevice could not be detected for study " + styIUID);

			return (Boolean) RMISubstitute.invokeThere(ctx, ownerDevice,
					StudyToolbox.class, "rmiSendOrderToRIS", new Object[]{styIUID});
		}
		return new Boolean(sendOrderUpdateToRIS(styIUID, false));
	}
	
	/**
	 * Determine, whether a study is present in the current server
	 * 
	 * @param studyUID study ID
	 * @return <code>true</code>, if the study is present
	 * @exception SQLException
	 */
	public static boolean studyExists(String studyUID)
	throws SQLException {
		// A known study directory counts as present even without a database row. Otherwise the
		// study table decides.
		if (getStudyDir(studyUID) != null)
			return true;
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") +
				" where STYIUID=?");
		stmt.setString(1, studyUID);
		ResultSet rs = stmt.executeQuery();
		boolean studyExists = rs.next();
		rs.close();
		return studyExists;
	}

	public static boolean startStorescpRegTask(IMScriptContext context, String styIUID,
					String file, String importId, String owner, ReindexMode reindexMode) {
		// Three references are taken in order, and on each failure the references already taken
		// are released before returning false. STORESCPREG is taken only for OPT_NONE. On success
		// the references stay held, since this method never releases them.
		if (! ReferenceCounter.addReference("OBJECTFILE", styIUID + "/" + file, "storescp_reg"))
			return false;
		if (! ReferenceCounter.addReference("STUDYDIR", styIUID, "storescp_reg")) {
			ReferenceCounter.removeReference("OBJECTFILE", styIUID + "/" + file, "storescp_reg");
			return false;
		}
		if (reindexMode.equals(ReindexMode.OPT_NONE)) {
			if (! ReferenceCounter.addReference("STORESCPREG", styIUID + "_" + file, "stored")) {
				ReferenceCounter.removeReference("OBJECTFILE", styIUID + "/" + file, "storescp_reg");
				ReferenceCounter.removeReference("STUDYDIR", styIUID, "storescp_reg");
				return false;
			}
		}
		if (context == null)
			context = new IMScriptContext();

		StringBuilder cmd = new StringBuilder(256);
		// Builds a command such as <CASES_HOME path>.StorescpReg <option> -f "x.dcm" -s "1.2",
		// with -i appended only when importId is set.
		cmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")));
		cmd.append(".StorescpReg ").append(reindexMode.getOption()).append(" ");

		cmd.append("-f \"").append(file).append("\" -s \"").append(styIUID).append("\"");
		if (importId != null)
			cmd.append(" -i \"").append(importId).append("\"");

		if (! context.createChildTask(
					"STORESCP_REG", cmd.toString(), "class", owner)) {
			ReferenceCounter.removeReference("OBJECTFILE", styIUID + "/" + file, "storescp_reg");
			ReferenceCounter.removeReference("STUDYDIR", styIUID, "storescp_reg");
			ReferenceCounter.removeReference("STORESCPREG", styIUID + "_" + file, "stored");
			return false;
		}
		return true;

	}

	public static boolean startStorescpRegTask(IMScriptContext context, String styIUID,
			String file, String owner, ReindexMode reindexMode) {
		return startStorescpRegTask(context, styIUID, file, null, owner, reindexMode);
	}
	
	/**
	 * 
	 * @param session
	 * @param styUID
	 * @return Worklisresult pointing to a single study result
	 */
	public static WorklistResult getSingleStudyResult(
			IMSession session, String styUID) {
		// A null UID gives null. Otherwise the result is filtered to the one study, requests all
		// database columns, and searches globally.
		if (styUID == null)
			return null;
		TableDescriptor td = new TableDescriptor();

		WorklistTableParams params = new WorklistTableParams(
				session.imRequest, session.regID);
		params.setDefaultFields(
				EditToolbox.allDbColids.toArray(new String[0]));
        if(styUID != null)
        {
        		Properties filters = new Properties();
        		filters.setProperty("SYUI", styUID);
        		params.setDefaultFilters(filters);
        }
        
        td.setTableParams(params);
		params.setCalcOnDemand();
		WorklistResult result = new WorklistResult(session, td);
		result.setGlobal(true);
		return result;
	}
	
}
