package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.flag.IMTypeur;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The users' rights as the admin pages see them. */
public class IMAdminToolbox
{
  /**
   * True if the user holds any of the rights letters ("CA": copy or admin), with the installation's forced rights
   * applied; false for a user without an Access row.
   */
  public static boolean hasRightForUser(String user, String rights) throws SQLException
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, user);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) return false;
      String held = IMTypeur.applyForcedRights(rs.getString(1));
      // Any one letter is enough: "CA" is true for a user holding only C; an empty rights string
      // gives false.
      for (char c : rights.toCharArray()) if (held.indexOf(c) >= 0) return true;
      return false;
    }
  }
}
