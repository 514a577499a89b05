/*
 * Holds one queued task taken from a task file: its priority, timestamp, job and subjob IDs, its
 * type (Java script class or shell script) and the data derived from its command line. The file is
 * read first to set the command and job info. The command is then split into a script name and
 * arguments, and the script supplies resources, a display name and a duplicate ID; for shell tasks
 * each of these comes from running runshellcmd.sh with a different option flag. Tasks that share a
 * duplicate ID are linked through Taskd's shared duplicate map: a task pulls friends of lower or
 * equal duplicate priority out of the scheduled or retry tree, and handleDuplicates later deletes
 * them or puts them back. Query helpers turn four-character field keys into values for listings,
 * filters and per-job aggregation.
 */
package mellevex.taskd;

import mellevex.expression.IMExpressionContext;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

class TaskObject {
  /**
   * Sentinel for a related priority that is not set; copyFromSubjobObj keeps the current related
   * priority when a subjob reports this value.
   */
  public static final int PRIORITY_UNDEFINED = Integer.MAX_VALUE;

  /**
   * Only tasks with this subjob ID take the job-level related priority in copyFromJobObj.
   */
  public static final String SUBJOBID_ZERO = "0";
  /**
   * Type values checked against m_type to choose the shell-script path (runshellcmd.sh) or the
   * Java path (IMScript from Taskd); any other type takes neither branch.
   */
  public static final String TYPE_SHELLSCRIPT = "sh";
  public static final String TYPE_JAVA = "class";

  /**
   * Effective priority, normally base plus related; the constructor and setRelPriority recompute
   * it, setBasePriority does not, and setPriority overwrites it directly.
   */
  private int m_priority;
  private int m_basePriority;
  private int m_relatedPriority;
  /**
   * Expected as fixed-width digits, date in characters 0-8 and time in 8-14, as parsed by
   * retryTimeOver and sliced by getDate/getTime.
   */
  private String m_dateTime;
  private String m_type;
  private List<String> m_originalResourceNames;
  private String m_command;
  private String m_jobID;
  private String m_subjobID;
  private Properties m_jobInfo;

  private String m_subjobName;
  /**
   * Duplicate ID and priority; null until createDuplicateIDAndPutIntoMap sets it (or stays null
   * for a shell task whose -I call gave no output).
   */
  private TaskDuplicate m_duplicate;

  private String m_taskID;
  private int m_retry;

  /**
   * moveFile and deleteFile find the file on disk by this name, while file reads and the move
   * target use m_actFileName; a successful move makes the two equal.
   */
  private String m_origFileName;
  private String m_actFileName;
  private String m_scriptClassName;
  private String[] m_scriptArguments;
  /**
   * Records which tree a displaced duplicate came from, so handleDuplicates deletes it from, or
   * returns it to, the matching directory and tree.
   */
  private boolean m_wasScheduled;
  /**
   * Friends collected by collectAndRemoveDuplicates and held until handleDuplicates deletes or
   * restores them and clears the list.
   */
  private final List<TaskObject> m_duplicates;
  /**
   * Set by callers when the task starts running; read only for the elapsed-time field 1TRT.
   */
  private GregorianCalendar m_runStart;

  /**
   * Sorted, so createScheduledTreeName joins the names in the same order whatever order they were
   * added in.
   */
  private TreeSet<String> m_longResourceNames;
  private TreeSet<String> m_resourceNames;
  private String m_scheduledTreeName;

  /**
   * Suffix of the last "Batch." resource added; null if there was none.
   */
  private String m_batchID;

  public boolean wasScheduled() {
    return m_wasScheduled;
  }

  public void setWasScheduled(boolean wasScheduled) {
    m_wasScheduled = wasScheduled;
  }

  /**
   * Effective priority starts as base plus related, the on-disk and target file names start equal,
   * the collections start empty, and command, script name and arguments stay null until read from
   * the file.
   */
  public TaskObject(String origFileName, int basePriority, String dateAndTime, String type,
          String jobID, String subjobID, int relatedPriority,
          String taskID, int retry) {

    m_origFileName = origFileName;
    m_actFileName = m_origFileName;

    m_basePriority = basePriority;
    m_relatedPriority = relatedPriority;
    // For example base 10 and related 5 give priority 15.
    m_priority = m_basePriority + m_relatedPriority;

    m_dateTime = dateAndTime;
    m_type = type;

    m_originalResourceNames = new ArrayList<String>();

    m_command = null;

    m_jobID = jobID;

    m_subjobID = subjobID;

    m_jobInfo = new Properties();

    m_taskID = taskID;

    m_retry = retry;
    m_subjobName = "";
    m_duplicate = null;
    m_scriptClassName = null;

    m_scriptArguments = null;

    m_longResourceNames = new TreeSet<String>();
    m_resourceNames = new TreeSet<String>();
    m_scheduledTreeName = "";

    m_wasScheduled = false;
    m_duplicates = new ArrayList<TaskObject>();
  }

  public int getPriority() {
    return m_priority;
  }

  public void setPriority(int priority) {
    this.m_priority = priority;
  }

  public int getBasePriority() {
    return m_basePriority;
  }

  public void setBasePriority(int basePriority) {
    this.m_basePriority = basePriority;
  }

  public int getRelPriority() {
    return m_relatedPriority;
  }

  /**
   * Recomputes the effective priority from the current base, which discards any value set by
   * setPriority.
   */
  public void setRelPriority(int relatedPriority) {
    this.m_relatedPriority = relatedPriority;
    this.m_priority = m_basePriority + m_relatedPriority;
  }

