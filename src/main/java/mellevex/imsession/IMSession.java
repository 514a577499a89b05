package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.jsp.JspWriter;

/**
 * The session of a user: who he is, his rights (the letters of his Access row; A = admin) and where the page
 * goes. A session made for a user by a background job (e.g. "system") writes its page to the log.
 */
public class IMSession
{
  public JspWriter out;
  public IMRequest imRequest;
  public String regID;
  public String regRights;

  /** A background session of the user, its page going to the log. */
  public IMSession(String user)
  {
    regID = user;
    regRights = readRights(user);
    imRequest = new IMRequest(new HashMap<String, String[]>());
    out = new IMJspWriter(new Writer() {
      private final StringBuilder m_line = new StringBuilder();

      public void write(char[] cbuf, int off, int len)
      {
        for (int i = off; i < off + len; i++) {
          if (cbuf[i] == '\n') flush();
          else m_line.append(cbuf[i]);
        }
      }

      public void flush()
      {
        if (m_line.length() > 0) Helper.DEBUG("IMSession " + regID, m_line.toString());
        m_line.setLength(0);
      }

      public void close()
      {
        flush();
      }
    });
  }

  /** The rights of the user in the Access table, "" if he has no row. */
  static String readRights(String user)
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, user);
      ResultSet rs = ps.executeQuery();
      String rights = rs.next() ? rs.getString(1) : null;
      return rights == null ? "" : rights;
    } catch (Exception ex) {
      Helper.ERRORLOG("IMSession", "rights of " + user + ": " + ex);
      return "";
    }
  }

  public String getRegID() { return regID; }

  public void setRegID(String user) { regID = user; }

  /** The user whose profile the pages use. */
  public String getProfileUser() { return regID; }

  /** True if the user has any of the rights letters. */
  public boolean hasRight(String letters)
  {
    if (regRights == null) return false;
    for (char c : letters.toCharArray()) {
      if (regRights.indexOf(c) >= 0) return true;
    }
    return false;
  }

  /** A registered viewer is a user without any rights: he may only view what his access filter lets through. */
  public boolean isRegisteredViewer()
  {
    return regRights == null || regRights.length() == 0;
  }
}
