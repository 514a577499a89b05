package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The task daemon. Task files (TaskObject's format) come into TASKD_VAR/new; the daemon reads each into a
 * TaskObject, asks its script for resources, display name and duplicate id, enters it in the job table and
 * puts it into the scheduled tree of its resource set (TASKD_VAR/scheduled). It runs the first tasks of the
 * trees, by priority, whose resources no running task holds (TASKD_VAR/running): class tasks in this process
 * through IMScript.run, sh tasks through $TASKD_HOME/runshellcmd.sh. A task that succeeds is deleted with the
 * duplicates it absorbed; one that fails waits in TASKD_VAR/retry until its retry time, and after its last try
 * goes to TASKD_VAR/failed, where refused task files (bad name, unknown script class) go too.
 * <p>
 * <code>Taskd</code> runs the daemon; <code>Taskd -list [key=value ...]</code> asks the running daemon for the
 * queue listing through a request file in TASKD_VAR/requests (keys: fields, level, queues, and the filters).
 * Settings are in CONF/taskd.conf.
 */
public class Taskd
{
  static final String TAG = "NewTaskd";
  static final String VARDIR = IMEnvBase.getEnv("TASKD_VAR");
  static final String NEWDIR = VARDIR + "/new";
  static final String SCHEDULEDDIR = VARDIR + "/scheduled";
  static final String RETRYDIR = VARDIR + "/retry";
  static final String RUNNINGDIR = VARDIR + "/running";
  static final String FAILEDDIR = VARDIR + "/failed";
  static final String REQUESTDIR = VARDIR + "/requests";
  static final String CONF = IMEnv.ENV_CONF + "/taskd.conf";
  static final String DEFAULTFIELDS = "1QUE,1JID,1SID,1TID,1PRI,1DAT,1RTI,1RET,1TRT,1JNA,1USE,1SNA,1RES,1TYP,1COM";
  private static final Set<String> AGGREGATED = new HashSet<String>(Arrays.asList(
      "1QUE", "1TNO", "1JID", "1SID", "1SNO", "1JNA", "1USE", "1SNA", "1PRI", "1RES", "1TRT", "1SCN"));

  /**
   * A TreeSet with this comparator keeps only one of two tasks it ranks equal, so
   * compareByPriority must tell distinct tasks apart.
   */
  static final Comparator<TaskObject> BYPRIORITY = (a, b) -> a.compareByPriority(b);

  /** duplicate id -&gt; the tasks with that id */
  static final Map<String, Set<TaskObject>> m_duplicateMap = new HashMap<String, Set<TaskObject>>();
  /** tasks waiting for their next try, by retry time */
  static final Collection<TaskObject> m_retryTree = new TreeSet<TaskObject>((a, b) -> a.compareByDate(b));
  /** scheduled tree name (the task's resources joined by "_") -&gt; its waiting tasks, by priority */
  static final Map<String, TreeSet<TaskObject>> m_scheduledTrees = new TreeMap<String, TreeSet<TaskObject>>();
  static final Map<String, JobIDTableObject> m_jobTable = new HashMap<String, JobIDTableObject>();
  /**
   * Keyed by createfullID, so equal subjob ids of different jobs stay apart.
   */
  static final Map<String, SubjobIDTableObject> m_subjobTable = new HashMap<String, SubjobIDTableObject>();
  static final List<TaskObject> m_running = new ArrayList<TaskObject>();
  /**
   * startTasks never starts a task that shares one of these, so finish can remove a task's
   * resources without touching another running task's.
   */
  static final Set<String> m_busyResources = new HashSet<String>();
  /** tasks whose run ended, with their exit codes; filled by the runners' threads */
  static final List<Object[]> m_finished = Collections.synchronizedList(new ArrayList<Object[]>());

  /**
   * A setting that is not a whole number makes class initialisation fail, so neither the daemon
   * nor -list starts.
   */
  static int m_retrySeconds = Integer.parseInt(IMEnv.getConfigProperty(CONF, "retry.seconds", "60").trim());
  static int m_maxRetries = Integer.parseInt(IMEnv.getConfigProperty(CONF, "retry.max", "10").trim());
  static int m_pollMillis = Integer.parseInt(IMEnv.getConfigProperty(CONF, "poll.millis", "1000").trim());

  public static void main(String[] args) throws Exception
  {
    // The client returns before the folders and the lock, so it works beside a daemon that holds
    // the lock.
    if (args.length > 0 && "-list".equals(args[0])) {
      System.exit(list(Arrays.copyOfRange(args, 1, args.length)));
    }
    for (String dir : new String[] { NEWDIR, SCHEDULEDDIR, RETRYDIR, RUNNINGDIR, FAILEDDIR, REQUESTDIR }) {
      new File(dir).mkdirs();
    }
    // tryLock gives null while another process holds the lock, so only one daemon works on a
    // TASKD_VAR.
    FileLock lock = FileChannel.open(new File(VARDIR, "taskd.lock").toPath(), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE).tryLock();
    if (lock == null) {
      System.err.println("Taskd: another task daemon runs on " + VARDIR);
      System.exit(1);
    }
    Helper.INFOLOG("[" + TAG + "] started on " + VARDIR);
    System.out.println("Taskd: running the tasks of " + VARDIR + "; log: " + IMEnvBase.getEnv("LOG_HOME") + "/imagemedical.log");
    // tasks of an earlier run: the interrupted ones run again
    loadDir(RUNNINGDIR);
    loadDir(SCHEDULEDDIR);
    loadDir(RETRYDIR);
    // A throw in one turn is only logged; the next turn follows after the poll pause.
    while (true) {
      try {
        runOnce();
      } catch (Throwable t) {
        Helper.ERRORLOG(TAG, Helper.throwable2String(t));
      }
      Thread.sleep(m_pollMillis);
    }
  }

  /** One turn of the daemon: ended runs, new task files, due retries, runs to start, listing requests. */
  static void runOnce()
  {
    // Ended runs come first, so startTasks can use the resources they free in this same turn.
    while (!m_finished.isEmpty()) {
      Object[] f = m_finished.remove(0);
      finish((TaskObject) f[0], ((Integer) f[1]).intValue());
    }
    loadDir(NEWDIR);
    // m_retryTree is ordered by retry time, so the scan stops at the first task not yet due.
    Iterator<TaskObject> it = m_retryTree.iterator();
    while (it.hasNext()) {
      TaskObject task = it.next();
      if (!task.retryTimeOver()) break;
      it.remove();
      schedule(task, RETRYDIR);
    }
    startTasks();
    answerRequests();
  }

  // ---------------------------------------------------------------- reading task files

  /** Reads the task files of a queue folder and queues them: those of the retry folder for their retry time. */
  static void loadDir(String dir)
  {
    String[] names = new File(dir).list();
    if (names == null) return;
    // Sorted names give a load order that does not depend on the file system.
    Arrays.sort(names);
    for (String name : names) {
      if (name.startsWith(".")) continue; // being written
      TaskObject task = acceptTask(dir, name);
      if (task == null) continue;
      // Retry tasks keep their file in the retry folder until due; the others move to the
      // scheduled folder.
      if (RETRYDIR.equals(dir)) m_retryTree.add(task);
      else schedule(task, dir);
    }
  }

  /**
   * The task of a task file <code>&lt;basePriority&gt;.&lt;dateTime&gt;[_&lt;retry&gt;].&lt;jobID&gt;.S&lt;subjobID&gt;.T&lt;taskID&gt;.R&lt;relPriority&gt;.&lt;type&gt;</code>;
   * null if the name is not of that form.
   */
  static TaskObject createTaskObject(String fileName)
  {
    // The -1 limit keeps trailing empty parts, so a name ending in '.' gets an empty type and
    // fails. Example: 5.<14 digits>_2.J17.S3.T9.R4.<type> is base priority 5, retry 2, job J17,
    // subjob 3, task 9, relative priority 4.
    String[] p = fileName.split("\\.", -1);
    // S and T need a character after the letter; an R with nothing after it fails as a number
    // below.
    if (p.length != 7 || p[2].length() == 0 || !p[3].startsWith("S") || p[3].length() < 2 || !p[4].startsWith("T")
        || p[4].length() < 2 || !p[5].startsWith("R")
        || !(TaskObject.TYPE_JAVA.equals(p[6]) || TaskObject.TYPE_SHELLSCRIPT.equals(p[6]))) {
      return null;
    }
    String dateTime = p[1];
    int retry = 0;
    try {
      // A '_' in the date part starts the retry count; a '_' without digits after it throws and
      // gives null.
      int us = dateTime.indexOf('_');
      if (us >= 0) {
        retry = Integer.parseInt(dateTime.substring(us + 1));
        dateTime = dateTime.substring(0, us);
      }
      // Exactly 14 digits are needed; a negative count such as '_-1' parses but is refused here.
      if (!dateTime.matches("[0-9]{14}") || retry < 0) return null;
      // The arguments take the S part, then the R number, then the T part; a base priority that is
      // no number also gives null.
      return new TaskObject(fileName, Integer.parseInt(p[0]), dateTime, p[6], p[2], p[3].substring(1),
          Integer.parseInt(p[5].substring(1)), p[4].substring(1), retry);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Builds the task of the file dir/name: its command and job info, its script's resources, display name and
   * duplicate id; enters it in the job table and the duplicate map. A file that gives no task is refused.
   */
  static TaskObject acceptTask(String dir, String name)
  {
    TaskObject task = createTaskObject(name);
    if (task == null) {
      refuse(dir, name, "bad task file name");
      return null;
    }
    try {
      task.generateDataFromFile(dir);
      task.generateScriptNameAndArgumentsFromCommand();
      // The script class is checked before generateTaskSpecificData, so a TYPE_JAVA task with an
      // unknown class is refused before that step.
      if (TaskObject.TYPE_JAVA.equals(task.getType()) && getScript(task.getScriptClassName()) == null) {
        refuse(dir, name, "unknown script class " + task.getScriptClassName());
        return null;
      }
      task.generateTaskSpecificData();
      // An empty list instead of null, so the resource loops and the disjoint test in startTasks
      // never meet null.
      if (task.getOrigResourceNames() == null) task.setOrigResourceNames(new ArrayList<String>());
      for (String resource : task.getOrigResourceNames()) {
        task.addToResources(resource);
        task.addToLongResources(resource);
      }
      task.createScheduledTreeName();
      // The job and subjob entries must exist before updatePriority copies their info and
      // priorities into the task.
      addToJobTable(task);
      updatePriority(task);
      task.createDuplicateIDAndPutIntoMap();
      Helper.DEBUG(TAG, "accepted " + dir + "/" + name + ": " + task.getCommand() + " resources " + task.getResourceNames());
      return task;
    } catch (Throwable t) {
      // Both removals do nothing for a table the task never reached, so this undoes an accept that
      // failed at any step.
      deleteFromJobTable(task);
      removeFromDuplicateMap(task);
      refuse(dir, name, Helper.throwable2String(t));
      return null;
    }
  }

  /** Logs why a task file is not run and moves it to the failed folder. */
  static void refuse(String dir, String name, String reason)
  {
    Helper.ERRORLOG(TAG, "refused task file " + dir + "/" + name + ": " + reason);
    // A string literal is interned, so every block in this JVM that locks on "synch" shares this
    // lock.
    synchronized ("synch") {
      try {
        new File(FAILEDDIR).mkdirs();
        // If it cannot be moved the file is deleted rather than left where the next turn would
        // read it again.
        if (!Helper.renameTo(new File(dir, name), new File(FAILEDDIR, name))) new File(dir, name).delete();
      } catch (Exception ex) {
        Helper.ERRORLOG(TAG, "cannot move " + dir + "/" + name + ": " + ex);
        new File(dir, name).delete();
      }
    }
  }

  /** A new instance of the task script class, null if there is no such IMScript class. */
  static IMScript getScript(String className)
  {
    try {
      // With initialize false the lookup runs no static code; creating the instance does. Each
      // call gives a new instance, so each run has its own.
      Class<?> c = Class.forName(className, false, Taskd.class.getClassLoader());
      // isAbstract is also true for interfaces; only a concrete IMScript with a no-argument
      // constructor yields a script, any failure gives null.
      if (IMScript.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
        return (IMScript) c.getDeclaredConstructor().newInstance();
      }
      Helper.ERRORLOG(TAG, className + " is not a task script");
    } catch (Throwable t) {
      Helper.ERRORLOG(TAG, "no task script " + className + ": " + t);
    }
    return null;
  }

  // ---------------------------------------------------------------- job table, trees, duplicates

  static void addToJobTable(TaskObject task)
  {
    // The first task of a job sets its info and relative priority; later tasks only fill keys the
    // job lacks.
    JobIDTableObject job = m_jobTable.get(task.getJobID());
    if (job == null) {
      job = new JobIDTableObject(task.getJobInfo(), task.getRelPriority());
      m_jobTable.put(task.getJobID(), job);
    }
    else {
      for (String key : task.getJobInfo().stringPropertyNames()) {
        if (job.getJobInfo().getProperty(key) == null) job.getJobInfo().setProperty(key, task.getJobInfoProp(key));
      }
    }
    job.m_tasks.add(task);
    String fullID = createfullID(task.getJobID(), task.getSubjobID());
    SubjobIDTableObject subjob = m_subjobTable.get(fullID);
    if (subjob == null) {
      subjob = new SubjobIDTableObject(task.getSubjobName(), task.getRelPriority());
      m_subjobTable.put(fullID, subjob);
    }
    subjob.m_tasks.add(task);
  }

  /** Removes the task from its job and subjob; a job or subjob without tasks leaves the table. */
  static void deleteFromJobTable(TaskObject task)
  {
    JobIDTableObject job = m_jobTable.get(task.getJobID());
    // An entry is dropped only when this task was in it and was its last.
    if (job != null && job.m_tasks.remove(task) && job.m_tasks.isEmpty()) m_jobTable.remove(task.getJobID());
    String fullID = createfullID(task.getJobID(), task.getSubjobID());
    SubjobIDTableObject subjob = m_subjobTable.get(fullID);
    if (subjob != null && subjob.m_tasks.remove(task) && subjob.m_tasks.isEmpty()) m_subjobTable.remove(fullID);
  }

  /** Gives the task its job's info and priority and its subjob's name and priority. */
  static void updatePriority(TaskObject task)
  {
    JobIDTableObject job = m_jobTable.get(task.getJobID());
    if (job != null) task.copyFromJobObj(job);
    SubjobIDTableObject subjob = m_subjobTable.get(createfullID(task.getJobID(), task.getSubjobID()));
    if (subjob != null) task.copyFromSubjobObj(subjob);
  }

  static String createfullID(String jobID, String subjobID)
  {
    // Ids come from single parts of the file name and hold no '.', so job J17 and subjob 3 give
    // J17.3 without clashes.
    return jobID + "." + subjobID;
  }

  static void putIntoScheduledTree(TaskObject task)
  {
    TreeSet<TaskObject> tree = m_scheduledTrees.get(task.getScheduledTreeName());
    if (tree == null) {
      tree = new TreeSet<TaskObject>(BYPRIORITY);
      m_scheduledTrees.put(task.getScheduledTreeName(), tree);
    }
    tree.add(task);
  }

  /** @return true if the task was waiting in its scheduled tree */
  static boolean deleteFromScheduled(TaskObject task)
  {
    TreeSet<TaskObject> tree = m_scheduledTrees.get(task.getScheduledTreeName());
    // TreeSet.remove finds the task by BYPRIORITY, so its priority must be the one it had when put
    // in.
    if (tree == null || !tree.remove(task)) return false;
    if (tree.isEmpty()) m_scheduledTrees.remove(task.getScheduledTreeName());
    return true;
  }

  static void putIntoDuplicateMap(TaskObject task)
  {
    TaskDuplicate dup = task.getDuplicate();
    // A null or empty id means no duplicates.
    if (dup == null || dup.getDuplicateID() == null || dup.getDuplicateID().length() == 0) return;
    synchronized (m_duplicateMap) {
      Set<TaskObject> tasks = m_duplicateMap.get(dup.getDuplicateID());
      if (tasks == null) {
        tasks = new HashSet<TaskObject>();
        m_duplicateMap.put(dup.getDuplicateID(), tasks);
      }
      tasks.add(task);
    }
  }

  static void removeFromDuplicateMap(TaskObject task)
  {
    TaskDuplicate dup = task.getDuplicate();
    if (dup == null || dup.getDuplicateID() == null) return;
    synchronized (m_duplicateMap) {
      Set<TaskObject> tasks = m_duplicateMap.get(dup.getDuplicateID());
      if (tasks != null && tasks.remove(task) && tasks.isEmpty()) m_duplicateMap.remove(dup.getDuplicateID());
    }
  }

  /** Moves the task file into the scheduled folder and the task into its tree. */
  static void schedule(TaskObject task, String fromDir)
  {
    try {
      // A task from the scheduled folder is not moved; after a failed move the task leaves the
      // tables and enters no tree.
      if (!SCHEDULEDDIR.equals(fromDir) && !task.moveFile(fromDir, SCHEDULEDDIR)) {
        forget(task);
        return;
      }
      putIntoScheduledTree(task);
    } catch (Exception ex) {
      Helper.ERRORLOG(TAG, "cannot schedule " + task.getActFileName() + ": " + ex);
      forget(task);
    }
  }

  /** The daemon drops the task: no more in the job table nor the duplicate map. */
  static void forget(TaskObject task)
  {
    deleteFromJobTable(task);
    removeFromDuplicateMap(task);
  }

  // ---------------------------------------------------------------- running

  /**
   * Starts the waiting tasks whose resources are free: the heads of the scheduled trees (all tasks of the tree
   * of tasks without resources), by priority; a head that cannot start keeps its resources from the heads after it.
   */
  static void startTasks()
  {
    List<TaskObject> heads = new ArrayList<TaskObject>();
    for (TreeSet<TaskObject> tree : m_scheduledTrees.values()) {
      // Each tree gives its tasks in priority order up to and including the first that has
      // resources.
      for (TaskObject task : tree) {
        heads.add(task);
        if (!task.getResourceNames().isEmpty()) break;
      }
    }
    heads.sort(BYPRIORITY);
    // Resources of running tasks count as taken from the start.
    Set<String> claimed = new HashSet<String>(m_busyResources);
    for (TaskObject task : heads) {
      if (Collections.disjoint(claimed, task.getResourceNames())) start(task);
      // A head claims its resources even if it did not start, so lower heads cannot overtake it.
      // Example: a running task holds A; a head needing A and B waits, and a lower head needing
      // only B waits too.
      claimed.addAll(task.getResourceNames());
    }
  }

  static void start(TaskObject task)
  {
    // The task leaves its tree first, so no later turn starts it again even if the move fails.
    deleteFromScheduled(task);
    task.collectAndRemoveDuplicates();
    try {
      if (!task.moveFile(SCHEDULEDDIR, RUNNINGDIR)) {
        // The absorbed duplicates go back, as after a failed run.
        task.handleDuplicates(false);
        forget(task);
        return;
      }
    } catch (Throwable t) {
      Helper.ERRORLOG(TAG, "cannot start " + task.getActFileName() + ": " + Helper.throwable2String(t));
      forget(task);
      return;
    }
    task.setRunStart(new GregorianCalendar());
    m_running.add(task);
    m_busyResources.addAll(task.getResourceNames());
    Helper.INFOLOG("[" + TAG + "] running " + task.getActFileName() + ": " + task.getCommand());
    Thread runner = new Thread(() -> {
      // Stays -1, a failure, when the script class is gone or the run throws.
      int exitCode = -1;
      try {
        if (TaskObject.TYPE_JAVA.equals(task.getType())) {
          IMScript script = getScript(task.getScriptClassName());
          if (script != null) {
            exitCode = script.run(task.getScriptArguments(), task.getRetry(), task.getJobID(), task.getSubjobID());
          }
        }
        else {
          exitCode = task.runShellscript("-R").getExitCode();
        }
      } catch (Throwable t) {
        Helper.ERRORLOG(TAG, task.getActFileName() + ": " + Helper.throwable2String(t));
      }
      // finish handles this entry on the daemon loop at the start of a turn.
      m_finished.add(new Object[] { task, Integer.valueOf(exitCode) });
    }, "task " + task.getTaskID());
    runner.start();
  }

  /**
   * A run ended. Success: the task and the duplicates it absorbed are deleted. Failure: the duplicates go back
   * and the task waits for its retry time in the retry folder, or after its last try goes to the failed folder.
   */
  static void finish(TaskObject task, int exitCode)
  {
    // Resources are freed before anything that can throw, so they never stay busy after the run.
    m_running.remove(task);
    m_busyResources.removeAll(task.getResourceNames());
    try {
      if (exitCode == 0) {
        Helper.INFOLOG("[" + TAG + "] done " + task.getActFileName());
        task.deleteFile(RUNNINGDIR);
        forget(task);
        task.handleDuplicates(true);
      }
      else {
        task.handleDuplicates(false);
        // The count starts at 0, so with retry.max 10 a task runs eleven times, counts 0 to 10,
        // before it goes to failed.
        if (task.getRetry() >= m_maxRetries) {
          Helper.ERRORLOG(TAG, "failed (exit code " + exitCode + ") the last time, moved to " + FAILEDDIR + ": "
              + task.getActFileName() + ": " + task.getCommand());
          task.runCleanup();
          task.moveFile(RUNNINGDIR, FAILEDDIR);
          forget(task);
        }
        else {
          task.setRetry(task.getRetry() + 1);
          // Now plus retry.seconds in local time, in the 14-digit form createTaskObject reads; 60
          // puts it one minute ahead.
          task.setDateTime(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()
              + 1000L * m_retrySeconds)));
          Helper.ERRORLOG(TAG, "failed (exit code " + exitCode + "), retry " + task.getRetry() + " at "
              + task.getDateTime() + ": " + task.getActFileName() + ": " + task.getCommand());
          // The date is set before the task enters m_retryTree, whose order depends on it.
          if (task.moveFile(RUNNINGDIR, RETRYDIR, true)) m_retryTree.add(task);
          else forget(task);
        }
      }
    } catch (Throwable t) {
      Helper.ERRORLOG(TAG, "after the run of " + task.getActFileName() + ": " + Helper.throwable2String(t));
    }
  }

  // ---------------------------------------------------------------- queue listing

  /** Appends one field value to a listing line: a tab before it; tabs and line breaks in it become blanks. */
  static void addToInfo(StringBuffer sb, String value)
  {
    sb.append('\t').append(value == null ? "" : value.replaceAll("[\t\r\n]", " "));
  }

  /** The fields that a listing by Job or Subjob collects over the tasks of each job or subjob. */
  static boolean isAggregated(String field)
  {
    return AGGREGATED.contains(field);
  }

  /** The tasks of a queue: the scheduled ones by priority, the retry ones by retry time. */
  static List<TaskObject> getQueue(String queue)
  {
    List<TaskObject> tasks = new ArrayList<TaskObject>();
    // A queue name other than these three gives an empty list.
    if (IMTypequ.SCHEDULED.equals(queue)) {
      for (TreeSet<TaskObject> tree : m_scheduledTrees.values()) tasks.addAll(tree);
      tasks.sort(BYPRIORITY);
    }
    else if (IMTypequ.RUNNING.equals(queue)) tasks.addAll(m_running);
    else if (IMTypequ.RETRY.equals(queue)) tasks.addAll(m_retryTree);
    return tasks;
  }

  /**
   * The queue listing: <code>#Columns=</code> the fields, <code>#Table=</code>, one tab-separated line per task
   * (or per job or subjob for level Job or Subjob), <code>#Tableend</code>.
   * @param request fields (comma-separated colids), level ("", Job, Subjob), queues (comma-separated), and the
   *        filters of the fields (1PST)
   */
  static String getListing(Properties request) throws Throwable
  {
    String[] fields = request.getProperty("fields", DEFAULTFIELDS).split(",");
    String level = request.getProperty("level", "");
    String[] queues = request.getProperty("queues", IMTypequ.SCHEDULED + "," + IMTypequ.RUNNING + "," + IMTypequ.RETRY).split(",");
    StringBuilder out = new StringBuilder("#Columns=").append(String.join("\t", fields)).append("\n#Table=\n");
    Hashtable<String, Hashtable<String, Set<String>>> aggregated = new Hashtable<String, Hashtable<String, Set<String>>>();
    for (String queue : queues) {
      for (TaskObject task : getQueue(queue)) {
        if (!task.checkFilters(request, queue)) continue;
        // Without a level each task gives its own line; with one, tasks only fill aggregated and
        // their lines follow.
        if (level.length() == 0) out.append(task.getInfo(fields, queue).substring(1)).append('\n');
        else task.getAggregatedInfo(aggregated, fields, queue, level);
      }
    }
    // In id order; a field's values are sorted and joined with '; ', so {b, a} gives 'a; b'.
    for (String id : new TreeSet<String>(aggregated.keySet())) {
      StringBuffer line = new StringBuffer();
      for (String field : fields) {
        Set<String> values = aggregated.get(id).get(field);
        addToInfo(line, values == null ? "" : String.join("; ", new TreeSet<String>(values)));
      }
      // Every value got a leading tab from addToInfo; substring(1) drops the first.
      out.append(line.substring(1)).append('\n');
    }
    return out.append("#Tableend\n").toString();
  }

  /** Answers the listing requests: TASKD_VAR/requests/&lt;id&gt;.req (properties) gets &lt;id&gt;.ans. */
  static void answerRequests()
  {
    String[] names = new File(REQUESTDIR).list();
    if (names == null) return;
    for (String name : names) {
      if (!name.endsWith(".req") || name.startsWith(".")) continue; // being written
      File req = new File(REQUESTDIR, name);
      // Drops the four characters of '.req': x.req is answered by x.ans.
      String base = name.substring(0, name.length() - 4);
      String answer;
      try (InputStream in = new FileInputStream(req)) {
        Properties request = new Properties();
        request.load(in);
        answer = getListing(request);
      } catch (Throwable t) {
        Helper.ERRORLOG(TAG, "listing request " + name + ": " + Helper.throwable2String(t));
        // An error still gives an answer, so the client does not wait out its timeout.
        answer = "#Error=" + t + "\n";
      }
      // Written under a dot name and renamed, so the client, which waits for <base>.ans to exist,
      // never reads it half written.
      File tmp = new File(REQUESTDIR, "." + base + ".ans");
      Helper.writeTextFile(tmp.getPath(), answer);
      try {
        Helper.renameTo(tmp, new File(REQUESTDIR, base + ".ans"));
      } catch (Exception ex) {
        Helper.ERRORLOG(TAG, "cannot answer " + name + ": " + ex);
      }
      // Deleted even after an error, so each request is answered once.
      req.delete();
    }
  }

  /** Taskd -list: asks the running daemon for the listing and prints it; 1 if no answer came. */
  static int list(String[] args) throws Exception
  {
    Properties request = new Properties();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      // No '=' or an empty key is a usage error, exit code 2.
      if (eq <= 0) {
        System.err.println("usage: Taskd -list [fields=1QUE,1JID,...] [level=Job|Subjob] [queues=scheduled,running,retry]"
            + " [1PST=filter]");
        return 2;
      }
      request.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
    }
    new File(REQUESTDIR).mkdirs();
    // Milliseconds plus process id keep the names of clients at the same time apart.
    String base = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + ProcessHandle.current().pid();
    // The daemon skips names starting with '.', so it reads the request only after the rename.
    File tmp = new File(REQUESTDIR, "." + base + ".req");
    try (OutputStream out = new FileOutputStream(tmp)) {
      request.store(out, null);
    }
    Helper.renameTo(tmp, new File(REQUESTDIR, base + ".req"));
    File ans = new File(REQUESTDIR, base + ".ans");
    // Waits up to 300 × 100 ms, 30 seconds.
    for (int i = 0; i < 300 && !ans.exists(); i++) Thread.sleep(100);
    if (!ans.exists()) {
      // Deleted so a daemon that starts later does not answer it.
      new File(REQUESTDIR, base + ".req").delete();
      System.err.println("Taskd: no answer from the task daemon on " + VARDIR);
      return 1;
    }
    System.out.print(Helper.readTextFile(ans.getPath()));
    ans.delete();
    return 0;
  }
}
