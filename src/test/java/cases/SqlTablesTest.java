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

/** cases.SqlTables (job 1) run as the README runs it, in its own JVM, against MariaDB. */
public class SqlTablesTest
{
  @ClassRule
  public static TemporaryFolder data = new TemporaryFolder();

  @BeforeClass
  public static void insertMetadata() throws Exception
  {
    removeAll();
    sql("INSERT INTO Dctypes (VR,DBTYPE,CHARSET,LEN,DEFVAL) VALUES ('SQTLO','VARCHAR','',64,''),('SQTUI','CHAR','',64,''),"
        + "('SQTIS','INT','',11,'0')");
    sql("INSERT INTO Dcfields (COLID,DBNAME,VR,ISNOTNULL) VALUES ('SQNA','NAME','SQTLO','N'),('SQCO','CODE','SQTUI','Y'),"
        + "('SQNU','NUM','SQTIS','N'),('SQNO','NOTE','SQTLO','N')");
    // SqtOld: CODE was called OLDCODE, NOTE is new
    sql("INSERT INTO Dctables (TABLENAME,COLID,OBSOLETES) VALUES ('SqtNew','SQNA',''),('SqtNew','SQCO',''),('SqtNew','SQNU',''),"
        + "('SqtOld','SQNA',''),('SqtOld','SQCO','OLDNAME\\\\OLDCODE'),('SqtOld','SQNO','')");
    sql("INSERT INTO Dcfldndx (TABLENAME,NAME,NDX,TYPE) VALUES ('SqtNew','ndxname','NAME',NULL),('SqtNew',NULL,'CODE, NUM','UNIQUE'),"
        + "('SqtOld','ndxcode','CODE','UNIQUE')");
    // the one-time reset of the Doctype table is marked done: the shared Doctype table stays as it is
    new File(data.getRoot(), "update_flags").mkdir();
    Files.writeString(new File(data.getRoot(), "update_flags/doctypeDefaults71").toPath(), "yes");
  }

  @AfterClass
  public static void removeAll() throws Exception
  {
    sql("DROP TABLE IF EXISTS SqtNew, SqtOld, SqtNoSuch");
    sql("DELETE FROM Dcfldndx WHERE TABLENAME IN ('SqtNew','SqtOld')");
    sql("DELETE FROM Dctables WHERE TABLENAME IN ('SqtNew','SqtOld')");
    sql("DELETE FROM Dcfields WHERE COLID IN ('SQNA','SQCO','SQNU','SQNO')");
    sql("DELETE FROM Dctypes WHERE VR IN ('SQTLO','SQTUI','SQTIS')");
  }

  @Test
  public void createsTableFromMetadata() throws Exception
  {
    Object[] run = sqlTables("SqtNew", "SqtNoSuch");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("SqtNewID,NAME,CODE,NUM", columns("SqtNew"));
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
    assertFalse(run[2].toString(), run[2].toString().matches("(?s).*(DROP INDEX|ADD INDEX|ADD UNIQUE).*"));
  }

  @Test
  public void upgradesExistingTable() throws Exception
  {
    sql("CREATE TABLE SqtOld (SqtOldID bigint NOT NULL auto_increment, NAME varchar(64), OLDCODE char(64) NOT NULL DEFAULT '',"
        + " EMPTYX varchar(8), FULLX varchar(8), UNIQUE xSqtOldID(SqtOldID), UNIQUE ndxcode(OLDCODE))");
    sql("INSERT INTO SqtOld (NAME,OLDCODE,EMPTYX,FULLX) VALUES ('a','1.2','','kept')");
    Object[] run = sqlTables("SqtOld");
    // renamed OLDCODE, added NOTE after it, dropped the empty EMPTYX; kept FULLX, which has a value: a failure
    assertEquals(run[1].toString(), 1, run[0]);
    assertEquals("SqtOldID,NAME,CODE,NOTE,FULLX", columns("SqtOld"));
    assertEquals("1.2 kept", query("SELECT CONCAT_WS(' ',CODE,FULLX) FROM SqtOld"));
    assertEquals("ndxcode 0 CODE", index("SqtOld", "ndxcode"));
  }

  /** Runs cases.SqlTables in a JVM of its own; returns its exit code, its output and its log. */
  private static Object[] sqlTables(String... tables) throws Exception
  {
    File log = new File(IMEnvBase.getEnv("LOG_HOME"), "sqltablestest.log");
    log.delete();
    Map<String, String> env = new HashMap<String, String>();
    env.put("LOG_FACILITY", "sqltablestest");
    env.put("DATA", data.getRoot().getPath());
    Object[] run = mellevex.TestSupport.run(env, "cases.SqlTables", tables);
    return new Object[] { run[0], run[1], log.exists() ? Files.readString(log.toPath()) : "" };
  }

  private static String columns(String table) throws Exception
  {
    return query("SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS"
        + " WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='" + table + "'");
  }

  /** "name non_unique columns" of an index. */
  private static String index(String table, String index) throws Exception
  {
    return query("SELECT CONCAT(INDEX_NAME,' ',NON_UNIQUE,' ',GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX))"
        + " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='" + table + "'"
        + " AND INDEX_NAME='" + index + "' GROUP BY INDEX_NAME,NON_UNIQUE");
  }
}
