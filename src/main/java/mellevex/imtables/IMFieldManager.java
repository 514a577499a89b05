package mellevex.imtables;

/** The field manager of the worklist: the fields of the tables of the PACS study layout. */
public class IMFieldManager extends IMBaseFieldManager
{
  public IMFieldManager(String fieldsTable, String typesTable, String[] tables)
  {
    // The fields and types tables are passed on as given, with the worklist's tables.
    super(fieldsTable, typesTable, tables);
  }
}
