package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

/**
 * Task script that registers a DICOM object of the repository (RegisterDicomFile.startDcreg queues it when a
 * registration could not be done at once): <code>cases.Dcreg -f "&lt;file&gt;" -s "&lt;study&gt;" [-r] [-H "&lt;device&gt;"]
 * [-u "&lt;user&gt;"]</code>; -r registers again (reindex), -H names the device the object came from. A positive
 * code of the registration is a failure that the task daemon retries; code 0 and the refusals (negative codes: the
 * object or one of its UIDs is missing, its study UID is another study's) end the task, and the hold that startDcreg
 * took on the object file goes.
 */
public class Dcreg extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s"), file = p.getProperty("f");
    if (study == null || file == null) {
      Helper.ERRORLOG("Dcreg", "no study (-s) or file (-f)");
      return -1;
    }
    int code;
    // Declared outside the try so that cleanup runs even when registerDicomFile throws.
    RegisterDicomFile reg = null;
    try {
      reg = new RegisterDicomFile(ctx, study, file, p.getProperty("H"), p.getProperty("u"), p.containsKey("r"));
      code = reg.registerDicomFile();
    } catch (RegisterException ex) {
      // A RegisterException carries the registration code. Negative means refused; positive means
      // retry.
      code = ex.getErrorCode();
    } catch (Exception ex) {
      Helper.ERRORLOG("Dcreg", study + "/" + file + ": " + Helper.throwable2String(ex));
      // An unexpected exception counts as a retryable failure.
      code = 1;
    } finally {
      if (reg != null) reg.cleanup();
    }
    // A positive code returns before the hold is released, so the object stays held for the retry.
    if (code > 0) return code;
    if (code < 0) Helper.ERRORLOG("Dcreg", study + "/" + file + " refused (code " + code + ")");
    // Reached only for 0 and for refusals, so the hold from startDcreg is released once, when the
    // task ends for good.
    ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "dcreg");
    return 0;
  }
}
