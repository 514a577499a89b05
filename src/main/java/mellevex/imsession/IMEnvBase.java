package mellevex.imsession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installation's environment: the process environment, else the environment file
 * (system property <code>imagemedical.env</code>, default <code>conf/imagemedical.env</code> under the
 * working directory). Values of the file may refer to <code>${NAME}</code>: a variable of the process
 * environment, a Java system property or another key of the file.
 */
public class IMEnvBase
{
  /**
   * Names of letters, digits, underscore and dot only; anything else such as ${a-b} is left as
   * written.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");
  private static Properties m_file;
  private static Properties m_env;

  private static synchronized Properties getFile()
  {
    if (m_file == null) {
      m_file = new Properties();
      // The system property wins; otherwise the path is relative to the working directory, not to
      // the installation.
      String path = System.getProperty("imagemedical.env", System.getProperty("user.dir") + "/conf/imagemedical.env");
      if (new File(path).isFile()) {
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
          m_file.load(r);
        } catch (Exception ex) {
          // A file that cannot be read is not tried again, because m_file is already set.
          System.err.println("IMEnvBase: cannot read " + path + ": " + ex);
        }
      }
    }
    return m_file;
  }

  /** The value of an installation variable, null if unknown. */
  public static String getEnv(String key)
  {
    // A process environment value is returned as it is, without expanding ${NAME}.
    String value = System.getenv(key);
    if (value != null) return value;
    value = getFile().getProperty(key);
    if (value == null) return null;
    StringBuffer sb = new StringBuffer();
    Matcher m = VARIABLE.matcher(value);
    while (m.find()) {
      String name = m.group(1);
      // For a self-reference only the system property is asked, which stops ${KEY} inside KEY from
      // recursing forever. With BASE=/opt and FOO=${BASE}/x in the file, getEnv("FOO") is /opt/x;
      // an unknown name becomes empty.
      String sub = name.equals(key) ? null : System.getenv(name);
      if (sub == null) sub = System.getProperty(name);
      if (sub == null && !name.equals(key)) sub = getEnv(name);
      // quoteReplacement keeps $ and \ in the value literal instead of reading them as group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(sub == null ? "" : sub));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** All installation variables of the environment file, with the process environment's values where set. */
  public static synchronized Properties getENV()
  {
    // Built once, so later changes to the environment file or the process environment are not
    // seen.
    if (m_env == null) {
      Properties env = new Properties();
      for (String key : getFile().stringPropertyNames()) {
        env.setProperty(key, getEnv(key));
      }
      m_env = env;
    }
    return m_env;
  }
}
