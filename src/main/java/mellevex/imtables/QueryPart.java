package mellevex.imtables;

/** A condition added to the WHERE clause of a query: an SQL fragment " AND (...)". */
public class QueryPart
{
  private final String m_sql;

  public QueryPart(String sql)
  {
    // Appended verbatim to the WHERE clause, so it must start with " AND ".
    m_sql = sql;
  }

  public String getSQL()
  {
    return m_sql;
  }
}