  public String getDateTime() {
    return m_dateTime;
  }

  public void setDateTime(String dateTime) {
    this.m_dateTime = dateTime;
  }

  /**
   * For a 14-character value this returns the first 8 characters; a shorter value, or null, is
   * returned unchanged.
   */
  public String getDate() {
    String dateTime = getDateTime();
    if (dateTime != null) {
      if (dateTime.length() >= 8) {
        return dateTime.substring(0, 8);
      }
      else {
        return dateTime;
      }
    }
    else {
      return dateTime;
    }
  }

  /**
   * Returns everything after index 8 only when the value has at least 14 characters; a value of 8
   * to 13 characters is returned whole, not as its tail.
   */
  public String getTime() {
    String dateTime = getDateTime();
    if (dateTime != null) {
      if (dateTime.length() >= 14) {
        return dateTime.substring(8);
      }
      else {
        return dateTime;
      }
    }
    else {
      return dateTime;
    }
  }

  public String getType() {
    return m_type;
  }

  public void setType(String type) {
    this.m_type = type;
  }

  public String getCommand() {
    return m_command;
  }

  public void setCommand(String command) {
    this.m_command = command;
  }

  public String getJobID() {
    return m_jobID;
  }

  public void setJobID(String jobID) {
    this.m_jobID = jobID;
  }

  public String getSubjobID() {
    return m_subjobID;
  }

  public void setSubjobID(String subjobID) {
    this.m_subjobID = subjobID;
  }

  public Properties getJobInfo() {
    return m_jobInfo;
  }

  public void setJobInfo(Properties jobInfo) {
    this.m_jobInfo = jobInfo;
  }

  public String getJobInfoProp(String key) {
    return m_jobInfo.getProperty(key);
  }

  public String getSubjobName() {
    return m_subjobName;
  }

  public void setSubjobName(String subjobName) {
    this.m_subjobName = subjobName;
  }

  public TaskDuplicate getDuplicate() {
    return m_duplicate;
  }

  public void setDuplicate(TaskDuplicate duplicate) {
    this.m_duplicate = duplicate;
  }

  public String getTaskID() {
    return m_taskID;
  }

  public void setTaskID(String taskID) {
    this.m_taskID = taskID;
  }

  public int getRetry() {
    return m_retry;
  }

  public void setRetry(int retry) {
    this.m_retry = retry;
  }

  public String getOrigFileName() {
    return m_origFileName;
  }

  public void setOrigFileName(String origFileName) {
    this.m_origFileName = origFileName;
  }

  public String getActFileName() {
    return m_actFileName;
  }

  public void setActFileName(String actFileName) {
    this.m_actFileName = actFileName;
  }

  public List<String> getOrigResourceNames() {
    return m_originalResourceNames;
  }

  public void setOrigResourceNames(List<String> resourceNames) {
    this.m_originalResourceNames = resourceNames;
  }

  public TreeSet<String> getLongResourceNames() {
    return m_longResourceNames;
  }

  public void setLongResourceNames(TreeSet<String> longResourceNames) {
    this.m_longResourceNames = longResourceNames;
  }

  public TreeSet<String> getResourceNames() {
    return m_resourceNames;
  }

  public void setResourceNames(TreeSet<String> shortResourceNames) {
    this.m_resourceNames = shortResourceNames;
  }

  public String getScheduledTreeName() {
    return m_scheduledTreeName;
  }

  public void setScheduledTreeName(String scheduledTreeName) {
    this.m_scheduledTreeName = scheduledTreeName;
  }

  public String getScriptClassName() {
    return m_scriptClassName;
  }

  public void setScriptClassName(String className) {
    this.m_scriptClassName = className;
  }

  public String[] getScriptArguments() {
    return m_scriptArguments;
  }

  public void setScriptArguments(String[] scriptArguments) {
    this.m_scriptArguments = scriptArguments;
  }

  public GregorianCalendar getRunStart() {
    return m_runStart;
  }

  public void setRunStart(GregorianCalendar runStart) {
    this.m_runStart = runStart;
  }

  /**
   * Besides adding the name, a name such as "Batch.42" sets the batch ID to "42"; a later Batch
   * resource replaces the earlier ID.
   */
  public void addToResources(String resource) {
    m_resourceNames.add(resource);
    if (resource.startsWith("Batch.")) {
      m_batchID = resource.substring("Batch.".length());
    }
  }

  public void addToLongResources(String resource) {
    m_longResourceNames.add(resource);
  }

  public String getBatchID() {
    return m_batchID;
  }

  public void addToDuplicates(TaskObject task) {
    m_duplicates.add(task);
  }

  /**
   * Runs the shell command with the specified option.
   * <p>
   * The result will caught if possible.
   * @param option Option of the shell command.
   * @return The result of the command run.
   */
  public RunCommandResult runShellscript(String option) {
    // Same as the two-argument form with no additional option.
    return runShellscript(option, null);
  }

