package mellevex.imtables;

/** The field manager of the UserFilterLists table. */
public class UserFilterListFieldManager extends IMBaseFieldManager
{
  public UserFilterListFieldManager()
  {
    // Describes the fields of this single table only.
    super(new String[] { "UserFilterLists" });
  }
}
