package mellevex.util;

/** Settings of query/retrieve shared by the DICOM programs. */
public class ConfigQR
{
  /**
   * The device that objects come from when this server imports them by sending them to itself (a loopback import):
   * RegisterDicomFile counts them as imported, not acquired. No Target row has this id.
   */
  public static final String LOOPBACK_DEVICE = "@loopback";
}
