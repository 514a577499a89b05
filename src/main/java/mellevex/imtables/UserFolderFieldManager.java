package mellevex.imtables;

/** The field manager of the UsersFolders table. */
public class UserFolderFieldManager extends IMBaseFieldManager
{
  public UserFolderFieldManager()
  {
    // Describes the fields of this single table only.
    super(new String[] { "UsersFolders" });
  }
}
