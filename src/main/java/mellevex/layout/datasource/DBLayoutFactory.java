package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/** Builds the field manager and the data source of a layout type from its LayoutDescriptor. */
public class DBLayoutFactory
{
  private static LayoutDescriptor get(String layoutType)
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4Type(layoutType);
    // getLD4Type also resolves a variant to its base type; only an unknown type throws.
    if (ld == null) throw new IllegalArgumentException("unknown layout type " + layoutType);
    return ld;
  }

  public static String[] getTablesInLayout(IMSession session, String layoutType)
  {
    return get(layoutType).getTableNames();
  }

  /** A field manager over the tables of the layout. */
  public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layoutType)
  {
    return new IMBaseFieldManager(get(layoutType).getTableNames());
  }

  /** A data source for a new record of the layout, with the layout's joins. */
  public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType)
  {
    LayoutDescriptor ld = get(layoutType);
    // A null id makes this a new record; the layout type is kept as the layout name.
    DBLayoutDataSource ds = new DBLayoutDataSource(session, null, ld.getMainTable(), ld.getIdColid(), null, layoutType);
    // Joins are added in configuration order, which getJoinClause relies on to join parents first.
    for (String[] join : ld.getJoins()) ds.addJoinTable(join[0], join[1], join[2]);
    return ds;
  }
}
