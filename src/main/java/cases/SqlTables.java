/*
 * Brings MySQL tables into line with the metadata rows in the fields, types, tables and index
 * tables, creating missing tables and altering existing ones. runCommand picks table names, from
 * the arguments or else from DotcomToolbox.m_tables, and skips any name without a Dctables row. It
 * then calls createTable followed by onCreateTable for a table that does not yet exist, or
 * checkAndFixTableFields for one that does. Every method that touches the database first calls
 * createDBconnection, which reopens the shared static connection DB only when it is unusable.
 * checkAndFixTableFields renames obsolete columns, applies two ALTER TABLE statements with shell
 * scripts run between them, then runs data migrations through onTableChanged and the one-time
 * doMiscOnTables.
 */
package cases;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.DotcomToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
*
* This class is used to create and update the SQL tables from the metadata in Dctables, Dcfields
* and the related type and index tables.
*
*
*/

public class SqlTables extends IMScript
{
  /**
   * Mode passed to onTableChanged for a column that checkAndFixTableFields has just added to the
   * table.
   */
  static final int CONVERT_MODE_ADD = 1;
  /**
   * Mode passed to onTableChanged for an existing column whose type, length, nullability or
   * default was redefined by a CHANGE clause.
   */
  static final int CONVERT_MODE_CHANGE = 2;

  // Scripts run when fields are removed from or created in the MySQL database
  static final String SCRIPTSDIRECTORY = IMEnvBase.getEnv("CASES_HOME") + "/databasescripts/";

  /**
   * Built once in the static initializer below; if the Syslog constructor throws, the error goes
   * to Helper.DEBUG and the logger stays null.
   */
  static Syslog logger;
  static { try{logger=new Syslog("SqlTables",0,IMEnvBase.getEnv("LOG_FACILITY"));} catch (Throwable ex){Helper.DEBUG("SqlTables",Helper.throwable2String(ex));} }

  /**
   * The one connection shared by every static method here; createDBconnection replaces it only
   * when hasDBConnection reports it unusable.
   */
  static Connection DB =null;
  
  /**
   * Treats the connection as usable only if it exists, is not closed and answers a "select 1"
   * round trip, so a link dropped by the server is caught even while isClosed still reports false;
   * any Throwable counts as unusable.
   */
  static boolean hasDBConnection()
  { if (DB==null) return false;
    try 
    { if (DB.isClosed()) return false;
      Statement st=DB.createStatement();
      st.executeQuery("select 1").close();
      st.close();
      return true;
    } catch (Throwable ex) { return false; } 
  }
  
  private static void createDBconnection() throws SQLException
  { if (hasDBConnection()) return;
    try
    { String HOST=IMEnvBase.getEnv("MYSQL_HOST");
      if (HOST==null) HOST="localhost";
      HOST=HOST+":"+IMEnvBase.getEnv("MYSQL_TCP_PORT");
      // With jdbcCompliantTruncation=false, the MySQL driver does not raise an error when a value
      // is truncated on write.
      String URL="jdbc:mysql://" + HOST + "/imagemedical?" + "dontTrackOpenResources=true&jdbcCompliantTruncation=false";
      Class dbDriver=Class.forName(IMEnvBase.getEnv("MYSQL_JDBC_DRIVER"));
      // Instantiating the driver class named by MYSQL_JDBC_DRIVER registers it with DriverManager
      // before getConnection is called.
      dbDriver.newInstance();
      DB=DriverManager.getConnection(URL,IMEnvBase.getEnv("USER"),null); 
    } catch (SQLException ex) { throw ex; }
    catch (Throwable ex) { throw new SQLException("No Environment for SQL connection!"); }
  }

