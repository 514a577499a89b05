package archive;

import mellevex.archive.Archive;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task script that writes the hard edits of a study's PbR into its archived objects (Archive.put queues it when
 * an archived PbR's edits changed): <code>archive.ApplyChanges -s "&lt;study&gt;" -d "&lt;folder&gt;" -p "&lt;PbR&gt;"</code>
 * (Archive.applyChangesToDirectory). A failure is retried by the task daemon.
 */
public class ApplyChanges extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    // Only -d and -p are checked. Without -s the resource name becomes "archive_null", which still
    // serializes such tasks among themselves.
    String dir = p.getProperty("d"), pbr = p.getProperty("p");
    if (dir == null || pbr == null) {
      Helper.ERRORLOG("ApplyChanges", "no folder (-d) or PbR (-p)");
      return -1;
    }
    // 0 ends the task. 1 is a failure that the task daemon retries.
    if (Archive.applyChangesToDirectory(dir, pbr)) return 0;
    Helper.ERRORLOG("ApplyChanges", "the edits of " + pbr + " could not be applied to " + dir);
    return 1;
  }

  /** The study's archive, as archive.ArchivePut locks it. */
  protected List<String> getResources(Properties p)
  {
    List<String> resources = new ArrayList<String>();
    // This is the same resource name that ArchivePut locks, so the edits are never applied while a
    // put of the study runs.
    resources.add("archive_" + p.getProperty("s"));
    return resources;
  }
}
