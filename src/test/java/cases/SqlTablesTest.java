/*
 * Describes tables through rows in Dctypes, Dcfields, Dctables and Dcfldndx, runs cases.SqlTables
 * in its own JVM with DATA and ARCHIVE_DIR pointing into a temporary folder, and reads
 * information_schema. Each test checks the resulting columns, nullability and indexes, the exit
 * code and the log. The cases cover creating a table from scratch, upgrading one with a renamed
 * column, adding columns while keeping unknown columns that hold values, and counting archived
 * objects.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import mellevex.imsession.IMEnvBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** cases.SqlTables run as the README runs it, in its own JVM, against MariaDB. */
public class SqlTablesTest
{
  @ClassRule
  public static TemporaryFolder data = new TemporaryFolder();

  @BeforeClass
  public static void insertMetadata() throws Exception
  {
    // Clears what an interrupted earlier run left behind.
    removeAll();
    sql("INSERT INTO Dctypes (VR,DBTYPE,CHARSET,LEN,DEFVAL) VALUES ('SQTLO','VARCHAR','',64,''),('SQTUI','CHAR','',64,''),"
        + "('SQTIS','INT','',11,'0')");
    sql("INSERT INTO Dcfields (COLID,DBNAME,VR,ISNOTNULL) VALUES ('SQNA','NAME','SQTLO','N'),('SQCO','CODE','SQTUI','Y'),"
        + "('SQNU','NUM','SQTIS','N'),('SQNO','NOTE','SQTLO','N')");
    // SqtOld: CODE was called OLDCODE, NOTE is new
    sql("INSERT INTO Dctables (TABLENAME,COLID,OBSOLETES) VALUES ('SqtNew','SQNA',''),('SqtNew','SQCO',''),('SqtNew','SQNU',''),"
        + "('SqtOld','SQNA',''),('SqtOld','SQCO','OLDNAME\\\\OLDCODE'),('SqtOld','SQNO',''),('SqtExtra','SQNA',''),('SqtExtra','SQNO','')");
    // SqtArch stands for the archive table (ARCHIVETBL in sqlTables)
    sql("INSERT INTO Dctables (TABLENAME,COLID) VALUES ('SqtArch','SYUI'),('SqtArch','ARDI'),('SqtArch','NOBJ')");
    // NDX lists the columns, and a NULL TYPE makes an index non-unique. The unnamed unique index
    // on 'CODE, NUM' is expected to be named CODE, as the check in createsTableFromMetadata shows.
    sql("INSERT INTO Dcfldndx (TABLENAME,NAME,NDX,TYPE) VALUES ('SqtNew','ndxname','NAME',NULL),('SqtNew',NULL,'CODE, NUM','UNIQUE'),"
        + "('SqtOld','ndxcode','CODE','UNIQUE')");
    // the one-time reset of the Doctype table is marked done: the shared Doctype table stays as it is
    new File(data.getRoot(), "update_flags").mkdir();
    // Files.writeString needs Java 11 or later.
    Files.writeString(new File(data.getRoot(), "update_flags/doctypeDefaults71").toPath(), "yes");
  }

  @AfterClass
  public static void removeAll() throws Exception
  {
    // SqtNoSuch is dropped too, in case a run created it.
    sql("DROP TABLE IF EXISTS SqtNew, SqtOld, SqtNoSuch, SqtExtra, SqtArch");
    sql("DELETE FROM Dcfldndx WHERE TABLENAME IN ('SqtNew','SqtOld')");
    sql("DELETE FROM Dctables WHERE TABLENAME IN ('SqtNew','SqtOld','SqtExtra','SqtArch')");
    sql("DELETE FROM Dcfields WHERE COLID IN ('SQNA','SQCO','SQNU','SQNO')");
    sql("DELETE FROM Dctypes WHERE VR IN ('SQTLO','SQTUI','SQTIS')");
  }

  @Test
  public void createsTableFromMetadata() throws Exception
  {
    // SqtNoSuch has no metadata rows; the run must still exit with 0 and create nothing for it.
    Object[] run = sqlTables("SqtNew", "SqtNoSuch");
    assertEquals(run[1].toString(), 0, run[0]);
    // An id column named after the table comes first, then the metadata's columns.
    assertEquals("SqtNewID,NAME,CODE,NUM", columns("SqtNew"));
    // CODE has ISNOTNULL 'Y' in Dcfields, so it must be NOT NULL.
    assertEquals("NO", query("SELECT IS_NULLABLE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='imagemedical'"
        + " AND TABLE_NAME='SqtNew' AND COLUMN_NAME='CODE'"));
    assertEquals("ndxname 1 NAME", index("SqtNew", "ndxname"));
    assertEquals("CODE 0 CODE,NUM", index("SqtNew", "CODE"));
    assertEquals("xSqtNewID 0 SqtNewID", index("SqtNew", "xSqtNewID"));
    assertNull("an unknown table is skipped", query("SHOW TABLES LIKE 'SqtNoSuch'"));

    // a second run finds the table as the metadata describes it and leaves its indexes alone
    run = sqlTables("SqtNew");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("SqtNewID,NAME,CODE,NUM", columns("SqtNew"));
    // run[2] is the log. (?s) lets . match newlines, so any index change anywhere in the log fails
    // the test.
    assertFalse(run[2].toString(), run[2].toString().matches("(?s).*(DROP INDEX|ADD INDEX|ADD UNIQUE).*"));
  }