  /**
   * Needs m_duplicate set by createDuplicateIDAndPutIntoMap. Friends with the same duplicate ID
   * whose priority is lower or equal are removed from the scheduled or retry tree and stored in
   * m_duplicates; they stay in the duplicate map until handleDuplicates(true) removes them.
   */
  public void collectAndRemoveDuplicates() {
    // Collectig and removing the Duplicate friends
    Helper.DEBUG("NewTaskd", "collectAndRemoveDuplicates started");

    String duplicateID = null;
    int duplicatePriority;

    TaskDuplicate dup = getDuplicate();
    if (dup != null) {
      duplicateID = dup.getDuplicateID();
    }
    // An empty or missing duplicate ID means the task has no duplicates, so nothing is collected.
    if ((duplicateID != null) && (!"".equals(duplicateID))) {
      duplicatePriority = dup.getPriority();
      Helper.DEBUG("NewTaskd", "Duplicate ID found:" + duplicateID + " priority: " + duplicatePriority);
      // The whole scan runs under the map's monitor, so the friend set is not changed while it is
      // iterated.
      synchronized (Taskd.m_duplicateMap) {
        Set duplicateSet = (Set)Taskd.m_duplicateMap.get(duplicateID);
        if (duplicateSet != null) {
          if (!duplicateSet.isEmpty()) {
            Iterator iter = duplicateSet.iterator();
            while (iter.hasNext()) {
              TaskObject friendTO = (TaskObject)iter.next();
              int friendPriority = friendTO.getDuplicate().getPriority();
              // The task is registered in its own set, so it must be skipped here.
              if (!friendTO.equals(this)) {
                // Ties displace the friend too: with this task at 5, a friend at 5 or 3 is
                // removed, while a friend at 7 is left alone.
                if (duplicatePriority >= friendPriority) {
                  Helper.DEBUG("NewTaskd", "Lesser priority Duplicate friend was found:" + friendTO.getActFileName() + " priority: " + friendPriority);
                  // Remove task that was previously added to scheduled tree:
                  boolean wasScheduled = Taskd.deleteFromScheduled(friendTO);
                  boolean wasRetry = false;
                  if (!wasScheduled) {
                    // Remove task that was previously added to retry tree:
                    wasRetry = Taskd.m_retryTree.remove(friendTO);
                    if (wasRetry) {
                      Helper.DEBUG("NewTaskd", "Duplicate friend was in retry");
                      friendTO.setWasScheduled(false);
                    }
                  }
                  else {
                    Helper.DEBUG("NewTaskd", "Duplicate friend was in scheduled");
                    friendTO.setWasScheduled(true);
                  }
                  // A friend found in neither tree is not collected, so handleDuplicates never
                  // touches it.
                  if (wasScheduled || wasRetry) {
                    // Add already added tasks to the Duplicate list of move task:
                    addToDuplicates(friendTO);
                  }
                }
              }
            }
          }
        }
      }
    }
    Helper.DEBUG("NewTaskd", "collectAndRemoveDuplicates ended");
  }

  /**
   * Runs the shell script (or binary executable) with the specified
   * option and optional additional option.
   * <p>
   * The result will caught if possible.
   * @param option Option of the shell script.
   * @param additionalOption Additional option of the script.
   * @return The result of the command run.
   */
  public RunCommandResult runShellscript(String option, String additionalOption) {

    // The argument vector is: $TASKD_HOME/runshellcmd.sh -r <retry> <option> [additional] [-j job
    // -u subjob when option is -R] <script> <args...>; for retry 2, option -G, additional 1PST,
    // script s.sh and args [a], it is [.../runshellcmd.sh, -r, 2, -G, 1PST, s.sh, a].
    List<String> argList = new ArrayList<String>();
    argList.add(IMEnvBase.getEnv("TASKD_HOME") + "/runshellcmd.sh");
    argList.add("-r");
    argList.add("" + getRetry());
    argList.add(option);
    if (additionalOption != null) {
      argList.add(additionalOption);
    }
    if ("-R".equals(option)) {
      argList.add("-j");
      argList.add(getJobID());
      argList.add("-u");
      argList.add(getSubjobID());
    }
    // The script name comes from generateScriptNameAndArgumentsFromCommand, so that must have run
    // before any shell option is used.
    argList.add(getScriptClassName());
    if (m_scriptArguments != null) {
      for (int i = 0; i < m_scriptArguments.length; i++) {
        argList.add(m_scriptArguments[i]);
      }
    }
    Helper.DEBUG("NewTaskd", "MAINLOG runShellscript command: " + Helper.toString(argList));
    // The result is returned as it comes, null included; logging below only reads it.
    RunCommandResult res = Helper.runCommandEx(argList.toArray(new String[0]));

    if (res != null) {
      // Error text is logged only for a nonzero exit code; output is logged whatever the exit
      // code.
      if ((res.getExitCode() != 0) && (res.getError() != null)) {
        Helper.ERRORLOG("NewTaskd", "MAINLOG runShellscript error: " + res.getError());
      }
      if (res.getOutput() != null) {
        Helper.DEBUG("NewTaskd", "MAINLOG runShellscript output: " + res.getOutput());
      }
    }
    return res;
  }

  /**
   * Moves the file under it's original name from the source directory to the
   * destination directory.
   * @param fromDir Name of source directory.
   * @param toDir Name of destination directory.
   * @return True if the file was moved successfully.
   */
  public boolean moveFile(String fromDir, String toDir) throws IOException {
    // Keeps the target name m_actFileName rather than building a new one.
    return moveFile(fromDir, toDir, false);
  }

