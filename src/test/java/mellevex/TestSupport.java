package mellevex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import mellevex.imsession.IMEnv;

/** What the tests share: SQL on the program's own connection, and the command-line programs run as the README runs them. */
public final class TestSupport
{
  private TestSupport() {}

  /**
   * Runs one statement on the program's own connection and discards any result; the statement is
   * closed even when it throws.
   */
  public static void sql(String q) throws Exception
  {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute(q);
    }
  }

  /** The first column of the first row, null if there is none. */
  public static String query(String q) throws Exception
  {
    // Null means either no row or a SQL NULL in the first column; the caller cannot tell the two
    // apart.
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(q)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static String jarOf(Class<?> c) throws Exception
  {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  private static String classpath() throws Exception
  {
    // The relative target/classes holds only when the working directory is the checkout's root;
    // the three library jars are the ones this JVM loaded.
    return String.join(File.pathSeparator, "target/classes", jarOf(org.mariadb.jdbc.Driver.class),
        jarOf(javax.servlet.http.HttpServletRequest.class), jarOf(javax.servlet.jsp.JspWriter.class));
  }

  /** Starts the task daemon (mellevex.taskd.Taskd) in a JVM of its own, its output to the file; destroy it when done. */
  public static Process startDaemon(File out) throws Exception
  {
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath(), "mellevex.taskd.Taskd")
        .redirectErrorStream(true).redirectOutput(out).start();
  }

  /** Waits up to the seconds until the condition holds; false if it never did. */
  public static boolean waitFor(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception
  {
    // Polls every 100 ms. A last check after the loop counts a condition that turned true during
    // the final sleep, and with zero seconds it is the only check.
    for (int i = 0; i < seconds * 10; i++) {
      if (condition.call()) return true;
      Thread.sleep(100);
    }
    return condition.call();
  }

  /**
   * Runs a program's main in a JVM of its own, from the checkout's root, with the classes of the build and the
   * libraries of target/lib; env is added to its environment. Returns its exit code and its output.
   */
  public static Object[] run(Map<String, String> env, String mainClass, String... args) throws Exception
  {
    String cp = classpath();
    // Four fixed slots (java, -cp, the class path, the main class); the arguments follow from
    // index 4.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = cp;
    cmd[3] = mainClass;
    System.arraycopy(args, 0, cmd, 4, args.length);
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // Entries of env replace inherited variables of the same name; null leaves the inherited
    // environment as it is.
    if (env != null) pb.environment().putAll(env);
    Process p = pb.start();
    // Standard error is merged into this one stream and read to its end before waitFor, so the
    // child cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Object[] { p.waitFor(), out };
  }
}
