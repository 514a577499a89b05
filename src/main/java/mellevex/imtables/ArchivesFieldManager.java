package mellevex.imtables;

/**
 * The field manager of the archive tables: the studies of this archive (Archive) or the results of a DICOM
 * query of another archive (QR), whose filters are query keys.
 */
public class ArchivesFieldManager extends IMBaseFieldManager
{
  public enum MODE { EP_ARCHIVES, QR_ARCHIVES }

  public enum ISSUER { LOCAL }

  public ArchivesFieldManager(MODE mode, ISSUER issuer)
  {
    // QR mode reads the QR table with query-key filters (Q_R); any other mode reads the Archive
    // table with independent filters.
    super(new String[] { mode == MODE.QR_ARCHIVES ? "QR" : "Archive" });
    setFilterMode(mode == MODE.QR_ARCHIVES ? Q_R : INDEPENDENT);
  }
}
