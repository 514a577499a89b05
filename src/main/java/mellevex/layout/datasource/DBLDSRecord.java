package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One record of a DBLDSEntry: a row of a table (or a new one) with its values by colid as read from the database
 * and as changed since, and the records of the tables joined to it. A field over several DB columns has its
 * values joined with "_".
 */
public class DBLDSRecord
{
  private final DBLDSEntry m_entry;
  public final String m_table;
  private final DBLDSRecord m_parent;
  /** The values of the colids that identify the row ("" for a record not yet saved). */
  public List<String> m_rowID;
  private final Map<String, String> m_old = new HashMap<String, String>();
  /**
   * A LinkedHashMap keeps the order of setValue, which becomes the column order of an INSERT.
   */
  private final Map<String, String> m_changed = new LinkedHashMap<String, String>();
  private final Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();
  private boolean m_new;

  /** A record of the row's values; a new record when values is null. */
  DBLDSRecord(DBLDSEntry entry, String table, DBLDSRecord parent, Map<String, String> values)
  {
    m_entry = entry;
    m_table = table;
    m_parent = parent;
    m_new = values == null;
    if (values != null) m_old.putAll(values);
    // For a new record every id value is ""; the row id is computed again after save.
    m_rowID = makeRowID();
  }

  private List<String> makeRowID()
  {
    List<String> ids = new ArrayList<String>();
    for (String colid : m_entry.getDataSource().getRowIDColids(m_table)) ids.add(getCurrentValue(colid, ""));
    return ids;
  }

  public DBLDSRecord getParent()
  {
    return m_parent;
  }

  /** Sets a field: "NULL" is SQL NULL, "_" is the empty date (a DA_TM field keeps "_", a DA field gets NULL). */
  public void setValue(String colid, String value)
  {
    if ("NULL".equals(value)) value = null;
    else if ("_".equals(value) && "DA".equals(IMBaseFieldManager.staticGetVR(colid))) value = null;
    m_changed.put(colid, value);
  }

  /** The value as it is now (changed or read); def if there is none. */
  public String getCurrentValue(String colid, String def)
  {
    // containsKey makes a change to null hide the value read.
    String value = m_changed.containsKey(colid) ? m_changed.get(colid) : m_old.get(colid);
    return value == null ? def : value;
  }

  /** The value as read from the database; def if there is none. */
  public String getOldValue(String colid, String def)
  {
    String value = m_old.get(colid);
    return value == null ? def : value;
  }

  /** The colids whose value differs from the one read. */
  public List<String> getChangedColids()
  {
    List<String> changed = new ArrayList<String>();
    for (Map.Entry<String, String> e : m_changed.entrySet()) {
      // A new record reports every field set on it.
      if (m_new || !Objects.equals(e.getValue(), m_old.get(e.getKey()))) changed.add(e.getKey());
    }
    return changed;
  }

  public boolean isNew()
  {
    return m_new;
  }

  /** The records of a table joined to this one. */
  public List<DBLDSRecord> getChildren(String table)
  {
    List<DBLDSRecord> children = m_children.get(table);
    // For a table without children a fresh list comes back; adding to it does not attach anything
    // to this record.
    return children == null ? new ArrayList<DBLDSRecord>() : children;
  }

  List<DBLDSRecord> getAllChildren()
  {
    List<DBLDSRecord> all = new ArrayList<DBLDSRecord>();
    for (List<DBLDSRecord> children : m_children.values()) all.addAll(children);
    return all;
  }

  void addChild(DBLDSRecord child)
  {
    if (!m_children.containsKey(child.m_table)) m_children.put(child.m_table, new ArrayList<DBLDSRecord>());
    m_children.get(child.m_table).add(child);
  }

