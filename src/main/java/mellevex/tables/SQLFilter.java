package mellevex.tables;

import java.util.Properties;

/** Turns the filters of a table (colid -&gt; filter string) into SQL. */
public interface SQLFilter
{
  /** " AND (...)" clauses of all filters whose field is in one of the tables (all filters if tables is null). */
  String createFilterClause(Properties filters, String[] tables);

  /** The DB column(s) of a field (several joined by ","). */
  String getDbName(String colid);

  /** The tables the fields are read from. */
  String[] getTableNames();
}
