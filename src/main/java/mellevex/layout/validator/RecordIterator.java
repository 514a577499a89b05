package mellevex.layout.validator;

import mellevex.layout.datasource.DBLDSRecord;

import java.util.ArrayList;
import java.util.List;

/** Walks records of an entry (a validator's view of them): next, then the current record's values ("" for none). */
public class RecordIterator
{
  private final List<DBLDSRecord> m_records;
  private int m_pos = -1;

  public RecordIterator(List<DBLDSRecord> records)
  {
    // A null list is walked as an empty one.
    m_records = records == null ? new ArrayList<DBLDSRecord>() : records;
  }

  public boolean next()
  {
    if (m_pos + 1 >= m_records.size()) return false;
    m_pos++;
    return true;
  }

  public boolean isEmpty()
  {
    return m_records.isEmpty();
  }

  /** The current record; null before the first next and after the last. */
  public DBLDSRecord getRecord()
  {
    return m_pos >= 0 && m_pos < m_records.size() ? m_records.get(m_pos) : null;
  }

  public String getValue(String colid)
  {
    DBLDSRecord record = getRecord();
    return record == null ? "" : record.getCurrentValue(colid, "");
  }

  /** The records of the table joined to the current record. */
  public RecordIterator getIterator(String table)
  {
    DBLDSRecord record = getRecord();
    // Without a current record the iterator over the joined records is empty.
    return new RecordIterator(record == null ? null : record.getChildren(table));
  }
}
