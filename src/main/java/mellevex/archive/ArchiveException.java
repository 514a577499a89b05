package mellevex.archive;

import mellevex.util.Helper;

/** A step of archiving an object that failed; logged when it is made, as Archive.put only returns its failure. */
public class ArchiveException extends Exception
{
  public ArchiveException(String msg)
  {
    super(msg);
    // Logged on construction, so each failure is in the log even though put only returns a code.
    Helper.ERRORLOG("ArchivePut", msg);
  }
}
