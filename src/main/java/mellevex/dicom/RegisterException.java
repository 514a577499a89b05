package mellevex.dicom;

import mellevex.util.Syslog;

/**
 * A registration of a DICOM object (RegisterDicomFile) that failed or stopped, with its code. Code 0 stops without
 * an error (the object is obsolete, or a conversion took it over): startDcreg then drops it; any other code makes
 * startDcreg queue the registration again as a DCREG task. Negative codes: the object or a required UID is missing
 * (-1 folder or file, -4 SOP Instance/Class UID, -5 Study UID, -6 Study UID of another study); positive ones: 1 the
 * object cannot be read, 6 it is locked by another registration, 8-17 database steps, 40 a bad data set, 101-103
 * the steps after the database.
 */
public class RegisterException extends Exception
{
  private final int m_code;

  public RegisterException(int code)
  {
    // Nothing is logged here; the constructor with a logger logs.
    super("registration stopped with code " + code);
    m_code = code;
  }

  /** Logs the message to the logger: an error, or for code 0 (a deliberate stop) a notice. */
  public RegisterException(int code, Syslog logger, String msg)
  {
    super(msg);
    m_code = code;
    // Level 6, a notice, for a deliberate stop and 3, an error, otherwise. Without a logger
    // nothing is logged.
    if (logger != null) logger.syslog(code == 0 ? 6 : 3, msg + " [code " + code + "]");
  }

  public int getErrorCode()
  {
    return m_code;
  }
}
