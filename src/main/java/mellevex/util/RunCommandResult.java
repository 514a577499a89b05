package mellevex.util;

/** Exit code, standard output and standard error of a command run by Helper.runCommandEx. */
public class RunCommandResult
{
  private final int m_exitCode;
  private final String m_output;
  private final String m_error;

  /**
   * Package-private: only classes of mellevex.util make results.
   */
  RunCommandResult(int exitCode, String output, String error)
  {
    m_exitCode = exitCode;
    m_output = output;
    m_error = error;
  }

  public int getExitCode() { return m_exitCode; }

  public String getOutput() { return m_output; }

  public String getError() { return m_error; }
}
