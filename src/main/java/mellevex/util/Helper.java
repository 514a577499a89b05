package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static toolbox: logging, encoding, files, counters, time formats and running commands.
 */
public final class Helper
{
  private static final AtomicInteger m_counter = new AtomicInteger();

  public static final Comparator<String> compareCaseInSensitive = String.CASE_INSENSITIVE_ORDER;

  private Helper() {}

  // ---------------------------------------------------------------- logging

  /** Appends one line to the log file LOG_HOME/&lt;name&gt;.log (stderr if it cannot be written). */
  static synchronized void log(String name, String line)
  {
    String dir = IMEnvBase.getEnv("LOG_HOME");
    // The line is built before the write so that the stderr fallback prints the same text.
    String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n";
    try {
      new File(dir).mkdirs();
      try (FileOutputStream out = new FileOutputStream(dir + "/" + name + ".log", true)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ex) {
      System.err.print(text);
    }
  }

  public static void DEBUG(String msg) { log("imagemedical", "DEBUG " + msg); }

  public static void DEBUG(String tag, String msg) { log("imagemedical", "DEBUG [" + tag + "] " + msg); }

  public static void INFOLOG(String msg) { log("imagemedical", "INFO " + msg); }

  public static void ERRORLOG(String msg) { log("imagemedical", "ERROR " + msg); }

  public static void ERRORLOG(String tag, String msg) { log("imagemedical", "ERROR [" + tag + "] " + msg); }

  public static void EXCEPTIONLOG(Throwable t) { ERRORLOG(throwable2String(t)); }

  public static String throwable2String(Throwable t)
  {
    if (t == null) return "null";
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** A Throwable as its stack trace, a collection or an array as its elements, else String.valueOf. */
  public static String toString(Object o)
  {
    if (o instanceof Throwable) return throwable2String((Throwable) o);
    if (o instanceof Collection) return String.valueOf(o);
    if (o instanceof Object[]) return Arrays.toString((Object[]) o);
    return String.valueOf(o);
  }

  /** The words of a command line joined with spaces. */
  public static String array2String(String[] a)
  {
    // Words keep no quoting, so the result is only for logs and cannot be split back into the
    // command.
    return a == null ? "null" : String.join(" ", a);
  }

  // ---------------------------------------------------------------- encoding

  public static String URLEncode(String s)
  {
    // Null gives "", not "null". URLEncoder writes a space as "+".
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String URLDecode(String s)
  {
    return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  public static String htmlEncode(String s)
  {
    return htmlEncode(s, false);
  }

  /** Escapes &amp; &lt; &gt; and "; with <code>lineBreaks</code> newlines become &lt;br&gt;. */
  public static String htmlEncode(String s, boolean lineBreaks)
  {
    // Null gives "". A single quote is written unchanged.
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\n': sb.append(lineBreaks ? "<br>" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String htmlDecode(String s)
  {
    if (s == null) return null;
    // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
  }

  /** Escapes \ and ' for the inside of a quoted SQL string literal. */
  public static String sqlEncode(String s)
  {
    if (s == null) return null;
    // Backslashes are doubled first, so the backslash put before a quote is not doubled again.
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }

  /** Escapes a value for a single-quoted JavaScript argument inside an HTML attribute. */
  public static String jsAttributeEncode(String s)
  {
    if (s == null) return "";
    // The JavaScript escaping comes first and the HTML encoding wraps it. The browser undoes the
    // HTML encoding before the script sees the value.
    return htmlEncode(s.replace("\\", "\\\\").replace("'", "\\'"));
  }

  public static String replace(String s, String from, String to)
  {
    return s == null ? null : s.replace(from, to);
  }

  /** True if every character of s is in spec; "a..z" in spec stands for a range. */
  public static boolean containsOnly(String s, String spec)
  {
    // s must not be null. An empty s gives true.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean found = false;
      for (int j = 0; j < spec.length() && !found; j++) {
        // "x..y" counts as a range only when its fourth character exists. A trailing "a.." counts
        // as three literal characters. Example: "0..9-" accepts digits and '-'.
        if (j + 3 < spec.length() && spec.startsWith("..", j + 1)) {
          found = c >= spec.charAt(j) && c <= spec.charAt(j + 3);
          // Moves to the range's last character; the loop's j++ then steps past it.
          j += 3;
        }
        else {
          found = c == spec.charAt(j);
        }
      }
      if (!found) return false;
    }
    return true;
  }

  /** Sorts the array in place, ignoring case, and returns it. */
  public static String[] sortCaseInSensitive(String[] a)
  {
    Arrays.sort(a, compareCaseInSensitive);
    return a;
  }

  // ---------------------------------------------------------------- counters, time

  /** A process-wide increasing number for unique names. */
  public static int getCounter()
  {
    // The first call gives 1. After Integer.MAX_VALUE the value wraps to negative.
    return m_counter.incrementAndGet();
  }

  public static String getTimeDate()
  {
    return longToDateTimeSeparated(System.currentTimeMillis());
  }

  /** yyyy-MM-dd HH:mm:ss */
  public static String longToDateTimeSeparated(long ms)
  {
    // The time is formatted in the JVM's default time zone.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
  }

  /** yyyyMMdd */
  public static String calcDayStr(Calendar c)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
    // The calendar's own zone is used, so the text shows the fields the calendar holds rather than
    // the JVM default zone's.
    f.setTimeZone(c.getTimeZone());
    return f.format(c.getTime());
  }

  /** yyyyMMdd_HHmmss */
  public static String calcDayTimeStr(Calendar c)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
    f.setTimeZone(c.getTimeZone());
    return f.format(c.getTime());
  }

  /** Parses yyyyMMdd_HHmmss (or yyyyMMdd); null if it is not such a date. */
  public static GregorianCalendar getCalendarFromDate(String s)
  {
    try {
      // More than 8 characters selects the long form. A null s is caught below and gives null.
      SimpleDateFormat f = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd_HHmmss" : "yyyyMMdd");
      // Not lenient, so an impossible month or day gives null instead of rolling over.
      f.setLenient(false);
      GregorianCalendar c = new GregorianCalendar();
      c.setTime(f.parse(s));
      return c;
    } catch (Exception ex) {
      return null;
    }
  }

  // ---------------------------------------------------------------- HTML

  /** A header row of the 3D table style, one cell per comma-separated label. */
  public static String header3D(String labels)
  {
    StringBuilder sb = new StringBuilder("<tr class=\"header3D\">");
    // The text is split on every comma, so a label cannot contain one.
    for (String label : labels.split(",")) {
      sb.append("<th>").append(label).append("</th>");
    }
    return sb.append("</tr>\n").toString();
  }

  // ---------------------------------------------------------------- files

  /** The last folder of a home directory: the Java package of that area's task classes. */
  public static String convertPathForJavaTask(String dir)
  {
    return new File(dir).getName();
  }

  /** The whole file, null if it is missing or unreadable. */
  public static String readTextFile(String path)
  {
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      return null;
    }
  }

  /** Writes the file, creating its folder; null content deletes it. */
  public static void writeTextFile(String path, String content)
  {
    File f = new File(path);
    if (content == null) {
      f.delete();
      return;
    }
    try {
      if (f.getParentFile() != null) f.getParentFile().mkdirs();
      Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException ex) {
      ERRORLOG("Helper.writeTextFile", path + ": " + ex);
    }
  }

  /** Renames (into the target's folder, made where missing), falling back to copy and delete across file systems. */
  public static boolean renameTo(File from, File to) throws IOException
  {
    if (to.getParentFile() != null) to.getParentFile().mkdirs();
    // renameTo fails across file systems. The copy then replaces an existing target, and the
    // result is whether the source could be deleted; false leaves both files.
    if (from.renameTo(to)) return true;
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return from.delete();
  }

  public static boolean filesAreIdentical(File a, File b) throws IOException
  {
    // Comparing lengths first avoids reading files that differ in size. Files.mismatch returns -1
    // only when the contents are equal.
    if (a.length() != b.length()) return false;
    return Files.mismatch(a.toPath(), b.toPath()) == -1;
  }

  /**
   * Creates the file atomically. False if it exists and <code>wait</code> is false; with <code>wait</code> it
   * waits until the file can be created.
   */
  public static boolean createLockFile(String path, boolean wait) throws InterruptedException
  {
    File f = new File(path);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    while (true) {
      try {
        // createNewFile checks and creates in one step, so only one caller gets true. The caller
        // deletes the file to release it.
        if (f.createNewFile()) return true;
      } catch (IOException ex) {
        // An I/O error returns false even when wait is set.
        ERRORLOG("Helper.createLockFile", path + ": " + ex);
        return false;
      }
      if (!wait) return false;
      // Polls every 100 ms with no time limit.
      Thread.sleep(100);
    }
  }

  // ---------------------------------------------------------------- commands

  /** Runs a program (a path, no arguments) and returns its output, null if it could not run. */
  public static String runCommand(String cmdLine)
  {
    // The whole line is one array element, so it is not split into words. A line with arguments is
    // taken as a single program path.
    return runCommand(new String[] { cmdLine }, null);
  }

  /** Runs the command and returns its output, null if it could not run. */
  public static String runCommand(String[] cmd, String[] envp)
  {
    RunCommandResult r = runCommandEx(cmd, envp);
    // Null only when the command could not start (-1 and no output). A started command that exits
    // with -1 keeps its output.
    return r.getExitCode() == -1 && r.getOutput() == null ? null : r.getOutput();
  }

  public static RunCommandResult runCommandEx(String[] cmd)
  {
    return runCommandEx(cmd, null);
  }

  /**
   * Runs the command to its end. envp entries (NAME=value) are added to this process's environment.
   * A command that cannot be started gives exit code -1, no output and the reason as its error.
   */
  public static RunCommandResult runCommandEx(String[] cmd, String[] envp)
  {
    try {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      if (envp != null) {
        Map<String, String> env = pb.environment();
        for (String e : envp) {
          int eq = e.indexOf('=');
          // Entries without '=' or starting with '=' are ignored. The value is everything after
          // the first '=', so it may contain '='.
          if (eq > 0) env.put(e.substring(0, eq), e.substring(eq + 1));
        }
      }
      Process p = pb.start();
      // Input is closed so that a command reading stdin sees its end instead of waiting.
      p.getOutputStream().close();
      Map<String, byte[]> streams = new HashMap<String, byte[]>();
      // Stderr is drained on its own thread while stdout is read here, so neither pipe can fill up
      // and block the process.
      Thread err = new Thread(() -> streams.put("err", readAll(p.getErrorStream())));
      err.start();
      byte[] out = readAll(p.getInputStream());
      int code = p.waitFor();
      // join makes the thread's put to the map complete and visible before it is read below.
      err.join();
      return new RunCommandResult(code, new String(out, StandardCharsets.UTF_8),
          new String(streams.get("err"), StandardCharsets.UTF_8));
    } catch (Exception ex) {
      ERRORLOG("Helper.runCommandEx", array2String(cmd) + ": " + ex);
      return new RunCommandResult(-1, null, String.valueOf(ex));
    }
  }

  private static byte[] readAll(InputStream in)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream is = in) {
      is.transferTo(out);
    } catch (IOException ex) {
      // the process ended
    }
    return out.toByteArray();
  }
}