  /**
   * Reads the records of the table joined to this one by the current value of the join column (after the link
   * changed), with the records joined to them. replace drops those read before; else only new rows are added.
   */
  public void collectChildrenFromDB(String table, boolean replace)
  {
    DBLayoutDataSource ds = m_entry.getDataSource();
    for (String[] join : ds.getJoins()) {
      // cols[0] is the join column of this record's table and cols[1] the column of the joined
      // table.
      if (!join[0].equals(m_table) || !join[1].equals(table)) continue;
      String[] cols = ds.getJoinColumns(join[0], join[1], join[2]);
      List<DBLDSRecord> old = getChildren(table);
      // Without replace, the rows read are added to the existing list itself.
      List<DBLDSRecord> children = replace ? new ArrayList<DBLDSRecord>() : old;
      String link = getCurrentValue(cols[0], null);
      // A null or empty link reads no rows; with replace the table's children then become empty.
      if (link != null && link.length() > 0) {
        for (Map<String, String> row : select(table, cols[1], link)) {
          DBLDSRecord child = new DBLDSRecord(m_entry, table, this, row);
          boolean known = false;
          // Only saved records with the same row id count as already known; new records never
          // match.
          for (DBLDSRecord r : children) known |= !r.m_new && r.m_rowID.equals(child.m_rowID);
          if (known) continue;
          children.add(child);
          // Each new child reads its own joined records in turn.
          child.loadChildren();
        }
      }
      m_children.put(table, children);
    }
  }

  /** Reads the records of every table joined to this one, down the joins (a table above this one is not read again). */
  void loadChildren()
  {
    for (String[] join : m_entry.getDataSource().getJoins()) {
      if (!join[0].equals(m_table)) continue;
      boolean above = false;
      // This record and its ancestors are checked, so joins back up the chain (A to B, B to A) do
      // not recurse forever.
      for (DBLDSRecord r = this; r != null; r = r.m_parent) above |= r.m_table.equals(join[1]);
      if (!above) collectChildrenFromDB(join[1], true);
    }
  }

  /** Inserts a new record (with the link to its parent), or updates the changed fields; then its children. */
  void save() throws SQLException
  {
    DBLayoutDataSource ds = m_entry.getDataSource();
    if (m_new) {
      if (m_parent != null) {
        for (String[] join : ds.getJoins()) {
          if (!join[0].equals(m_parent.m_table) || !join[1].equals(m_table)) continue;
          String[] cols = ds.getJoinColumns(join[0], join[1], join[2]);
          // The parent's link value is copied only when the child has no value of its own for the
          // join column.
          if (getCurrentValue(cols[1], "").length() == 0) setValue(cols[1], m_parent.getCurrentValue(cols[0], null));
        }
      }
      Map<String, String> values = new LinkedHashMap<String, String>(m_changed);
      // Auto-increment fields are left out so the database assigns them.
      values.keySet().removeAll(IMBaseFieldManager.AUTOINCFIELDS);
      String id = insert(m_table, values);
      m_old.putAll(m_changed);
      if (id != null) {
        for (String colid : IMBaseFieldManager.getColidSet(m_table)) {
          // The generated key goes into every auto-increment colid of the table.
          if (IMBaseFieldManager.AUTOINCFIELDS.contains(colid)) m_old.put(colid, id);
        }
      }
      m_new = false;
    } else if (!getChangedColids().isEmpty()) {
      Map<String, String> values = new LinkedHashMap<String, String>();
      for (String colid : getChangedColids()) values.put(colid, m_changed.get(colid));
      Map<String, String> where = new LinkedHashMap<String, String>();
      // The WHERE uses the id values as read, so a changed id column still finds its row.
      for (String colid : ds.getRowIDColids(m_table)) where.put(colid, m_old.get(colid));
      if (where.isEmpty()) throw new SQLException("No id field for table " + m_table);
      update(m_table, values, where);
      m_old.putAll(m_changed);
    }
    m_changed.clear();
    // Computed after clearing the changes, from the values as now stored.
    m_rowID = makeRowID();
    // Children are saved after their parent, so a new child can take a link set by the parent's
    // insert.
    for (DBLDSRecord child : getAllChildren()) child.save();
  }

  // ---------------------------------------------------------------- SQL

