package mellevex.taskd;

/**
 * The job a task script runs in: its job and subjob ids (null for a job that is not queued yet, as when
 * a page or a command-line program starts the work) and the user and name shown for the job.
 */
public class IMScriptContext
{
  /** The user who started a job and the job's name: the task-file keys 1USE and 1JNA. */
  public static class JobInfo
  {
    String m_user;
    String m_jobName;

    public JobInfo(String user, String jobName)
    {
      m_user = user;
      m_jobName = jobName;
    }
  }

  String m_jobID;
  String m_subjobID;
  JobInfo m_jobInfo;

  /** A new job, with no user and no name. */
  public IMScriptContext()
  {
    this(null, null);
  }

  /** A new job with the given user and name. */
  public IMScriptContext(JobInfo info)
  {
    this(null, null);
    m_jobInfo = info;
  }

  /** The job of a task that the task daemon runs; a null job id means a new job. */
  IMScriptContext(String jobID, String subjobID)
  {
    m_jobID = jobID;
    m_subjobID = subjobID;
  }
}
