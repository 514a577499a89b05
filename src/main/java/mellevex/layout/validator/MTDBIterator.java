package mellevex.layout.validator;

import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Properties;

/**
 * The rows of a layout's tables (the data source's main table with its joins) that pass the filters (colid -&gt;
 * filter string), with the fields asked for; rows of the main table marked deleted are left out.
 */
public class MTDBIterator
{
  private final DBLDSWrapperNatSqlResult m_result;
  private boolean m_peeked;
  private boolean m_hasRow;

  public MTDBIterator(DBLayoutDataSource dblds, String[] fields, Properties filters)
  {
    TableParams params = new TableParams();
    params.setFields(fields);
    params.setFilters(filters);
    params.setPageSize(-1);
    TableDescriptor descriptor = new TableDescriptor();
    descriptor.setTableParams(params);
    descriptor.setFieldManager(new IMBaseFieldManager(dblds.getTables()));
    final String main = dblds.getTable();
    m_result = new DBLDSWrapperNatSqlResult(descriptor, dblds, 2, true, false) {
      protected String getExtraWhere()
      {
        // Tables that cannot be marked deleted get no extra condition.
        if (!IMBaseFieldManager.DELETABLETABLES.contains(main)) return "";
        // The column is qualified by its table because joined tables are in the same query.
        return " AND (" + main + "." + main + "_D IS NULL OR " + main + "." + main + "_D<>'yes')";
      }
    };
  }

  /** True if no row passes the filters. */
  public boolean isEmpty()
  {
    if (!m_peeked) {
      // Peeking reads the first row; the following next returns it instead of moving on.
      m_hasRow = m_result.next();
      m_peeked = true;
    }
    return !m_hasRow;
  }

  public boolean next()
  {
    // After isEmpty, next gives the peeked result without advancing again.
    if (m_peeked) {
      m_peeked = false;
      return m_hasRow;
    }
    return m_result.next();
  }

  public String getValue(String colid)
  {
    return m_result.getValue(colid);
  }
}
