package mellevex.imtables;

import mellevex.actions.DcAction;
import mellevex.actions.DcActionManager;
import mellevex.actions.UserList;
import mellevex.imsession.IMSession;

/**
 * The field manager of the UsersLists table (the saved lists of the users, with their list actions): the column of
 * an action needing rights that the list's user lacks (an admin has them all) is left out.
 */
public class UserListFieldManager extends IMBaseFieldManager
{
  public UserListFieldManager(IMSession session, UserList list)
  {
    super(new String[] { "UsersLists" });
    for (DcAction action : DcActionManager.getActions()) {
      String rights = action.getReqRights();
      // The rights get "A" appended, so "X" is checked as "XA". Actions needing no rights keep
      // their column, keyed by FID as in UserListResult.
      if (rights != null && rights.length() > 0 && !list.hasListUserRight(rights + "A")) m_fieldDescriptors.remove(action.getFID());
    }
  }
}
