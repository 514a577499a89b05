package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;

/** The field manager of the UsersLists table (the saved lists of the users, with their list actions). */
public class UserListFieldManager extends IMBaseFieldManager
{
  public UserListFieldManager(IMSession session, UserList list)
  {
    super(new String[] { "UsersLists" });
  }
}
