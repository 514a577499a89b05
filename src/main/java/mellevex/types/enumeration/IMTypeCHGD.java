package mellevex.types.enumeration;

/**
 * Whether a study's objects changed since its PbR's author saw them (Dcstudy.CHANGED): the stored value is the
 * state of FingerPrint.ChangedFlag, CHANGEDSTATES[flag.getIntValue()].
 */
public class IMTypeCHGD extends IMTypeEnum
{
  /** unknown: no fingerprint was stored; unchanged; added: objects came; removed: objects went; modified: both, or an object changed. */
  public static final String[] CHANGEDSTATES = { "unknown", "unchanged", "added", "removed", "modified" };

  public String[] enumValues()
  {
    // A copy, so callers cannot reorder CHANGEDSTATES, whose index is the stored flag value.
    return CHANGEDSTATES.clone();
  }
}
