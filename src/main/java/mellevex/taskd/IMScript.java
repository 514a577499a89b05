package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the Java task scripts that the task daemon runs (task type "class"). A task's command line is
 * the script's class name and its arguments; the daemon asks the script for the resources the task locks,
 * its display name, its duplicate id and its properties, and runs it. A script turns its arguments into
 * Properties (parseArguments) and does its work in runCommand; 0 is success, anything else a failure that
 * the daemon retries later. A script is also a command-line program: main calls run(args,0,null,null).
 */
public abstract class IMScript
{
  /**
   * Splits a command line into words as a shell does: white space separates them, double quotes group
   * and are dropped, also inside a word (<code>-s"1.2.3"</code> gives <code>-s1.2.3</code>).
   * @return the words (the first is the script's name), or null for no words or an unclosed quote
   */
  public static Vector parseCommandLine(String cmd)
  {
    if (cmd == null) return null;
    Vector v = new Vector();
    StringBuilder word = new StringBuilder();
    boolean inWord = false, quoted = false;
    for (int i = 0; i < cmd.length(); i++) {
      char c = cmd.charAt(i);
      // A quote starts a word, so "" on its own gives an empty word.
      if (c == '"') { quoted = !quoted; inWord = true; }
      else if (!quoted && Character.isWhitespace(c)) {
        if (inWord) { v.add(word.toString()); word.setLength(0); inWord = false; }
      }
      else { word.append(c); inWord = true; }
    }
    // An unclosed quote gives null, even after complete words.
    if (quoted) return null;
    if (inWord) v.add(word.toString());
    // An empty or blank line gives null, not an empty Vector.
    return v.isEmpty() ? null : v;
  }

  /**
   * Runs the script: parses the arguments, then runs the command in the given job.
   * @param jobID the task's job, null when the script is not run by the task daemon (a new job)
   * @param subjobID the task's subjob
   * @return 0 on success, anything else on failure
   */
  public int run(String[] args, int retry, String jobID, String subjobID)
  {
    try {
      Properties p = new Properties();
      // Bad arguments give -1, which the daemon treats as a failure.
      if (!parseArguments(args, p)) {
        Helper.ERRORLOG(getClass().getName(), "bad arguments: " + Helper.toString(args));
        return -1;
      }
      return runCommand(p, retry, new IMScriptContext(jobID, subjobID));
    } catch (Throwable t) {
      Helper.ERRORLOG(getClass().getName(), Helper.throwable2String(t));
      return -1;
    }
  }

  /**
   * Turns the arguments into properties, as getopt does: <code>-x value</code> and <code>-xvalue</code>
   * give x=value, an option followed by another option or by nothing gives x=on.
   * @return false for an argument that is not an option
   */
  protected boolean parseArguments(String[] args, Properties p)
  {
    if (args == null) return true;
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      // A lone "-" or a word without a dash stops parsing; properties already set stay in p.
      if (a.length() < 2 || a.charAt(0) != '-') return false;
      // Only the first character after the dash names the option: "-abc" gives a=bc.
      String name = a.substring(1, 2);
      if (a.length() > 2) p.setProperty(name, a.substring(2));
      else if (i + 1 < args.length && !args[i + 1].startsWith("-")) p.setProperty(name, args[++i]);
      else p.setProperty(name, "on");
    }
    return true;
  }

  /** The script's work. @return 0 on success, anything else on failure */
  protected abstract int runCommand(Properties p, int retry, IMScriptContext ctx);

  /** The name of the task shown in the task lists. */
  protected String getDisplayName(Properties p)
  {
    return getClass().getSimpleName();
  }

  /** The resources the task locks while it runs (none by default). */
  protected List<String> getResources(Properties p)
  {
    return new ArrayList<String>();
  }

  public List<String> getResources(String[] args)
  {
    return getResources(parse(args));
  }

  public String getDisplayName(String[] args)
  {
    return getDisplayName(parse(args));
  }

  /** The task's duplicate id; the default empty id means the task has no duplicates. */
  public TaskDuplicate getDuplicateID(String[] args)
  {
    return new TaskDuplicate("", 0);
  }

  /** A property of the task (1PST, 1PPE); the default "" means the task has none. */
  public String getProperty(String name, String[] args)
  {
    return "";
  }

  /** Releases what a task that is dropped holds; a script that holds nothing between runs has nothing to do. */
  public void cleanup(String[] args)
  {
  }

  private Properties parse(String[] args)
  {
    Properties p = new Properties();
    // Bad arguments are only logged; the resources and display name use what was parsed before the
    // bad argument.
    if (!parseArguments(args, p)) Helper.ERRORLOG(getClass().getName(), "bad arguments: " + Helper.toString(args));
    return p;
  }
}
