package mellevex.jsputil;

import mellevex.dcprocessing.StudyCoercer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The users' study folders: the file USERS_DATA/&lt;user&gt;/folders/&lt;folder&gt; holds the UIDs of the folder's
 * studies, one a line. A study goes into a folder itself, as a shortcut study or as a copy (addToFolder).
 */
public class FolderToolbox
{
  /** The user's folders, sorted without regard to case. */
  public static List<String> getFolders(String user)
  {
    String[] names = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/folders").list(new FilterNames("", 3));
    // A user without a folders directory gets an empty list, not null.
    return names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(Helper.sortCaseInSensitive(names)));
  }

  /**
   * Puts the study into a folder of the session's user, or into the worklist (folder null), with the rules of the
   * coercion file (StudyCoercer; a missing file has none):
   * <ul><li>a real copy is a new study (new study and object UIDs) whose object files are copied, coerced and queued
   * for registration (StudyToolbox.startStorescpRegTask);</li>
   * <li>a shortcut into the worklist, or one with rules, is a new study that shows the study's objects (StoreState
   * SourceStudy): the study's rows under the new UID, coerced;</li>
   * <li>a shortcut into a folder without rules is the study itself.</li></ul>
   * The new study, or the study, then becomes a line of the folder.
   * @throws IOException if the rules are bad (nothing is done) or the study cannot be copied
   */
  public static void addToFolder(IMSession session, String folder, String studyUID, boolean realCopy, String coercionFile)
      throws IOException
  {
    List<String> errors = new ArrayList<String>();
    Map<String, String> rules = StudyCoercer.readRules(coercionFile, errors);
    // The rules are checked before anything is made, so bad rules leave no new study behind.
    if (!errors.isEmpty()) throw new IOException("bad coercion rules " + coercionFile + ": " + errors);
    String user = session.getRegID();
    String uid = studyUID;
    try {
      // A real copy comes before a shortcut; a shortcut into a folder without rules keeps the
      // study's own UID.
      if (realCopy) uid = copyStudy(studyUID, rules, user);
      else if (folder == null || !rules.isEmpty()) uid = makeShortcut(studyUID, rules);
    } catch (SQLException | IMException ex) {
      throw new IOException("copy of " + studyUID + ": " + ex.getMessage(), ex);
    }
    Helper.DEBUG("FolderToolbox", studyUID + (realCopy ? " copied" : " shortcut") + " as " + uid + " for " + user + " into "
        + (folder == null ? "the worklist" : folder));
    // Nothing is written for the worklist.
    if (folder == null) return;
    // The class lock keeps two additions in this process from reading the same text and one losing
    // the other's line.
    synchronized (FolderToolbox.class) {
      String path = IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/folders/" + folder;
      String text = Helper.readTextFile(path);
      if (text == null) text = "";
      // A UID that is already a line of the folder is not added again.
      if (Arrays.asList(text.split("\n")).contains(uid)) return;
      // A newline goes first when the file lacks a final one, so the UID always starts its own
      // line.
      Helper.writeTextFile(path, text + (text.length() == 0 || text.endsWith("\n") ? "" : "\n") + uid + "\n");
    }
  }

  /** A new DICOM UID (2.25. and a random UUID as a number). */
  static String newUID()
  {
    UUID u = UUID.randomUUID();
    ByteBuffer b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    // The UUID's 128 bits as an unsigned number have at most 39 digits, so the UID is at most 44
    // characters.
    return "2.25." + new BigInteger(1, b.array());
  }

  /** Copies the study's object files into a new study, coerced, and queues their registration; the new study's UID. */
  static String copyStudy(String studyUID, Map<String, String> rules, String user) throws IOException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
    if (dir == null) throw new IOException("study " + studyUID + " has no folder here");
    String copy = newUID();
    File copyDir = RepositoryHandler.getFolder(RepositoryHandler.DATA, copy);
    copyDir.mkdirs();
    String[] names = new File(dir).list(new FilterNames("", 3));
    if (names == null) names = new String[0];
    // Files are copied in name order; each gets a new SOP UID, and PbR files keep their "PbR."
    // prefix.
    Arrays.sort(names);
    IMScriptContext ctx = new IMScriptContext();
    for (String name : names) {
      String sop = newUID();
      File f = new File(copyDir, name.startsWith("PbR.") ? "PbR." + sop : sop);
      Files.copy(new File(dir, name).toPath(), f.toPath());
      Map<String, String> edits = new LinkedHashMap<String, String>();
      edits.put("0020,000d", copy);
      edits.put("0008,0018", sop);
      // The rules go in after the new UIDs, so a rule with the same key replaces the new UID.
      edits.putAll(rules);
      // A failure stops the copy at this file; the files before it stay copied and queued.
      if (!StudyCoercer.applyToFiles(Collections.singletonList(f), edits)) throw new IOException("cannot change " + f);
      if (!StudyToolbox.startStorescpRegTask(ctx, copy, f.getName(), user, ReindexMode.OPT_NONE)) {
        throw new IOException("cannot queue the registration of " + f);
      }
    }
    return copy;
  }

  /** A new study that shows the study's objects: its rows under a new UID, coerced; the new study's UID. */
  static String makeShortcut(String studyUID, Map<String, String> rules) throws SQLException, IMException
  {
    String source = StudyToolbox.getSourceStudyDB(studyUID);
    // A study without a source is its own source, so a shortcut of a shortcut points at the
    // original objects.
    if (source == null || source.length() == 0) source = studyUID;
    String shortcut = newUID();
    RepositoryHandler.getFolder(RepositoryHandler.DATA, shortcut).mkdirs();
    Vector<String> state = new Vector<String>(Arrays.asList("--SourceStudy", source));
    // The state names the source before any rows of the shortcut exist.
    new StoreState(shortcut).modify(state);
    copyRows(IMEnvBase.getEnv("STUDYTBL"), studyUID, shortcut, source);
    copyRows(IMEnvBase.getEnv("OBJECTTBL"), studyUID, shortcut, source);
    ReferenceCounter.createReference("STUDYDB", shortcut, "database");
    // The rules are applied to the copied rows, so the copies must be in place first.
    StudyCoercer.applyToRows(shortcut, rules);
    return shortcut;
  }

  /** Copies the study's rows of the table to the new study (STYIUID), with the source study (SRCSTUDY). */
  private static void copyRows(String table, String study, String newStudy, String source) throws SQLException
  {
    List<String> columns = new ArrayList<String>();
    // WHERE 1=0 returns no rows, only the column list.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE 1=0")) {
      ResultSetMetaData md = ps.executeQuery().getMetaData();
      // Auto-increment columns are left out so the database gives the copied rows new keys.
      for (int i = 1; i <= md.getColumnCount(); i++) if (!md.isAutoIncrement(i)) columns.add(md.getColumnName(i));
    }
    StringBuilder select = new StringBuilder();
    for (String c : columns) {
      // STYIUID and SRCSTUDY become parameters: columns (STYIUID, PID, SRCSTUDY) give "SELECT
      // ?,PID,? FROM t WHERE STYIUID=?".
      select.append(select.length() == 0 ? "" : ",").append(c.equals("STYIUID") ? "?" : c.equals("SRCSTUDY") ? "?" : c);
    }
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + table + " (" + String.join(",", columns) + ") SELECT "
        + select + " FROM " + table + " WHERE STYIUID=?")) {
      int i = 1;
      for (String c : columns) {
        if (c.equals("STYIUID")) ps.setString(i++, newStudy);
        else if (c.equals("SRCSTUDY")) ps.setString(i++, source);
      }
      // The last parameter is the old study of the WHERE, after those of the select list.
      ps.setString(i, study);
      ps.executeUpdate();
    }
  }

  /** The number of studies of the folder ("user/folder") that the study table still has. */
  public static int countFolder(String userFolder) throws SQLException
  {
    int slash = userFolder.indexOf('/');
    // The part up to the slash is the user; without a slash the whole text is a folder under
    // USERS_DATA/folders/.
    String text = Helper.readTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + userFolder.substring(0, slash + 1) + "folders/"
        + userFolder.substring(slash + 1));
    List<String> uids = new ArrayList<String>();
    if (text != null) {
      for (String line : text.split("\n")) {
        // Blank lines are skipped and repeated UIDs counted once.
        if (line.trim().length() > 0 && !uids.contains(line.trim())) uids.add(line.trim());
      }
    }
    // An empty folder answers 0 without a query, as "IN ()" is not valid SQL.
    if (uids.isEmpty()) return 0;
    StringBuilder in = new StringBuilder();
    for (int i = 0; i < uids.size(); i++) in.append(i == 0 ? "?" : ",?");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM " + IMEnvBase.getEnv("STUDYTBL")
        + " WHERE STYIUID IN (" + in + ")")) {
      for (int i = 0; i < uids.size(); i++) ps.setString(i + 1, uids.get(i));
      ResultSet rs = ps.executeQuery();
      // COUNT(*) always returns exactly one row.
      rs.next();
      return rs.getInt(1);
    }
  }
}
