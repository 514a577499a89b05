package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database side of a layout type, from CONF/layouts.cfg: <code>&lt;type&gt;.tables</code> (the first is the
 * main table), <code>&lt;type&gt;.id</code> (the colid of a main-table record), <code>&lt;type&gt;.joins</code>
 * (<code>parent child colid</code>, separated by ";"), and the pages and tables edited through the layout
 * (<code>&lt;type&gt;.pages</code>, <code>&lt;type&gt;.fortables</code>, separated by ",").
 */
public class LayoutDescriptor
{
  /**
   * All three maps are filled once by load(). Since load() returns as soon as m_types is set,
   * later changes to layouts.cfg are not seen.
   */
  private static Map<String, LayoutDescriptor> m_types;
  private static Map<String, LayoutDescriptor> m_pages;
  private static Map<String, LayoutDescriptor> m_tables;

  public String m_slayoutType;
  private final String[] m_tableNames;
  private final String m_idColid;
  private final List<String[]> m_joins = new ArrayList<String[]>();

  private LayoutDescriptor(String type, IMProperties p)
  {
    m_slayoutType = type;
    // A type whose ".tables" value is empty gets a single empty table name.
    m_tableNames = p.getProperty(type + ".tables", "").trim().split("\\s*,\\s*");
    m_idColid = p.getProperty(type + ".id");
    for (String join : p.getProperty(type + ".joins", "").split(";")) {
      String[] parts = join.trim().split("\\s+");
      // Join entries that are not exactly three words are skipped without a message.
      if (parts.length == 3) m_joins.add(parts);
    }
  }

  private static synchronized void load()
  {
    if (m_types != null) return;
    IMProperties p = new IMProperties();
    p.recRead(IMEnvBase.getEnv("CONF") + "/layouts.cfg");
    Map<String, LayoutDescriptor> types = new LinkedHashMap<String, LayoutDescriptor>();
    m_pages = new HashMap<String, LayoutDescriptor>();
    m_tables = new HashMap<String, LayoutDescriptor>();
    for (String key : p.stringPropertyNames()) {
      if (!key.endsWith(".tables")) continue;
      // 7 is the length of ".tables".
      String type = key.substring(0, key.length() - 7);
      LayoutDescriptor ld = new LayoutDescriptor(type, p);
      types.put(type, ld);
      for (String page : p.getProperty(type + ".pages", "").split(",")) {
        // When two types list the same page or table, the one read last wins; the order of
        // property names is not fixed.
        if (page.trim().length() > 0) m_pages.put(page.trim(), ld);
      }
      for (String table : p.getProperty(type + ".fortables", "").split(",")) {
        if (table.trim().length() > 0) m_tables.put(table.trim(), ld);
      }
    }
    // m_types is set last, so if reading the file fails the next call tries again.
    m_types = types;
  }

  public static Collection<String> getKnownLayoutTypes()
  {
    load();
    return Collections.unmodifiableSet(m_types.keySet());
  }

  public static Set<String> getKnownPages()
  {
    load();
    return Collections.unmodifiableSet(m_pages.keySet());
  }

  public static Set<String> getKnownTables()
  {
    load();
    return Collections.unmodifiableSet(m_tables.keySet());
  }

  public static LayoutDescriptor getLD4Page(String page)
  {
    load();
    return m_pages.get(page);
  }

  public static LayoutDescriptor getLD4Table(String table)
  {
    load();
    return m_tables.get(table);
  }

  /** The descriptor of a layout type (of its base type for a variant); null if unknown. */
  public static LayoutDescriptor getLD4Type(String layoutType)
  {
    load();
    LayoutDescriptor ld = m_types.get(layoutType);
    // Falls back to the short layout type when the full type has no entry of its own.
    return ld != null ? ld : m_types.get(mellevex.layout.LayoutPart.getShortLayoutType(layoutType));
  }

  /** True for a layout of the PACS side: its main table is the studies' (a study or an order study) or the reports'. */
  public static boolean isLayoutTypePACSStudyOrderOrReportType(String layoutType)
  {
    LayoutDescriptor ld = getLD4Type(layoutType);
    return ld != null && (ld.getMainTable().equals(IMEnvBase.getEnv("STUDYTBL")) || ld.getMainTable().equals(IMEnvBase.getEnv("REPORTTBL")));
  }

  public String getMainTable() { return m_tableNames[0]; }

  /**
   * A copy, so callers cannot change the configured tables.
   */
  public String[] getTableNames() { return m_tableNames.clone(); }

  public String getIdColid() { return m_idColid; }

  /** The joins: {parent table, child table, colid}. */
  public List<String[]> getJoins() { return m_joins; }
}
