package mellevex.actions;

/** A saved list (a worklist filter) of a user. */
public class UserList
{
  private String m_listUserRights;

  public UserList() {}

  /** The rights of the user who owns the list. */
  public void setListUserRights(String rights)
  {
    m_listUserRights = rights;
  }
}
