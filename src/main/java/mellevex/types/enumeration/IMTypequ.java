package mellevex.types.enumeration;

/** A queue of the task daemon (field 1QUE): its tasks wait, run, or wait for their next try. */
public class IMTypequ extends IMTypeEnum
{
  public static final String SCHEDULED = "scheduled";
  public static final String RUNNING = "running";
  public static final String RETRY = "retry";

  public String[] enumValues()
  {
    // A fresh array on each call, so callers may change it.
    return new String[] { SCHEDULED, RUNNING, RETRY };
  }
}