  /**
   * This function will create a table from the metadata.
   * @param tablename The table that has to be created
   * @return Returns a boolean telling the success or failure of the creation of the table
   */
  static boolean createTable(String tablename) throws SQLException {
	  // Holds the column definitions and index clauses. The "Create Table name(" header is built
	  // separately and placed in front of it once the key column is known.
	  StringBuffer query = new StringBuffer();
	  String id = null;
	  // Priority of the key candidate: 0 none yet, 1 a column named ID or <table>ID, 2 an
	  // auto-increment column. An exact ID column replaces the candidate whenever it is met,
	  // <table>ID only while no auto-increment column has been taken, and an auto-increment column
	  // always does.
	  int idInPlace = 0;
		createDBconnection();
	  // Select all the fields for the given table from the Dcfields and Dctypes tables
	  PreparedStatement psFields = DB.prepareStatement("SELECT f.DBNAME, f.ISNOTNULL, t.DBTYPE, t.CHARSET, t.LEN, f.MAXLEN, t.DEFVAL, tab.AUTO_INC FROM " +
	  IMEnvBase.getEnv("FIELDSTBL") + " as f, " + IMEnvBase.getEnv("TYPESTBL") + " as t, Dctables as tab" +
	  " WHERE f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME=? ORDER BY f.ID");
	  psFields.setString(1, tablename);
	  ResultSet rsFields = psFields.executeQuery();

    // Each metadata row, taken in field ID order, adds one line of the form "NAME TYPE [CHARACTER
    // SET cs] [NOT NULL] [auto_increment] [DEFAULT ...],".
    while (rsFields.next())  {
		  String name = rsFields.getString("f.DBNAME");
		  // If there is an ID field to be used to number the databases
		  if ("ID".equals(name) || ((tablename + "ID").equals(name) && idInPlace <= 1)) { id = name; idInPlace = 1; }
		  String isnotnull = rsFields.getString("f.ISNOTNULL");
		  String dbtype = rsFields.getString("t.DBTYPE");
		  String charset = rsFields.getString("t.CHARSET");
		  int e_len = rsFields.getInt("t.LEN");
		  int f_len = rsFields.getInt("f.MAXLEN");
		  String defval = rsFields.getString("t.DEFVAL");
		  String autoinc = rsFields.getString("tab.AUTO_INC");
		  // The length is the type's LEN unless the field's MAXLEN is non-zero and smaller: LEN 64
		  // with MAXLEN 20 gives 20, with MAXLEN 0 or 100 it gives 64.
		  int len = e_len;
		  if (f_len != 0) if (f_len < len) len = f_len;
		  String quote = "";
		  // For character types the length is inserted after the base name and any suffix is kept,
		  // so "VARCHAR BINARY" with length 20 becomes "VARCHAR(20) BINARY". The quote is set so
		  // that defaults are written as string literals. VARCHAR does not start with CHAR, so the
		  // first test never catches it.
		  if (dbtype.startsWith("CHAR")) {	dbtype = "CHAR(" + len + ")" + dbtype.substring(4);	quote = "'"; }
		  else if (dbtype.startsWith("VARCHAR")) {	dbtype = "VARCHAR(" + len + ")" + dbtype.substring(7); quote = "'"; }
		  query.append(name + " " + dbtype);
		  if (charset != null && (!("".equals(charset)))) query.append(" CHARACTER SET " + charset);
		  if ("Y".equals(isnotnull)) query.append(" NOT NULL");
		  // An auto-increment column always becomes the key candidate and later gets the UNIQUE
		  // index.
		  if ("Y".equals(autoinc)) { query.append(" auto_increment"); if (idInPlace<=2) { id=name; idInPlace=2; } }
		  // A non-empty type default is encoded and quoted for character types. Auto-increment
		  // columns never get a DEFAULT. A NOT NULL column without a default still gets a DEFAULT
		  // clause built from the raw defval, which for an empty default on a character type reads
		  // DEFAULT ''.
		  if ((defval != null) && (!("".equals(defval))) && 	(!("Y".equals(autoinc)))) query.append(" DEFAULT " + quote + Helper.sqlEncode(defval) + quote );
		  else if ("Y".equals(isnotnull) && (!("Y".equals(autoinc)))) query.append( " DEFAULT " + quote + defval + quote);
		  query.append(",\n");
    }
    // Index rows follow. Several rows may share a name, and one row's NDX may list several
    // comma-separated columns.
    rsFields.close(); rsFields = null;

    // Now select the indices for the fields from the corresponding index table
    // There can be more than one index with the same name, or more of the fields belong to the same index
    String query1 = "SELECT NAME, NDX, TYPE FROM " + IMEnvBase.getEnv("FLDNDXTBL")
    + " WHERE TABLENAME=?";
    PreparedStatement prepStmt = DB.prepareStatement(query1);
    prepStmt.setString(1, tablename);
    logger.syslog(7, query1);
    ResultSet rsIndex = prepStmt.executeQuery();
    while (rsIndex.next()) {
		  String name = rsIndex.getString("NAME"); String index = rsIndex.getString("NDX");
		  String type = rsIndex.getString("TYPE");
		  logger.syslog(7,name +", " + index + ", " + type);
		  // A missing name produces an unnamed index and a missing type defaults to INDEX: NAME
		  // null, NDX "A,B", TYPE null becomes "INDEX (A,B),".
		  if (name == null) name = "";
		  if (type == null) type = "INDEX";
		  query.append(type + " " +name + "(" + index + "),\n");
    }
    rsIndex.close(); rsIndex = null;
	  StringBuffer optQuery = new StringBuffer();
    optQuery.append("Create Table " + tablename + "(\n");
    // Without any key candidate, a BIGINT auto-increment column <table>ID is put first, for
    // example FooID for table Foo.
    if (id == null) { optQuery.append(tablename + "ID BIGINT NOT NULL auto_increment,\n"); id = tablename + "ID"; }
    // The unique index x<key> closes the column list. It is the only clause without a trailing
    // comma, which is why every earlier clause ends in one: for key FooID the statement ends with
    // "UNIQUE xFooID(FooID)\n)".
    query.append("UNIQUE x" + id + "(" + id + ")\n)");
    optQuery.append(query);
    logger.syslog(6, optQuery.toString());
    PreparedStatement ps = DB.prepareStatement(optQuery.toString());
    // Only ever returns true; a failing CREATE surfaces as the SQLException thrown by execute.
    ps.execute(); ps.close(); ps = null;
    return true;
    }

  /**
  * This function will find a String value of a column in the table of a ResultSet passed - rs, and return the
  * existence or non-existence of a record having the 'value' in the 'column'
  * @param rs The ResultSet in which we are to find the values
  * @param column The column of which value is to be found
  * @param value String value that is to be looked for
  */
 static boolean find(ResultSet rs,String column,String value) {
   // Rewinds with beforeFirst, so the result set must be scrollable. On a match the cursor stays
   // on that row, and callers rely on this to read its other columns. On no match the cursor ends
   // after the last row. The value must not be null, since value.equals is called on it.
   try {
     rs.beforeFirst();
     while (rs.next()) {
		   String s = rs.getString(column);
		   if (value.equals(s)) return true;
	   }
   }
   catch (java.sql.SQLException e) { return false; }
   // Reached when no row's column equals the value; an SQLException also yields false.
   return false;
 }
/*
For the DBColumn field - given by rs - it will add a definition after the prev field and return that string.
*/
  private static String getColDef(ResultSet rs, String prev) throws SQLException  { return getColDef(rs) + (prev==null ? " FIRST" : (" AFTER " + prev)); }

  /**
   * Builds a column definition without the column name, from the current row of a result set that
   * carries the f., t. and tab. columns read here. It uses the same length, type, NOT NULL,
   * auto_increment and DEFAULT rules as createTable. Renames use this form directly, and ADD
   * clauses use the overload that appends FIRST or AFTER.
   */
  private static String getColDef(ResultSet rs) throws SQLException
	{
  String isnotnull = rs.getString("f.ISNOTNULL");
  String dbtype = rs.getString("t.DBTYPE");
  String charset = rs.getString("t.CHARSET");
  int e_len = rs.getInt("t.LEN");
  int f_len = rs.getInt("f.MAXLEN");
  String defval = rs.getString("t.DEFVAL");
  String autoinc = rs.getString("tab.AUTO_INC");
  boolean notnull = "Y".equals(isnotnull);
  int len;
	// Example: t.LEN 255 with f.MAXLEN 40 gives length 40; MAXLEN 0 leaves 255.
	len = e_len; if ( f_len != 0) if (f_len < len) len = f_len;
  boolean auto_inc = "Y".equals(autoinc);
  String quote = "";
	// CHAR(len) or VARCHAR(len) plus any suffix of the metadata type; the quote marks defaults of
	// these types as string literals.
	if (dbtype.startsWith("CHAR")) { dbtype = "CHAR(" + len + ")" + dbtype.substring(4); quote = "'"; }
	else if (dbtype.startsWith("VARCHAR")) { dbtype = "VARCHAR(" + len + ")" + dbtype.substring(7); quote = "'"; }
	StringBuffer def = new StringBuffer(dbtype);
  if (charset != null && (!("".equals(charset)))) def.append(" CHARACTER SET " + charset);
  if (notnull) def.append(" NOT NULL"); if (auto_inc) def.append(" auto_increment");
  // Quoted, encoded default when one is given; none for auto-increment. A NOT NULL column without
  // a default gets DEFAULT built from the raw defval.
  if ((defval != null) && (!("".equals(defval))) && (!auto_inc)) def.append(" DEFAULT " + quote + Helper.sqlEncode(defval) + quote);
	else if (notnull && (!auto_inc)) def.append(" DEFAULT " + quote + defval + quote );
  return def.toString();
	}

