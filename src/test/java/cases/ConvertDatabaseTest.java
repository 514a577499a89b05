/*
 * Builds a small table described by rows in Dctypes, Dcfields and Dctables, runs
 * cases.ConvertDatabase in a JVM of its own through TestSupport.run, and reads information_schema
 * to check the charsets, index columns and stored text that each run leaves. Setup and teardown
 * share the static flag createdDeviceService. convertsTableThenDatabase depends on its own order
 * of calls: table mode first, then database mode twice.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static mellevex.TestSupport.query;
import static mellevex.TestSupport.sql;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** cases.ConvertDatabase run as the README runs it, in its own JVM, against MariaDB. */
public class ConvertDatabaseTest
{
  /**
   * True only when setup created DeviceService itself, so teardown never drops a DeviceService
   * table that already existed.
   */
  private static boolean createdDeviceService;

  @BeforeClass
  public static void createTable() throws Exception
  {
    // Clears whatever a run that never reached @AfterClass left behind, so the inserts start from
    // nothing; createdDeviceService is still false here, so DeviceService is not dropped.
    dropTable();
    sql("INSERT INTO Dctypes (VR,DBTYPE,CHARSET,LEN,DEFVAL) VALUES ('CVTLO','VARCHAR','',64,''),('CVTUI','CHAR','',64,''),"
        + "('CVTIS','INT','',11,'0')");
    sql("INSERT INTO Dcfields (COLID,DBNAME,VR,ISNOTNULL) VALUES ('CVNA','NAME','CVTLO','N'),('CVCO','CODE','CVTUI','Y'),"
        + "('CVNU','NUM','CVTIS','N')");
    sql("INSERT INTO Dctables (TABLENAME,COLID) VALUES ('CvtTest','CVNA'),('CvtTest','CVCO'),('CvtTest','CVNU'),('CvtText','CVNA')");
    // The table starts as latin1, so converting it to utf8 is a real change. ndxcode has two
    // columns, and the checks below expect their order, CODE then NAME, to survive.
    sql("CREATE TABLE CvtTest (NAME varchar(64), CODE char(64) NOT NULL DEFAULT '', NUM int, INDEX ndxname(NAME),"
        + " UNIQUE ndxcode(CODE,NAME)) DEFAULT CHARSET latin1");
    sql("INSERT INTO CvtTest VALUES ('Kov\u00e1cs','1.2',1)");
    // the device service table that database mode always converts
    createdDeviceService = query("SHOW TABLES LIKE 'DeviceService'") == null;
    if (createdDeviceService) sql("CREATE TABLE DeviceService (DEVICE varchar(64))");
  }

  @AfterClass
  public static void dropTable() throws Exception
  {
    sql("DROP TABLE IF EXISTS CvtTest, CvtText");
    if (createdDeviceService) sql("DROP TABLE DeviceService");
    sql("DELETE FROM Dctables WHERE TABLENAME IN ('CvtTest','CvtText')");
    sql("DELETE FROM Dcfields WHERE COLID IN ('CVNA','CVCO','CVNU')");
    sql("DELETE FROM Dctypes WHERE VR IN ('CVTLO','CVTUI','CVTIS')");
  }

  @Test
  public void convertsTableThenDatabase() throws Exception
  {
    // run[0] is the exit code and run[1] the output; the output serves as the failure message.
    Object[] run = convert("-t", "CvtTest", "utf8");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("utf8", tableCharset("CvtTest"));
    assertEquals("utf8", columnCharset("NAME"));
    assertEquals("utf8", columnCharset("CODE"));
    assertEquals("CODE,NAME", indexColumns("ndxcode"));
    assertEquals("NAME", indexColumns("ndxname"));
    assertEquals("Kov\u00e1cs", value());

    // Database mode takes the charset first and then -f; besides the table, the schema's default
    // charset must change.
    run = convert("latin2", "-f");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("latin2", query("SELECT DEFAULT_CHARACTER_SET_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME='imagemedical'"));
    assertEquals("latin2", tableCharset("CvtTest"));
    assertEquals("latin2", columnCharset("NAME"));
    assertEquals("CODE,NAME", indexColumns("ndxcode"));
    assertEquals("Kov\u00e1cs", value());

    run = convert("utf8", "-f");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("utf8", tableCharset("CvtTest"));
    assertEquals("Kov\u00e1cs", value());
  }

  @Test
  public void refusesUnknownTableAndCharset() throws Exception
  {
    String before = tableCharset("CvtTest");
    // Each refusal must exit with 1 and print its exact message.
    Object[] run = convert("-t", "NoSuchTable", "utf8");
    assertEquals(1, run[0]);
    assertTrue(run[1].toString(), run[1].toString().contains("The table (NoSuchTable) is not exists."));

    run = convert("-t", "CvtTest", "koi8r");
    assertEquals(1, run[0]);
    assertTrue(run[1].toString(), run[1].toString().contains("Only utf8 or latin2 character set is supported."));

    run = convert("koi8r");
    assertEquals(1, run[0]);
    assertTrue(run[1].toString(), run[1].toString().contains("The koi8r character set is not supported."));
    // None of the refused runs may touch the table.
    assertEquals(before, tableCharset("CvtTest"));
  }

  @Test
  public void rebuildsFulltextIndex() throws Exception
  {
    // The table must keep its FULLTEXT index through the conversion.
    sql("CREATE TABLE CvtText (NAME varchar(64), FULLTEXT ndxfull(NAME)) DEFAULT CHARSET latin1");
    Object[] run = convert("-t", "CvtText", "utf8");
    assertEquals(run[1].toString(), 0, run[0]);
    assertEquals("FULLTEXT NAME", query("SELECT CONCAT(INDEX_TYPE,' ',COLUMN_NAME) FROM information_schema.STATISTICS"
        + " WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='CvtText' AND INDEX_NAME='ndxfull'"));
  }

  private static Object[] convert(String... args) throws Exception
  {
    return mellevex.TestSupport.run(null, "cases.ConvertDatabase", args);
  }

  private static String tableCharset(String table) throws Exception
  {
    String collation = query("SELECT TABLE_COLLATION FROM information_schema.TABLES WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='" + table + "'");
    // A collation such as latin1_swedish_ci gives its charset before the first underscore.
    // utf8mb3_general_ci gives utf8mb3, which becomes utf8, so one expected value covers both
    // spellings.
    return collation.substring(0, collation.indexOf('_')).replace("utf8mb3", "utf8");
  }

  private static String columnCharset(String column) throws Exception
  {
    return query("SELECT CHARACTER_SET_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='imagemedical'"
        + " AND TABLE_NAME='CvtTest' AND COLUMN_NAME='" + column + "'").replace("utf8mb3", "utf8");
  }

  private static String indexColumns(String index) throws Exception
  {
    // Ordering by SEQ_IN_INDEX gives the index's own column order, e.g. CODE,NAME.
    return query("SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM information_schema.STATISTICS"
        + " WHERE TABLE_SCHEMA='imagemedical' AND TABLE_NAME='CvtTest' AND INDEX_NAME='" + index + "'");
  }

  private static String value() throws Exception
  {
    // CODE '1.2' picks the single inserted row.
    return query("SELECT NAME FROM CvtTest WHERE CODE='1.2'");
  }
}
