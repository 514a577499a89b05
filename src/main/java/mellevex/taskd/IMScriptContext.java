package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The job a task script runs in: its job and subjob ids (null for a job that is not queued yet, as when
 * a page or a command-line program starts the work) and the user and name shown for the job.
 * createChildTask queues a task of this job for the task daemon: a task file in TASKD_VAR/new.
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
    // A null job id makes the first createChildTask start a new job.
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

  /** Queues a task of this job. */
  public boolean createChildTask(String name, String command, String type)
  {
    return createChildTask(name, command, type, null);
  }

  /**
   * Queues a task of this job: writes its task file (TaskObject's file name and content) into TASKD_VAR/new.
   * A context without a job starts one, whose main subjob (0) the task is; a task of a job that exists is a
   * subjob of its own.
   * @param name the kind of task: its base priority is <code>priority.&lt;name&gt;</code> of CONF/taskd.conf (50 if none)
   * @param command the script's class name (or shell script) and its arguments, one line
   * @param type TaskObject.TYPE_JAVA ("class") or TaskObject.TYPE_SHELLSCRIPT ("sh")
   * @param title the job's name (1JNA) instead of the name of the context's JobInfo; may be null
   * @return false if the task could not be queued
   */
  public synchronized boolean createChildTask(String name, String command, String type, String title)
  {
    try {
      // The type is checked before anything is written.
      if (!TaskObject.TYPE_JAVA.equals(type) && !TaskObject.TYPE_SHELLSCRIPT.equals(type)) {
        Helper.ERRORLOG("IMScriptContext", "unknown task type " + type + " for: " + command);
        return false;
      }
      // The id is the time to the millisecond, then the process id and a counter.
      String taskID = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_"
          + ProcessHandle.current().pid() + "_" + Helper.getCounter();
      String subjobID = taskID;
      // The first task starts the job: its id is "J" plus the task id, in subjob 0. Later tasks of
      // this context join that job, each as a subjob of its own. The method is synchronized so two
      // threads cannot both start a job.
      if (m_jobID == null) {
        m_jobID = "J" + taskID;
        m_subjobID = TaskObject.SUBJOBID_ZERO;
        subjobID = TaskObject.SUBJOBID_ZERO;
      }
      // A priority that is not a number throws, which is caught below and returns false.
      int basePriority = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/taskd.conf", "priority." + name, "50").trim());
      // The first 14 characters are the time to the second (yyyyMMddHHmmss).
      TaskObject task = new TaskObject(null, basePriority, taskID.substring(0, 14), type, m_jobID, subjobID, 0, taskID, 0);
      String fileName = task.generateFileName();

      // The command must be a single line because it is the file's first line.
      StringBuilder content = new StringBuilder(command.trim().replaceAll("[\\r\\n]+", " ")).append("\n");
      String user = m_jobInfo == null ? null : m_jobInfo.m_user;
      String jobName = title != null && title.length() > 0 ? title : m_jobInfo == null ? null : m_jobInfo.m_jobName;
      // The second line is written only when there is a name or a user.
      if (jobName != null || user != null) {
        // "#", "=" and line breaks become blanks, because they separate the keys and lines, as in
        // "#1JNA=name#1USE=user".
        if (jobName != null) content.append("#1JNA=").append(jobName.replaceAll("[#=\\r\\n]", " "));
        if (user != null) content.append("#1USE=").append(user.replaceAll("[#=\\r\\n]", " "));
        content.append("\n");
      }
      // written under another name first: the daemon reads no half-written file
      String dir = IMEnvBase.getEnv("TASKD_VAR") + "/new";
      File tmp = new File(dir, "." + fileName);
      Helper.writeTextFile(tmp.getPath(), content.toString());
      // A failed write leaves no task under the real name, so the daemon never sees it.
      if (!tmp.isFile() || !Helper.renameTo(tmp, new File(dir, fileName))) {
        Helper.ERRORLOG("IMScriptContext", "cannot write task file " + dir + "/" + fileName);
        return false;
      }
      Helper.DEBUG("IMScriptContext", "queued " + name + " task " + fileName + ": " + command);
      return true;
    } catch (Exception ex) {
      Helper.ERRORLOG("IMScriptContext", "cannot queue " + name + " task " + command + ": " + Helper.throwable2String(ex));
      return false;
    }
  }
}