  /**
   * This function will check the structure of the given table against the metadata tables
   * and alter the table to match: obsolete fields are renamed, missing fields and indices
   * are added, differing fields are changed, and unknown empty fields and indices are dropped.
	 * @return Returns true if all changes succeeded, false otherwise.
   */
  static boolean checkAndFixTableFields(String tablename) throws SQLException {
	  // The connection must exist before DB.getMetaData and the prepared statements below.
	  createDBconnection();
	  DatabaseMetaData dmd=null;
	  ResultSet colrs=null;
	  // sql_adds feeds the first ALTER with new columns, relaxed NOT NULL extras and the ID
	  // rename. sql_chgs feeds the second ALTER with index drops, CHANGE clauses and index adds.
	  // newf holds added column names, newe their COLIDs for creation scripts, present the
	  // redefined columns, and extra the database columns that no metadata field claims.
	  Vector sql_adds = new Vector(); Vector sql_chgs = new Vector();
	  HashSet newf = new HashSet(); HashSet newe = new HashSet();
	  HashSet present = new HashSet(); HashSet extra = new HashSet();
    // Maps an old column name to the COLID it is being renamed to, so one old column claimed by
    // two fields aborts the run.
    java.util.Map changes = new HashMap();
	  // OBSOLETES holds backslash-separated former names of the field. This result set is rewound
	  // several times below.
	  PreparedStatement psFields = DB.prepareStatement("SELECT f.DBNAME, f.COLID, f.ISNOTNULL, t.DBTYPE, t.CHARSET, t.LEN, f.MAXLEN, t.DEFVAL, tab.AUTO_INC, tab.OBSOLETES FROM " +
	  	IMEnvBase.getEnv("FIELDSTBL") + " as f, " + IMEnvBase.getEnv("TYPESTBL") + " as t, Dctables as tab" +
		  " WHERE f.VR=t.VR and f.COLID=tab.COLID AND " + "tab.TABLENAME=? ORDER BY f.ID");
	  psFields.setString(1, tablename);
	  ResultSet rsFields= psFields.executeQuery();
    // Rename loop. Each pass rereads the live columns and, for every metadata field missing from
    // the table, takes the first former name still present, then applies all collected "change old
    // new def" clauses in one ALTER. Renames alter the column set, so passes repeat until one
    // finds nothing to rename. The colrs and dmd of that last pass describe the current table and
    // are reused below.
    boolean again = true;
    String strXtraChg = "";
    while (again) // the list may be modified as a result of RENAME operation, treat such modifications.
    { dmd = DB.getMetaData();
	    colrs = dmd.getColumns(null,null,tablename,"%");

	    again = false; rsFields.beforeFirst(); String name = null; String prev = null;
	    while (rsFields.next()) {
            prev = name; name = rsFields.getString("f.DBNAME");
			      String colID = rsFields.getString("f.COLID");
            String obsoletes = rsFields.getString("tab.OBSOLETES");
			// A field whose column already exists needs no rename.
			if (find(colrs, "COLUMN_NAME", name)) continue;
			String def = getColDef(rsFields);
      if (obsoletes != null && obsoletes.length()>=1)
      { StringTokenizer st = new StringTokenizer(obsoletes,"\\"); String on = null;
        while(st.hasMoreTokens())
        { String oName = st.nextToken();
          if (find(colrs, "COLUMN_NAME", oName))
          { if (changes.containsKey(oName))
            { logger.syslog(3,"SQLTables failed for table "+tablename+": the source field "+oName+" should be renamed to multiple fields: "+colID+", "+((String)changes.get(oName)));
              return false;
            }
            if (on==null) { on=oName; break; }
          }
        }
        if (on != null)
        { if (on.indexOf(',')>-1 || name.indexOf(',')>-1)
          { logger.syslog(3,"SQLTables failed for table "+tablename+": renaming multi-fields is not supported: "+on+"->"+name);
            return false;
          }
          // Setting again makes the loop rescan after this pass's ALTER, because a renamed column
          // may be the former name of another field.
          again=true; changes.put(on,colID);
          strXtraChg=strXtraChg+", change "+on+" "+name+" "+def;
        }
      }
    }
    // A failing rename ALTER returns false at once. Renames from earlier passes stay applied, and
    // no later step runs.
    try
    { if (strXtraChg.length()>0)
      { String q = "ALTER TABLE " + tablename + " " + strXtraChg.substring(1);
        logger.syslog(6, q);
        PreparedStatement psxtras = DB.prepareStatement(q);
        psxtras.execute(); strXtraChg=""; psxtras = null;
      } 
    } catch (SQLException e)
		{ logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(e)); return false; }
    } // while loop

	  // now we go through the $colrs, and find which fields are in the database table, but not in the metadata tables
	  colrs.beforeFirst();
	  while (colrs.next()) extra.add(colrs.getString("COLUMN_NAME"));

	  // Second walk over the metadata compares each field with its live column. prev tracks the
	  // preceding field so that an added column is placed after it.
	  rsFields.beforeFirst(); String name = null; String prev = null;
	  // sql_chgs is for the fields which are present in both the metadata and the database, but are of different datatype/length
    while (rsFields.next()) {
        prev = name; name = rsFields.getString("f.DBNAME");
			String colID = rsFields.getString("f.COLID");
		  boolean notnull = ("Y".equals(rsFields.getString("f.ISNOTNULL")));
		  String dbtype = rsFields.getString("t.DBTYPE");
		  String charset = rsFields.getString("t.CHARSET");
		  int e_len = rsFields.getInt("t.LEN");
		  int f_len = rsFields.getInt("f.MAXLEN");
		  String defval = rsFields.getString("t.DEFVAL");
		  boolean autoinc = ("Y".equals(rsFields.getString("tab.AUTO_INC")));
			// Auto-increment columns are always NOT NULL in MySQL, so the expected nullability is
			// forced to match.
			if (autoinc) notnull=true;

		  int len;
			len = e_len; if ( f_len != 0) if (f_len < len) len = f_len;

		  // Missing column: an ADD clause placed after the previous metadata field, or FIRST for
		  // the first one. With fields A, B, C and B missing this gives " ADD B ... AFTER A".
		  if (!find(colrs, "COLUMN_NAME", name))	{
			  String def = getColDef(rsFields,prev);
			  String q = " ADD " + name + " " + def; newf.add(name);
			  sql_adds.add(q); newe.add(colID);
			  continue;
		  }
		  // find has left colrs on this column's row, so IS_NULLABLE, TYPE_NAME, COLUMN_SIZE and
		  // COLUMN_DEF below describe this column.
		  boolean isnulltest = ("NO".equals(colrs.getString("IS_NULLABLE")));
    	String type = colrs.getString("TYPE_NAME");
      String sbinary;
    	// For CHAR or VARCHAR, a collation ending in "bin" adds " BINARY" to the live type so it
    	// can equal a metadata DBTYPE such as "VARCHAR BINARY". A failed collation lookup is only
    	// logged and leaves the plain type.
    	if ("CHAR".equals(type) || "VARCHAR".equals(type))
      {  sbinary = "select COLLATION_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME=? AND COLUMN_NAME=?";
    	  try
    	  { PreparedStatement psCollation = DB.prepareStatement(sbinary);
    	    psCollation.setString(1, tablename);
    	    psCollation.setString(2, name);
    	    ResultSet rscollation = psCollation.executeQuery();
    		  while (rscollation.next())
    		  { String ctype = rscollation.getString("COLLATION_NAME");
    			  if (ctype!=null && ctype.endsWith("bin")) type=type+" BINARY";
    		  }
    	    } catch (SQLException e)      { logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(e));      }
    	}