  @Test
  public void upgradesExistingTable() throws Exception
  {
    // OLDCODE is the former name of CODE, given in OBSOLETES. EMPTYX holds only an empty string,
    // while FULLX holds a value.
    sql("CREATE TABLE SqtOld (SqtOldID bigint NOT NULL auto_increment, NAME varchar(64), OLDCODE char(64) NOT NULL DEFAULT '',"
        + " EMPTYX varchar(8), FULLX varchar(8), UNIQUE xSqtOldID(SqtOldID), UNIQUE ndxcode(OLDCODE))");
    sql("INSERT INTO SqtOld (NAME,OLDCODE,EMPTYX,FULLX) VALUES ('a','1.2','','kept')");
    Object[] run = sqlTables("SqtOld");
    // renamed OLDCODE, added NOTE after it, dropped the empty EMPTYX; kept FULLX, which has a value: a failure
    assertEquals(run[1].toString(), 1, run[0]);
    assertEquals("SqtOldID,NAME,CODE,NOTE,FULLX", columns("SqtOld"));
    // The renamed column keeps its value '1.2'.
    assertEquals("1.2 kept", query("SELECT CONCAT_WS(' ',CODE,FULLX) FROM SqtOld"));
    // The unique ndxcode now lists CODE instead of OLDCODE.
    assertEquals("ndxcode 0 CODE", index("SqtOld", "ndxcode"));
  }

  @Test
  public void keepsExtraNotNullColumns() throws Exception
  {
    // SEEN and RATE are NOT NULL and unknown to the metadata.
    sql("CREATE TABLE SqtExtra (SqtExtraID bigint NOT NULL auto_increment, NAME varchar(64), SEEN datetime NOT NULL,"
        + " RATE decimal(5,2) NOT NULL, UNIQUE xSqtExtraID(SqtExtraID))");
    sql("INSERT INTO SqtExtra (NAME,SEEN,RATE) VALUES ('a','2024-01-02 03:04:05',1.25)");
    Object[] run = sqlTables("SqtExtra");
    // NOTE is added; SEEN and RATE, unknown to the metadata, hold values: kept as they are but nullable, and a failure
    assertEquals(run[1].toString(), 1, run[0]);
    // NOTE goes after NAME, ahead of the unknown columns.
    assertEquals("SqtExtraID,NAME,NOTE,SEEN,RATE", columns("SqtExtra"));
    assertEquals("2024-01-02 03:04:05 1.25", query("SELECT CONCAT_WS(' ',SEEN,RATE) FROM SqtExtra"));
    assertEquals("YES,YES", query("SELECT GROUP_CONCAT(IS_NULLABLE) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='imagemedical'"
        + " AND TABLE_NAME='SqtExtra' AND COLUMN_NAME IN ('SEEN','RATE')"));
  }

  @Test
  public void countsArchivedObjects() throws Exception
  {
    sql("CREATE TABLE SqtArch (SqtArchID bigint NOT NULL auto_increment, STYIUID char(64), ARCHDIR char(255), UNIQUE xSqtArchID(SqtArchID))");
    sql("INSERT INTO SqtArch (STYIUID,ARCHDIR) VALUES ('1.2.3','a'),('1.2.4','a')");
    // ARCHIVE_DIR/<ARCHDIR>/<STYIUID> holds two files for 1.2.4, so its count is 2; 1.2.3 has no
    // folder, so its count is 0.
    File study = new File(data.getRoot(), "archive/a/1.2.4");
    study.mkdirs();
    new File(study, "1").createNewFile();
    new File(study, "2").createNewFile();
    // NUMOFOBJ is added and counted: study 1.2.3 has no folder
    Object[] run = sqlTables("SqtArch");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("1.2.3:0,1.2.4:2", query("SELECT GROUP_CONCAT(STYIUID,':',NUMOFOBJ ORDER BY STYIUID) FROM SqtArch"));
  }

  /** Runs cases.SqlTables in a JVM of its own; returns its exit code, its output and its log. */
  private static Object[] sqlTables(String... tables) throws Exception
  {
    // Deleted first so that run[2] holds only this run's log, written under the LOG_FACILITY given
    // below.
    File log = new File(IMEnvBase.getEnv("LOG_HOME"), "sqltablestest.log");
    log.delete();
    Map<String, String> env = new HashMap<String, String>();
    env.put("LOG_FACILITY", "sqltablestest");
    env.put("DATA", data.getRoot().getPath());
    env.put("ARCHIVETBL", "SqtArch");
    env.put("ARCHIVE_DIR", data.getRoot().getPath() + "/archive");
    Object[] run = mellevex.TestSupport.run(env, "cases.SqlTables", tables);
    // An empty string when the run wrote no log.
    return new Object[] { run[0], run[1], log.exists() ? Files.readString(log.toPath()) : "" };
  }

  private static String columns(String table) throws Exception
  {
    // Columns in table order, for comparison with the expected list.
    return query("SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS"
        + " WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='" + table + "'");
  }

  /** "name non_unique columns" of an index. */
  private static String index(String table, String index) throws Exception
  {
    // Grouping gives one row per index. NON_UNIQUE is 0 for a unique index, e.g. "ndxcode 0 CODE".
    return query("SELECT CONCAT(INDEX_NAME,' ',NON_UNIQUE,' ',GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX))"
        + " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='" + table + "'"
        + " AND INDEX_NAME='" + index + "' GROUP BY INDEX_NAME,NON_UNIQUE");
  }
}
