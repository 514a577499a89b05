package mellevex.tables;

import java.util.Properties;

/** Everything a table page is made of: its field manager, parameters, properties and result. */
public class TableDescriptor
{
  private String m_pageID;
  private String m_tablePackage;
  /**
   * For an SQLResult this must also be an SQLFilter.
   */
  private FieldManager m_fieldManager;
  private TableParams m_tableParams;
  private TableProperties m_tableProperties;
  /**
   * Table reads the rows from here, so this must be set before a table is printed.
   */
  private Result m_result;

  public TableDescriptor() {}

  /** A table of the page; the flags say which parts the page draws (header, filters, paging, selection). */
  public TableDescriptor(String pageID, boolean header, boolean filters, boolean paging, boolean selection)
  {
    m_pageID = pageID;
  }

  /** The package of the table's classes (field managers, results), e.g. "mellevex.imtables". */
  public void setTablePackage(String tablePackage) { m_tablePackage = tablePackage; }

  public void setFieldManager(FieldManager fieldManager) { m_fieldManager = fieldManager; }

  public FieldManager getFieldManager() { return m_fieldManager; }

  public void setTableParams(TableParams params) { m_tableParams = params; }

  public TableParams getTableParams() { return m_tableParams; }

  public void setTableProperties(TableProperties properties) { m_tableProperties = properties; }

  public TableProperties getTableProperties() { return m_tableProperties; }

  public void setResult(Result result) { m_result = result; }

  public Result getResult() { return m_result; }

  /** The filters of the table's parameters. */
  public Properties getFilters()
  {
    // Without parameters a fresh empty set is returned, so changes to it are not kept.
    return m_tableParams == null ? new Properties() : m_tableParams.getFilters();
  }
}
