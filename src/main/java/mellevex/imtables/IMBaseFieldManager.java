/*
 * Maps column ids (colids) to field descriptors and uses them to render values, build HTML inputs
 * and filter widgets, and produce SQL filter clauses, handing most per-field work to the IMType
 * chosen from the colid and its VR. Class loading reads table and field metadata from Dctables and
 * Dcfields, builds DEFAULTFIELDMANAGER with descriptors for all loaded fields, and registers
 * calculated fields found as .exp files. Instances built later copy the descriptors for their
 * table names from that default manager, and the static helpers answer from it. Per-table colid
 * sets are cached in TABLEMAPCACHE, and an entry is dropped when a calculated field of that table
 * is registered or unregistered. Table display names and prefixes come from message keys and a
 * prefix file that setTablePrefix rewrites.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDBSelect;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.lists.ListDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.flag.IMTypeFlag;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IMBaseFieldManager extends FieldManager implements SQLFilter
{
	/**
	 * Caches each table's colid set as built by getColidSet; registering or unregistering a
	 * calculated field removes the entry of that field's first table, so the next lookup queries
	 * again. The map is wrapped for synchronization and getColidSet is itself synchronized.
	 */
	private static final Map<String, Set<String>> TABLEMAPCACHE = Collections.synchronizedMap(new HashMap<String,Set<String>>());
	public static final String CALCULATED_FIELDS_PREFIX = "x";
	/**
	 * Colids starting with "x" or "p" are the candidates staticIsCalculated checks; "p" colids
	 * also take their default name from the calculated-fields name file in getDefaultLocalUiName.
	 */
	public static final String EP_CALCULATED_FIELDS_PREFIX = "p";
	/**
	 * The path is fixed at class load from the CONF environment value; the file is read in the
	 * static block below and written back on every setTablePrefix call.
	 */
	private static final String TABPREFCFG = IMEnvBase.getEnv("CONF") + "/tabprefcfg.conf";
	
	/**
	 * Table name to prefix text set through setTablePrefix; an entry here overrides the default
	 * prefix, see getTablePrefix.
	 */
	private static IMProperties CUSTOMTABLEPREFIXES;
	/**
	 * Table name to message key for the table's display name; tables without a key are shown under
	 * their raw name by getTableUiName.
	 */
	private static IMProperties TABLENAMERESOURCES = new IMProperties();
	private static IMProperties TABLEPREFIXRESOURCES;

	public static Set<String> HIDDENTABLES;
	/**
	 * Static initialisers run in source order, so this block fills the name and prefix maps and
	 * reads the custom prefixes before DBNAMEMAP and DEFAULTFIELDMANAGER are initialised.
	 * Dcobject_Object and Dcreport_Full reuse the keys of Dcobject and Dcreport, so each pair
	 * shows the same name.
	 */
	static
	{
		TABLENAMERESOURCES.setProperty("Access","IMADMIN_LABELS_TABLENAME_ACCESS");
		TABLENAMERESOURCES.setProperty("Archive","IMADMIN_LABELS_TABLENAME_ARCHIVE");
		TABLENAMERESOURCES.setProperty("CacheState","IMADMIN_LABELS_TABLENAME_CACHESTATE");
		TABLENAMERESOURCES.setProperty("Dcobject","IMADMIN_LABELS_TABLENAME_DCOBJECT");
		TABLENAMERESOURCES.setProperty("Dcobject_Object","IMADMIN_LABELS_TABLENAME_DCOBJECT");
		TABLENAMERESOURCES.setProperty("Dcobject_Serie","IMADMIN_LABELS_TABLENAME_DCOBJECT_SERIE");
		TABLENAMERESOURCES.setProperty("Dcreport","IMADMIN_LABELS_TABLENAME_DCREPORT");
		TABLENAMERESOURCES.setProperty("Dcreport_Full","IMADMIN_LABELS_TABLENAME_DCREPORT");
		TABLENAMERESOURCES.setProperty("Dcreport_Main","IMADMIN_LABELS_TABLENAME_DCREPORT_MAIN");
		TABLENAMERESOURCES.setProperty("MPPS","IMADMIN_LABELS_TABLENAME_MPPS");
		TABLENAMERESOURCES.setProperty("Orders","IMADMIN_LABELS_TABLENAME_ORDERS");
		TABLENAMERESOURCES.setProperty("Dcstudy","IMADMIN_LABELS_TABLENAME_DCSTUDY");
		TABLENAMERESOURCES.setProperty("Doctype","IMADMIN_LABELS_TABLENAME_DOCTYPE");
		TABLENAMERESOURCES.setProperty("DoctypeGroup","IMADMIN_LABELS_TABLENAME_DOCTYPEGROUP");
		TABLENAMERESOURCES.setProperty("DoctypeUser","IMADMIN_LABELS_TABLENAME_DOCTYPEUSER");
		TABLENAMERESOURCES.setProperty("Groups","IMADMIN_LABELS_TABLENAME_GROUPS");
		TABLENAMERESOURCES.setProperty("QR","IMADMIN_LABELS_TABLENAME_QR");
		TABLENAMERESOURCES.setProperty("Dcdevicecat","IMADMIN_LABELS_TABLENAME_DEVICECAT");
		TABLENAMERESOURCES.setProperty("SchedulerCombinedProcedure","IMADMIN_LABELS_TABLENAME_SCHEDULERCOMBINEDPROCEDURE");
		TABLENAMERESOURCES.setProperty("SchedulerDevice","IMADMIN_LABELS_TABLENAME_SCHEDULERDEVICE");
		TABLENAMERESOURCES.setProperty("SchedulerDeviceProcedure","IMADMIN_LABELS_TABLENAME_SCHEDULERDEVICEPROCEDURE");
		TABLENAMERESOURCES.setProperty("SchedulerFacility","IMADMIN_LABELS_TABLENAME_SCHEDULERFACILITY");
		TABLENAMERESOURCES.setProperty("SchedulerGeneratedNumbers","IMADMIN_LABELS_TABLENAME_SCHEDULERGENERATEDNUMBERS");
		TABLENAMERESOURCES.setProperty("SchedulerICD9","IMADMIN_LABELS_TABLENAME_SCHEDULERICD9");
		TABLENAMERESOURCES.setProperty("SchedulerInsurer","IMADMIN_LABELS_TABLENAME_SCHEDULERINSURER");
		TABLENAMERESOURCES.setProperty("LogView","IMADMIN_LABELS_TABLENAME_LOGS");
		TABLENAMERESOURCES.setProperty("SchedulerOrder","IMADMIN_LABELS_TABLENAME_SCHEDULERORDER");
		TABLENAMERESOURCES.setProperty("SchedulerOrderInsurer","IMADMIN_LABELS_TABLENAME_SCHEDULERORDERINSURER");
		TABLENAMERESOURCES.setProperty("SchedulerOrderReferrer","IMADMIN_LABELS_TABLENAME_SCHEDULERORDERREFERRER");
		TABLENAMERESOURCES.setProperty("SchedulerPatient","IMADMIN_LABELS_TABLENAME_SCHEDULERPATIENT");
		TABLENAMERESOURCES.setProperty("SchedulerPatientInsurer","IMADMIN_LABELS_TABLENAME_SCHEDULERPATIENTINSURER");
		TABLENAMERESOURCES.setProperty("SchedulerProcedure","IMADMIN_LABELS_TABLENAME_SCHEDULERPROCEDURE");
		TABLENAMERESOURCES.setProperty("SchedulerProcedureICD9","IMADMIN_LABELS_TABLENAME_SCHEDULERPROCEDUREICD9");
		TABLENAMERESOURCES.setProperty("SchedulerProcedureInterRelation","IMADMIN_LABELS_TABLENAME_SCHEDULERPROCEDUREINTERRELATION");
		TABLENAMERESOURCES.setProperty("SchedulerReferrer","IMADMIN_LABELS_TABLENAME_SCHEDULERREFERRER");
		TABLENAMERESOURCES.setProperty("Jobs","IMADMIN_LABELS_TABLENAME_JOBS");
		TABLENAMERESOURCES.setProperty("Subjobs","IMADMIN_LABELS_TABLENAME_SUBJOBS");
		TABLENAMERESOURCES.setProperty("Tasks","IMADMIN_LABELS_TABLENAME_TASKS");
		TABLENAMERESOURCES.setProperty("CallbackRegistry","IMADMIN_LABELS_TABLENAME_CALLBACKREGISTRY");
		TABLENAMERESOURCES.setProperty("CallbackURL","IMADMIN_LABELS_TABLENAME_CALLBACKURL");
		TABLENAMERESOURCES.setProperty("Target","IMADMIN_LABELS_TABLENAME_TARGET");
		// Message keys for default table prefixes; only the tables listed here have a default
		// prefix.
		TABLEPREFIXRESOURCES = new IMProperties();
		TABLEPREFIXRESOURCES.setProperty("SchedulerReferrer","IMADMIN_LABELS_PREFIX_SCHEDULERREFERRER");
		TABLEPREFIXRESOURCES.setProperty("SchedulerInsurer","IMADMIN_LABELS_PREFIX_SCHEDULERINSURER");
		TABLEPREFIXRESOURCES.setProperty("DoctypeGroup","IMADMIN_LABELS_PREFIX_DOCTYPEGROUP");
		TABLEPREFIXRESOURCES.setProperty("DoctypeUser","IMADMIN_LABELS_PREFIX_DOCTYPEUSER");
		TABLEPREFIXRESOURCES.setProperty("SchedulerPatient","IMADMIN_LABELS_PREFIX_SCHEDULERPATIENT");
		TABLEPREFIXRESOURCES.setProperty("SchedulerDevice","IMADMIN_LABELS_PREFIX_SCHEDULERDEVICE");
		TABLEPREFIXRESOURCES.setProperty("SchedulerFacility","IMADMIN_LABELS_PREFIX_SCHEDULERFACILITY");
		TABLEPREFIXRESOURCES.setProperty("SchedulerProcedure","IMADMIN_LABELS_PREFIX_SCHEDULERPROCEDURE");
		TABLEPREFIXRESOURCES.setProperty("SchedulerOrder","IMADMIN_LABELS_PREFIX_SCHEDULERORDER");
		TABLEPREFIXRESOURCES.setProperty("SchedulerOrderInsurer","IMADMIN_LABELS_PREFIX_SCHEDULERORDERINSURER");
		TABLEPREFIXRESOURCES.setProperty("SchedulerPatientInsurer","IMADMIN_LABELS_PREFIX_SCHEDULERPATIENTINSURER");
		TABLEPREFIXRESOURCES.setProperty("SchedulerDeviceProcedure","IMADMIN_LABELS_PREFIX_SCHEDULERDEVICEPROCEDURE");
		TABLEPREFIXRESOURCES.setProperty("SchedulerICD9","IMADMIN_LABELS_PREFIX_SCHEDULERICD9");
		
		CUSTOMTABLEPREFIXES = new IMProperties();
		// Within this class the prefix file is read only here, at class load.
		CUSTOMTABLEPREFIXES.recRead(TABPREFCFG);

		HIDDENTABLES = new HashSet<String>(); 
		HIDDENTABLES.add("SchedulerLogArchive");
		HIDDENTABLES.add("SchedulerLog");
		HIDDENTABLES.add("LogArchiveView");
		HIDDENTABLES.add("Dcobject_Object");
		HIDDENTABLES.add("Dcreport_Full");		
		HIDDENTABLES.add("Dctransaction");
		HIDDENTABLES.add("Env");
	}
	
	/**
	 * DBNAME to every colid stored under it; filled from Dcfields in the second static block and
	 * kept current by registerCalcField and unRegisterCalcField.
	 */
	private static Map<String, Set<String>> DBNAMEMAP = new HashMap<String, Set<String>>();
	
	/**
	 * Built while this field is still null, so its initFieldManager takes the database path and,
	 * with no table names, loads every field from the fields table. Later instances copy their
	 * descriptors from this one, and the static helpers answer from it.
	 */
	public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

	/**
	 * These collections are filled by the second static block; each query runs once at class load,
	 * and a failed query is only logged, leaving its collection empty or partial.
	 */
	public static final List<String> ALLTABLES = new ArrayList<String>();
	public static final Set<String> DELETABLETABLES;     
    public static final Set<String> INTERNALFIELDS;
	public static final Set<String> AUTOINCFIELDS;
	public static final Map<String, List<String>> IDFIELDS;
	private static Set<String> ALLCALCFIELDS;
	protected static final boolean DEBUG=false;
	protected static Syslog m_logger;
	/**
	 * Filter modes handed to IMType.getFilter. COMPLETE is the default set in initFieldManager;
	 * createFieldManager sets INDEPENDENT for the cases page; Q_R makes processFilter pass QR and
	 * VR entries in the filter config.
	 */
	public static final int COMPLETE = 0;
	public static final int INDEPENDENT = -10;
	public static final int Q_R = -20;

	String m_debug = "";
	/**
	 * Extra colids added to the table colids when initFieldManager copies descriptors for an
	 * instance restricted to table names.
	 */
	String[] m_extraFields;
	int m_filterMode;
	/**
	 * Null means no table restriction; otherwise the first name acts as the main table for header
	 * prefixes, and all names limit what getTableNames returns.
	 */
	String[] m_tableNames;
	/**
	 * Colid to descriptor; as a Hashtable it rejects null keys and null values on put.
	 */
	Hashtable<String, FieldDescriptor> m_fieldDescriptors;

	static
	{
		DELETABLETABLES = new HashSet<String>();
		// A table counts as deletable when one of its fields has the DBNAME made of the table name
		// plus "_D", for table Orders a field stored as Orders_D.
		String deletableQuery = "select TABLENAME from Dctables natural join Dcfields where DBNAME=concat(TABLENAME, '_D')";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(deletableQuery);
			while(dbRS.next()){
			  String tabName = dbRS.getString("TABLENAME");
			  DELETABLETABLES.add(tabName);}
		} catch (SQLException sqle)
		{
			Helper.ERRORLOG("IMBaseFieldManager", "the query " + deletableQuery + " caused " + Helper.throwable2String(sqle));
		}

		INTERNALFIELDS = new HashSet<String>();
		AUTOINCFIELDS = new HashSet<String>();
		IDFIELDS = new HashMap<String, List<String>>();
		// Ordered by name, so ALLTABLES ends up alphabetical.
		String allTablesQuery = "select distinct TABLENAME from Dctables order by TABLENAME";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(allTablesQuery);
			while (dbRS.next())
			{
				String tabName = dbRS.getString("TABLENAME");
				ALLTABLES.add(tabName);
			}
		}
		catch (SQLException sqle)
		{
			Helper.DEBUG("IMBaseFieldManager", "the query " + allTablesQuery + " caused " + Helper.throwable2String(sqle));
		}
		String autoIncQuery = "select distinct COLID from Dctables where AUTO_INC='Y'";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(autoIncQuery);
			while (dbRS.next())
			{
				AUTOINCFIELDS.add(dbRS.getString("COLID"));
			}
		}
		catch (SQLException sqle)
		{
			Helper.DEBUG("IMBaseFieldManager", "the query " + autoIncQuery + " caused " + Helper.throwable2String(sqle));
		}
		// A table may have several id colids; they are collected per table in the order the rows
		// arrive.
		String idFieldQuery = "select COLID, TABLENAME from Dctables where ID_FIELD='Y'";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(idFieldQuery);
			while (dbRS.next())
			{
				String tabName = dbRS.getString("TABLENAME");
				if (!IDFIELDS.containsKey(tabName)) IDFIELDS.put(tabName, new Vector<String>());
				IDFIELDS.get(tabName).add(dbRS.getString("COLID"));
			}
		}
		catch (SQLException sqle)
		{
			Helper.DEBUG("IMBaseFieldManager", "the query " + idFieldQuery + " caused " + Helper.throwable2String(sqle));
		}
		// Internal fields are all colids that share a DBNAME with an auto-increment colid, so
		// every alias of an auto-increment column is treated as internal too.
		String internalFieldQuery = "select distinct f2.COLID from Dctables join Dcfields as f1 on Dctables.COLID=f1.COLID AND Dctables.AUTO_INC='Y' join Dcfields as f2 on f1.DBNAME=f2.DBNAME";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(internalFieldQuery);
			while (dbRS.next())
			{
				INTERNALFIELDS.add(dbRS.getString("f2.COLID"));
			}
		}
		catch (SQLException sqle)
		{
			Helper.DEBUG("IMBaseFieldManager", "the query " + internalFieldQuery + " caused " + Helper.throwable2String(sqle));
		}
		// spezial config starts here
		add2Internal("FLDR");
		add2Internal("PACD");
		add2Internal("0ZBL");
		add2Internal("0ZGR");
		add2Internal("UFLG");
		add2Internal("UVER");
		add2Internal("ETAG");
		add2Internal("UPWD");
		add2Internal("UCOD");
		// URGI and GRGI join the internal set only when TabBean.hasLicense(8192) is false.
		if (!TabBean.hasLicense(8192))
		{
		  add2Internal("URGI");
		  add2Internal("GRGI");
		}
		// spezial config ends here
		String dbNameQuery = "select COLID, DBNAME from Dcfields";
		try
		{
			ResultSet dbRS = IMEnv.getDB().createStatement().executeQuery(dbNameQuery);
			while (dbRS.next())
			{
				String dbName = dbRS.getString("DBNAME");
				String colID = dbRS.getString("COLID");
				if (!DBNAMEMAP.containsKey(dbName))
				{
					DBNAMEMAP.put(dbName, new HashSet<String>());
				}
				DBNAMEMAP.get(dbName).add(colID);
			}
		}
		catch (SQLException sqle)
		{
			Helper.DEBUG("IMBaseFieldManager", "the query " + dbNameQuery + " caused " + Helper.throwable2String(sqle));
		}
		// Each calculated-field file found is registered on the default manager; a
		// RuntimeException for one field is logged and the loop goes on with the rest.
		for (String calcField : getAllCalcFields())
		{
			try
			{
				IMBaseFieldManager.registerCalcField(calcField);
			}
			catch (RuntimeException re)
			{
				Helper.ERRORLOG("IMBaseFieldManager", "Error processing calculated fields:" + re.getMessage());
			}
		}
		// to be sure to reload calculated fields files!
		ALLCALCFIELDS = null;
		// The logger is created last, after all metadata queries have run.
		m_logger = new Syslog("IMFieldManager", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	}

	public IMBaseFieldManager()
	{
		this(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), (String[]) null);
	}

	public IMBaseFieldManager(String[] tablenames)
	{
		this(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), tablenames);
	}

	public IMBaseFieldManager(String fieldstabname, String typestabname)
	{
		this(fieldstabname, typestabname, (String[]) null);
	}

	/**
	 * m_tableNames is set before initFieldManager runs, since that method reads it to decide which
	 * colids to load or copy.
	 */
	public IMBaseFieldManager(String fieldstabname, String typestabname, String[] tableNames)
	{
		m_tableNames = tableNames;
		initFieldManager(fieldstabname, typestabname);
	}

	// register a calculated field
	public static void registerCalcField(String colId)
	{
		// Only DEFAULTFIELDMANAGER gets the new descriptor; instances built earlier keep their own
		// copied maps. The DBNAME map and, if already loaded, the calculated-field set are
		// updated, and the cached colid set of the first table named by the descriptor is dropped
		// so getColidSet rebuilds it.
		CalculatedFieldDescriptor cfd = new CalculatedFieldDescriptor(colId);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.put(colId, cfd);
		if (!DBNAMEMAP.containsKey(cfd.m_dbname))
		{
			DBNAMEMAP.put(cfd.m_dbname, new HashSet<String>());
		}
		DBNAMEMAP.get(cfd.m_dbname).add(colId);
		if (ALLCALCFIELDS != null)
		{
			ALLCALCFIELDS.add(colId);
		}
		TABLEMAPCACHE.remove(cfd.m_tableNames.iterator().next());
	}

	// unregister a calculated field
	public static void unRegisterCalcField(String colId)
	{
		// The colid must be registered on the default manager, because its descriptor is used
		// directly to find the DBNAME and table to clean up.
		FieldDescriptor fd = DEFAULTFIELDMANAGER.m_fieldDescriptors.get(colId);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.remove(colId);
		Set<String> dbNameSet = DBNAMEMAP.get(fd.m_dbname);
		dbNameSet.remove(colId);
		// An emptied DBNAME entry is removed, so the map keeps only DBNAMEs that still have
		// colids.
		if (dbNameSet.isEmpty())
		{
			DBNAMEMAP.remove(fd.m_dbname);
		}
		if (ALLCALCFIELDS != null)
		{
			ALLCALCFIELDS.remove(colId);
		}
		TABLEMAPCACHE.remove(fd.m_tableNames.iterator().next());
	}

	// re-register a calculated field
	public static void reRegisterCalcField(String colId)
	{
		// Replaces just the descriptor on the default manager; DBNAMEMAP, ALLCALCFIELDS and
		// TABLEMAPCACHE stay as they are.
		CalculatedFieldDescriptor cfd = new CalculatedFieldDescriptor(colId);
		DEFAULTFIELDMANAGER.m_fieldDescriptors.put(colId, cfd);
	}	
	
	/**
	 * Returns the localized prefix for the table followed by one space, or an empty string when
	 * the table has no prefix key; if localization yields null, null is returned.
	 */
	public static String getTablePrefixDefault(String table)
	{
		String prefix = TABLEPREFIXRESOURCES.getProperty(table,"");
		if (table!=null && prefix!="") {
			prefix = LocalizedMessage.getSimpleMessage(prefix);
			if (prefix!=null) prefix += " ";
			return prefix;
		}
		else return "";
	}	
	
	/**
	 * A prefix equal after trimming to the localized default removes the custom entry, so the
	 * default applies again; any other prefix is stored. The whole prefix file is written back on
	 * every call, and prefix must not be null.
	 */
	public void setTablePrefix(String table, String prefix)
	{
		String prefixDefault=getTablePrefixDefault(table);
		if (prefixDefault !=null) prefixDefault = prefixDefault.trim();
		if (prefix.trim().equals(prefixDefault)) CUSTOMTABLEPREFIXES.remove(table);
		else CUSTOMTABLEPREFIXES.setProperty(table,prefix);
		CUSTOMTABLEPREFIXES.recWrite(TABPREFCFG);
	}	
	
	/**
	 * A custom entry wins unless it equals the English text of the table's prefix key; then the
	 * localized default is returned, so a stored English default still follows the user's
	 * language. Tables without a custom entry get the default.
	 */
	public static String getTablePrefix(String table)
	{
		if (table == null) return "";
		String prefixCfg = CUSTOMTABLEPREFIXES.getProperty(table);
		if (prefixCfg != null)
		{
			String prefixResource = TABLEPREFIXRESOURCES.getProperty(table,"");
			if (prefixResource != null && prefixResource != "")
			{
				String prefixEN=LocalizedMessage.getEnglishMessage(prefixResource);
				if ((prefixEN != null) && (prefixEN.equals(prefixCfg.trim()))) return getTablePrefixDefault(table); 
			}
			return prefixCfg;
		}
		return getTablePrefixDefault(table); 
	}	
		
	/**
	 * Falls back to the raw table name when there is no message key or the key has no localized
	 * text.
	 */
	public static final String getTableUiName(String table)
	{
		if (table == null) return "";
		String str = TABLENAMERESOURCES.getProperty(table);
		if (str == null) return table;		
		str = LocalizedMessage.getSimpleMessage(str);
		if (str==null) return table;
		return str;
	}

	/**
	 * Looks in three places in turn: the localized FIELD_ message (a missing resource is ignored),
	 * then for colids starting with "p" the calculated-field name file under CASES_HOME, and for
	 * any other colid the UINAME column of the fields table, giving null when no row matches.
	 */
	public static final String getDefaultLocalUiName(String colId) throws SQLException
	{
		String result = null;
		try
		{
			result = LocalizedMessage.getLocalFieldName("FIELD_" + colId);
			if (result != null)
			{
				return result;
			}
		}
		catch (MissingResourceException mre)
		{
		}
		if (colId.startsWith(IMBaseFieldManager.EP_CALCULATED_FIELDS_PREFIX))
		{
			return IMProperties.readValueFromFile( IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields/fieldNames.rec", colId);
		}
		else
		{
			String query = "select UINAME from " + IMEnvBase.getEnv("FIELDSTBL") + " where COLID=?";
			PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query);
			pstmt.setString(1, colId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
			{
				result = rs.getString("UINAME");
				pstmt.close();
				return result;
			}
			else
			{
				pstmt.close();
				return null;
			}
		}
	}

	/**
	 * Used by the static block; a colid that is already present is logged at debug level and left
	 * in place.
	 */
	private static void add2Internal(String fField)
	{
		if (!INTERNALFIELDS.add(fField))
		{
			Helper.DEBUG("IMBaseFieldManager", "Added colid " + fField + " twice.");
		}
	}

	/**
	 * Builds the set on first call by scanning, for each known layout type, the EP and the plain
	 * calculated-fields directory of that type for .exp files; the colid is the file name without
	 * its four-character extension. The live set is returned and later changed by
	 * registerCalcField and unRegisterCalcField; setting it to null forces a rescan.
	 */
	public static synchronized Set<String> getAllCalcFields()
	{
		if (ALLCALCFIELDS == null)
		{
			Set<String> tmpSet = new HashSet<String>();
			for (String sLayoutType:LayoutDescriptor.getKnownLayoutTypes())
			{
			  // Layout types whose short form differs from the name itself are skipped, so only
			  // short type names serve as directory names.
			  if (!sLayoutType.equals(LayoutPart.getShortLayoutType(sLayoutType)))
			  {
			    continue;
			  }	
			  File dir = new File(ConfigFileResult.getEPCalculatedFieldsDir()+"/"+ sLayoutType);
			  if (dir.exists()) 
			  {					 
				File[] calcFiles = dir.listFiles(new FilterNames(".exp", 2));
				for (int i = 0; i < calcFiles.length; i++)
				{
					String sFileName = calcFiles[i].getName();
					tmpSet.add(sFileName.substring(0, sFileName.length() - 4)); // strip
																			// .exp
																			// ending
				}
			  }
			  dir = new File(ConfigFileResult.getCalculatedFieldsDir()+"/"+ sLayoutType);
			  if(dir.exists())
			  {
				File[] calcFiles = dir.listFiles(new FilterNames(".exp", 2));
				for (int i = 0; i < calcFiles.length; i++)
				{
					String sFileName = calcFiles[i].getName();
					tmpSet.add(sFileName.substring(0, sFileName.length() - 4)); // strip
																			// .exp
																			// ending
				}
			  }
			} 
			ALLCALCFIELDS = tmpSet;
		}
		return ALLCALCFIELDS;
	}

	/**
	 * Intersection of the table's colids with all calculated fields, built as a new set on each
	 * call.
	 */
	public static Set<String> getAllCalcFields(String table)
	{
		Set<String> tmp = new HashSet<String>();
		tmp.addAll(getColidSet(table));
		tmp.retainAll(getAllCalcFields());
		return tmp;
	}

	/**
	 * Drops internal fields and sorts the rest by lower-cased header name, with ties broken by
	 * colid, through keys such as "age|B2" and "name|A1", which give [B2, A1]. Arrays with fewer
	 * than two entries come back unchanged, internal fields included.
	 */
	public String[] sortNonInternalFieldsByUiName(String[] fields)
	{
		if ((fields == null) || (fields.length < 2))
		{
			return fields;
		}
		Set<String> tmp = new TreeSet<String>();
		for (int i = 0; i < fields.length; i++)
		{
			if (!INTERNALFIELDS.contains(fields[i]))
			{
				tmp.add(getHeaderName(fields[i]).toLowerCase() + '|' + fields[i]);
			}
		}
		String[] tmpStr = new String[tmp.size()];
		int i = 0;
		Iterator<String> iter = tmp.iterator();
		while (iter.hasNext())
		{
			String s = iter.next();
			// The colid is taken after the last '|', so a '|' inside a header name does not break
			// the split.
			tmpStr[i++] = s.substring(s.lastIndexOf('|') + 1);
		}
		return tmpStr;
	}

	/**
	 * Same key scheme as sortNonInternalFieldsByUiName, keyed on the table's display name;
	 * duplicate table names collapse into one entry.
	 */
	public static String[] sortTablesByUiName(String[] tables)
	{
		if ((tables == null) || (tables.length < 2))
		{
			return tables;
		}
		Set<String> tmp = new TreeSet<String>();
		for (int i = 0; i < tables.length; i++)
		{
			tmp.add(getTableUiName(tables[i]).toLowerCase() + '|' + tables[i]);
		}
		String[] tmpStr = new String[tmp.size()];
		int i = 0;
		Iterator<String> iter = tmp.iterator();
		while (iter.hasNext())
		{
			String s = iter.next();
		    tmpStr[i++] = s.substring(s.lastIndexOf('|') + 1);
		}			
		return tmpStr;
	}

	/**
	 * Read-only view of the live set; dbName must be a key of DBNAMEMAP.
	 */
	public static Set<String> getColidsForDBName(String dbName)
	{
		return Collections.unmodifiableSet(DBNAMEMAP.get(dbName));
	}

	/**
	 * A known page id decides before a known table; null when neither is known.
	 */
	public static final String getLayoutType(String pageid, String table)
	{
		if (LayoutDescriptor.getKnownPages().contains(pageid))
		{
			return LayoutDescriptor.getLD4Page(pageid).m_slayoutType;
		}
		else if (LayoutDescriptor.getKnownTables().contains(table))
		{
			return LayoutDescriptor.getLD4Table(table).m_slayoutType;
		}
		else
		{
			return null;
		}
	}

	public static final IMBaseFieldManager createFieldManager(IMSession sess, String pageid, String table)
	{
		// A layout type found for the page or the table takes precedence over every branch below.
		String sLayoutType = getLayoutType(pageid, table);
		if (sLayoutType != null)
		{
			return DBLayoutFactory.getDefaultFieldManager(sess, sLayoutType);
		}
		IMBaseFieldManager fieldManager;
		// Archive and QR are recognised by page or by table and get an ArchivesFieldManager with
		// the local issuer.
		if ("/archive/index.jsp".equals(pageid) || "Archive".equals(table))
		{
			return new ArchivesFieldManager(ArchivesFieldManager.MODE.EP_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL);
		}
		else if ("/qr/index.jsp".equals(pageid) || "QR".equals(table))
		{
			return new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL);
		}
		else if (table != null && !"/cases/index.jsp".equals(pageid))
		{
			if (table.equals("UsersLists"))
			{
				UserList listUser = new UserList();
				listUser.setListUserRights( sess.regRights );
				fieldManager = new UserListFieldManager(sess, listUser);
			}
			else if (table.equals("UserFilterLists"))
			{
				fieldManager = new UserFilterListFieldManager();
			}
			else if (table.equals("UsersFolders"))
			{
				fieldManager = new UserFolderFieldManager();
			}
			else if (table.equals("Orders"))
			{
				fieldManager = new OrderFieldManager();
			}
			else if (table.equals("SystemMessages"))
			{
				fieldManager = new SystemMessageFieldManager();
			}
			else if (table.equals("Logs"))
			{
				fieldManager = new IMLogsFieldManager();
			}
			else if (table.indexOf(',') == -1)
			{
				fieldManager = new IMBaseFieldManager(new String[]
				{
					table
				});
				if ("Archive".equals(table))
				{
					fieldManager.setFilterMode(IMBaseFieldManager.INDEPENDENT);
				}
			}
			else
			{
				// "Orders,Dcstudy" becomes {"Orders", "Dcstudy"}, and the fields of both tables
				// are loaded.
				StringTokenizer st = new StringTokenizer(table, ",");
				String[] tables = new String[st.countTokens()];
				int j = 0;
				while (st.hasMoreTokens())
				{
					tables[j++] = st.nextToken();
				}
				fieldManager = new IMBaseFieldManager(tables);
			}
		}
		else
		{			
			// With no table, or on the cases page, an IMFieldManager over the pacsStudy layout
			// tables is used in INDEPENDENT mode; any other page gets a manager with no table
			// restriction.
			if (pageid == null || pageid.length() == 0 || "/cases/index.jsp".equals(pageid))
			{						
				fieldManager = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
						DBLayoutFactory.getTablesInLayout(sess, "pacsStudy"));				
				fieldManager.setFilterMode(IMBaseFieldManager.INDEPENDENT);
			}
			else
			{
				fieldManager = new IMBaseFieldManager();
			}
		}
		return fieldManager;
	}

	public static synchronized Set<String> getColidSet(String table)
	{		
		// A cached set is returned without querying; it changes only when a calculated field of
		// this table is registered or unregistered.
		if (TABLEMAPCACHE.containsKey(table))
		{
			return TABLEMAPCACHE.get( table);
		}
		Set<String> colids = new HashSet<String>();
		try
		{			
			PreparedStatement pstmt;
			// An empty table name selects colids that have no Dctables row at all, through the
			// left join and the isnull test.
			if ("".equals(table))
			{
				pstmt = IMEnv.getDB().prepareStatement("select COLID from Dcfields natural left join Dctables where isnull(TABLENAME)");
			}
			else
			{
				pstmt = IMEnv.getDB().prepareStatement("select COLID from Dctables where TABLENAME=?");
				pstmt.setString(1, String.valueOf(table));
			}
						
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{	
				colids.add(rs.getString("COLID"));				
			}
			rs.close();
		}
		catch (SQLException sqle)
		{
			Helper.ERRORLOG("IMBaseFieldManager", "querying colids for table " + table + " failed:" + Helper.throwable2String(sqle));
		}
		// Calculated fields are added when the default manager lists this table among the field's
		// tables.
		for (String calcField : IMBaseFieldManager.getAllCalcFields())
		{
			if (IMBaseFieldManager.staticGetTableNames(calcField).contains(table))
			{
				colids.add(calcField);
			}
		}
		// Cached and returned unmodifiable, so callers such as getAllCalcFields(String) copy it
		// before changing it.
		Set<String> finalSet = Collections.unmodifiableSet(colids);
		TABLEMAPCACHE.put(table, finalSet);
		return finalSet;
	}

	// this one is specific to the instance!
	public Set<String> getFields(String tableName)
	{
		// Walks this instance's own descriptors; since getTableNames is limited to m_tableNames, a
		// table outside those names yields an empty set.
		Set<String> result = new HashSet<String>();
		Iterator<String> allColids = m_fieldDescriptors.keySet().iterator();
		while (allColids.hasNext())
		{
			String colid = allColids.next();
			if (getTableNames(colid).contains(tableName))
			{
				result.add(colid);
			}
		}
		return result;
	}

	// return a list of couples of colid conncting the tables given
	public static List<String[]> getCommonFields(String tableA, String tableB)
	{
		// Each table's colids are keyed by DBNAME and the two key sets intersected; colids a1 of
		// tableA and b1 of tableB both stored under DBNAME d give the pair {a1, b1}. If one table
		// has two colids with the same DBNAME, only the last one iterated is kept.
		List<String[]> result = new ArrayList<String[]>();
		Set<String> colAs = getColidSet(tableA);
		Map<String, String> am = new HashMap<String, String>();
		for (String a : colAs)
		{
			am.put(IMBaseFieldManager.staticGetDbName(a), a);
		}
		Set<String> colBs = getColidSet(tableB);
		Map<String, String> bm = new HashMap<String, String>();
		for (String b : colBs)
		{
			bm.put(IMBaseFieldManager.staticGetDbName(b), b);
		}
		Set<String> cm = am.keySet();
		cm.retainAll(bm.keySet());
		
		for (String s : cm)
		{
			result.add(new String[]
			{
				am.get(s), bm.get(s)
			});
		}
		return result;
	}

	// return a list of colids connecting the tables given
	public static Set<String> getJoinFields(String tableA, String tableB)
	{
		// Same matching as getCommonFields, but both colids of every matching pair go into one
		// flat set.
		Set<String> result = new HashSet<String>();
		Set<String> colAs = getColidSet(tableA);
		Map<String, String> am = new HashMap<String, String>();
		for (String a : colAs)
		{
			am.put(IMBaseFieldManager.staticGetDbName(a), a);
		}
		Set<String> colBs = getColidSet(tableB);
		Map<String, String> bm = new HashMap<String, String>();
		for (String b : colBs)
		{
			bm.put(IMBaseFieldManager.staticGetDbName(b), b);
		}
		Set<String> cm = am.keySet();
		cm.retainAll(bm.keySet());
		
		for (String s : cm)
		{
			result.add(am.get(s));
			result.add(bm.get(s));
		}
		return result;
	}

	public static boolean isForkingConnection(String tableDependent, String tableIndependent)
	{
		// True when the join fields cover every id field of the dependent table but not every id
		// field of the independent one; both tables need entries in IDFIELDS.
		Set<String> joinFields = IMBaseFieldManager.getJoinFields(tableDependent, tableIndependent);
		return ((!joinFields.containsAll(IMBaseFieldManager.IDFIELDS.get(tableIndependent))) && (joinFields
				.containsAll(IMBaseFieldManager.IDFIELDS.get(tableDependent))));
	}

	public static boolean isConnected(String tableA, String tableB)
	{
		// Two tables are connected when they share at least one DBNAME.
		return !(IMBaseFieldManager.getCommonFields(tableA, tableB).size() <= 0);
	}

	/**
	 * Empty here, so the debug calls in displayFilter only build their strings; a subclass can
	 * override it.
	 */
	protected void debug(String s)
	{
	}
	
	/**
	 * The static helpers answer from DEFAULTFIELDMANAGER, which holds all loaded fields and has no
	 * table names, so they see every table of a field.
	 */
	public static String staticGetDbName(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(colid);
	}
	
	public static String staticGetDicomTag(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getDicomTag(colid);
	}
	
	public static List<String> staticGetDbName(List<String> colids)
	{
		List<String> result = new Vector<String>();
		Iterator<String> allColids = colids.iterator();
		while (allColids.hasNext())
		{
			result.add(IMBaseFieldManager.staticGetDbName(allColids.next()));
		}
		return result;
	}
	
	public static String staticGetVR(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getVR(colid);
	}
	
	public static Set<String> staticGetTableNames(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getTableNames(colid);
	}
	
	public static Set<String> staticGetTableNames(Set<String> colids)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getTableNames(colids);
	}
	
	public static String staticGetDbType(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbType(colid);
	}
	
	public static String staticGetUiName(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getHeaderName(colid);
	}
	
	public static boolean staticIsChar(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.isChar(colid);
	} 
	
	/**
	 * A colid counts as calculated only with an "x" or "p" prefix and a descriptor whose VR starts
	 * with "x"; once the prefix matches, the descriptor must exist.
	 */
	public static boolean staticIsCalculated(String colid)
	{
		if (!(colid.startsWith(IMBaseFieldManager.CALCULATED_FIELDS_PREFIX) || colid
				.startsWith(IMBaseFieldManager.EP_CALCULATED_FIELDS_PREFIX)))
		{
			return false;
		}
		FieldDescriptor fd = IMBaseFieldManager.DEFAULTFIELDMANAGER.m_fieldDescriptors
				.get(colid);
		return fd.getVR().startsWith(IMBaseFieldManager.CALCULATED_FIELDS_PREFIX);
	}
	
	public static Set<String> staticGetDependingColids(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getDependingColids(colid);
	}
	
	public static String staticGetSqlExpression(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getSqlExpression(colid);
	}
	
	public static String staticGetExpression(String colid)
	{
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.getExpression(colid);
	}
	
	/**
	 * Throws for a table with no id fields in Dctables instead of returning null.
	 */
	public static List<String> staticGetIDField(String table)
	{
		if (!IMBaseFieldManager.IDFIELDS.containsKey(table))
		{
			throw new RuntimeException("ID field could not be detected for table " + table);
		}
		return IMBaseFieldManager.IDFIELDS.get(table);
	}	
	
	/**
	 * Renders a stored filter string through the field's type, then applies IMFilterStringPart
	 * substitution. A RuntimeException turns its message into the result; any other Throwable
	 * yields a text naming the VR, filter and colid.
	 */
	public String displayFilter(String qs, String colid)
	{
		String vr = getVR(colid);
		debug("displayFilter "+qs+" "+colid+" "+vr);
		IMType type;
		try
		{
		 type = IMType.getTypeFor(colid, vr);
		 String result = type.displayFilter(qs);
		 debug(type.getClass()+"->"+result);
		 return IMFilterStringPart.doSubstitution(result);
		} catch (Throwable e)
		{
			if (e instanceof RuntimeException){
				debug(Helper.throwable2String(e));
				return e.getMessage();}
			else return "VR: " + vr + LocalizedMessage.getSimpleMessage("termFILTER", true) + ": " + qs + LocalizedMessage.getSimpleMessage("GENERIC_FIELD") + ": " + colid;
		}
		}

	// display a processable String
	public String displayProcessable(String qs, String colid)
	{
		// The type canonizes the filter string before rendering it.
		IMType type = IMType.getTypeFor(colid, getVR(colid));
		qs = type.canonize(qs);
		return type.displayProcessable(qs);
	}

	/**
	 * Several values arrive separated by backslashes; each is rendered by the type and joined with
	 * ";", so "A\B" becomes "rA;rB", where rA and rB are the rendered parts. StringTokenizer skips
	 * empty pieces.
	 */
	public String displayText(String value, String colid, Result ctx, Properties rights)
	{
		if ((value == null) || "".equals(value)) {return "";}			
	
		String result = "";
		IMType type = IMType.getTypeFor(colid, getVR(colid));
		if (value.indexOf('\\') > -1)
		{
			StringTokenizer st = new StringTokenizer(value, "\\");
			while (st.hasMoreTokens())
			{
				String singleValue = st.nextToken();
				result = result + ";" + type.displayFieldText(singleValue, colid, ctx, rights);
			}
			// Removes the ";" added before the first part.
			if (result.length() > 0) {result = result.substring(1);}
		}
		else
		{
			result = type.displayFieldText(value, colid, ctx, rights);
		}
		return result;
	}

	/**
	 * Joins the rendered values with "; ", skipping null inputs and empty results; if nothing is
	 * kept, the empty string is returned.
	 */
	public String displayText(String[] values, String colid, Result ctx, Properties rights)
	{
		if ((values == null) || (values.length == 0)) {return "";}		

		String result = "";

		IMType type = IMType.getTypeFor(colid, getVR(colid));

		for (int i = 0; i < values.length; i++)
		{
			String tmp = null;
			if (values[i] != null)
			{
				tmp = type.displayFieldText(values[i], colid, ctx, rights);
			}
			if ((tmp == null) || ("".equals(tmp))) {continue;}
			result = result + "; " + tmp;
		}
		if (result.length() < 2) {return result;}		
		return result.substring(2);
	}
	
	public String displayText(String orig, String colid)
	{
		IMType type = IMType.getTypeFor(colid, getVR(colid));
		return type.displayText(orig);
	}

	/**
	 * HTML variant: "&nbsp;" stands in for null input or when every value renders empty, so a
	 * table cell is never left blank.
	 */
	public String display(String[] orig, String colid, Result ctx, Properties rights, IMSession sesInfo)
	{
		if (orig == null){ return "&nbsp;";}			

		String result = "";
		IMType type = IMType.getTypeFor(colid, getVR(colid));

		for (int i = 0; i < orig.length; i++)
		{
			String tmp = null;
			if (orig[i] != null)
			{
				tmp = type.displayField(orig[i], colid, ctx, rights, sesInfo);
			}
			if ((tmp == null) || ("".equals(tmp))) {continue;}
			result = result + "; " + tmp;
		}
		if ("".equals(result)) {return "&nbsp;";}
		return result.substring(2);
	}
	
	/**
	 * Same "&nbsp;" rule for a single value.
	 */
	public String display(String orig, String colid, Result ctx, Properties rights, IMSession sesInfo)
	{
		if ((orig == null) || "".equals(orig)) {return "&nbsp;";}
		IMType type = IMType.getTypeFor(colid, getVR(colid));
		return type.displayField(orig, colid, ctx, rights, sesInfo);
	}	
	
	// retrieves the internionalized name for a given column id
	public String getHeaderName(String fName)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(fName);
		if (fd == null)
		{
			Helper.DEBUG("no fielddescriptor for:" + fName);
			return null;
		}
		String prefix = "";
		if (m_tableNames!=null && m_tableNames.length>0 &&  !getTableNames(fName).contains(m_tableNames[0])) prefix=getTablePrefix(getTableName(fName));
		return prefix + fd.getUiName();
	}

	public String getTableName()
	{
		if ((null == m_tableNames) || (m_tableNames.length == 0)) {return null;}
		return m_tableNames[0];
	}

	/**
	 * A DBTYPE containing "CHAR" counts as character; any failure, including an unknown colid, is
	 * also treated as character. inputFilter relies on this to decide whether to quote values.
	 */
	public boolean isChar(String field)
	{
		try
		{
			return getDbType(field).indexOf("CHAR") > -1;
		}
		catch (Throwable t)
		{
			return true;
		}
	}

	/**
	 * Only database-backed descriptors carry a modification flag; other kinds give null.
	 */
	public String getModFlag(String field)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(field);
		if ((fd == null) || (!(fd instanceof DBFieldDescriptor))) {return null;}
		return ((DBFieldDescriptor) fd).getModFlag();
	}
	
	public String getDebug()
	{
		return m_debug;
	}

	public String[] getFields()
	{
		// All colids of this instance, sorted with UiNameComparator.
		return sortFieldsByUiName(m_fieldDescriptors.keySet());
	}

	public static String[] sortFieldsByUiName(Collection<String> fields)
	{
		SortedSet<String> sortedFields = new TreeSet<String>(new UiNameComparator());
		sortedFields.addAll(fields);
		return sortedFields.toArray(new String[sortedFields.size()]);
	}

	public void setFilterMode(int filterMode)
	{
		m_filterMode = filterMode;
	}

	public int getFilterMode()
	{
		return m_filterMode;
	}

	/**
	 * The filter of the field's type in the current filter mode; getFilter returns the same.
	 */
	public IMFilter getFilterFor(String field)
	{
		return IMType.getTypeFor(field, getVR(field)).getFilter(m_filterMode);
	}

	/**
	 * With table names set, returns the first of them, in their order, that holds the field;
	 * without them, any one table of the field. Any failure, such as a field with no table, gives
	 * null.
	 */
	public String getTableName(String field)
	{
		try
		{
			Set<String> tables = getTableNames(field);
			String result=null;
			if ((null != m_tableNames) && (m_tableNames.length != 0))
			{
				for (int i = 0; i < m_tableNames.length; i++)
				{
					if (tables.contains(m_tableNames[i]))
					{
						result = m_tableNames[i];
						break;
					}
				}
			} else result = tables.iterator().next(); 
			
			return result;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	public String[] getTableNames()
	{
		return m_tableNames;
	}

	/**
	 * Key looked up in the per-field configuration to override the option limit.
	 */
	public static final String OPTIONSLIMIT = "optLimit";
	
	// get optLimit for field as int (-1 means unlimited), read from configuration 'searchSelectOptionsLimit.cfg'
	public static int getOptLimit(String fieldName)
	{
		// Reads the global limit from searchSelectOptionsLimit.cfg; a missing or unparseable file
		// keeps -1 (unlimited), and a field-level optLimit still overrides it.
		int maxOptions = -1;
		try
		{
    	    maxOptions = Integer.parseInt(Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/searchSelectOptionsLimit.cfg"));
		}
		catch (Throwable t) {}
		return getOptLimit(fieldName, maxOptions);
	}
	
	// get optLimit for field from the field configuration, falling back to the given value
	public static int getOptLimit(String fieldName, int maxOptions)
	{
		// An absent or unparseable field setting leaves maxOptions unchanged.
		try 
		{
		  maxOptions = Integer.parseInt(IMType.getFieldConfProperty(fieldName, OPTIONSLIMIT)); 
		}
		catch (Throwable t) {}
		return maxOptions;
	}
	
	/**
	 * Builds the filter input for a field; selects, search selects and person names get a numbered
	 * option list (Option_0, Option_1, ...) from enum values and distinct stored values, and may
	 * fall back to a text input when there are too many values.
	 */
	public String inputFilter(IMSession sesInfo, String field, String qs, Properties rights) throws IMException
	{
		if (!isFilterable(field)) {return "";}
		String vr = getVR(field);
		IMType type = IMType.getTypeFor(field, vr);
		IMFilter ti = type.getFilter(m_filterMode);
		Properties config = new Properties();
		String uiName = getHeaderName(field);
		// Throws when no header name is found for the field.
		if (uiName==null) throw new RuntimeException("Failed to get uiname for "+field);
		config.setProperty("UIName", uiName);
		
		boolean dateFilter = ti instanceof IMFilterDate;
		boolean numFilter = ti instanceof IMFilterNumber;
		boolean searchFilter = ti instanceof IMFilterSearch;
		boolean personNameFilter = ti instanceof IMFilterPersonName;
		boolean DBSelectFilter = (ti instanceof IMFilterDBSelect);
		
		// Date, number, search and DB-select filters render at once, with no option list.
		boolean simpleFilter = dateFilter || numFilter || searchFilter || DBSelectFilter;
		if (simpleFilter)
		{
			return ti.input(field, vr, qs, config);
		}
		
		boolean selectFilter = (ti instanceof IMFilterSelect);
		boolean flagFilter = (type instanceof IMTypeFlag);
		boolean searchSelectFilter = (ti instanceof IMFilterSearchSelect);

		boolean isEnum = false;
		config.setProperty("VR", vr);
		List<String> enumValues = new ArrayList<String>();
		int max = 0;
		int cnt = 0;

		// enum Filters
		if (selectFilter || flagFilter)
		{
			IMType ty = IMType.getTypeFor(field, vr);
			// Only enum types supply fixed options; isEnum is true for strict enums, which then
			// skip the value lookup below.
			if (ty instanceof IMTypeEnum)
			{
				enumValues.addAll(Arrays.asList(((IMTypeEnum) ty).enumValues(this)));
				isEnum = ((IMTypeEnum) ty).isStrictEnum(field);
			}
			
			if (enumValues.size() > 0)
			{
				cnt = max = enumValues.size();
				for (int i = 0; i < max; i++)
				{
					config.setProperty("Option_" + i, enumValues.get(i));
				}
			}
		}
		// searchselect or personname filter -> max number of values loaded as select
		boolean optLimitSet = false;
		int maxOptions = Integer.MAX_VALUE;
		if (!isEnum && (selectFilter || searchSelectFilter || personNameFilter))
		{
			maxOptions = Integer.MAX_VALUE;	

			if (searchSelectFilter || personNameFilter)
			{
				// get maxOptions ... 
				try
				{
					// The field configuration takes precedence over the user's OptLimit right,
					// which defaults to -1; a plain select keeps Integer.MAX_VALUE.
					maxOptions = Integer.parseInt(rights.getProperty("OptLimit", "-1"));
				}
				catch (Throwable t) {}
				maxOptions = getOptLimit(field, maxOptions); // or get value from configuration 'optLimit'

				// A limit of 0 means no option list: a search select becomes a text search input,
				// and a person name filter renders its own input.
				if (maxOptions == 0)
				{
					if (searchSelectFilter) return new IMFilterSearch(0).input(field, vr, qs, config);
					else if (personNameFilter) return ti.input(field, vr, qs, config);					
				} 
				
				// A negative limit means unlimited: optLimitSet switches to loading every value in
				// database order, instead of fetching maxOptions + 1 values and sorting them in
				// memory.
				if (maxOptions < 0) 
				{ 
					optLimitSet = true;
					maxOptions = Integer.MAX_VALUE;
				}
			}
			
			String ctxtbl = sesInfo.imRequest.getVal("cMainTable");
			String pageid = sesInfo.imRequest.getVal("cIndexPage");
			String sLayoutType = null; 
			// A known table, checked first, or a known page yields a layout type; without one, and
			// outside a worklist, values come from a direct query, otherwise from a worklist
			// result.
			int iListType= ListDescriptor.getListTypeFrom(sesInfo.imRequest,pageid);
            if ((ctxtbl != null) && (LayoutDescriptor.getKnownTables().contains(ctxtbl)))
			{
					sLayoutType = LayoutDescriptor.getLD4Table(ctxtbl).m_slayoutType;
			} else
				if ( (pageid != null) && (LayoutDescriptor.getKnownPages().contains(pageid))) 
				{
					sLayoutType = LayoutDescriptor.getLD4Page(pageid).m_slayoutType;
				}
			
			if ((sLayoutType==null) 
			 && iListType != ListDescriptor.WORKLIST)
			{
			  String dbname = getDbName(field);
		   	  String table = getTableName(field);
			  String query = "SELECT DISTINCT " + dbname + " FROM " + table + " WHERE " + dbname + " IS NOT NULL";
			  // remove already selected values
			  if (0 < cnt)
			  {
				String quote = isChar(field) ? "'" : "";
				// Values already offered as enum options are excluded and quoted when the column
				// is character; enum values A and B on a char column d add " AND d NOT IN
				// ('A','B')".
				query += " AND " + dbname + " NOT IN (" + quote + Helper.sqlEncode(enumValues.get(0));
				for (int i = 1; i < cnt; i++)
				{
					query += quote + ',' + quote + Helper.sqlEncode(enumValues.get(i));
				}
				query += quote + ')';
			  }
			  
			  if (optLimitSet) query += " ORDER BY " + dbname;
			  else query += " limit 0," + ((long) maxOptions + 1);
			  
			  try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(query))
			  {
				// last() followed by getRow() gives the row count; beforeFirst() below rewinds for
				// reading.
				rs.last();
				int nOptions = rs.getRow();
				// Too many values switch to a text input only if the current filter string is
				// already in search style, or for person names also in person name style;
				// otherwise all fetched values still become options.
				if ((nOptions) > maxOptions) 
				{
						// use text filter instead of select
					    if (personNameFilter && (IMFilterPNString.isFilterPNStyle(qs)||IMFilterString.isFilterSearchStyle(qs))) 
					    {
					    	 return ti.input(field, vr, qs, config);					
					    } 
			    		else if (searchSelectFilter && IMFilterString.isFilterSearchStyle(qs))
				 		{
							return new IMFilterSearch(0).input(field, vr, qs, config);
				 		}
				}			    

				rs.beforeFirst();
				if (optLimitSet)
				{
					while (rs.next())
					{	
						config.setProperty("Option_" + cnt, rs.getString(1));
						cnt++;
					}
				} else
				{
					// Sorted case-insensitively in memory, so values that differ only in case
					// collapse into one option.
					TreeSet<String> valueOrderer = null;
					valueOrderer = new TreeSet<String>(Helper.compareCaseInSensitive);
					while (rs.next())
					{
						valueOrderer.add(rs.getString(1));
					}
					for (String curOption:valueOrderer)
					{
						config.setProperty("Option_" + cnt, curOption);
						cnt++;
					}			
				}
								
			  }
			  catch (Throwable t)
			  {
			  	Helper.DEBUG("IMBaseFieldManager.inputFilter", Helper.throwable2String(t));
			  }
			} else
			{	// read the values through a worklist result
				// Worklist path: a one-field result with no filters, sorted by the field with page
				// size -1 when unlimited, or unsorted with a page size of maxOptions + 1.
				TableDescriptor td = new TableDescriptor(pageid,true,true,true,false);
				TableProperties tp = new TableProperties();				
				WorklistTableParams wtp = new WorklistTableParams(sesInfo,sesInfo.getProfileUser(), sesInfo.hasRight("A"),sesInfo.isRegisteredViewer());
				wtp.setFieldsDirectly(new String[] {field});
				wtp.setFiltersDirectly(new Properties());
   			    wtp.setPageDirectly(1);
				if (optLimitSet) 
				{
				  wtp.setSortsDirectly(new String[]{"a_"+field});
				  wtp.setPageSize(-1);
				}
				else 
				{
				  wtp.setSortsDirectly(null); 
				  wtp.setDefaultPriorityFirst( "false");
				  wtp.setPageSize(maxOptions+1);
				}
				wtp.disableExtraOrdering();
				
				td.setFieldManager(IMBaseFieldManager.createFieldManager(sesInfo, pageid, ctxtbl));
				td.setTableParams(wtp);
				td.setTableProperties(tp);
				Result tblRes=null;
				if (sLayoutType!=null)
				{
				 tblRes = new DBLDSWrapperNatSqlResult(td,DBLayoutFactory.getDefaultDBLDS(sesInfo, sLayoutType),2,true,false);
				} else
				{				
				 tblRes = new WorklistResult(sesInfo,td,true,false);
				}
				((DBLDSWrapperNatSqlResult)tblRes).setSkipMainIDField(true);
				td.setResult(tblRes);
				// Values already offered by the enum are skipped; in unlimited mode every value
				// read is also remembered so repeats are skipped, while in limited mode the
				// TreeSet drops repeats.
				Set<String> alreadyAdded = new HashSet<String>();
				alreadyAdded.addAll(enumValues);
				TreeSet<String> valueOrderer = null;
				if (!optLimitSet) valueOrderer = new TreeSet<String>(Helper.compareCaseInSensitive);
				String fieldValue;
				int offset = cnt;
				while (tblRes.next())   				
				{
					fieldValue = tblRes.getValue(field);	
					if (alreadyAdded.contains(fieldValue)) continue;
					if (optLimitSet) 
					{
						alreadyAdded.add(fieldValue);
						config.setProperty("Option_" + cnt, fieldValue);
					} else
					{	
					    valueOrderer.add(fieldValue);
					}
					cnt++;
					// cnt starts at the number of enum options, so the limit counts enum and
					// loaded values together; with 3 enum values and maxOptions 10 the check trips
					// on the eighth new row.
					if ((cnt) > maxOptions) 
					{
						// use text filter instead of select
						if (personNameFilter && (IMFilterPNString.isFilterPNStyle(qs)||IMFilterString.isFilterSearchStyle(qs))) 
						{
							return ti.input(field, vr, qs, config);					
						}
						else if (searchSelectFilter && IMFilterString.isFilterSearchStyle(qs))
						{
							return new IMFilterSearch(0).input(field, vr, qs, config);
						}	
					}
				}
				if (!optLimitSet) 
				{
					// cnt was raised while rows were read, so it is reset to the enum count before
					// the sorted values are numbered.
					cnt = offset;
				    for (String curOption:valueOrderer)
					{
					  config.setProperty("Option_" + cnt, curOption);
					  cnt++;
					}			
				}				
			}
		}
		// OptionsCounter tells the filter how many Option_i entries the config holds.
		config.setProperty("OptionsCounter", String.valueOf(cnt));
		return ti.input(field, vr, qs, config);
	}

	/**
	 * Builds "(TABLENAME='A' or TABLENAME='B')" for tables A and B, where substring(4) drops the
	 * leading " or "; with no table names the result is an empty string.
	 */
	protected String createOrClauseFromTableNames()
	{
		StringBuffer result = new StringBuffer();
		if (null != m_tableNames)
		{
			for (int i = 0; i < m_tableNames.length; i++)
			{
				result.append(" or TABLENAME='" + m_tableNames[i] + "'");
			}
		}
		if (result.length() > 0)
		{
			return "(" + result.substring(4) + ")";
		}
		else
		{
			return result.toString();
		}
	}

	// writes the HTML input for a certain field
	public void inputField(IMSession sesInfo, String field, String qs, Properties rights) throws IOException
	{
		this.inputField(sesInfo, field, qs, rights, false);
	}

	public void inputField(IMSession sesInfo, String field, String qs, Properties rights, boolean multiline) throws IOException
	{
		String vr = getVR(field);
		IMType type = IMType.getTypeFor(field, vr);
		// The arguments are echoed as an HTML comment; encodeCommentText escapes &, < and >, so a
		// field or filter value cannot contain "-->" and close the comment early.
		sesInfo.out.println("<!-- calling inputField method of " + encodeCommentText(field) + "," + vr + "," + multiline + "," + encodeCommentText(qs) + "-->");
		sesInfo.out.println(type.inputField(field, qs, rights, this, multiline, sesInfo));
	}

	private static String encodeCommentText(String text)
	{
		// A null text is written as "null".
		if (text == null) return String.valueOf(text);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String convertInputField(HttpServletRequest req, String colId) throws IMException
	{
		String vr = getVR(colId);
		return IMType.getTypeFor(colId, vr).convertInputField(req, colId);
	}

	public void selectField(JspWriter out, String field, String qs, String name) throws IOException
	{
		String vr = getVR(field);
		out.println(IMType.getTypeFor(field, vr).selectField(field, qs, name, this));
	}

	// select field based on a ConfigFileResult
	public static void selectField(JspWriter out, String field, ConfigFileResult values) throws IOException
	{
		// Static variant: the VR comes from the default manager and the options from the given
		// ConfigFileResult.
		String vr = IMBaseFieldManager.staticGetVR(field);
		IMType type = IMType.getTypeFor(field, vr);
		type.printSelectField(out, field, values);
	}

	public String createUpdateClause(String colid, String value)
	{
		String vr = getVR(colid);
		// These three builders share one pattern: the type chosen from colid and VR produces the
		// text and is passed this manager.
		IMType type = IMType.getTypeFor(colid, vr);
		
		return type.createUpdateClause(colid, value, this);
	}

	public String createModFileEntry(String colid, String value)
	{
		String vr = getVR(colid);
		IMType type = IMType.getTypeFor(colid, vr);	
		return type.createModFileEntry(colid, value, this);
	}
    
	public String createCustomFieldModEntry(String colid, String value)
	{
		String vr = getVR(colid);
		IMType type = IMType.getTypeFor(colid, vr);
		return type.createCustomFieldModEntry(colid, value, this);
	}

	protected void initFieldManager(String fieldstabname, String typestabname)
	{
		try
		{
			// Every instance starts in COMPLETE mode with an empty map.
			m_fieldDescriptors = new Hashtable<String, FieldDescriptor>();
			m_filterMode = COMPLETE;
			// Copy path, taken by every instance built after DEFAULTFIELDMANAGER. Descriptor
			// objects are shared rather than copied, so a change to one descriptor shows in both
			// managers.
			if (IMBaseFieldManager.DEFAULTFIELDMANAGER != null)
			{
				Set<String> colids = IMBaseFieldManager.DEFAULTFIELDMANAGER.m_fieldDescriptors.keySet();
				// With table names, only colids of those tables, via getColidSet, plus any extra
				// fields are taken; without them, every colid of the default manager.
				if (m_tableNames != null)
				{
					colids = new HashSet<String>();
					for (int i = 0; i < m_tableNames.length; i++)
					{
						colids.addAll(IMBaseFieldManager.getColidSet(m_tableNames[i]));
					}
					if (m_extraFields != null)
					{
						colids.addAll(Arrays.asList(m_extraFields));
					}
				}
				Iterator<String> itcols = colids.iterator();
				while (itcols.hasNext())
				{
					String col = itcols.next();
					m_fieldDescriptors.put(col, IMBaseFieldManager.DEFAULTFIELDMANAGER.m_fieldDescriptors.get(col));
				}
				return;
			}
			// Database path, taken while DEFAULTFIELDMANAGER itself is being built.
			String statement = createOrClauseFromTableNames();
			if (!("".equals(statement)))
			{
				statement += " and ";
			}
			// This will load the field parameters from the imfields table and the imtypes 
			// table into this object. It may be used for different tables only by 
			// overloading the table names.
			// the order by clause is nescesary to have always the specialproperties after the basic
			// entry
			statement = "select ID,COLID,UINAME,DBTYPE,DBNAME,f.VR,DICOMTAG,CUSTOMFIELD,TABLENAME,LEN,MAXLEN,MODFLAG,f.DEFSORT,t.DEFSORT from " + fieldstabname + " f natural left join Dctables, "
					+ typestabname + " t WHERE " + statement + "f.VR=t.VR ORDER BY COLID,ID";
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(statement);
			ResultSet results = stmt.executeQuery();
			String dbname = ""; // the DBNAME of one or more joined databasefields
			String dbtype = ""; // the DBTYPE of one or more
			String dicomtag = ""; // the DICOMTAG of one or more
			String customfield = ""; // the CUSTOMFIELD of one or more
			String vr = ""; // the VR of the real field
			String uiname = ""; // the UINAME of the real field
			String modflag = "";
			String defsort = "";
			String curid = "";
			String lens = "";
			Set<String> tables = new HashSet<String>();
			String lastColid = null;
			int maxLen = 0;
			IMProperties uinames = new IMProperties();
			uinames.recRead(IMEnvBase.getEnv("CONF") + "/fieldNames.rec");
			boolean cont = true;
			while (results.next())
			{
				// further rows of the same ID only add their table names
				while (cont && curid.equals(results.getString("ID")))
				{
					String tableName = results.getString("TABLENAME");
					if (tableName != null && !("NULL".equals(tableName)))
					{
						tables.add(tableName);
					}
					cont = results.next();
				}
				if (!cont)
				{
					break;
				}
				curid = results.getString("ID");
				String colid = results.getString("COLID");
				// A new colid turns the values gathered for the previous colid into a descriptor
				// and resets the accumulators.
				if (!colid.equals(lastColid))
				{
					if (null != lastColid)
					{
						// When every DICOMTAG was null, "_null_null" reduces to "", and the tag
						// becomes "[colid]" once the leading "_" is stripped.
						if (dicomtag.replace("_null", "").length() == 0)
							dicomtag = "_[" + lastColid + "]";
						DBFieldDescriptor fd = new DBFieldDescriptor(lastColid, dbname.substring(1), dbtype.substring(1),
								uiname, vr.substring(1), dicomtag.substring(1), customfield.substring(1), defsort, modflag, tables,
								lens.substring(1), // strip delimiter
								maxLen);
						m_fieldDescriptors.put(lastColid, fd);					
					}
					lastColid = colid;
					dbname = "";
					dbtype = "";
					dicomtag = "";
					customfield = "";
					vr = "";
					uiname = "";
					defsort = "";
					modflag = "";
					tables = new HashSet<String>();
					lens = "";
					maxLen = 0;
				}
				// One colid may combine several IDs; their values are appended with "," or "_"
				// delimiters, so DBNAMEs A and B give ",A,B", stored as "A,B" after substring(1)
				// strips the first delimiter. DEFSORT values are appended with no delimiter.
				dbname = dbname + "," + results.getString("DBNAME");
				dbtype = dbtype + "," + results.getString("DBTYPE");
				dicomtag = dicomtag + "_" + results.getString("DICOMTAG");
				customfield = customfield + "_" + results.getString("CUSTOMFIELD");
				vr = vr + "_" + results.getString("VR");
				lens = lens + "," + results.getString("LEN");
				defsort = defsort + results.getString("f.DEFSORT") + results.getString("t.DEFSORT");
				// these values are always present (e.g. not updated when not present) so save them only once...
				modflag = results.getString("MODFLAG");
				uiname = results.getString("UINAME");
				tables.add(results.getString("TABLENAME"));
				maxLen = results.getInt("MAXLEN");
				// local UINAME override
				if (uinames.getProperty(colid) != null)
				{
					uiname = uinames.getProperty(colid);
					continue;
				}
				try
				{
					String loc = LocalizedMessage.getLocalFieldName("FIELD_" + colid);
					if (loc != null)
					{
						uiname = loc;
					}
				}
				catch (Throwable t)
				{
				} // no internationalization found. examine default name
			}
			results.close();
			// add entry for last colid
			if (null != lastColid)
			{
				if (dicomtag.replace("_null", "").length() == 0) dicomtag = "_[" + lastColid + "]";
				DBFieldDescriptor fd = new DBFieldDescriptor(lastColid, dbname.substring(1), dbtype.substring(1),
						uiname, vr.substring(1), dicomtag.substring(1), customfield.substring(1), defsort, modflag, tables,
						lens.substring(1), // strip delimiter
						maxLen);
				m_fieldDescriptors.put(lastColid, fd);				
			}
		}
		catch (Throwable t)
		{
			// Any failure is only logged; the map keeps whatever was loaded before it.
			Helper.DEBUG("IMFieldManager.initIMFieldManager", Helper.throwable2String(t));
		}
	}

	public IMFilter getFilter(String field)
	{
		return IMType.getTypeFor(field, getVR(field)).getFilter(m_filterMode);
	}

	public void setTableNames(String[] tableNames)
	{
		// Changes table filtering and header prefixes only; the descriptors loaded at construction
		// are not reloaded.
		this.m_tableNames = tableNames;
	}

	public void setTableName(String tableName)
	{
		m_tableNames = new String[1];
		m_tableNames[0] = tableName;
	}

	public String getDbName(String colid)
	{
		// This getter and those below return null, or 0 for getMaxLen, for an unknown colid.
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		return fd.getDbName();
	}

	public String getVR(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		return fd.getVR();
	}
	
	public Set<String> getDependingColids(String colid)
	{
		// Only calculated-field descriptors carry depending colids, SQL and source expressions;
		// others give null.
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		if (!(fd instanceof CalculatedFieldDescriptor))
		{
			return null;
		}
		return ((CalculatedFieldDescriptor) fd).m_dependingColids;
	}

	public String getSqlExpression(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		if (!(fd instanceof CalculatedFieldDescriptor))
		{
			return null;
		}
		return ((CalculatedFieldDescriptor) fd).m_expression.getSQL();
	}
	
	public String getExpression(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		if (!(fd instanceof CalculatedFieldDescriptor))
		{
			return null;
		}
		return ((CalculatedFieldDescriptor) fd).m_sexpr;
	}
	
	public String getDbType(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		return fd.getDbType();
	}

	public String getDicomTag(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if ((fd == null) || (!(fd instanceof DBFieldDescriptor))) {return null;}
		return ((DBFieldDescriptor) fd).getDicomTag();
	}

	public String getCustomField(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if ((fd == null) || (!(fd instanceof DBFieldDescriptor))) {return null;}
		return ((DBFieldDescriptor) fd).getCustomField();
	}	
	
	public String getLength(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if ((fd == null) || (!(fd instanceof DBFieldDescriptor))) {return null;}
		return ((DBFieldDescriptor) fd).getLength();
	}

	public int getMaxLen(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if ((fd == null) || (!(fd instanceof DBFieldDescriptor))) {return 0;}
		return ((DBFieldDescriptor)fd).getMaxLen();
	}
	
	public String getDefSort(String colid)
	{
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return null;
		}
		return fd.getDefSort();
	}

	public Set<String> getTableNames(String colid)
	{
		// Returns a copy of the field's tables limited to m_tableNames. When m_tableNames is null,
		// Arrays.asList throws and the catch keeps the full set, so the default manager reports
		// every table of the field, such as {Orders, Dcstudy}, rather than an empty set.
		FieldDescriptor fd = m_fieldDescriptors.get(colid);
		if (fd == null)
		{
			return new HashSet<String>();
		}
		Set<String> result = new HashSet<String>();
		result.addAll(fd.getTableNames());
		try
		{
			result.retainAll(Arrays.asList(m_tableNames));
		}
		catch (Throwable e)
		{
		}
		return result;
	}
	
	public Set<String> getTableNames(Set<String> colids)
	{
		// Intersection of the table sets of all colids; the set must hold at least one colid.
		Set<String> result = new HashSet<String>();
		Iterator<String> iter = colids.iterator();
		result.addAll(getTableNames(iter.next()));
		while (iter.hasNext())
		{
			result.retainAll(getTableNames(iter.next()));
		}
		return result;
	}
	
	public String getFilterAndClause(String qs, String colid)
	{
		return this.getFilterAndClause(qs, colid, null);
	}

	public String getFilterAndClause(String qs, String colid, String qualifier)
	{
		// The qualifier is put before every comma-separated DBNAME: qualifier "s." with DBNAME
		// "A,B" gives "s.A,s.B".
		String dbname = getDbName(colid);		
		if ((null != qualifier) && (qualifier.length() > 0))
		{
			dbname = qualifier + Helper.replace(dbname, ",", "," + qualifier);
		}
		return getFilterAndClauseDB(qs, colid, dbname);
	}

	public String getFilterAndClauseDB(String qs, String field, String tmp_dbname)
	{
		Helper.DEBUG("IMBaseFieldManager","field: " + field + " dbname: " + tmp_dbname);
		// The type builds the AND clause from the given column name and filter string.
		IMType type = IMType.getTypeFor(field, getVR(field));
		return type.filterSQLClauseAND(tmp_dbname, qs);
	}

	public String processFilter(String baseFilterName, Map<String, String[]> requestMap)
	{	
		if (!isFilterable(baseFilterName)) {return "";}
		Properties config = new Properties();
		String vr = getVR(baseFilterName);
		// In Q_R mode the filter config carries a QR marker and the VR.
		if (m_filterMode == Q_R)
		{
			config.setProperty("QR", "");
			config.setProperty("VR", vr);
		}
		IMType type = IMType.getTypeFor(baseFilterName, vr);
		IMFilter filter = type.getFilter(m_filterMode);
		return filter.process(baseFilterName, requestMap, config);
	}

	public String createFilterClause(Properties filters)
	{
		return this.createFilterClause(filters, (String[]) null);
	}

	public String createFilterClause(Properties filters, String table)
	{
		String[] tables = null;
		if (table != null)
		{
			tables = new String[1];
			tables[0] = table;
		}
		return createFilterClause(filters, tables);
	}

	/**
	 * Concatenates the AND clause of every filter whose colid lies in one of the tables, or of all
	 * filters when tables is null. Table membership is checked through the default manager, not
	 * this instance's table names; an exception stops the loop and returns the clause built so
	 * far.
	 */
	public String createFilterClause(Properties filters, String[] tables)
	{
		String clause = "";
		try
		{
			Enumeration<?> filterNames = filters.propertyNames();
			while (filterNames.hasMoreElements())
			{
				String curFilter = (String) filterNames.nextElement();
				if ((tables == null) || (isInTables(curFilter, tables)))
				{
					clause += this.getFilterAndClause(filters.getProperty(curFilter), curFilter);
				}
			}
		}
		catch (Throwable e)
		{
		}
		return clause;
	}

	public boolean isInTable(String colid, String table)
	{
		// Uses the default manager's full table set for the colid.
		return staticGetTableNames(colid).contains(table);
	}

	public boolean isInTables(String colid, String[] tables)
	{
		// A null tables array is caught and gives false.
		boolean result = false;
		try
		{
			for (int i = 0; i < tables.length; i++)
			{
				result = result || this.isInTable(colid, tables[i]);
			}
		}
		catch (Throwable e)
		{
		}
		return result;
	}

	public boolean isMatching(String colid, String value, String filter, boolean lowercase)
	{
		// If the type lookup or the match throws, the value of lowercase is returned as the
		// result.
		try
		{
			IMType type = IMType.getTypeFor(colid, getVR(colid));
			return type.isMatching(value, filter, lowercase);
		}
		catch (Throwable t)
		{
			return lowercase;
		}
	}
}
