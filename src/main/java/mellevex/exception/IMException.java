package mellevex.exception;

/** The program's own checked exception. */
public class IMException extends Exception
{
  /**
   * Without a message, getMessage gives null.
   */
  public IMException() {}

  public IMException(String msg) { super(msg); }
}
