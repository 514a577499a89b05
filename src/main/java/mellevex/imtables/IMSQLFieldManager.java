package mellevex.imtables;

/** The field manager of plain SQL tables: the fields of the given tables, from the fields and types tables. */
public class IMSQLFieldManager extends IMBaseFieldManager
{
  public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables)
  {
    // The fields and types tables are passed on as given, with the tables to describe.
    super(fieldsTable, typesTable, tables);
  }
}
