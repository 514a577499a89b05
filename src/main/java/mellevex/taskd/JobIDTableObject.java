package mellevex.taskd;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** An entry of the task daemon's job table: the job's info (1JNA, 1USE), its relative priority and its tasks. */
class JobIDTableObject
{
  private final Properties m_jobInfo;
  private final int m_relPriority;
  /**
   * The daemon changes this set directly; membership uses TaskObject's equals and hashCode.
   */
  final Set<TaskObject> m_tasks = new HashSet<TaskObject>();

  JobIDTableObject(Properties jobInfo, int relPriority)
  {
    m_jobInfo = jobInfo;
    m_relPriority = relPriority;
  }

  public Properties getJobInfo() { return m_jobInfo; }

  public int getRelPriority() { return m_relPriority; }
}
