package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The session of a user: who he is, his rights (the letters of his Access row; A = admin) and where the page
 * goes. A session made for a user by a background job (e.g. "system") writes its page to the log; the session of a
 * web request writes it to the response.
 */
public class IMSession
{
  public JspWriter out;
  public IMRequest imRequest;
  public String regID;
  public String regRights;
  public HttpServletRequest request;
  /** the id of the user's web session */
  public String _sid;
  /** this server as the browser reached it: http(s)://host[:port] */
  public String httpx_host;
  /** this server's host name as the browser reached it */
  public String http_server;
  public boolean bIsMSIE;

  /**
   * Session attribute holding the signed-in user's ID.
   */
  private static final String SIGNEDIN = "mellevex.user";

  /** A background session of the user, its page going to the log. */
  public IMSession(String user)
  {
    regID = user;
    // Unlike a web session, a background session keeps the Access rights without the forced
    // rights.
    regRights = readRights(user);
    imRequest = new IMRequest(new HashMap<String, String[]>(), user);
    out = new IMJspWriter(new Writer() {
      private final StringBuilder m_line = new StringBuilder();

      public void write(char[] cbuf, int off, int len)
      {
        // Text is gathered per line, and each newline logs the line so far. Empty lines are not
        // logged, and text after the last newline waits for flush or close.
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

  /**
   * The session of a web request: the signed-in user (null if nobody is), his rights from the Access table with the
   * installation's forced rights applied, the page going to the response.
   */
  public IMSession(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    regID = signIn(req);
    // Nobody signed in means no rights at all, which isRegisteredViewer counts as a viewer.
    regRights = regID == null ? "" : IMTypeur.applyForcedRights(readRights(regID));
    request = req;
    // Copies the parameter map, since the request's own map cannot be changed.
    imRequest = new IMRequest(new HashMap<String, String[]>(req.getParameterMap()), regID);
    _sid = req.getSession().getId();
    http_server = req.getServerName();
    boolean defaultPort = req.getServerPort() == ("https".equals(req.getScheme()) ? 443 : 80);
    httpx_host = req.getScheme() + "://" + http_server + (defaultPort ? "" : ":" + req.getServerPort());
    String agent = req.getHeader("User-Agent");
    // Trident/ also matches Internet Explorer 11, which no longer sends MSIE.
    bIsMSIE = agent != null && (agent.contains("MSIE") || agent.contains("Trident/"));
    // The charset has to be set before getWriter, or the writer would not encode UTF-8.
    resp.setContentType("text/html; charset=UTF-8");
    out = new IMJspWriter(resp.getWriter());
  }

  /**
   * A stand-in for the sign-in, which this program does not include: the user named by the request (header X-User,
   * or the parameter cUser while nobody is signed in) is signed in if the Access table has him, and stays signed in
   * for the web session. Once someone is signed in, cUser is left to the pages, where it names a list's owner
   * (/cases/listop.jsp, /cases/viewobjs.jsp).
   */
  private static String signIn(HttpServletRequest req)
  {
    String user = req.getHeader("X-User");
    // cUser counts only while nobody is signed in; X-User counts on every request.
    if (user == null && req.getSession().getAttribute(SIGNEDIN) == null) user = req.getParameter("cUser");
    if (user != null) {
      boolean known = false;
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
        ps.setString(1, user);
        known = ps.executeQuery().next();
      } catch (Exception ex) {
        Helper.ERRORLOG("IMSession", "sign-in of " + user + ": " + ex);
      }
      // An unknown user or a failed lookup clears the attribute, which signs out whoever was
      // signed in before.
      req.getSession().setAttribute(SIGNEDIN, known ? user : null);
    }
    return (String) req.getSession().getAttribute(SIGNEDIN);
  }

  /**
   * The users an admin may administer, as a condition on the Access table: an admin who belongs to a remote group
   * (URGROUPID) only the users of that group; "" for no limit.
   */
  public static String getQueryPartForLegalUsers(String adminUser)
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT URGROUPID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, adminUser);
      ResultSet rs = ps.executeQuery();
      String group = rs.next() ? rs.getString(1) : null;
      // A blank or NULL group means no limit. The group is escaped because it goes into SQL text,
      // not into a bound parameter.
      return group == null || group.trim().length() == 0 ? "" : "URGROUPID='" + Helper.sqlEncode(group) + "'";
    } catch (Exception ex) {
      Helper.ERRORLOG("IMSession", "legal users of " + adminUser + ": " + ex);
      return "";
    }
  }

  /** The rights of the user in the Access table, "" if he has no row. */
  static String readRights(String user)
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
      ps.setString(1, user);
      ResultSet rs = ps.executeQuery();
      String rights = rs.next() ? rs.getString(1) : null;
      // A NULL RIGHTS column counts the same as no row.
      return rights == null ? "" : rights;
    } catch (Exception ex) {
      Helper.ERRORLOG("IMSession", "rights of " + user + ": " + ex);
      return "";
    }
  }

  public String getRegID() { return regID; }

  /**
   * Changes only the ID; regRights stay those read for the previous user.
   */
  public void setRegID(String user) { regID = user; }

  /** The user whose profile the pages use. */
  public String getProfileUser() { return regID; }

  /** True if the user has any of the rights letters. */
  public boolean hasRight(String letters)
  {
    // Null rights match nothing, and an empty letters string never matches.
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