    	// DECIMAL gets its precision and scale from the column metadata, for example COLUMN_SIZE
    	// 10 and DECIMAL_DIGITS 2 give "DECIMAL(10,2)". The metadata DBTYPE must be spelled the
    	// same way to match.
    	if ("DECIMAL".equals(type.trim()))
    	{  String dc=colrs.getString("DECIMAL_DIGITS");
    		if (dc!=null) { type=type+"("+colrs.getInt("COLUMN_SIZE")+","+dc+")"; Helper.DEBUG("decimal type converted:"+type); }
    	}

		  int sqllen = colrs.getInt("COLUMN_SIZE");

      String sdefval = colrs.getString("COLUMN_DEF");
      // Normalises the live default: the text NULL becomes null, and a quoted value such as 'abc'
      // loses its quotes so it compares with the metadata value abc.
      if ("NULL".equals(sdefval)) sdefval = null; else if (sdefval != null && sdefval.length() > 1 && sdefval.startsWith("'") && sdefval.endsWith("'")) sdefval = sdefval.substring(1, sdefval.length() - 1);

		  boolean isnulltestOK = ((isnulltest == notnull));
		  // The type is compared case-insensitively against the metadata DBTYPE before any length
		  // is inserted, so a metadata "VARCHAR" matches a live "varchar".
		  boolean typeOK = ((type.compareToIgnoreCase(dbtype)) == 0);
		  boolean lengthOK = ((sqllen == len));
      boolean defvalOK = false;
      // Defaults agree when neither side has one, or when the live default equals the metadata
      // string. A live default of 0 with metadata "0" agrees, while a live default with no
      // metadata default does not.
      if (sdefval==null && (defval==null || "".equals(defval))) defvalOK=true;
        else if (sdefval!=null) defvalOK=sdefval.equals(defval);
		  // For INT, BIGINT and FLOAT the reported column size is not compared, only the type.
		  if (typeOK) if ("INT".equals(dbtype) || "BIGINT".equals(dbtype) || "FLOAT".equals(dbtype) ) lengthOK = true;
		  // Any mismatch rebuilds the full definition as a CHANGE clause; default differences are
		  // ignored for auto-increment columns.
		  if (!isnulltestOK || !typeOK || !lengthOK || (!defvalOK && !autoinc) ) {
			logger.syslog(7, "notNullOK: " + isnulltestOK + "; typeOK: " + typeOK + "; lengthOK: " + lengthOK + "; defaultOK: " + defvalOK + "; type: " + type + "; ftype: " + dbtype);
			Helper.DEBUG("Name:"+name+" defval:'"+sdefval+"' fdefval:'"+defval+"'");
			String quote = "";
			if (dbtype.startsWith("CHAR")) {	dbtype = "CHAR(" + len + ")" + dbtype.substring(4);	quote = "'"; }
			else if (dbtype.startsWith("VARCHAR")) { dbtype = "VARCHAR(" + len + ")" + dbtype.substring(7); quote = "'";	}
			if (charset != null && (!("".equals(charset)))) dbtype=dbtype+ " CHARACTER SET " + charset;
			String q = " CHANGE " + name + " " + name + " " + dbtype;
			if (notnull) q = q + " NOT NULL";
			if (autoinc) q = q + " auto_increment";
			if ((defval != null) && (!("".equals(defval))) && (!autoinc)) q = q + " DEFAULT "	+ quote + Helper.sqlEncode(defval) + quote;
			else if (notnull && (!autoinc))	q = q + " DEFAULT " + quote +defval + quote;
			// Redefined columns later get CONVERT_MODE_CHANGE migrations through onTableChanged.
			present.add(name);
			sql_chgs.add(q);
		  }
		  // A column matched by a metadata field is never an extra, whether or not it needed a
		  // change.
		  extra.remove(name);
	        }
	 // In the object table, ID and <table>ID are both kept.
	 if (tablename.equals(IMEnvBase.getEnv("OBJECTTBL"))) { extra.remove("ID"); extra.remove(IMEnvBase.getEnv("OBJECTTBL")+"ID"); }
	 // Each remaining extra column is handled here. <table>ID is kept. A column named ID is
	 // renamed to <table>ID as the BIGINT auto-increment key. A NOT NULL extra is redefined
	 // through MODIFY with its full COLUMN_TYPE and no NOT NULL, so it becomes nullable before the
	 // emptiness check and drop below.
	 for (String f : (HashSet<String>) extra) {
	     if ((tablename + "ID").equals(f)) continue;
		  // do not drop the primary key field
		  if ("ID".equals(f)) {
			  String q = " change ID "+tablename+"ID BIGINT NOT NULL auto_increment" ;
			  sql_adds.add(q);
			  continue;
		  }
		  // extra NOT NULL fields are redefined without NOT NULL
              if (!find(colrs,"COLUMN_NAME",f)) continue;
              if ("NO".equals(colrs.getString("IS_NULLABLE")))
              { PreparedStatement psType = DB.prepareStatement("select COLUMN_TYPE from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?");
                psType.setString(1, tablename); psType.setString(2, f);
                ResultSet rsType = psType.executeQuery();
                rsType.next(); String type = rsType.getString("COLUMN_TYPE");
                psType.close();
                String sdefval = colrs.getString("COLUMN_DEF");
                // A bare default on a char or text column is quoted for the MODIFY: abc on
                // varchar(10) becomes 'abc'. The regular expression ignores case.
                if (sdefval != null && !sdefval.startsWith("'") && type.matches("(?i).*(char|text).*")) sdefval = "'" + Helper.sqlEncode(sdefval) + "'";
                String q = " MODIFY " + f + " " + type;
                if (sdefval != null && (!("".equals(sdefval))) ) q = q + " DEFAULT " + sdefval;
                sql_adds.add(q);
              }
        }

	  // now get the indexes
	  Map indices = new TreeMap();
    List indices1 = new LinkedList();
	  Statement stmt = DB.createStatement();
	  // exclude ix..ID field from indices
    String sbindex="select DBNAME from Dctables natural join Dcfields where TABLENAME=? AND AUTO_INC='Y'";
    PreparedStatement psIndex = DB.prepareStatement(sbindex);
    psIndex.setString(1, tablename);
    ResultSet indexes1=psIndex.executeQuery();
    String ai_field=null;
    if (indexes1.next()) ai_field=indexes1.getString("DBNAME");
    indexes1.close(); indexes1=null;
	  // getIndexInfo yields one row per indexed column, so rows sharing an INDEX_NAME build up one
	  // IndexProp. NON_UNIQUE "0" marks the index as UNIQUE.
	  ResultSet indexes=dmd.getIndexInfo(null, null, tablename, false, false);
	  while (indexes.next()) {
		  String name1 = indexes.getString("INDEX_NAME");
		  // skip the indices of the ID and auto increment fields
		  if ("".equals(name1)) continue;
		  if ("xID".equals(name1)) continue;
		  if (("x"+tablename+"ID").equals(name1)) continue;
      if (ai_field!=null && ("x"+ai_field).equals(name1)) continue;
		  if (null == indices.get(name1)) indices.put(name1, new IndexProp());
		  ((IndexProp)indices.get(name1)).addColumn(indexes.getString("COLUMN_NAME"));
		  ((IndexProp)indices.get(name1)).setType("0".equals(indexes.getString("NON_UNIQUE")) ? "UNIQUE" : "INDEX");
	  }
	  String query3 = "SELECT NAME, NDX, TYPE FROM " + IMEnvBase.getEnv("FLDNDXTBL")	+ " WHERE TABLENAME=?";
	  PreparedStatement ps2 = DB.prepareStatement(query3);
	  ps2.setString(1, tablename);
	  ResultSet rsIndex = ps2.executeQuery();
	  //match the index with the system index description
	  while (rsIndex.next()) {
		  // indx:  the index description from system
		  // DBIndx:  the index description from DB table.
		  String indxName = null == rsIndex.getString("NAME") ? "" : rsIndex.getString("NAME");
		  IndexProp indx = new IndexProp();
		  String cols = rsIndex.getString("NDX");
		  // NDX "A,B" becomes two columns of this metadata index.
		  String[] colArray = cols.split(",");
		  for (int i = 0; i < colArray.length; i ++) {
			indx.addColumn(colArray[i]);
		  }
		  indx.setType(rsIndex.getString("TYPE"));
		  indx.setName(indxName);
		  indices1.add(indx);
		  // A named metadata index matches only the live index of the same name that compares
		  // equal through IndexProp.equals. Otherwise both are marked unmatched, so the live one
		  // is dropped and the metadata one added again.
		  if (!"".equals(indxName)) {
			  if (null != indices.get(indxName)) {
				  IndexProp dbIndx = (IndexProp) indices.get(indxName);
				  if (dbIndx.equals(indx)) {
					  dbIndx.setMatched(true);
					  indx.setMatched(true);
				  } else {
					  dbIndx.setMatched(false);
					  indx.setMatched(false);
				  }
			  } else {
				  // the index is missing from the db
				  indx.setMatched(false);
			  }
		  } else {
			  // for the index without any name, just match the index whichever is unmatched.
			  for (Iterator it = indices.keySet().iterator(); it.hasNext();) {
				  IndexProp dbIndx = (IndexProp) indices.get((String) it.next());
				  if ("".equals(indxName) && dbIndx.equals(indx) && !indx.isMatched()) {
					  dbIndx.setMatched(true);
					  indx.setMatched(true);
				  }
			  }
		  }
	  }
	  //for the indexes which does not match, Generate the SQL statement to drop those indexes.
	  for (Iterator it = indices.keySet().iterator(); it.hasNext();) {
		  String key = (String) it.next();
		  IndexProp dbIndx = (IndexProp) indices.get(key);
		  if (!dbIndx.isMatched() && !"PRIMARY".equals(key)) {
			  String q = " DROP INDEX " + key;
			  sql_chgs.add(0, q); // indices are dropped before the other changes
		  }
	  }

	  // Each unmatched metadata index is appended as ADD <type> <name> (<columns>), after the
	  // drops.
	  for (Iterator it = indices1.iterator(); it.hasNext();) {
		  IndexProp indx = (IndexProp) it.next();
		  if (!indx.isMatched()) {
			  String q = " ADD " + indx.getType() + " " + indx.getName() + " (" + indx.getColumns() + ")";
			  sql_chgs.add(q);
		  }
	  }
	  boolean ok = true;
    // Set when any clause was collected; the column drops further down set it too.
    boolean forcesqlquery=(sql_adds.size()>0);
    forcesqlquery |=(sql_chgs.size()>0);
	  String strchg = "";
	  // Clauses are joined with ", " and the leading comma is cut by substring(1): [" ADD X INT",
	  // " MODIFY Y TEXT"] becomes "ALTER TABLE t  ADD X INT,  MODIFY Y TEXT".
	  while (sql_adds.size() > 0) {
		  String q = (String) sql_adds.remove(0);
		  strchg = strchg + ", " + q;
	  }
	  PreparedStatement ps;
	  // First ALTER. If it fails, newf and newe are cleared so that no creation script or ADD
	  // migration runs for columns that were not created, while the rest of the method still
	  // proceeds.
	  if (strchg.length() > 0) {
		  String q = "ALTER TABLE " + tablename + " " + strchg.substring(1);
      try {
  		  logger.syslog(6, "ALTER1: " + q);
		    ps = DB.prepareStatement(q); ps.execute(); ps = null; strchg = "";
	      } catch (SQLException e) {
		      logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(e));
		      ok = false; newf.clear(); newe.clear(); // the new fields are missing: no creation scripts, no migrations
        }
      }
	//  for each extra field that was to be removed from the DB, run scripts (that do processing on the values of this field)
	    for (String f : (HashSet<String>)extra)
	    {  String sscript = SCRIPTSDIRECTORY + "remove" + tablename + "_"+ f + ".sh";
	       if ((new File(sscript)).exists())
	       {Helper.DEBUG("checkAndFixTableFields", "Script for removing, name: " + sscript);
	        String sresult = Helper.runCommand(sscript);
	        Helper.DEBUG("checkAndFixTableFields","Script output: "+sresult);
	       }
	    }
      
	  //for each field we add we should check if script creating that field exists, and if so, run it
	   for (String e: (HashSet<String>) newe)
	   {  String sscript = SCRIPTSDIRECTORY + "create" +e + ".sh";
	      if ((new File(sscript)).exists())
	      { Helper.DEBUG("checkAndFixTableFields", "Script for creating, name: " + sscript);
        
  	     String sresult = Helper.runCommand(sscript);
	       Helper.DEBUG("checkAndFixTableFields","Script output: "+sresult);
	      }
	   }
      
    String strchg1 = "";
    // Joins the clauses in list order: index drops, then CHANGE clauses, then index adds.
    while (sql_chgs.size() > 0) {
      String q = (String) sql_chgs.remove(0);
      strchg1 = strchg1 + ", " + q;
      }
     try {
	   // An extra column is dropped only when every value is NULL or ''. Otherwise it is kept,
	   // logged, and the result becomes false. A failing check query stops the checks for the
	   // remaining extras.
	   for (String f : (HashSet<String>)extra) {
	     String id=tablename + "ID";
	     if ("ID".equals(f) || id.equals(f) ) continue;
	     ResultSet rs= DB.createStatement().executeQuery("select " + f + " from "+tablename+" where "+ f +" IS NOT NULL AND "+f+" != ''");
	     if (rs.next())
	     { logger.syslog(3, "SQLTables problem: wanted to remove the field: "+f+" in table: "+tablename+", but not all values are NULL or empty. Removing is not done.");
	       ok = false; continue;
	     }
	     String q = " DROP COLUMN " + f ;
	     strchg1 = strchg1 + ", " + q;
	     forcesqlquery=true;
	   }
     } catch (SQLException e)
	   { logger.syslog(3, "SQLTables exception (at deleting fields): " + Helper.throwable2String(e));
	     ok = false;
 	  }

    // Second ALTER, holding index drops, column changes, index adds and column drops in one
    // statement; a failure only sets the result to false.
    if (strchg1.length() > 0) {
	     String q1 = "ALTER TABLE " + tablename + " " + strchg1.substring(1);
	     try
	     {  logger.syslog(6, "ALTER2: " + q1);
		   PreparedStatement psx = DB.prepareStatement(q1);
		   psx.execute();
	     } catch (SQLException e)
	     { logger.syslog(3, "SQLTables exception (at deleting fields): " + Helper.throwable2String(e)); ok = false; }
    }
    
    // After any structural change the table is read once with LIMIT 1; an error from this read is
    // ignored.
    if (forcesqlquery)
    { // query the changed table once
      try
      { String q1="select * from "+tablename+" limit 1"; 
        logger.syslog(6, q1);
        PreparedStatement psx = DB.prepareStatement(q1);
        psx.execute();
      } catch (SQLException e) {}
    }
    
    // Migrations run after both ALTERs. Each failure is logged and makes the result false, but the
    // other columns are still processed.
    for (String f : (HashSet<String>)newf)
    { try { onTableChanged(tablename, f, CONVERT_MODE_ADD); } catch (SQLException e) { logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(e)); ok = false; }
    }
    for (String f : (HashSet<String>)present)
    { try { onTableChanged(tablename, f, CONVERT_MODE_CHANGE); } catch (SQLException e) { logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(e)); ok = false; }
    }

    // Runs after every table check, whatever the result.
    doMiscOnTables();
    return ok;
  }

  // one-time updates, guarded by a marker file
  static void doMiscOnTables()
  { String marker_file = IMEnvBase.getEnv("DATA")+"/update_flags/doctypeDefaults71";
    if (new File(marker_file).exists()) return;
    try
    {
      createDBconnection();
      // Removes every row from the doctype table before addDefaultDoctypes refills it.
      DB.createStatement().execute("DELETE FROM "+ IMEnvBase.getEnv("DOCTYPETBL"));
      addDefaultDoctypes();
      Helper.writeTextFile(marker_file,"yes");
    }
    catch (Throwable ex)
    { logger.syslog(3, "SQL error inserting default categories into DOCTYPES table (update): "+ Helper.throwable2String(ex)); }
  }

  /**
   * Backfills data for a just-added or just-changed column, chosen by table (names from
   * environment variables), column name and mode; any other combination does nothing. Each branch
   * logs its SQL before running it. SQL errors propagate to the caller, which logs them and marks
   * the check as failed.
   */
  static void onTableChanged(String tablename, String colname, int modus) throws SQLException
  { logger.syslog(6,"onTableChanged "+tablename+"("+colname+":"+modus+")");
    createDBconnection();
    if (tablename.equals(IMEnvBase.getEnv("STUDYTBL")))
    { if ("MINSOPIUID".equals(colname) && modus==CONVERT_MODE_ADD)
      { ResultSet rs = DB.prepareStatement("select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")).executeQuery();
        while (rs.next())
        { String styiuid = rs.getString("STYIUID");
          ResultSet rs1 = DB.prepareStatement("select MIN(SOPIUID) as MINSOPI from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID='"+styiuid+"' and IROWS>0 and ICOLUMNS>0").executeQuery();
          if (rs1.next())
          { String sopi=rs1.getString("MINSOPI"); if (sopi==null || "".equals(sopi)) sopi="ZZZZZZZ";
            String message = "update "+IMEnvBase.getEnv("STUDYTBL")+" set MINSOPIUID='" + sopi + "' where STYIUID='"+styiuid+"'";
            logger.syslog(6,message);
            DB.prepareStatement(message).execute();
          }
          rs1.close(); rs1=null;
        }
        rs.close(); rs=null;
      }
      else if ("PRIORITY".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message = "update "+IMEnvBase.getEnv("STUDYTBL")+" set PRIORITY=20 where PRIORITY IS NULL";
        logger.syslog(6,message);
        DB.prepareStatement(message).execute();
      }
      else if ("REPORTST".equals(colname) && modus==CONVERT_MODE_CHANGE)
      { String message = "update "+IMEnvBase.getEnv("STUDYTBL")+" set REPORTST=0 where REPORTST IS NULL";
        logger.syslog(6,message);
        DB.prepareStatement(message).execute();
      }
      else if ("NUMOFOBJ".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message = "select STYIUID, count(*) as NUMOBJS from "+IMEnvBase.getEnv("OBJECTTBL")+" group by STYIUID";
        logger.syslog(6,message);
        ResultSet rs = DB.prepareStatement(message).executeQuery();
        while (rs.next())
        { String styiuid = rs.getString("STYIUID");
          int numobjs = rs.getInt("NUMOBJS");
          String message1 = "update "+IMEnvBase.getEnv("STUDYTBL")+" set NUMOFOBJ="+numobjs+" where STYIUID='"+styiuid+"'";
          logger.syslog(6,message1);
          DB.prepareStatement(message1).executeUpdate();
        }
        rs.close(); rs=null;
      }
      else if ("SRCSTUDY".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message = "update "+IMEnvBase.getEnv("STUDYTBL")+" set SRCSTUDY=STYIUID where SRCSTUDY=''";
        logger.syslog(6,message);
        DB.prepareStatement(message).execute();
      }
      else if ("SBIRADS".equals(colname) && modus==CONVERT_MODE_CHANGE)
      { String message = "update "+IMEnvBase.getEnv("STUDYTBL")+" set SBIRADS='-_\\\\' where SBIRADS=''";
        logger.syslog(6,message);
        DB.prepareStatement(message).execute();
      }
    }
    else if (tablename.equals(IMEnvBase.getEnv("OBJECTTBL")))
    { if ("SIZE".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message = "update "+IMEnvBase.getEnv("OBJECTTBL")+" set NOOFFRAMES=0 where SOPCLUID='"+IMEnvBase.getEnv("PBREPORT_SOPCLASS")+"'";
        logger.syslog(6,message);
        DB.prepareStatement(message).execute();
      }
      else if ("OMODALITY".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message="select CONCAT('update "+IMEnvBase.getEnv("OBJECTTBL")+" SET OMODALITY=\\'',MODALITY,'\\' where STYIUID=\\'',STYIUID,'\\' " +
           "AND IROWS<>0 AND ICOLUMNS<>0') as Q from "+IMEnvBase.getEnv("STUDYTBL");
        ResultSet rs=DB.prepareStatement(message).executeQuery();
        // Every generated update is attempted even after an error; the last failure is rethrown
        // once all have run.
        SQLException failed=null;
        while (rs.next())
        { try
          { message=rs.getString("Q");
            logger.syslog(6,message);
            DB.prepareStatement(message).execute();
          } catch (SQLException ex) { logger.syslog(3, "SQLTables exception: " + Helper.throwable2String(ex)); failed=ex; }
        }
        rs.close(); rs=null;
        if (failed!=null) throw failed;
      }
    }
    else if (tablename.equals(IMEnvBase.getEnv("REPORTTBL")))
    {
    }
    else if (tablename.equals(IMEnvBase.getEnv("ARCHIVETBL")))
    { if ("NUMOFOBJ".equals(colname) && modus==CONVERT_MODE_ADD)
      { String message="select distinct STYIUID,ARCHDIR from "+IMEnvBase.getEnv("ARCHIVETBL");
        logger.syslog(6,message);
        ResultSet rs=DB.prepareStatement(message).executeQuery();
        while (rs.next())
        { String styiuid=rs.getString("STYIUID");
          String dir=IMEnvBase.getEnv("ARCHIVE_DIR")+"/"+rs.getString("ARCHDIR")+"/"+styiuid;
          File d=new File(dir);
          File[] files = d.listFiles(new FileFilter() { public boolean accept(File f) { return f.isFile(); } } );
          int numobjs = (files==null) ? 0 : files.length; // a missing or unreadable folder holds no objects to count
          String message1="update "+IMEnvBase.getEnv("ARCHIVETBL")+" set NUMOFOBJ="+numobjs+" where STYIUID='"+styiuid+"'";
          logger.syslog(6,message1);
          DB.prepareStatement(message1).executeUpdate();
        }
        rs.close(); rs=null;
      }
    }
    else if (tablename.equals(IMEnvBase.getEnv("ACCESSTBL")))
    {
    }
  }

  /**
   * This function checks if a given table exists in the database
   * @param tablename Name of the table to be checked for exists
   * @return True if it exists in the database, false if it doesn't
   */
  static boolean existsTable(String tablename) {
	//let's try to see if the database itself is missing that table.
		boolean exists = false;
		// Any SQLException, from connecting or from the metadata call, is reported as the table
		// not existing.
		ResultSet rst;
		    try {
		    	createDBconnection();
		      // Only entries of type TABLE count, so a view of that name is not reported. The name
		      // is passed as a JDBC pattern, so _ and % act as wildcards.
		      rst =  DB.getMetaData().getTables(null, null, tablename, new String[]{"TABLE"});
		      exists = rst.next();
		      rst.close(); rst = null;
		    } catch (SQLException e) { exists = false;  }
		return exists;
	}

  /**
   * Inserts five default doctype rows whose column names come from
   * IMBaseFieldManager.staticGetDbName. The third value runs from 0 to 4 in insert order. It is
   * called for a new doctype table and by doMiscOnTables after emptying it.
   */
  static void addDefaultDoctypes() throws SQLException
  { createDBconnection();
    DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("DOCTYPETBL") + "(" + IMBaseFieldManager.staticGetDbName("DTNA") + " , " +  IMBaseFieldManager.staticGetDbName("DTBE") + " , " + IMBaseFieldManager.staticGetDbName("DTUI") + " , " + IMBaseFieldManager.staticGetDbName("DTA1") + " , " + IMBaseFieldManager.staticGetDbName("DTA2") + " , " + IMBaseFieldManager.staticGetDbName("DTA3") + " , " + IMBaseFieldManager.staticGetDbName("DTA4") + " , " + IMBaseFieldManager.staticGetDbName("DTA5") + " , " + IMBaseFieldManager.staticGetDbName("DTA6") + " , " + IMBaseFieldManager.staticGetDbName("DTA7") + ") VALUES('Undefined', 'Study', '0', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes' )");
    DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("DOCTYPETBL") + "(" + IMBaseFieldManager.staticGetDbName("DTNA") + " , " +  IMBaseFieldManager.staticGetDbName("DTBE") + " , " + IMBaseFieldManager.staticGetDbName("DTUI") + " , " + IMBaseFieldManager.staticGetDbName("DTA1") + " , " + IMBaseFieldManager.staticGetDbName("DTA2") + " , " + IMBaseFieldManager.staticGetDbName("DTA3") + " , " + IMBaseFieldManager.staticGetDbName("DTA4") + " , " + IMBaseFieldManager.staticGetDbName("DTA5") + " , " + IMBaseFieldManager.staticGetDbName("DTA6") + " , " + IMBaseFieldManager.staticGetDbName("DTA7") + ") VALUES('Exam', 'Study', '1', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes' )");
    DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("DOCTYPETBL") + "(" + IMBaseFieldManager.staticGetDbName("DTNA") + " , " +  IMBaseFieldManager.staticGetDbName("DTBE") + " , " + IMBaseFieldManager.staticGetDbName("DTUI") + " , " + IMBaseFieldManager.staticGetDbName("DTA1") + " , " + IMBaseFieldManager.staticGetDbName("DTA2") + " , " + IMBaseFieldManager.staticGetDbName("DTA3") + " , " + IMBaseFieldManager.staticGetDbName("DTA4") + " , " + IMBaseFieldManager.staticGetDbName("DTA5") + " , " + IMBaseFieldManager.staticGetDbName("DTA6") + " , " + IMBaseFieldManager.staticGetDbName("DTA7") + ") VALUES('Worksheet', 'Study', '2', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
    DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("DOCTYPETBL") + "(" + IMBaseFieldManager.staticGetDbName("DTNA") + " , " +  IMBaseFieldManager.staticGetDbName("DTBE") + " , " + IMBaseFieldManager.staticGetDbName("DTUI") + " , " + IMBaseFieldManager.staticGetDbName("DTA1") + " , " + IMBaseFieldManager.staticGetDbName("DTA2") + " , " + IMBaseFieldManager.staticGetDbName("DTA3") + " , " + IMBaseFieldManager.staticGetDbName("DTA4") + " , " + IMBaseFieldManager.staticGetDbName("DTA5") + " , " + IMBaseFieldManager.staticGetDbName("DTA6") + " , " + IMBaseFieldManager.staticGetDbName("DTA7") + ") VALUES('Other', 'Study', '3', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
    DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("DOCTYPETBL") + "(" + IMBaseFieldManager.staticGetDbName("DTNA") + " , " +  IMBaseFieldManager.staticGetDbName("DTBE") + " , " + IMBaseFieldManager.staticGetDbName("DTUI") + " , " + IMBaseFieldManager.staticGetDbName("DTA1") + " , " + IMBaseFieldManager.staticGetDbName("DTA2") + " , " + IMBaseFieldManager.staticGetDbName("DTA3") + " , " + IMBaseFieldManager.staticGetDbName("DTA4") + " , " + IMBaseFieldManager.staticGetDbName("DTA5") + " , " + IMBaseFieldManager.staticGetDbName("DTA6") + " , " + IMBaseFieldManager.staticGetDbName("DTA7") + ") VALUES('Order Data', 'Order', '4', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes', 'Yes')");
  }

  /**
   * This function inserts default rows into some newly created tables
   * @param tablename Name of the table to be created
   */
  static void onCreateTable(String tablename)
  { if (tablename.equals(IMEnvBase.getEnv("GROUPSTBL")))
    {  try
       {  createDBconnection();
          // Seeds the group rows. All the inserts share one try block, so the first failure skips
          // the rest and is only logged.
          String query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Admin','ASBQDEFORTPHWopdsbclxe')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Generalist','')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Physician','')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Radiologist','')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Technologist','')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Transcriptionist','T')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("GROUPSTBL") + " (ID, RIGHTS) VALUES('Scheduler','Hopdsbclxev')";
          DB.createStatement().execute(query);
        } catch (SQLException e)
          { logger.syslog(3, "SQL error inserting default groups into GROUPS table"); }
    }
    else if (tablename.equals(IMEnvBase.getEnv("DEVICECATTBL")))
    {  try
       {  createDBconnection();
          // Seeds the two device categories; a failure is logged and the table is left partly
          // filled.
          String query = "INSERT INTO " + IMEnvBase.getEnv("DEVICECATTBL") + "(" + IMBaseFieldManager.staticGetDbName("DCNA") + ") VALUES('WAN')";
          DB.createStatement().execute(query);
          query = "INSERT INTO " + IMEnvBase.getEnv("DEVICECATTBL") + "(" + IMBaseFieldManager.staticGetDbName("DCNA") + ") VALUES('LAN')";
          DB.createStatement().execute(query);
        } catch (SQLException e)
          { logger.syslog(3, "SQL error inserting default categories into DEVICE CATEGORIES table"); }
    }
    else if (tablename.equals(IMEnvBase.getEnv("ENVTBL")))
    {  try
       {  createDBconnection();
          // A single row holding the RIGHTSVERSION environment value, which is written into the
          // SQL unquoted.
          DB.createStatement().execute("INSERT INTO " + IMEnvBase.getEnv("ENVTBL") + "(" + IMBaseFieldManager.staticGetDbName("ELTS") + ", RIGHTSVERSION) VALUES('10000101', " + IMEnvBase.getEnv("RIGHTSVERSION") + ")");
        } catch (SQLException e)
          { logger.syslog(3, "SQL error inserting default values into ENV table"); }
    }
    else if (tablename.equals(IMEnvBase.getEnv("DOCTYPETBL")))
    { try {	addDefaultDoctypes();  }
        catch (SQLException e)
          { logger.syslog(3, "SQL error inserting default categories into DOCTYPES table"); }
    }
  }

  /**
   * Each argument becomes a property key with value "on", after cutting everything up to and
   * including its first colon: "t:Foo" gives key Foo, and a repeated name collapses into one key.
   * It returns false only if a Throwable occurs; null arguments leave the properties empty.
   */
  protected boolean parseArguments(String[] args, Properties p)
  { try
    {  if (args != null)
       {  for (int c = 0; c < args.length; c++)
          {  String value = args[c];
             int pos = value.indexOf(':');
             if (pos != -1) value = value.substring(pos+1);
             p.setProperty(value, "on");
          }
       }
    } catch (Throwable t)
    { logger.syslog(3, "Exception while parsing arguments : " + t.toString());
      return false;
    }
    return true;
  }

  /**
   * With no properties the full DotcomToolbox.m_tables list is checked; otherwise the property
   * names are used, in Properties enumeration order rather than argument order. It returns 0 when
   * every table succeeded and -1 when any check, creation or SQL call failed.
   */
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {  boolean bSuccess = true;
     String[] tables = DotcomToolbox.m_tables;
     if (!p.isEmpty())
     {  Vector v = new Vector();
        Enumeration E = p.propertyNames();
        while (E.hasMoreElements()) v.add((String) E.nextElement());
        tables = (String[]) v.toArray(new String[0]);
     }
     for (int c = 0; c < tables.length; c++)
     { try
       { logger.syslog(7,"Checking table: "+tables[c]);
         createDBconnection();
         PreparedStatement psTable = DB.prepareStatement("select * from Dctables where TABLENAME=?");
         psTable.setString(1, tables[c]);
         // first() on the lookup result tells whether Dctables knows the table; unknown names are
         // logged and skipped without affecting success.
         if (!psTable.executeQuery().first())
         { logger.syslog(3, "Skipping unknown table: " + tables[c]); continue;  }
         if (existsTable(tables[c]))
         { if (!checkAndFixTableFields(tables[c])) bSuccess=false; }
         else {
        	 // Default rows are inserted only after a successful creation, and their insert
        	 // failures do not affect the returned status.
        	 if (!createTable(tables[c])) bSuccess=false;
        	 else onCreateTable(tables[c]);
         }
       } catch (SQLException e) { logger.syslog(3,"SQL Exception: "+Helper.throwable2String(e)); bSuccess=false; }
     }
     return ((bSuccess) ? 0 : -1);
   }

  /**
   * Fixed description text, independent of the properties.
   */
  protected String getDisplayName(Properties properties) { return "Checks and updates database table structures"; }

  /**
   * Always a one-element list naming the "System.DB" resource.
   */
  protected List<String> getResources(Properties properties)
  { ArrayList al = new ArrayList();
    al.add("System.DB");
    return al;
  }
  
  /**
   * Runs the script through the inherited run with the command-line arguments. A non-zero status
   * ends in a RuntimeException, so the JVM exits abnormally.
   */
  public static void main(String[] args)
  { int status=new SqlTables().run(args,0,null,null);
    logger.syslog(6,"Return "+status);
    if (status!=0) throw new RuntimeException();
  }
}
