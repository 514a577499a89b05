package mellevex.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Obsolete objects and studies, by the record in the DICOM repository and in the archive's study folder. */
public class ObsInfoTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A fresh study name per run, so that runs do not meet each other's records.
   */
  final String m_study = "rgobs." + System.nanoTime();
  final File m_repoDir = new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + RepositoryHandler.DATA + "/" + m_study);

  @After
  public void tearDown()
  {
    // Innermost first, since a directory is deleted only once it is empty.
    new File(m_repoDir, ".info/obsinfo.rec").delete();
    new File(m_repoDir, ".info").delete();
    m_repoDir.delete();
  }

  @Test
  public void obsoleteObjectsAndStudies() throws Exception
  {
    String image = ObsInfoTest.class.getResource("/mellevex/dicom/image64.dcm").getPath();
    File archived = new File(tmp.getRoot(), m_study);
    // With no record anywhere, nothing is obsolete.
    assertFalse(new ObsInfo(archived.getPath()).isFileObsolete("1.2.3.4.210", image));

    // StudyRemover's record of an invalidated object: by its file name, or by the object's own SOP Instance UID
    Helper.writeTextFile(m_repoDir + ObsolescenceInfo.RECORD, "1.2.3.4.210=2024-01-05 10\\:00\\:00 admin\n");
    ObsInfo info = new ObsInfo(archived.getPath());
    assertTrue(info.isFileObsolete("1.2.3.4.210"));
    assertFalse(info.isFileObsolete("1.2.3.4.211"));
    // The file name is not in the record, but the object's own SOP Instance UID is.
    assertTrue(info.isFileObsolete("copy", image));
    // A recorded object does not make its study obsolete.
    assertFalse(info.isStudyObsolete());
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(m_study, image));

    // the whole study, recorded in the archive's study folder
    Helper.writeTextFile(archived + ObsolescenceInfo.RECORD, "Study=2024-01-05 admin\n");
    // A new ObsInfo reads the record that was just written into the archive's study folder.
    info = new ObsInfo(archived.getPath());
    assertTrue(info.isStudyObsolete());
    // Once the study is obsolete, so is every object in it, listed or not.
    assertTrue(info.isFileObsolete("1.2.3.4.211"));
  }
}
