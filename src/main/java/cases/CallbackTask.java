package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task script of a callback (queued by SchedulerInterface.logIntoTable for a logged action that parties registered
 * for): <code>cases.CallbackTask -c &lt;callback name&gt;</code> calls (HTTP GET) every URL of the callback in the
 * CallbackURL table. It fails (and is retried) when the callback has no URL or a call is not answered with 2xx.
 */
public class CallbackTask extends IMScript
{
  protected String getDisplayName(Properties p)
  {
    return "Callback " + p.getProperty("c");
  }

  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String name = p.getProperty("c");
    if (name == null) {
      Helper.ERRORLOG("CallbackTask", "no callback name (-c)");
      return -1;
    }
    List<String> urls = new ArrayList<String>();
    // The table name comes from the environment. Only the callback name is bound as a parameter.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT URL FROM " + IMEnvBase.getEnv("CALLBACKURLTBL") + " WHERE CBNAME=?")) {
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) urls.add(rs.getString(1));
    } catch (Exception ex) {
      Helper.ERRORLOG("CallbackTask", name + ": " + ex);
      return 1;
    }
    // A callback without URLs fails, so the task is retried until a URL is registered.
    if (urls.isEmpty()) Helper.ERRORLOG("CallbackTask", "callback " + name + " has no URL");
    int result = urls.isEmpty() ? 1 : 0;
    for (String url : urls) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s to read, so one silent URL cannot hold the task indefinitely.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // getResponseCode sends the request (GET, the default) and waits for the answer.
        int code = c.getResponseCode();
        Helper.DEBUG("CallbackTask", name + ": " + url + " answered " + code);
        // Any non-2xx code, such as 302 or 404, fails the task, but the remaining URLs are still
        // called. A retry calls every URL again, including those that already answered 2xx.
        if (code / 100 != 2) result = 1;
        c.disconnect();
      } catch (Exception ex) {
        Helper.ERRORLOG("CallbackTask", name + ": " + url + ": " + ex);
        result = 1;
      }
    }
    return result;
  }
}
