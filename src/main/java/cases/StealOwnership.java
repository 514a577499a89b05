package cases;

import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Task script that makes this server (a master) the owner of a study that came from another server of the
 * enterprise (RegisterDicomFile queues it): <code>cases.StealOwnership -s "&lt;study&gt;"</code> sets StudyOwner=yes in
 * the study's state and removes the study's .info/stealownership, the mark that the task is under way.
 */
public class StealOwnership extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s");
    if (study == null) {
      Helper.ERRORLOG("StealOwnership", "no study (-s)");
      return -1;
    }
    try {
      StoreState state = new StoreState(study);
      state.setMode(StoreState.MODE_UPDATE);
      Vector<String> args = new Vector<String>();
      args.add("--studyowner");
      args.add("yes");
      // The arguments are given as on the command line: --studyowner yes.
      state.modify(args);
    } catch (Exception ex) {
      Helper.ERRORLOG("StealOwnership", study + ": " + ex);
      return 1;
    }
    // The mark is removed only after the state was changed. On failure it stays while the task is
    // retried. A failed delete is not reported.
    new File(StudyToolbox.getStudyDir(study) + "/.info/stealownership").delete();
    Helper.DEBUG("StealOwnership", "this server owns " + study + " now");
    return 0;
  }
}
