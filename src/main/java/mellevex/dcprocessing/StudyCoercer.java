package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coerces a study: the rules of a coercion file, one a line "(gggg,eeee)=value" (blank lines and lines starting
 * with # are left out), set the tags in every object file of the study (dcmtk's dcmodify) and the DB columns that
 * hold those tags (Dcfields.DICOMTAG) in the study's rows of STUDYTBL and OBJECTTBL. A file with a bad rule is not
 * applied at all.
 */
public class StudyCoercer
{
  /**
   * The parentheses are optional and spaces are allowed. The value is everything after the first
   * "=", trimmed later. For example, "( 0008,0080 )= Main Ward " gives "0008,0080" -> "Main Ward".
   */
  private static final Pattern RULE = Pattern.compile("\\(?\\s*([0-9a-fA-F]{4})\\s*,\\s*([0-9a-fA-F]{4})\\s*\\)?\\s*=(.*)");
  private static final Syslog LOG = new Syslog("StudyCoercer", 0, IMEnvBase.getEnv("LOG_FACILITY"));

  private final String m_coercionFile;

  public StudyCoercer(String coercionFile)
  {
    m_coercionFile = coercionFile;
  }

  /**
   * The rules of the file ("gggg,eeee" -&gt; value, in the file's order); a missing file has none. Each bad line is
   * added to errors.
   */
  public static Map<String, String> readRules(String coercionFile, List<String> errors)
  {
    Map<String, String> rules = new LinkedHashMap<String, String>();
    String text = coercionFile == null ? null : Helper.readTextFile(coercionFile);
    if (text == null) return rules;
    int n = 0;
    // Line numbers count blank and comment lines too. trim also removes a trailing \r.
    for (String line : text.split("\n")) {
      n++;
      String rule = line.trim();
      if (rule.length() == 0 || rule.startsWith("#")) continue;
      Matcher m = RULE.matcher(rule);
      if (!m.matches()) {
        errors.add("line " + n + ": \"" + rule + "\" is not (gggg,eeee)=value");
        continue;
      }
      // Lower case makes tags that differ only in case one rule. A later rule replaces the value
      // but keeps the first rule's place in the order.
      String tag = (m.group(1) + "," + m.group(2)).toLowerCase();
      // The file meta group and the study instance, SOP instance and SOP class UIDs are refused;
      // they identify the objects and their files.
      if (tag.startsWith("0002,") || tag.equals("0020,000d") || tag.equals("0008,0018") || tag.equals("0008,0016")) {
        errors.add("line " + n + ": (" + tag + ") may not be changed");
        continue;
      }
      rules.put(tag, m.group(3).trim());
    }
    return rules;
  }

  /**
   * Applies the rules to the study's object files and rows; false (logged, and told on the session's page) if the
   * rules are bad, the study has no folder here, or a file could not be changed.
   */
  public boolean coerce(IMSession session, String studyUID) throws IOException
  {
    List<String> errors = new ArrayList<String>();
    Map<String, String> rules = readRules(m_coercionFile, errors);
    // A single bad line stops the whole file; no rule is applied.
    if (!errors.isEmpty()) {
      LOG.syslog(3, "coercion " + m_coercionFile + " not applied to " + studyUID + ": " + errors);
      session.out.println("coercion not applied, bad rules: " + Helper.htmlEncode(errors.toString()) + "<BR>");
      return false;
    }
    // A file with no rules (or none at all) succeeds without touching anything.
    if (rules.isEmpty()) return true;
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
    if (dir == null) {
      LOG.syslog(3, "coercion of " + studyUID + ": the study has no folder here");
      return false;
    }
    List<File> files = new ArrayList<File>();
    try {
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?")) {
        ps.setString(1, studyUID);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) if (new File(dir, rs.getString(1)).isFile()) files.add(new File(dir, rs.getString(1)));
      }
      // Rows are changed only after dcmodify has changed every file.
      if (!applyToFiles(files, rules)) return false;
      applyToRows(studyUID, rules);
    } catch (SQLException ex) {
      LOG.syslog(3, "coercion of " + studyUID + ": " + Helper.throwable2String(ex));
      return false;
    }
    LOG.syslog(6, "coerced " + studyUID + " (" + files.size() + " objects): " + rules);
    return true;
  }

  /** Sets the tags of the rules in the files (inserting them where they are missing); false if dcmodify failed. */
  public static boolean applyToFiles(List<File> files, Map<String, String> rules)
  {
    // No dcmodify run without files; this counts as success.
    if (files.isEmpty()) return true;
    List<String> cmd = new ArrayList<String>();
    cmd.add(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmodify");
    // -nb keeps no backup copies, -q keeps it quiet, and -i below inserts a tag that is missing or
    // sets it.
    cmd.add("-nb");
    cmd.add("-q");
    for (Map.Entry<String, String> rule : rules.entrySet()) {
      cmd.add("-i");
      cmd.add("(" + rule.getKey() + ")=" + rule.getValue());
    }
    // All files go to one dcmodify run.
    for (File f : files) cmd.add(f.getPath());
    RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]));
    if (r.getExitCode() != 0) LOG.syslog(3, "dcmodify " + rules + ": " + r.getError());
    return r.getExitCode() == 0;
  }

  /** Sets the columns that hold the tags of the rules in the study's rows of STUDYTBL and OBJECTTBL. */
  public static void applyToRows(String studyUID, Map<String, String> rules) throws SQLException
  {
    String study = IMEnvBase.getEnv("STUDYTBL"), object = IMEnvBase.getEnv("OBJECTTBL");
    for (Map.Entry<String, String> rule : rules.entrySet()) {
      List<String[]> columns = new ArrayList<String[]>();
      // The rule keys are lower case, so DICOMTAG is compared in lower case. Only the two tables'
      // columns are taken.
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DISTINCT TABLENAME, DBNAME FROM " + IMEnvBase.getEnv("FIELDSTBL")
          + " NATURAL JOIN Dctables WHERE LOWER(DICOMTAG)=? AND TABLENAME IN (?,?)")) {
        ps.setString(1, rule.getKey());
        ps.setString(2, study);
        ps.setString(3, object);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) if (rs.getString(2).indexOf(',') < 0) columns.add(new String[] { rs.getString(1), rs.getString(2) });
      }
      for (String[] c : columns) {
        // Set in every row of the study in that table, so in OBJECTTBL every object row of the
        // study gets the value.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + c[0] + " SET " + c[1] + "=? WHERE STYIUID=?")) {
          ps.setString(1, rule.getValue());
          ps.setString(2, studyUID);
          ps.executeUpdate();
        }
      }
    }
  }
}
