package mellevex.taskd;

import java.util.HashSet;
import java.util.Set;

/**
 * An entry of the task daemon's subjob table: the subjob's name (the display name of its first task), its
 * relative priority (TaskObject.PRIORITY_UNDEFINED for none) and its tasks.
 */
class SubjobIDTableObject
{
  /**
   * This is the display name of the subjob's first task, fixed when the entry is made.
   */
  private final String m_subjobName;
  private final int m_relPriority;
  /**
   * The daemon changes this set directly; membership uses TaskObject's equals and hashCode.
   */
  final Set<TaskObject> m_tasks = new HashSet<TaskObject>();

  SubjobIDTableObject(String subjobName, int relPriority)
  {
    m_subjobName = subjobName;
    m_relPriority = relPriority;
  }

  public String getSubjobName() { return m_subjobName; }

  public int getRelPriority() { return m_relPriority; }
}
