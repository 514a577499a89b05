/*
 * Prints a report for each new study by running printrep.sh once for each selected printer preset.
 * Presets come from CONF/lpprinter.cfg, where each "name = attributes" line gives extra command
 * arguments; the file is read into static tables when the class loads and read again whenever its
 * modification time changes. The parameter form offers an image-printing checkbox and a preset
 * list, stored as IMGSIZE and as newline-joined PRINTERS, and runAction1 reads both.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DcPrintRep extends DcAction {

	/**
	 * With DEBUG true, every print command line is logged at level 7.
	 */
	protected static final boolean DEBUG = true;
	protected static Syslog m_logger =
		new Syslog("DcPrintRep", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	protected void debug(String s) {
		m_logger.syslog(7, s);
	}

	/**
	 * Splits on single spaces, except that a token starting with a quote runs to the next quote.
	 * For example -P lp1 "-o media=A4" gives [-P, lp1, -o media=A4]. An unclosed quote takes the
	 * rest of the line.
	 */
	private static String[] parseAttribs(String attribs) {
		if (attribs == null || attribs.trim().length() == 0) {
			return new String[0];
		}
		String s = attribs.trim();
		List attribList = new ArrayList();
		while (s.length() > 0) {
			int pos = s.indexOf(" ");
			if (s.startsWith("\"")) {
				s = s.substring(1);
				pos = s.indexOf("\"");
			}
			if (pos > 0) {
				attribList.add(s.substring(0, pos).trim());
				s = s.substring(pos+1).trim();
			} else {
				attribList.add(s.trim());
				s = "";
			}
		}
		String[] attribArr = new String[attribList.size()];
		attribArr = (String[])attribList.toArray(attribArr);
		return attribArr;
	}

	/**
	 * Name to argument array. PRINTERS holds the names sorted, PRINTERSPRIORITIZED holds them in
	 * file order, and TIMESTAMP is the file time last loaded. A duplicate name keeps its last
	 * arguments in the map but appears twice in the prioritized list.
	 */
	private static Map<String, String[]> PRINTERMAP = new HashMap<String, String[]>();
	private static String[] PRINTERS;
	private static List<String> PRINTERSPRIORITIZED = new ArrayList<String>();
	private static long TIMESTAMP;

	static {
		// Forced load so the tables are filled before first use.
		readPrinterCfg(true);
	}

	/**
	 * Synchronized because the static tables are cleared and refilled in place. A reload happens
	 * only when forced or when the file time differs from TIMESTAMP. A missing file empties all
	 * three tables.
	 */
	private static synchronized void readPrinterCfg(boolean force) {
		File f = new File(IMEnvBase.getEnv("CONF") + "/lpprinter.cfg");
		if (f.exists()) {
			if (force || TIMESTAMP != f.lastModified()) {
				TIMESTAMP = f.lastModified();
				PRINTERMAP.clear();
				PRINTERSPRIORITIZED.clear();
				try {
					BufferedReader r =
						new BufferedReader(new FileReader(f));
					String line = r.readLine();
					while (line != null) {
						// Only lines beginning with "#" in the first column are comments; lines
						// without "=" are ignored.
						if (!line.startsWith("#")) {
							// Splits at the first "=", so attribute text may itself contain "=".
							int pos = line.indexOf("=");
							if (pos >= 0) {
								String printer = line.substring(0, pos).trim();
								String attribLine = line.substring(pos+1).trim();
								PRINTERMAP.put(
									printer, parseAttribs(attribLine));
								PRINTERSPRIORITIZED.add(printer);
							}
						}
						line = r.readLine();
					}
					r.close();
				} catch (FileNotFoundException fnfE) {
				} catch (IOException ioE) {
				}
				// Read errors are ignored, so after one the names are taken from whatever lines
				// had been loaded.
				PRINTERS =
					PRINTERMAP.keySet().toArray(new String[0]);
				Arrays.sort(PRINTERS);
			}
		} else {
			PRINTERMAP.clear();
			PRINTERSPRIORITIZED.clear();
			PRINTERS = new String[0];
		}
	}

	private static synchronized String[] getPrinters() {
		readPrinterCfg(false);
		return PRINTERS;
	}

	public static synchronized List<String> getPrintersPrioritized() {
		readPrinterCfg(false);
		// A copy is returned so callers cannot change the cached order.
		return new ArrayList<String>(PRINTERSPRIORITIZED);
	}

	/**
	 * A null or unknown printer gives an empty array, so the command gets no printer arguments.
	 */
	public static synchronized String[] getPrinterOps(String printer) {
		if (printer != null) {
			readPrinterCfg(false);
			if (PRINTERMAP.containsKey(printer)) {
				return PRINTERMAP.get(printer);
			}
		}
		return new String[0];
	}

	public String getExtension() {
		return "print";
	}

	public String getName() {
		return "Print Report";
	}

	public void printParamInput(IMSession imsc) throws IOException {
		// PRINTERS holds the saved selection as newline-separated names; the set marks which
		// options are shown selected.
		String imgsize = m_prop.getProperty("IMGSIZE");
		String printers = m_prop.getProperty("PRINTERS","");
		Set printerSet = new HashSet();
		StringTokenizer stk = new StringTokenizer(printers, "\n");
		while (stk.hasMoreTokens()) {
			printerSet.add(stk.nextToken());
		}

		if (imgsize == null) {
			imgsize = "";
		}
		imsc.out.print("<TR class=BgShadow><TD align=right>"+
			LocalizedMessage.getSimpleMessage("ACTIONS_PRINT_REPORT_PRINT_IMAGES")+":</TD>");
		imsc.out.print("<TD><INPUT type=checkbox name=cPrint value=yes"
				+ (imgsize.equals("None") ? "" : " checked"));
		imsc.out.println("></TD></TR>");
		String[] printers2 = getPrinters();
		if (printers2.length > 0) {
			imsc.out.print("<TR class=BgShadow><TD align=right>"+
				LocalizedMessage.getSimpleMessage("ACTIONS_PRINT_REPORT_SELECT_PRINTER")+":</TD>");
			imsc.out.println("<TD><select name=cPrinterPreset>");
			// Without a saved selection the first printer is preselected
			boolean preselectFirst =
				(printers == null || printers.trim().equals(""));
			for (int i = 0; i < printers2.length; i++) {
				String printer = printers2[i];
				String selected = "";
				if ((preselectFirst && i == 0)
						|| printerSet.contains(printer)) {
					selected = " selected";
				}
				imsc.out.println("<option value=\"" + printer + "\"" + selected + "> " + printer + "</option>");
			}
			imsc.out.println("</select></td></tr>");
		}
	}

	public void processParamInput(Map<String, String[]> prmmap, IMSession imsc) {
		String[] cPrint = prmmap.get("cPrint");
		String[] cPrinterPreset = prmmap.get("cPrinterPreset");
		// An unchecked checkbox is not submitted at all, which is recorded as IMGSIZE "None".
		if (cPrint == null
				|| cPrint.length == 0
				|| cPrint[0] == null
				|| "".equals(cPrint[0])) {
			m_prop.setProperty("IMGSIZE", "None");
		}
		// Multiple selections are joined with newlines, e.g. lp1 and lp2 become "lp1\nlp2";
		// submitting no selection keeps the previous PRINTERS.
		if (cPrinterPreset != null && cPrinterPreset.length > 0) {
			String joined = cPrinterPreset[0];
			for (int i = 1; i < cPrinterPreset.length; i++) {
				joined += "\n" + cPrinterPreset[i];
			}
			m_prop.setProperty("PRINTERS", joined);
		}
	}

	public boolean runAction1(IMSession imsc, String studyUid) throws IOException
	{
		m_infolog.syslog(6, "running " + getName() + " for " + m_user +
			"'s \"" + m_list + "\" list with new study: " + studyUid);
		// Without saved printers the script runs once with no printer arguments; otherwise it runs
		// once per saved name, and any false result makes the whole result false.
		String printers = m_prop.getProperty("PRINTERS");
		if (printers == null) {
			return runAction1(imsc, studyUid, null);
		} else {
			boolean allOk = true;
			StringTokenizer stk = new StringTokenizer(printers, "\n");
			while (stk.hasMoreTokens()) {
				boolean result = runAction1(imsc, studyUid, stk.nextToken());
				allOk = result && allOk;
			}
			return allOk;
		}
	}

	private boolean runAction1(IMSession imsc, String studyUid, String printer)
		throws IOException
	{
		String[] printerOps = new String[0];
		if (printer != null) {
			printerOps = getPrinterOps(printer);
		}
		// Two slots hold the script path and the study UID, two more hold "-c cSize=..." when
		// IMGSIZE is set, and the printer arguments follow. For example, IMGSIZE "None" with
		// arguments [-P, lp1] gives printrep.sh -c cSize=None uid -P lp1, six entries.
		int arrSize = 2;
		String imgsize = m_prop.getProperty("IMGSIZE");
		if (imgsize != null) {
			arrSize += 2;
		}
		String[] cmd = new String[arrSize + printerOps.length];
		String[] envp = new String[2];
		cmd[0] = IMEnvBase.getEnv("CASES_HOME") + "/printrep.sh";

		int arrPos = 1;
		if (imgsize != null) {
			cmd[arrPos++] = "-c";
			cmd[arrPos++] = "cSize=" + imgsize;
		}
		cmd[arrPos++] = studyUid;
		for (int i = 0; i < printerOps.length; i++) {
			cmd[arrPos+i] = printerOps[i];
		}

		// Only HOME and LOG_USER are built as the environment for the script, so it can tell which
		// list owner triggered the print.
		envp[0] = "HOME=" + IMEnvBase.getEnv("HOME");
		envp[1] = "LOG_USER=" + m_user;
		if (DEBUG)
			debug("runAction1: command is " + Helper.array2String(cmd));
		// The command's outcome is not inspected, so this method reports success once the command
		// has been run.
		Helper.runCommand(cmd,envp);
		return true;
	}

	public String getFID() {
		return "APRN";
	}
}
