package mellevex.archive;

import java.io.File;

import mellevex.util.ObsolescenceInfo;
import mellevex.util.RepositoryHandler;

/**
 * The obsolescence of an archived study (its folder in the archive or in NoArchive, named by the study UID): the
 * record kept in that folder's .info, with the study's record in the DICOM repository, where invalidations are
 * written. An obsolete study is archived with ARCHST -100.
 */
public class ObsInfo extends ObsolescenceInfo
{
  public ObsInfo(String archiveStudyDir)
  {
    super(archiveStudyDir);
    // The archive folder's name is used as the study UID to find the study's record in the
    // repository.
    read(RepositoryHandler.getLocation(RepositoryHandler.DATA, new File(archiveStudyDir).getName()));
  }
}
