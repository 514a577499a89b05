/*
 * Holds what a table shows, each value twice: the one set for this view and a default; each getter
 * returns the set value unless it is unset (null fields or filters, a page not above 0, page size
 * 0), and then the default.
 */
package mellevex.tables;

import java.util.Properties;

/** What a table shows: fields, filters (colid -&gt; filter string), sorts (a_COLID / d_COLID) and the page. */
public class TableParams
{
  protected String[] m_fields;
  protected String[] m_defaultFields;
  protected Properties m_filters;
  protected Properties m_defaultFilters = new Properties();
  protected String[] m_sorts;
  /**
   * -1 counts as unset, so getPage gives m_defaultPage, which is 1 unless changed.
   */
  protected int m_page = -1;
  protected int m_defaultPage = 1;
  /**
   * 0 counts as unset: with no setPageSize call, getPageSize gives m_defaultPageSize, -1 (all
   * rows); setPageSize(25) gives 25.
   */
  protected int m_pageSize = 0;
  protected int m_defaultPageSize = -1;

  public TableParams() {}

  public void setFields(String[] fields) { m_fields = fields; }

  public void setDefaultFields(String[] fields) { m_defaultFields = fields; }

  public String[] getFields() { return m_fields != null ? m_fields : m_defaultFields; }

  public void setFilters(Properties filters) { m_filters = filters; }

  public void setDefaultFilters(Properties filters) { m_defaultFilters = filters; }

  public Properties getFilters() { return m_filters != null ? m_filters : m_defaultFilters; }

  public void setSort(String[] sorts) { m_sorts = sorts; }

  public String[] getSorts() { return m_sorts; }

  public void setDefaultPage(int page) { m_defaultPage = page; }

  public int getPage() { return m_page > 0 ? m_page : m_defaultPage; }

  public void setPageSize(int size) { m_pageSize = size; }

  public void setDefaultPageSize(int size) { m_defaultPageSize = size; }

  /** Rows per page; -1 = all. */
  public int getPageSize() { return m_pageSize != 0 ? m_pageSize : m_defaultPageSize; }
}
