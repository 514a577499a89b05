package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/**
 * Where the repositories keep a study: REPOSITORY_HOME/&lt;repository&gt;/&lt;study UID&gt;. DATA is the DICOM
 * objects' repository (env REPOSITORY_DATA_DICOM), PROCESSED the one of the output of processing them, CACHE the
 * one of the images made for the web pages.
 */
public class RepositoryHandler
{
  /**
   * Read from the environment once, when the class loads. If it is unset, DATA is null and
   * getLocation gives null for it.
   */
  public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DATA_DICOM");
  public static final String PROCESSED = "processed";
  public static final String CACHE = "cache";

  /** The study's folder in the repository, null if the study is not there. */
  public static String getLocation(String repository, String study)
  {
    if (repository == null || study == null) return null;
    File dir = getFolder(repository, study);
    // A plain file at that path counts as no study.
    return dir.isDirectory() ? dir.getPath() : null;
  }

  /** The folder the study has, or would have, in the repository. */
  public static File getFolder(String repository, String study)
  {
    // Nothing is checked or created; the folder may not exist.
    return new File(IMEnvBase.getEnv("REPOSITORY_HOME") + "/" + repository + "/" + study);
  }
}
