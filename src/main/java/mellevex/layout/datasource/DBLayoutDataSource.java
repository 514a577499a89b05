package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a layout in the database: a record of the main table (by the value of its id colid; null for a new
 * record) and the tables joined to it. Two tables join on the DB column of the link colid.
 */
public class DBLayoutDataSource
{
  protected final IMSession m_session;
  protected final String m_table;
  protected final String m_idColid;
  protected final String m_id;
  protected final String m_layoutName;
  protected final List<String> m_tables = new ArrayList<String>();
  protected final List<String[]> m_joins = new ArrayList<String[]>();

  public DBLayoutDataSource(IMSession session, LayoutPart parent, String table, String idColid, String id)
  {
    this(session, parent, table, idColid, id, null);
  }

  public DBLayoutDataSource(IMSession session, LayoutPart parent, String table, String idColid, String id, String layoutName)
  {
    m_session = session;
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
  }

  public String getTable() { return m_table; }

  public String getIdColid() { return m_idColid; }

  public String[] getTables() { return m_tables.toArray(new String[0]); }

  /** The table of the layout that holds the colid (the first one in join order); null if none does. */
  public String getTableFor(String colid)
  {
    for (String table : m_tables) {
      if (IMBaseFieldManager.staticGetTableNames(colid).contains(table)) return table;
    }
    return null;
  }

  /** The FROM part of a query over the tables: the main table with the others joined (LEFT JOIN when outer). */
  public String getJoinClause(boolean outer)
  {
    StringBuilder sb = new StringBuilder(m_table);
    for (String[] join : m_joins) {
      String column = IMBaseFieldManager.staticGetDbName(join[2]);
      sb.append(outer ? " LEFT JOIN " : " JOIN ").append(join[1]).append(" ON ").append(join[0]).append('.').append(column)
          .append('=').append(join[1]).append('.').append(column);
    }
    return sb.toString();
  }
}