  /**
   * Moves the file from the source directory to the destination directory.
   * @param fromDir Name of source directory.
   * @param toDir Name of destination directory.
   * @param createNewName Create new name instead of original name
   * @return True if the file was moved successfully.
   */
  public boolean moveFile(String fromDir, String toDir,
                          boolean createNewName) throws IOException {
    // String literals are interned, so every block in this class that locks on "synch" shares one
    // monitor, and moves, reads and deletes of task files do not interleave.
    synchronized ("synch") {
      // The source is found by the on-disk name m_origFileName, not by m_actFileName.
      File f = new File(fromDir + "/" + m_origFileName);
      if (!f.exists()) {
        // Probably it was moved
        Helper.ERRORLOG("Couldn't move this file:" + fromDir + "/" +
                        m_origFileName + " to the directory:" + toDir +
                        " , because it doesn't exist!");
        return false;
      }
      else {
        // Something must changed in the task fields (eg: the command had changed for the task),
        // and so the filename must change:
        if (createNewName) {
          // The new name is built from the current field values by generateFileName, and both
          // names are updated only when the rename succeeds.
          String newFileName = generateFileName();

          if (Helper.renameTo(f, new File(toDir + "/" + newFileName))) {
            setActFileName(newFileName);
            setOrigFileName(newFileName);
            return true;
          }
        }
        else {
          // After the rename the file's on-disk name is the target name, so m_origFileName is
          // brought into line.
          if (Helper.renameTo(f, new File(toDir + "/" + m_actFileName))) {
            setOrigFileName(m_actFileName);
            return true;
          }
        }
      }
      // A failed rename falls through to here and leaves both names unchanged.
      return false;
    }
  }

  /**
   * Deletes the file under it's original name from the specified directory.
   * @param dir Name of the directory to delete the file from.
   * @return True if the file was deleted successfully.
   */
  public boolean deleteFile(String dir) {
    // Looks in the given directory under the on-disk name; a missing file gives false without any
    // error.
    File f = new File(dir + "/" + m_origFileName);
    if (f.exists()) {
      return f.delete(); // Delete does not throw exception if it failed
    }
    else {
      return false;
    }
  }

  /**
   * Job info is always taken from the job entry; its related priority applies only to subjob "0",
   * and setRelPriority also recomputes the effective priority.
   */
  public void copyFromJobObj(JobIDTableObject jobObject) {
    setJobInfo(jobObject.getJobInfo());
    if (SUBJOBID_ZERO.equals(this.m_subjobID)) {
      setRelPriority(jobObject.getRelPriority());
    }
  }

  /**
   * The subjob's display name is always taken; its related priority applies unless it is
   * PRIORITY_UNDEFINED.
   */
  public void copyFromSubjobObj(SubjobIDTableObject jobObject) {
    setSubjobName(jobObject.getSubjobName());
    if (jobObject.getRelPriority() != PRIORITY_UNDEFINED) {
      setRelPriority(jobObject.getRelPriority());
    }
  }

  /**
   * Runs only if the command is still null, and takes the first non-empty line of the file,
   * because StringTokenizer skips runs of newlines: content "\n\ncmd\nx" gives "cmd". Empty
   * content sets nothing, and null content throws.
   */
  public void generateCommandFromFile(String fromDir) throws Throwable {
    if (m_command == null) {

      synchronized ("synch") {
        String content = Helper.readTextFile(fromDir + "/" + m_actFileName);
        if (content != null) {
          StringTokenizer tokenizer = new StringTokenizer(content, "\n");
          if (tokenizer.hasMoreTokens()) {
            setCommand(tokenizer.nextToken());
          }
        }
        else {
          throw new Throwable("generateCommandFromFile, content is null for: " +
                              fromDir + "/" + m_actFileName);
        }
      }
    }
  }

  /**
   * Unlike generateCommandFromFile, this always replaces the command, and the file is read under
   * the lock but parsed outside it.
   */
  public void generateDataFromFile(String fromDir) throws Throwable {
    String content = null;
    synchronized ("synch") {
      content = Helper.readTextFile(fromDir + "/" + m_actFileName);
    }
    if (content != null) {
      StringTokenizer tokenizer = new StringTokenizer(content, "\n");

      if (tokenizer.hasMoreTokens()) {
        setCommand(tokenizer.nextToken());
        // Get other data from the file, after the 1st line
        String dataLine = null;
        while (tokenizer.hasMoreTokens()) {
          dataLine = tokenizer.nextToken();
          // Only lines that start with '#' carry data; all other lines after the first are
          // ignored.
          if (dataLine != null && dataLine.startsWith("#")) {
            // Both '#' and '=' are delimiters, so "#a=1#b=2" gives a=1 and b=2, "#k=x=y" gives k=x
            // with y dropped, and a key with no value after it is dropped.
            StringTokenizer tokenizer2 = new StringTokenizer(dataLine.substring(1), "#=");
            // Get a set of '#' separated key-value pairs after
            // the # (as # comment character):
            // #key1=value1#key2=value2...
            while (tokenizer2.hasMoreTokens()) {
              String key = tokenizer2.nextToken();
              if (tokenizer2.hasMoreTokens()) {
                String value = tokenizer2.nextToken();
                m_jobInfo.setProperty(key, value);
              }
            }
          }
        }
      }
    }
    else {
      throw new Throwable("generateDataFromFile, content is null for: " + fromDir + "/" + m_actFileName);
    }
  }

