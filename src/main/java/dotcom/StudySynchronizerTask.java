package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Task script that sends a study's rows to the parent server (StudySynchronizer.startTask queues it):
 * <code>dotcom.StudySynchronizerTask [-f] [-y] -s&lt;study&gt; [-n&lt;device&gt;]</code>; -f sends all the study's rows
 * (else its dirty objects), -y sends the study row even without dirty objects, -n another device than the parent.
 * A failure (the parent unreachable or refusing) is retried by the task daemon.
 */
public class StudySynchronizerTask extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s");
    if (study == null) {
      Helper.ERRORLOG("StudySynchronizerTask", "no study (-s)");
      return -1;
    }
    try {
      String target = p.getProperty("n");
      // Without -n the study goes to this server's parent.
      if (target == null) target = DotcomConfig.selfParent();
      if (target == null) {
        Helper.ERRORLOG("StudySynchronizerTask", "this server has no parent to send " + study + " to");
        // -1, as for a missing -s, rather than the retry code 1.
        return -1;
      }
      // Any exception here, such as an unreachable or refusing parent, returns 1 and is retried.
      StudySynchronizer.syncQuery(target, study, p.containsKey("f"), p.containsKey("y"), null);
      return 0;
    } catch (Exception ex) {
      Helper.ERRORLOG("StudySynchronizerTask", study + ": " + ex);
      return 1;
    }
  }

  protected String getDisplayName(Properties p)
  {
    return "Synchronize study " + p.getProperty("s") + " to the worklist server";
  }

  /** A queued sync of the study to the same device does the same; a forced one also the unforced one's work. */
  public TaskDuplicate getDuplicateID(String[] args)
  {
    Properties p = new Properties();
    // Arguments that cannot be read, or that lack -s, get the default duplicate handling.
    if (!parseArguments(args, p) || p.getProperty("s") == null) return super.getDuplicateID(args);
    // The key is study and device, with the parent as "". For example, -s S -f gives
    // "StudySynchronizer.S." with rank 1, and the same without -f gives rank 0.
    return new TaskDuplicate("StudySynchronizer." + p.getProperty("s") + "." + p.getProperty("n", ""), p.containsKey("f") ? 1 : 0);
  }

  public static void main(String[] args)
  {
    // The exit code is that of run.
    System.exit(new StudySynchronizerTask().run(args, 0, null, null));
  }
}
