package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data of a layout in the database: a record of the main table (by the value of its id colid; null for a new
 * record) and the tables joined to it. Two tables join on the DB column of the link colid when both have it, else
 * on the column they share (the one that is an id of either, if several). The records are read through an entry
 * (DBLDSEntry, the edit buffer), which is read from the database when first needed unless one is set.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
  protected final String m_table;
  protected final String m_idColid;
  protected String m_id;
  protected final String m_layoutName;
  protected final List<String> m_tables = new ArrayList<String>();
  protected final List<String[]> m_joins = new ArrayList<String[]>();
  /**
   * Cache of getJoinColumns, keyed "parent|child|linkColid". The result depends only on those
   * three names, so adding joins leaves the cache valid.
   */
  private final Map<String, String[]> m_joinColumns = new HashMap<String, String[]>();
  /**
   * Null means the entry is not read yet. It is reset after any change to the joins or the data so
   * that getEntry reads it again.
   */
  private DBLDSEntry m_entry;
  private List<String> m_passedWarnings = new ArrayList<String>();

  public DBLayoutDataSource(IMSession session, LayoutPart parent, String table, String idColid, String id)
  {
    this(session, parent, table, idColid, id, null);
  }

  public DBLayoutDataSource(IMSession session, LayoutPart parent, String table, String idColid, String id, String layoutName)
  {
    super(session);
    m_table = table;
    m_idColid = idColid;
    m_id = id;
    m_layoutName = layoutName;
    m_tables.add(table);
  }

  /** Joins childTable to parentTable on the column of linkColid. */
  public void addJoinTable(String parentTable, String childTable, String linkColid)
  {
    m_joins.add(new String[] { parentTable, childTable, linkColid });
    if (!m_tables.contains(childTable)) m_tables.add(childTable);
    // A new table changes the records the entry should hold, so the entry is dropped and rebuilt
    // on next use.
    m_entry = null;
  }

  public String getTable() { return m_table; }

  public String getIdColid() { return m_idColid; }

  /** The id of the record, null for a new one. */
  public String getID() { return m_id; }

  public String[] getTables() { return m_tables.toArray(new String[0]); }

  /** The joins: {parent table, child table, link colid}. */
  public List<String[]> getJoins() { return Collections.unmodifiableList(m_joins); }

  /** The table of the layout that holds the colid (the first one in join order); null if none does. */
  public String getTableFor(String colid)
  {
    for (String table : m_tables) {
      if (IMBaseFieldManager.staticGetTableNames(colid).contains(table)) return table;
    }
    return null;
  }

  /** The colids of the parent's and the child's join column: {parent colid, child colid}. */
  public String[] getJoinColumns(String parentTable, String childTable, String linkColid)
  {
    String key = parentTable + "|" + childTable + "|" + linkColid;
    String[] cols = m_joinColumns.get(key);
    if (cols != null) return cols;
    String dbname = IMBaseFieldManager.staticGetDbName(linkColid);
    String p = colidOfColumn(parentTable, dbname);
    String c = colidOfColumn(childTable, dbname);
    if (p != null && c != null) {
      cols = new String[] { p, c };
    } else {
      // Takes the first common field unless an id field of either table comes up; the first id
      // field wins and ends the search.
      for (String[] common : IMBaseFieldManager.getCommonFields(parentTable, childTable)) {
        boolean isID = isIDField(parentTable, common[0]) || isIDField(childTable, common[1]);
        if (cols == null || isID) cols = common;
        if (isID) break;
      }
      // Nothing is cached for a pair without a shared column, so every call throws again.
      if (cols == null) throw new IllegalArgumentException(parentTable + " and " + childTable + " have no column in common");
    }
    m_joinColumns.put(key, cols);
    return cols;
  }

  private static String colidOfColumn(String table, String dbname)
  {
    if (dbname == null) return null;
    for (String colid : IMBaseFieldManager.getColidSet(table)) {
      if (dbname.equals(IMBaseFieldManager.staticGetDbName(colid))) return colid;
    }
    return null;
  }

  private static boolean isIDField(String table, String colid)
  {
    List<String> ids = IMBaseFieldManager.IDFIELDS.get(table);
    return (ids != null && ids.contains(colid)) || IMBaseFieldManager.AUTOINCFIELDS.contains(colid);
  }

  /** The colids that identify a row of the table. */
  public List<String> getRowIDColids(String table)
  {
    // Only the main table uses the layout's id colid; other tables fall back to their configured
    // id fields, or an empty list.
    if (table.equals(m_table) && m_idColid != null) return Collections.singletonList(m_idColid);
    List<String> ids = IMBaseFieldManager.IDFIELDS.get(table);
    return ids == null ? Collections.<String>emptyList() : ids;
  }

  /** The FROM part of a query over the tables: the main table with the others joined (LEFT JOIN when outer). */
  public String getJoinClause(boolean outer)
  {
    return getJoinClause(outer, null);
  }

  /**
   * The FROM part of a query over the main table and those of the tables (null: all) that are joined to it, with
   * the tables between them and the main table.
   */
  public String getJoinClause(boolean outer, Collection<String> tables)
  {
    Set<String> needed = tables == null ? new HashSet<String>(m_tables) : new HashSet<String>(tables);
    // Walking the joins backwards adds each needed child's parent, and that parent's parent too,
    // as long as every join is listed after the one that joins its parent table.
    for (int i = m_joins.size() - 1; i >= 0; i--) {
      if (needed.contains(m_joins.get(i)[1])) needed.add(m_joins.get(i)[0]);
    }
    StringBuilder sb = new StringBuilder(m_table);
    for (String[] join : m_joins) {
      // Joins keep their configured order, so a table is joined only after the table it refers to.
      if (!needed.contains(join[1])) continue;
      String[] cols = getJoinColumns(join[0], join[1], join[2]);
      sb.append(outer ? " LEFT JOIN " : " JOIN ").append(join[1]).append(" ON ").append(join[0]).append('.')
          .append(IMBaseFieldManager.staticGetDbName(cols[0])).append('=').append(join[1]).append('.')
          .append(IMBaseFieldManager.staticGetDbName(cols[1]));
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- the records

  public void setEntry(DBLDSEntry entry)
  {
    m_entry = entry;
  }

  /** The entry the values are read from; read from the database when none is set. */
  public DBLDSEntry getEntry()
  {
    if (m_entry == null) {
      DBLDSEntry entry = new DBLDSEntry(this);
      // With no id (a new record) the entry starts empty and the database is not read.
      if (m_id != null) entry.initFromDB(m_id);
      m_entry = entry;
    }
    return m_entry;
  }

  /** The number of records of the table (0 when the record was not found). */
  public int getRepeatCount(String table)
  {
    return getEntry().getRecords(table).size();
  }

  /** The field's value in the first record of its table; null if there is none. */
  public String getValue(FieldPointer field)
  {
    List<DBLDSRecord> records = getEntry().getRecords(field.m_source.m_stable);
    return records.isEmpty() ? null : records.get(0).getCurrentValue(field.m_sfieldID, null);
  }

  public String getValue(String colid)
  {
    String table = getTableFor(colid);
    return table == null ? null : getValue(new FieldPointer(table, colid));
  }

  /** The field's values in all records of its table ("" for none). */
  public String[] getAllValues(FieldPointer field)
  {
    List<DBLDSRecord> records = getEntry().getRecords(field.m_source.m_stable);
    String[] values = new String[records.size()];
    for (int i = 0; i < values.length; i++) values[i] = records.get(i).getCurrentValue(field.m_sfieldID, "");
    return values;
  }

  /** Fields of the layout's tables may be edited, but not ids the database gives nor internal ones. */
  public boolean isEditable(FieldPointer field)
  {
    String colid = field.m_sfieldID;
    // The table must be part of the layout, and the colid must belong to that table.
    return m_tables.contains(field.m_source.m_stable) && IMBaseFieldManager.staticGetTableNames(colid).contains(field.m_source.m_stable)
        && !IMBaseFieldManager.AUTOINCFIELDS.contains(colid) && !IMBaseFieldManager.INTERNALFIELDS.contains(colid);
  }

  /** The form input name of the field in the first record of its table. */
  public String getFormInputName(FieldPointer field)
  {
    List<DBLDSRecord> records = getEntry().getRecords(field.m_source.m_stable);
    // With no record yet the row id is "", which applyFormData takes as the data source's record
    // or a new row.
    if (records.isEmpty()) return new FieldInstancePointer(field, "").composeFormInputName();
    return new FieldInstancePointer(field, records.get(0).m_rowID).composeFormInputName();
  }

  /** The warnings of the last validation without errors: passed by the user, or that cIgnoreWarns=true would pass. */
  public List<String> getPassedWarnings()
  {
    return m_passedWarnings;
  }

  public void setPassedWarnings(List<String> warnings)
  {
    m_passedWarnings = warnings;
  }

  // ---------------------------------------------------------------- writing

  /** Deletes the rows of the table with the ids: marks them deleted where the table has a deleted flag. */
  public void deleteRecord(String table, List<String> ids) throws IMException
  {
    List<String> idColids = getRowIDColids(table);
    // Rows are deleted by exactly one id column, so tables with composite ids are refused.
    if (idColids.size() != 1) throw new IMException("No single id field for table " + table);
    String idColumn = IMBaseFieldManager.staticGetDbName(idColids.get(0));
    // Tables in DELETABLETABLES keep their rows and set <table>_D to 'yes' instead.
    String sql = IMBaseFieldManager.DELETABLETABLES.contains(table)
        ? "UPDATE " + table + " SET " + table + "_D='yes' WHERE " + idColumn + "=?"
        : "DELETE FROM " + table + " WHERE " + idColumn + "=?";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      // One prepared statement is reused for every id. An empty list runs nothing but still resets
      // the entry.
      for (String id : ids) {
        ps.setString(1, id);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      throw new IMException("Deleting from " + table + " failed: " + ex.getMessage());
    }
    m_entry = null;
  }

  /**
   * Writes form data: key {table, row id, colid}, value {old value, new value}. The values come SQL-encoded (as
   * Helper.sqlEncode gives them); "NULL" is SQL NULL. Row id "" is the data source's record, or a new row when it
   * has none (a new record of the main table becomes the data source's record).
   */
  public void applyFormData(Map<String[], String[]> formData)
  {
    Map<String, Map<String, String>> rows = new LinkedHashMap<String, Map<String, String>>();
    for (Map.Entry<String[], String[]> e : formData.entrySet()) {
      // Fields are grouped per row under the key "table\nrowID". The first newline splits the key
      // back into its parts.
      String key = e.getKey()[0] + "\n" + e.getKey()[1];
      if (!rows.containsKey(key)) rows.put(key, new LinkedHashMap<String, String>());
      String value = e.getValue()[1];
      // This undoes the SQL encoding, e.g. O\'Brien becomes O'Brien and a\\b becomes a\b. "NULL"
      // is left alone and then stored as null.
      if (value != null && !"NULL".equals(value)) value = value.replace("\\'", "'").replace("\\\\", "\\");
      rows.get(key).put(e.getKey()[2], "NULL".equals(value) ? null : value);
    }
    for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
      String table = row.getKey().substring(0, row.getKey().indexOf('\n'));
      String rowID = row.getKey().substring(row.getKey().indexOf('\n') + 1);
      try {
        // Row id "" for the main table means the current record when there is one; otherwise a row
        // is inserted.
        if (rowID.length() == 0 && table.equals(m_table) && m_id != null) rowID = m_id;
        if (rowID.length() == 0) {
          String id = DBLDSRecord.insert(table, row.getValue());
          // Only an auto-increment id of the main table is adopted, so after inserting a new
          // record the data source points at it.
          if (table.equals(m_table) && id != null && m_idColid != null && IMBaseFieldManager.AUTOINCFIELDS.contains(m_idColid)) m_id = id;
        } else {
          List<String> idColids = getRowIDColids(table);
          // A composite row id is comma-separated and paired with the id colids in order, e.g.
          // "7,2" with {A, B} gives A=7, B=2. Extra pieces on either side are ignored.
          String[] ids = rowID.split(",");
          Map<String, String> where = new LinkedHashMap<String, String>();
          for (int i = 0; i < idColids.size() && i < ids.length; i++) where.put(idColids.get(i), ids[i]);
          DBLDSRecord.update(table, row.getValue(), where);
        }
      } catch (SQLException ex) {
        // A failing row is logged and the remaining rows are still written.
        Helper.ERRORLOG("DBLayoutDataSource", "form data for " + table + " row '" + rowID + "': " + Helper.throwable2String(ex));
      }
    }
    // The entry is read again on next use so that it shows the written values.
    m_entry = null;
  }
}
