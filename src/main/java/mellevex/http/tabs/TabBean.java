package mellevex.http.tabs;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The licensed features of this installation. Each feature (a bit: 512 report status, 8192 remote groups ...; or
 * the word "scheduler") is asked of the licence checker, $UTILS_HOME/checklicense &lt;feature&gt; (exit code 0 =
 * licensed), once per process.
 */
public class TabBean
{
  /**
   * Holds each feature's answer for the life of the process, so a licence granted or revoked later
   * is only seen after a restart.
   */
  private static final Map<String, Boolean> m_licenses = new ConcurrentHashMap<String, Boolean>();

  public static boolean hasLicense(int feature)
  {
    return hasLicense(String.valueOf(feature));
  }

  /** The scheduler (the server side of the calendar client) is licensed as the feature "scheduler". */
  public static boolean hasSchedulerLicense()
  {
    return hasLicense("scheduler");
  }

  private static boolean hasLicense(String feature)
  {
    // computeIfAbsent on a ConcurrentHashMap runs the checker at most once per feature, even when
    // threads ask at the same time.
    return m_licenses.computeIfAbsent(feature, f -> {
      RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("UTILS_HOME") + "/checklicense", f });
      Helper.DEBUG("TabBean", "licence " + f + ": " + r.getExitCode() + " " + r.getOutput() + r.getError());
      // Only exit code 0 means licensed; the output is only logged, never parsed.
      return r.getExitCode() == 0;
    });
  }
}
