package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The edit buffer of a DBLayoutDataSource: the record of its main table with the records of the joined tables,
 * changed in memory and written with saveToDB.
 */
public class DBLDSEntry
{
  private final DBLayoutDataSource m_dblds;
  private DBLDSRecord m_root;

  public DBLDSEntry(DBLayoutDataSource dblds)
  {
    m_dblds = dblds;
  }

  public DBLayoutDataSource getDataSource()
  {
    return m_dblds;
  }

  /** Reads the record of the main table with the id and the records joined to it; none if there is no such row. */
  public void initFromDB(String id)
  {
    // Cleared first, so an id without a row leaves no record of an earlier id.
    m_root = null;
    List<Map<String, String>> rows = DBLDSRecord.select(m_dblds.getTable(), m_dblds.getIdColid(), id);
    if (rows.isEmpty()) return;
    // Only the first row is used when the id matches several.
    m_root = new DBLDSRecord(this, m_dblds.getTable(), null, rows.get(0));
    m_root.loadChildren();
  }

  /** The record of the main table; null if there is none. */
  public DBLDSRecord getRootRecord()
  {
    return m_root;
  }

  /** A new record of the table: the main record when parent is null, else one joined to parent. */
  public DBLDSRecord addRecord(String table, DBLDSRecord parent)
  {
    DBLDSRecord record = new DBLDSRecord(this, table, parent, null);
    // A new main record replaces the old one together with every record joined to it.
    if (parent == null) m_root = record;
    else parent.addChild(record);
    return record;
  }

  /** The record of the table with the row ids; null if there is none. */
  public DBLDSRecord getRecord(String table, List<String> rowIDs)
  {
    for (DBLDSRecord record : getRecords(table)) {
      // List.equals compares the id values one by one, in order.
      if (record.m_rowID.equals(rowIDs)) return record;
    }
    return null;
  }

  /** All records of the table, in the order they were read. */
  public List<DBLDSRecord> getRecords(String table)
  {
    List<DBLDSRecord> records = new ArrayList<DBLDSRecord>();
    if (m_root != null) collect(m_root, table, records);
    return records;
  }

  private static void collect(DBLDSRecord record, String table, List<DBLDSRecord> records)
  {
    // Depth-first, parent before children: the order the records were read.
    if (record.m_table.equals(table)) records.add(record);
    for (DBLDSRecord child : record.getAllChildren()) collect(child, table, records);
  }

  /** Writes the new and changed records, the main record first. */
  public void saveToDB() throws IMException
  {
    if (m_root == null) return;
    try {
      // The main record is written before the records joined to it, so a new child can take the
      // link value from its saved parent.
      m_root.save();
    } catch (SQLException ex) {
      // The full stack trace goes to the log; the caller gets only the message.
      Helper.ERRORLOG("DBLDSEntry", Helper.throwable2String(ex));
      throw new IMException("Saving " + m_dblds.getTable() + " failed: " + ex.getMessage());
    }
  }
}
