package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The command lines of task files as IMScript reads them, and how a script's run turns them into its properties. */
public class IMScriptTest
{
  /**
   * Quoted words lose their quotes and may hold spaces, and "" stays as an empty word. Runs of
   * blanks between words count as one separator.
   */
  @Test
  public void splitsTaskCommandLines()
  {
    // StudyToolbox, RegisterDicomFile, Archive: -f "file" -s "uid"; StudySynchronizer: -s"uid" glued to its option
    assertEquals(Arrays.asList("cases.StorescpReg", "-r", "-f", "a b/1.dcm", "-s", "1.2.3", "-i", ""),
        IMScript.parseCommandLine("cases.StorescpReg -r -f \"a b/1.dcm\"  -s \"1.2.3\" -i \"\""));
    // A quote glued to its option joins it, so -n"7 8" becomes one word "-n7 8". The trailing
    // newline is dropped.
    assertEquals(Arrays.asList("dotcom.StudySynchronizerTask", "-f", "-y", "-s1.2.3", "-n7 8"),
        IMScript.parseCommandLine("dotcom.StudySynchronizerTask -f -y -s\"1.2.3\" -n\"7 8\"\n"));
    assertEquals(Arrays.asList("cases.SqlTables"), IMScript.parseCommandLine(" cases.SqlTables "));
    // An unclosed quote makes the whole line unreadable, so the result is null rather than a
    // partial list.
    assertNull(IMScript.parseCommandLine("cases.Dcreg -f \"1.dcm -s 1.2"));
    assertNull(IMScript.parseCommandLine("  "));
    assertNull(IMScript.parseCommandLine(null));
  }

  @Test
  public void runParsesOptionsLikeGetopt()
  {
    // An array holds the properties because the anonymous class can only write to an effectively
    // final variable.
    final Properties[] seen = new Properties[1];
    IMScript script = new IMScript() {
      protected int runCommand(Properties p, int retry, IMScriptContext ctx) { seen[0] = p; return retry; }
    };
    Vector v = IMScript.parseCommandLine("cases.CommitmentSender -f -s \"1.2\" -o\"3.4\" -H \"host\" -r");
    v.remove(0);
    // run gives back what runCommand returns. Here that is the retry count passed in, 2.
    assertEquals(2, script.run((String[]) v.toArray(new String[0]), 2, "20240101120000", "1"));
    // Options without a value are stored as "on". Values come either glued (-o"3.4") or as the
    // next word.
    assertEquals("{H=host, f=on, o=3.4, r=on, s=1.2}", new java.util.TreeMap<Object, Object>(seen[0]).toString());
    // a word that is no option is a bad command line: the run fails without running the command
    seen[0] = null;
    assertEquals(-1, script.run(new String[] { "-s", "1.2", "stray" }, 0, null, null));
    assertNull(seen[0]);
    // A null argument array is not a bad command line. The run does not fail with -1.
    assertEquals(0, script.run(null, 0, null, null));
  }
}