  /**
   * Runs only once, while the script name is unset: the first parsed element becomes the script
   * name and the rest become arguments, which stay null when there are none; an empty parse
   * throws.
   */
  public void generateScriptNameAndArgumentsFromCommand() throws Throwable {
    if (m_scriptClassName == null) {
      if (m_command == null) {
        Helper.ERRORLOG("generateScriptNameAndArgumentsFromCommand", " command is null for: " + getActFileName());
      }

      Vector v = IMScript.parseCommandLine(m_command);
      if ((v == null) || (v.isEmpty()) || (v.firstElement() == null)) {
        throw new Throwable("Error when parsing commandline, filename: " + getActFileName());
      }
      else {
        m_scriptClassName = (String)v.remove(0);
        if (!v.isEmpty()) {
          m_scriptArguments = (String[])v.toArray(new String[0]);
        }
      }
    }
  }

  /**
   * Requires the command, and fills the resource list and subjob name either from the IMScript
   * (Java) or from the -E and -D outputs of runshellcmd.sh (shell).
   */
  public void generateTaskSpecificData() throws Throwable {
    if (m_command != null) {
      generateScriptNameAndArgumentsFromCommand();
      if (TYPE_JAVA.equals(m_type)) {
        IMScript script = Taskd.getScript(m_scriptClassName);

        m_originalResourceNames = script.getResources(m_scriptArguments);
        m_subjobName = script.getDisplayName(m_scriptArguments);

      }
      else if (TYPE_SHELLSCRIPT.equals(m_type)) {
        RunCommandResult resourceRes = runShellscript("-E");
        // A fresh list, so resources from an earlier call are not kept.
        m_originalResourceNames = new ArrayList<String>();
        String output = resourceRes.getOutput();
        if (output != null) {
          output = output.trim();
          // Split on spaces only, so output " r1  r2\n" becomes r1 and r2; a newline inside the
          // output would stay part of a token.
          StringTokenizer tokenizer = new StringTokenizer(output, " ");
          while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (!"".equals(token)) {
              m_originalResourceNames.add(token);
            }
          }
        }

        RunCommandResult dispNameRes = runShellscript("-D");
        if (dispNameRes.getOutput() != null) {
          // The -D output is stored as returned, without trimming.
          m_subjobName = dispNameRes.getOutput();
        }
      }
    }
    else {
      throw new Throwable("m_command == null in generateTaskSpecificData");
    }
  }

  /**
   * Java tasks ask the script for the duplicate info, using the script name, so
   * generateScriptNameAndArgumentsFromCommand must run first; shell tasks parse the -I output. The
   * task is added to the duplicate map in both cases.
   */
  public void createDuplicateIDAndPutIntoMap() throws Throwable {
    if (m_command != null) {
      if (TYPE_JAVA.equals(m_type)) {
        m_duplicate = Taskd.getScript(m_scriptClassName).
                getDuplicateID(m_scriptArguments);
      }
      else if (TYPE_SHELLSCRIPT.equals(m_type)) {
        RunCommandResult duplicateRes = runShellscript("-I");
        if (duplicateRes.getOutput() != null) {
          String output = duplicateRes.getOutput();
          if (output == null) {
            m_duplicate = new TaskDuplicate("", 0);
          }
          else {
            output = output.trim();// remove leading and trailing whitespaces
            // The ID ends at the first space and the rest is the priority: "abc 7" gives ("abc",
            // 7), "abc" gives ("abc", 0), and "abc x" or "abc 7 8" give ("abc", 0) because parsing
            // fails.
            int pos2 = output.indexOf(" ");
            String duplicateId = "";
            int priority = 0 ;
            if(pos2 != -1) {
              duplicateId = output.substring(0, pos2);
              try {
                priority = Integer.parseInt(output.substring(pos2+1));
              }
              catch (NumberFormatException nfe){
              }
            } else {
              duplicateId = output;
            }
            m_duplicate = new TaskDuplicate(duplicateId,
                                            priority);
          }
        }
      }
      if (m_duplicate != null) {
        Helper.DEBUG("NewTaskd", "MAINLOG duplicate ID: " + m_duplicate.getDuplicateID() +
                     " priority: " + m_duplicate.getPriority());
      }
      // The task is added even when m_duplicate is still null.
      Taskd.putIntoDuplicateMap(this);
    }
    else {
      throw new Throwable("m_command == null in createDuplicateID");
    }
  }

  /**
   * Joins the sorted long resource names with "_": {"b","a"} gives "a_b", and an empty set gives
   * "".
   */
  public void createScheduledTreeName() {
    Iterator iter = m_longResourceNames.iterator();
    m_scheduledTreeName = "";
    while (iter.hasNext()) {
      if (!"".equals(m_scheduledTreeName)) {
        m_scheduledTreeName += "_";
      }
      m_scheduledTreeName += (String)iter.next();
    }
    Helper.DEBUG("NewTaskd.createScheduledTreeName", "Name: " + m_scheduledTreeName);
  }

  /**
   * For base 5, date-time D, retry 2, job J, subjob 1, task T, related 3 and type sh this gives
   * "0005.D_2.J.S1.TT.R0003.sh"; retry 0 drops the "_2" part. %04d pads to four digits, longer
   * numbers keep all their digits, and -5 becomes "-005".
   */
  public String generateFileName() {
    String fileName = "" + String.format("%04d", getBasePriority()) + "." +
                      getDateTime();
    if (getRetry() > 0) {
      fileName += "_" + getRetry();
    }
    fileName += "." + getJobID() + ".S" + getSubjobID() +
               ".T" + getTaskID() + ".R" + String.format("%04d", getRelPriority()) +
               "." + getType();

    return fileName;
  }

  /**
   * A date-time that cannot be parsed, whether null, too short or not digits, counts as due. The
   * calendar is lenient by default, so out-of-range fields such as month 13 roll over instead of
   * failing.
   */
  public boolean retryTimeOver() {
    int y1 = 0, month = 0, d1 = 0, h1 = 0,
            min1 = 0, s1 = 0;
    try {
      y1 = Integer.parseInt(m_dateTime.substring(0, 4));
      // GregorianCalendar months count from 0, so the file's 1-12 month is shifted down.
      month = Integer.parseInt(m_dateTime.substring(4, 6)) - 1; //month starting from 0
      d1 = Integer.parseInt(m_dateTime.substring(6, 8));

      h1 = Integer.parseInt(m_dateTime.substring(8, 10));
      min1 = Integer.parseInt(m_dateTime.substring(10, 12));
      s1 = Integer.parseInt(m_dateTime.substring(12, 14));
    }
    catch (Throwable ex) {
      return true; // Wrong date
    }

    GregorianCalendar gretryDate = new GregorianCalendar(y1, month, d1, h1,
            min1, s1);
    GregorianCalendar gnow = new GregorianCalendar();

    // Compared with the current time in the default time zone; a time exactly now is not yet over.
    if (gretryDate.before(gnow)) { // If retryDate is smaller than now
      return true;
    }
    else {
      return false; // Retry time has not come yet
    }
  }

  /**
   * Requires the command and makes sure the script name is parsed; the value comes from the
   * IMScript for Java or from "-G <name>" for shell, and is "" when the shell output is null or
   * the type is neither.
   */
  public String getScriptProperty(String propertyName) throws Throwable {
    if (m_command != null) {
      String result = "";
      generateScriptNameAndArgumentsFromCommand();
      if (TYPE_JAVA.equals(m_type)) {
        result = Taskd.getScript(m_scriptClassName).
                 getProperty(propertyName, m_scriptArguments);
      }
      else if (TYPE_SHELLSCRIPT.equals(m_type)) {
        Helper.DEBUG("get shellscript prop");
        RunCommandResult res = runShellscript("-G", propertyName);
        String output = res.getOutput();
        if (output != null) {
          result = output;
        }
      }
      return result;
    }
    else {
      throw new Throwable("m_command == null in getScriptProperty");
    }
  }
  //Returns empty String in case of null
  public String getInfo(String key, String queueForQuestion) throws Throwable {
    String[] valueArray = getInfoArray(key, queueForQuestion);
    if (valueArray == null) {
      return "";
    }
    String value = "";
    for (int i = 0; i < valueArray.length; i++) {
      value += valueArray[i];
      if (i != (valueArray.length - 1)) {
        value += "; ";
      }
    }
    return value;
  }

  //Returns null in case of null
  public String[] getInfoArray(String key, String queueForQuestion) throws
          Throwable {
    String value = null;

    if ("1JID".equals(key)) {
      value = getJobID();
    }
    else if ("1SID".equals(key)) {
      value = getSubjobID();
    }
    else if ("1PRI".equals(key)) {
      value = "" + getPriority();
    }
    else if ("1TID".equals(key)) {
      value = getTaskID();
    }
    else if ("1DAT".equals(key)) {
      // Built from the task ID, not from m_dateTime: the first 8 characters, "_", then characters
      // 8-14; either part is empty when the ID is too short, so a 10-character ID gives its first
      // 8 characters followed by "_".
      String taskID = getTaskID();
      String date = "";
      String time = "";
      if (taskID.length() >= 8) {
        date = taskID.substring(0, 8);
      }
      if (taskID.length() >= 14) {
        time = taskID.substring(8, 14);
      }
      value = date + "_" + time;
    }
    else if ("1RTI".equals(key)) {
      // Outside the retry queue this is "", not null, so the field still appears.
      if (IMTypequ.RETRY.equals(queueForQuestion)) { // only if it is in retryQ, we give back the retryTime,
        // otherwise empty
        value = getDate() + "_" + getTime();
      }
      else {
        value = "";
      }
    }
    else if ("1JNA".equals(key) || "1USE".equals(key)) {
      // The key itself is the property name in the job info loaded by generateDataFromFile or
      // copyFromJobObj.
      value = getJobInfoProp(key);
      if (value == null) { // if not exists, give back empty value
        value = "";
      }
    }
    else if ("1SCN".equals(key)) {
      value = getScriptClassName();
    }
    else if ("1COM".equals(key)) {
      value = getCommand();
    }
    else if ("1SNA".equals(key)) {
      value = getSubjobName();
    }
    else if ("1TYP".equals(key)) {
      value = getType();
    }
    else if ("1BPR".equals(key)) {
      value = "" + getBasePriority();
    }
    else if ("1RPR".equals(key)) {
      value = "" + getRelPriority();
    }
    else if ("1RET".equals(key)) {
      value = "" + getRetry();
    }
    else if ("1RES".equals(key)) {
      return getOrigResourceNames().toArray(new String[0]);
    }
    else if ("1PST".equals(key) || "1PPE".equals(key)) {
      // May run the shell script with -G, so this key can be costly.
      value = getScriptProperty(key);
    }
    else if ("1SNO".equals(key)) {
      value = getSubjobID();
    }
    else if ("1TRT".equals(key) && IMTypequ.RUNNING.equals(queueForQuestion)) {
      // only if it is in runningQ, we give back the processing time (it might not be only the task,
      // but a JobID/SubjobID in runningQ)
      BigInteger seconds = IMExpressionContext.getSecondsFromCalendar(new GregorianCalendar());
      BigInteger start = IMExpressionContext.getSecondsFromCalendar(getRunStart());
      value = "" + seconds.subtract(start);
    }
    if (value == null) {
      return null;
    }
    else {
      return new String[] {value};
    }
  }
  // Returns true unless the task does not pass the property filtering
  public boolean checkFilters(Properties propFilters, String queueForQuestion) throws Throwable {
    // Expand this for filters on other fields too
    // Note: Think on multi-field filtering:
    // - taskValue can be any element of the HashTable??
    //   It could have forst property returns TRUE (AND OK) but the 2nd one resulted FALSE (then the
    //   Condition should be FALSE too?)
    String[] filterVector = {"1PST"};

    if (propFilters != null) {
      for (int i = 0; i < filterVector.length; i++) {
        String filter = filterVector[i];
        String filterValue = propFilters.getProperty(filter);
        if (filterValue != null && !"".equals(filterValue)) {
          String[] taskValue = getInfoArray(filter, queueForQuestion);
          if (taskValue != null) {
            // Use only the first filter
            if (taskValue.length > 0) {
              String filterTaskValue = taskValue[0];
              if (!(IMBaseFieldManager.DEFAULTFIELDMANAGER.
                    isMatching(filter, filterTaskValue, filterValue, false))) {
                return false;
              }
            }
          }
        }
      }
    }
    return true;
  }

  // For one task does that match with the fields queried for
  // format: in a "String"
  public String getInfo(String[] fieldsForQuestion, String queueForQuestion) throws Throwable {
    StringBuffer sbInfo = new StringBuffer(1024);
    for (int i = 0; i < fieldsForQuestion.length; i++) {
      String field = fieldsForQuestion[i];
      if ("1QUE".equals(field)) {
        Taskd.addToInfo(sbInfo, queueForQuestion);
      }
      else {
        Taskd.addToInfo(sbInfo, getInfo(field, queueForQuestion));
      }
    }
    return sbInfo.toString();
  }

  /**
   * Creates the ID and field levels on demand and adds the value to a set, so equal values for the
   * same ID and field are stored once.
   */
  public void putInfo(Hashtable<String, Hashtable<String, Set<String>>> fieldsWithValues, String ID, String field,
                      String value) {
    Hashtable<String, Set<String>> fieldValues = fieldsWithValues.get(ID);
    if (fieldValues == null) {
      fieldValues = new Hashtable<String, Set<String>>();
    }

    Set<String> valueSet = fieldValues.get(field);
    if (valueSet == null) {
      valueSet = new HashSet<String>();
    }
    valueSet.add(value);
    fieldValues.put(field, valueSet);

    fieldsWithValues.put(ID, fieldValues);

  }
  // fieldsWithValues: IDs are keys preceeded by levels
  public void getAggregatedInfo(Hashtable<String, Hashtable<String, Set<String>>> fieldsWithValues, String[] fieldsForQuestion,
                                String queueForQuestion, String levelForQuestion) throws Throwable {

    String id = getJobID();
    if (id != null) {
      if ("Subjob".equals(levelForQuestion) && getSubjobID() != null) {
        id = Taskd.createfullID(id, getSubjobID());
      }
      for (int i = 0; i < fieldsForQuestion.length; i++) {
        String field = fieldsForQuestion[i];
        if (Taskd.isAggregated(field)) {
          String[] values = null;
          if ("1QUE".equals(field)) {
            values = new String[] {queueForQuestion};
          }
          else if ("1TNO".equals(field)) { // count tasks for JobID/SubjobID
            // get previous value of counter for id
            String fieldValue = "1"; // start value
            Hashtable fieldsWithValues2 = fieldsWithValues.get(id);
            if (fieldsWithValues2 != null) {
              Object o = fieldsWithValues2.get(field);
              if (o != null) { // if we have found a counter
                Set fieldValue2 = (Set<Object>)o;
                Iterator iter = fieldValue2.iterator(); // iterate through (now only one) counter value
                String counterValue = null;
                if (iter.hasNext()) {
                  counterValue = (String)iter.next();
                  try {
                    // An unparsable counter falls back to the start value "1".
                    fieldValue = Integer.parseInt(counterValue) + 1 + "";
                  }
                  catch (Throwable t) {
                  } // it should be an int
                }
                // Cleared so that putInfo below leaves only the new count in the set.
                fieldValue2.clear();
              }
            }
            values = new String[] {fieldValue};
          }
          else {
            values = getInfoArray(field, queueForQuestion);
          }
          if (values != null) {
            for (int j = 0; j < values.length; j++) {
              putInfo(fieldsWithValues, id, field, values[j]);
            }
          }

        }
      }
    }

  }

  // Delete duplicates, or put back the rejected to their original place:
  public void handleDuplicates(boolean deleteIt) throws Throwable {
    if (m_duplicates.size() > 0) {
      if (getDuplicate() != null) {
        Helper.DEBUG("NewTaskd", "Duplicate handling, duplicate ID is:" + getDuplicate().getDuplicateID());
      }
    }
    for (int i=0; i < m_duplicates.size(); i++){
      TaskObject duplicateTask = m_duplicates.get(i);
      if (deleteIt){ // delete the task
        Taskd.deleteFromJobTable(duplicateTask);
        Taskd.removeFromDuplicateMap(duplicateTask);
        // cleanup duplicate
        Helper.DEBUG("NewTaskd", "Cleanup runs for Duplicate task: " + duplicateTask.getActFileName());
        if (TYPE_JAVA.equals(duplicateTask.getType())) {
          IMScript script = Taskd.getScript(duplicateTask.getScriptClassName());
          if (script!=null){
            script.cleanup(duplicateTask.getScriptArguments());
          }
        }
        else if (TYPE_SHELLSCRIPT.equals(duplicateTask.getType())) {
          duplicateTask.runShellscript("-C");
        }

        // Physical removal of ready task from the file system:

        if (duplicateTask.wasScheduled()) {
          Helper.DEBUG("NewTaskd", "Duplicate task killed (was scheduled): " + duplicateTask.getActFileName());
          synchronized ("synch") {
            // Deletes by m_origFileName from the scheduled directory, because wasScheduled was set
            // when the friend was found in the scheduled tree.
            if (!duplicateTask.deleteFile(Taskd.SCHEDULEDDIR)) {
                throw new Throwable("handleDuplicates: File cannot be deleted (scheduled): " + duplicateTask.getActFileName());
            }
          }
        } else {
          Helper.DEBUG("NewTaskd", "Duplicate task killed (was in retry): " + duplicateTask.getActFileName());
          synchronized ("synch") {
            if (!duplicateTask.deleteFile(Taskd.RETRYDIR)) {
                throw new Throwable("handleDuplicates: File cannot be deleted (retry): " + duplicateTask.getActFileName());
            }
          }
        }
      }
      else { // put back the task to its place
        // The priority is refreshed before the task goes back into a tree.
        Taskd.updatePriority(duplicateTask);
        if (duplicateTask.wasScheduled()) {
          Taskd.putIntoScheduledTree(duplicateTask);
          Helper.DEBUG("NewTaskd", "Duplicate task put back (was scheduled): " + duplicateTask.getActFileName());
        }
        else {
          // The add locks the retry tree itself, while collectAndRemoveDuplicates removes from it
          // under the duplicate map's lock.
          synchronized (Taskd.m_retryTree) {
            Taskd.m_retryTree.add(duplicateTask);
          }
          Helper.DEBUG("NewTaskd", "Duplicate task put back (was in retry): " + duplicateTask.getActFileName());
        }
      }
    }
    m_duplicates.clear();
  }

  private void debugPrint() {
    Helper.DEBUG("NewTaskd", "m_origFileName: " + m_origFileName);
    Helper.DEBUG("NewTaskd", "m_basePriority: " + m_basePriority);
    Helper.DEBUG("NewTaskd", "m_relPriority: " + m_relatedPriority);
    Helper.DEBUG("NewTaskd", "m_priority: " + m_priority);
    Helper.DEBUG("NewTaskd", "m_date: " + m_dateTime);
    Helper.DEBUG("NewTaskd", "m_type: " + m_type);
    Helper.DEBUG("NewTaskd", "m_jobID: " + m_jobID);
    Helper.DEBUG("NewTaskd", "m_subJobID: " + m_subjobID);
    Helper.DEBUG("NewTaskd", "m_taskID: " + m_taskID);
    Helper.DEBUG("NewTaskd", "m_retry: " + m_retry);
  }

  /**
   * Lower effective priority sorts first; ties fall back to the date-time string and then the
   * on-disk file name, both compared as text, so fixed-width digit timestamps sort in time order.
   * 5 against 7 gives -1.
   */
  public int compareByPriority(TaskObject t) {
    if (m_priority == t.m_priority) {
      int dateCompareVal = m_dateTime.compareTo(t.m_dateTime);
      if (dateCompareVal != 0) {
        return dateCompareVal;
      }
      else {
        return m_origFileName.compareTo(t.m_origFileName);
      }
    }
    else if (m_priority < t.m_priority) {
      return -1;
    }
    else {
      return 1;
    }
  }

  /**
   * True exactly when compareByPriority would return 0.
   */
  public boolean equalsByPriority(TaskObject t) {
    if (m_priority == t.m_priority) {
      if (m_dateTime.equals(t.m_dateTime)) {
        if (m_origFileName.equals(t.m_origFileName)) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Ignores priority completely; equal date-times are ordered by on-disk file name.
   */
  public int compareByDate(TaskObject t) {
    int dateCompareVal = m_dateTime.compareTo(t.m_dateTime);
    if (dateCompareVal != 0) {
      return dateCompareVal;
    }
    else {
      return m_origFileName.compareTo(t.m_origFileName);
    }
  }

  /**
   * Checks the date-time only, so two tasks can be equal here while compareByDate, which also
   * compares file names, is nonzero.
   */
  public boolean equalsByDate(TaskObject t) {
    return m_dateTime.equals(t.m_dateTime);
  }

  /**
   * Runs the same cleanup as handleDuplicates, but an Exception is logged instead of thrown, so
   * callers go on.
   */
  public void runCleanup() {
    try {
      if (TaskObject.TYPE_JAVA.equals(getType())) {
        IMScript script = Taskd.getScript(getScriptClassName());
        script.cleanup(getScriptArguments());
      }
      else if (TaskObject.TYPE_SHELLSCRIPT.equals(getType())) {
        runShellscript("-C");
      }
    }
    catch (Exception ex) {
      Helper.ERRORLOG("NewTaskd.runCleanup", "Filename: " + getActFileName() + ", EXCEPTION: " + Helper.toString(ex));
    }
  }

}
