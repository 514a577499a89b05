package mellevex.http.tabs;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The licensed features of this installation. Each feature (a bit: 512 report status, 8192 remote groups ...)
 * is asked of the licence checker, $UTILS_HOME/checklicense &lt;feature&gt; (exit code 0 = licensed), once per
 * process.
 */
public class TabBean
{
  private static final Map<Integer, Boolean> m_licenses = new ConcurrentHashMap<Integer, Boolean>();

  public static boolean hasLicense(int feature)
  {
    return m_licenses.computeIfAbsent(feature, f -> {
      RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("UTILS_HOME") + "/checklicense", String.valueOf(f) });
      Helper.DEBUG("TabBean", "licence " + f + ": " + r.getExitCode() + " " + r.getOutput() + r.getError());
      return r.getExitCode() == 0;
    });
  }
}
