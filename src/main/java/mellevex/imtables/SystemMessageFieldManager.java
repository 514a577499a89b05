package mellevex.imtables;

/** The field manager of the SystemMessages table. */
public class SystemMessageFieldManager extends IMBaseFieldManager
{
  public SystemMessageFieldManager()
  {
    // Describes the fields of this single table only.
    super(new String[] { "SystemMessages" });
  }
}
