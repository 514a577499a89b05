package mellevex.imtables;

/** The field manager of the Logs table. */
public class IMLogsFieldManager extends IMBaseFieldManager
{
  public IMLogsFieldManager()
  {
    // Describes the fields of this single table only.
    super(new String[] { "Logs" });
  }
}