  /** The rows of the table whose column of the colid has the value (rows marked deleted left out), by colid. */
  static List<Map<String, String>> select(String table, String colid, String value)
  {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    StringBuilder sql = new StringBuilder();
    List<String> colids = new ArrayList<String>();
    for (String c : IMBaseFieldManager.getColidSet(table)) {
      String dbname = IMBaseFieldManager.staticGetDbName(c);
      // Colids without a DB name, or whose name starts with "(", are not read.
      if (dbname == null || dbname.startsWith("(")) continue;
      // Several columns are joined: dbname "A,B" on table T gives CONCAT_WS('_',T.A,T.B).
      String expr = dbname.indexOf(',') < 0 ? table + "." + dbname
          : "CONCAT_WS('_'," + table + "." + dbname.replace(",", "," + table + ".") + ")";
      // Each column is aliased by its colid so the row can be read back by colid.
      sql.append(sql.length() == 0 ? "SELECT " : ", ").append(expr).append(" AS `").append(c).append('`');
      colids.add(c);
    }
    sql.append(" FROM ").append(table).append(" WHERE ").append(table).append('.').append(IMBaseFieldManager.staticGetDbName(colid)).append("=?");
    // Rows whose <table>_D is 'yes' are left out; NULL counts as not deleted.
    if (IMBaseFieldManager.DELETABLETABLES.contains(table)) sql.append(" AND (").append(table).append("_D IS NULL OR ").append(table).append("_D<>'yes')");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
      ps.setString(1, value);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Map<String, String> row = new HashMap<String, String>();
        for (String c : colids) row.put(c, rs.getString(c));
        rows.add(row);
      }
    } catch (SQLException ex) {
      // A failing query is logged and gives no rows, the same as no match.
      Helper.ERRORLOG("DBLDSRecord", sql + ": " + Helper.throwable2String(ex));
    }
    return rows;
  }

  /** The DB columns and values of the fields (a field over several columns split at "_"; "" in a number column is NULL). */
  private static void columns(Map<String, String> values, List<String> columns, List<String> params)
  {
    for (Map.Entry<String, String> e : values.entrySet()) {
      String dbname = IMBaseFieldManager.staticGetDbName(e.getKey());
      if (dbname == null || dbname.startsWith("(")) continue;
      String[] cols = dbname.split(",");
      // The limit keeps extra "_" in the last part: "2020_01_x_y" over 3 columns gives "2020",
      // "01", "x_y"; missing parts and a null value give NULL.
      String[] parts = e.getValue() == null ? new String[0] : cols.length == 1 ? new String[] { e.getValue() } : e.getValue().split("_", cols.length);
      String dbtype = IMBaseFieldManager.staticGetDbType(e.getKey());
      boolean numeric = dbtype != null && IMTypeNumber.isNumericDbType(dbtype);
      for (int i = 0; i < cols.length; i++) {
        String v = i < parts.length ? parts[i] : null;
        // A blank value in a numeric column is written as NULL.
        if (numeric && v != null && v.trim().length() == 0) v = null;
        columns.add(cols[i]);
        params.add(v);
      }
    }
  }

  /** Inserts a row; the id the database gave it, null if none. */
  static String insert(String table, Map<String, String> values) throws SQLException
  {
    List<String> cols = new ArrayList<String>();
    List<String> params = new ArrayList<String>();
    columns(values, cols, params);
    StringBuilder q = new StringBuilder();
    for (int i = 0; i < cols.size(); i++) q.append(i == 0 ? "?" : ",?");
    String sql = "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + q + ")";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      // Only the first generated key is returned.
      return keys.next() ? keys.getString(1) : null;
    }
  }

  /** Updates the rows whose fields in where have the values. */
  static void update(String table, Map<String, String> values, Map<String, String> where) throws SQLException
  {
    List<String> cols = new ArrayList<String>();
    List<String> params = new ArrayList<String>();
    columns(values, cols, params);
    // With no writable column no statement is run.
    if (cols.isEmpty()) return;
    List<String> whereCols = new ArrayList<String>();
    // The WHERE values follow the SET values in params, matching the order of the "?" in the SQL.
    columns(where, whereCols, params);
    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
    for (int i = 0; i < cols.size(); i++) sql.append(i == 0 ? "" : ",").append(cols.get(i)).append("=?");
    for (int i = 0; i < whereCols.size(); i++) sql.append(i == 0 ? " WHERE " : " AND ").append(whereCols.get(i)).append("=?");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
      for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
      ps.executeUpdate();
    }
  }
}
