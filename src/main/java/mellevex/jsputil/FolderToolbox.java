package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The users' study folders: the file USERS_DATA/&lt;user&gt;/folders/&lt;folder&gt; holds the UIDs of the folder's
 * studies, one a line.
 */
public class FolderToolbox
{
  /** The number of studies of the folder ("user/folder") that the study table still has. */
  public static int countFolder(String userFolder) throws SQLException
  {
    int slash = userFolder.indexOf('/');
    String text = Helper.readTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + userFolder.substring(0, slash + 1) + "folders/"
        + userFolder.substring(slash + 1));
    List<String> uids = new ArrayList<String>();
    if (text != null) {
      for (String line : text.split("\n")) {
        if (line.trim().length() > 0 && !uids.contains(line.trim())) uids.add(line.trim());
      }
    }
    if (uids.isEmpty()) return 0;
    StringBuilder in = new StringBuilder();
    for (int i = 0; i < uids.size(); i++) in.append(i == 0 ? "?" : ",?");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM " + IMEnvBase.getEnv("STUDYTBL")
        + " WHERE STYIUID IN (" + in + ")")) {
      for (int i = 0; i < uids.size(); i++) ps.setString(i + 1, uids.get(i));
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
  }
}
