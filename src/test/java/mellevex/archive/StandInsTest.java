package mellevex.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-ins that Archive and RegisterDicomFile run (stubs/utils/bin, stubs/sr), each on small objects. */
public class StandInsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final String BIN = IMEnvBase.getEnv("UTILS_HOME") + "/bin/";

  static String resource(String name)
  {
    return StandInsTest.class.getResource("/mellevex/dicom/" + name).getPath();
  }

  File copy(String name, File to) throws Exception
  {
    to.getParentFile().mkdirs();
    Files.copy(new File(resource(name)).toPath(), to.toPath());
    return to;
  }

  static int run(String... cmd)
  {
    RunCommandResult r = Helper.runCommandEx(cmd, null);
    return r.getExitCode();
  }

  static String value(String path, int group, int elem) throws Exception
  {
    DicomParser p = new DicomParser(path);
    assertTrue(path, p.parse());
    return p.getDataset().getElementValue(group, elem);
  }

  @Test
  public void compressionAndItsCheck() throws Exception
  {
    String image = resource("image64.dcm");
    String j2k = tmp.getRoot() + "/lossless";
    assertEquals(0, run(BIN + "convert", "+tl", image, j2k));
    assertEquals("1.2.840.10008.1.2.4.90", value(j2k, 0x0002, 0x0010));
    assertEquals(0, run(BIN + "objdiff", image, j2k));
    // a lossy copy keeps the object's identity and passes the check within its tolerance
    String lossy = tmp.getRoot() + "/lossy";
    assertEquals(0, run(BIN + "convert", "+ty", image, lossy));
    assertEquals("1.2.840.10008.1.2.4.91", value(lossy, 0x0002, 0x0010));
    assertEquals("1.2.3.4.210", value(lossy, 0x0008, 0x0018));
    assertEquals(0, run(BIN + "objdiff", image, lossy));
    // another patient name is other data
    File edited = copy("image64.dcm", new File(tmp.getRoot(), "edited"));
    assertEquals(0, run("dcmodify", "-nb", "-m", "(0010,0010)=Other^Name", edited.getPath()));
    assertEquals(1, run(BIN + "objdiff", image, edited.getPath()));
  }

  @Test
  public void theEditsOfAPbR() throws Exception
  {
    String pbr = resource("PbR.edit.dcm");
    File object = copy("image64.dcm", new File(tmp.getRoot(), "object"));
    File clone = new File(tmp.getRoot(), "clone");
    assertEquals(0, run(BIN + "applyChanges", "-p", pbr, "-o", object.getPath(), "-t", clone.getPath()));
    assertEquals("Edited^Name", value(clone.getPath(), 0x0010, 0x0010));
    assertEquals("Edited study", value(clone.getPath(), 0x0008, 0x1030));
    assertEquals("Doe^John", value(object.getPath(), 0x0010, 0x0010));
    // a folder: its objects, not its PbRs
    File dir = new File(tmp.getRoot(), "study");
    copy("image64.dcm", new File(dir, "1.2.3.4.210"));
    copy("image.dcm", new File(dir, "1.2.3.4.200"));
    copy("PbR.order.dcm", new File(dir, "PbR.1.2.3.4.300"));
    assertEquals(0, run(BIN + "applyChanges", "-p", pbr, "-d", dir.getPath()));
    assertEquals("Edited^Name", value(dir + "/1.2.3.4.210", 0x0010, 0x0010));
    assertEquals("Edited^Name", value(dir + "/1.2.3.4.200", 0x0010, 0x0010));
    assertTrue(Helper.filesAreIdentical(new File(resource("PbR.order.dcm")), new File(dir, "PbR.1.2.3.4.300")));
  }

  @Test
  public void aPbROfAnOldVersionIsUpgradedAndQueued() throws Exception
  {
    File repository = tmp.newFolder("repository");
    File pbr = copy("PbR.edit.dcm", new File(repository, IMEnvBase.getEnv("REPOSITORY_DATA_DICOM") + "/1.2.3.4/PbR.1.2.3.4.310"));
    File taskd = tmp.newFolder("taskd");
    String[] cmd = { IMEnvBase.getEnv("SR_HOME") + "/convertreport.sh", "-S", "1.2.3.4", "-d" };
    String[] env = { "REPOSITORY_HOME=" + repository, "TASKD_VAR=" + taskd };
    assertEquals(0, Helper.runCommandEx(cmd, env).getExitCode());
    assertEquals(IMEnvBase.getEnv("PBR_CURRENT_VERSION"), value(pbr.getPath(), 0xF215, 0x1010));
    File[] tasks = new File(taskd, "new").listFiles();
    assertEquals(1, tasks.length);
    assertTrue(tasks[0].getName().endsWith(".class"));
    assertTrue(Helper.readTextFile(tasks[0].getPath()).startsWith("cases.Dcreg -f \"PbR.1.2.3.4.310\" -s \"1.2.3.4\""));
  }
}
