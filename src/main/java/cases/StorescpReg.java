package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

/**
 * Task script that registers an object the DICOM receiver stored (StudyToolbox.startStorescpRegTask queues it):
 * <code>cases.StorescpReg [-r] -f "&lt;file&gt;" -s "&lt;study&gt;" [-i "&lt;device&gt;"]</code>; -i names the device (or
 * import) the object came from, -r registers it again. It registers through RegisterDicomFile.startDcreg (which
 * queues a cases.Dcreg task when that fails), then lets go of the holds that startStorescpRegTask took.
 */
public class StorescpReg extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s"), file = p.getProperty("f");
    if (study == null || file == null) {
      Helper.ERRORLOG("StorescpReg", "no study (-s) or file (-f)");
      return -1;
    }
    // The result is not checked. startDcreg queues a cases.Dcreg task itself when it fails, so
    // this task always ends with 0.
    RegisterDicomFile.startDcreg(ctx, study, file, null, p.containsKey("r"), p.getProperty("i"), true, null);
    // The holds are released whether or not the registration succeeded.
    ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "storescp_reg");
    ReferenceCounter.removeReference("STUDYDIR", study, "storescp_reg");
    // The STORESCPREG hold is released only for a first registration, not for -r.
    if (!p.containsKey("r")) ReferenceCounter.removeReference("STORESCPREG", study + "_" + file, "stored");
    return 0;
  }
}
