package archive;

import mellevex.archive.Archive;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task script that puts an object of the repository into the archive (Archive.put):
 * <code>archive.ArchivePut -s "&lt;study&gt;" -o "&lt;file&gt;" [-H "&lt;device&gt;"]</code>; -H names the device that sent
 * the object, which then gets the storage commitment (a cases.CommitmentSender task). Exit code 0 when the object
 * was archived (or parked, or deliberately left, or is no longer in the repository), 1 for a failure that the task
 * daemon retries. The puts of a study (and its archive.ApplyChanges) run one after another. A missing
 * $ARCHIVE_VAR/archive.cfg is installed from CONF/archive.cfg, with the folder of its medium.
 */
public class ArchivePut extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s"), file = p.getProperty("o");
    if (study == null || file == null) {
      Helper.ERRORLOG("ArchivePut", "no study (-s) or object (-o)");
      return -1;
    }
    // Runs before every put. It returns at once when the configuration file already exists.
    installDefaultConfig();
    // The put's temporary copies are written under TMP, so the folder must exist before put
    // starts.
    new File(IMEnvBase.getEnv("TMP")).mkdirs(); // the put's compressed and hard-edited copies
    int ret = new Archive(ctx, study, file, p.getProperty("H")).put();
    // A negative result of put (parked, deliberately left, object gone) becomes 0 and ends the
    // task. A positive code is passed on and retried.
    return ret < 0 ? 0 : ret;
  }

  static void installDefaultConfig()
  {
    // An existing configuration is never overwritten, even if it differs from CONF/archive.cfg.
    if (new File(IMEnv.ARCHIVE_CONF).exists()) return;
    IMProperties cfg = new IMProperties();
    cfg.recRead(IMEnv.ENV_CONF + "/archive.cfg");
    cfg.recWrite(IMEnv.ARCHIVE_CONF);
    // The medium's folder is MountPoint under ARCHIVE_DIR. Without MountPoint it is ARCHIVE_DIR
    // itself.
    new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + cfg.getProperty("MountPoint", "")).mkdirs();
    Helper.INFOLOG("ArchivePut: " + IMEnv.ARCHIVE_CONF + " installed from " + IMEnv.ENV_CONF + "/archive.cfg");
  }

  /** The study's archive: one put or ApplyChanges of a study at a time. */
  protected List<String> getResources(Properties p)
  {
    List<String> resources = new ArrayList<String>();
    // The same name as in ApplyChanges, so puts and edits of one study never overlap.
    resources.add("archive_" + p.getProperty("s"));
    return resources;
  }
}
