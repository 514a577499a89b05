package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Removes studies and objects from this server: their rows (STUDYTBL, OBJECTTBL, REPORTTBL) and their files in
 * the repositories. The database's hold on an object file (ReferenceCounter OBJECTFILE, holder "database") goes with
 * its rows; the file goes when nothing else holds it (a registration that waits, a store that keeps it), else it
 * stays and is logged. Invalidated studies and objects are written into the study's obsolescence record
 * .info/obsinfo.rec (key: the object's file name, or "Study" for the whole study; value: when, who and why),
 * which outlives the study's removal, so that copies that come again are refused. A study that keeps some of its
 * objects gets its totals recomputed (RegisterDicomFile.updateStudyOnObjectTable).
 */
public class StudyRemover
{
  static final String DB_HOLDER = "database";
  static final String OBSINFO = "/.info/obsinfo.rec";
  static final String STUDY_KEY = "Study";
  private static final Syslog LOG = new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

  /**
   * Removes the study. A study that other studies show (shortcuts) is removed only with deleteShortcuts, which
   * removes those too.
   * @param reason why, for the log; may be null
   */
  public static void removeStudy(RMISubstitute.RMIContext ctx, String study, String reason, String user, boolean deleteShortcuts)
      throws SQLException, IMException
  {
    // Shortcuts are other rows whose SRCSTUDY is this study; the study itself is left out.
    List<String> shortcuts = column("SELECT STYIUID FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE SRCSTUDY=? AND STYIUID<>SRCSTUDY", study);
    if (!shortcuts.isEmpty()) {
      if (!deleteShortcuts) throw new IMException("study " + study + " has shortcuts " + shortcuts);
      // Each shortcut is removed without deleteShortcuts, so a shortcut with shortcuts of its own
      // throws. Shortcuts removed before it stay removed.
      for (String shortcut : shortcuts) removeStudy(ctx, shortcut, "shortcut of " + study, user, false);
    }
    // File names come from the rows and from the folder's names that do not start with ".", so
    // files without rows go too. The hidden .info stays for the folder step below.
    TreeSet<String> files = new TreeSet<String>(column("SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?", study));
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    String[] names = dir == null ? null : new File(dir).list();
    if (names != null) for (String name : names) if (!name.startsWith(".")) files.add(name);
    // Objects go before the OBJECTTBL rows, because removeObjects finds the reports by those rows'
    // SOP UIDs.
    removeObjects(study, files);
    update("DELETE FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE STYIUID=?", study);
    update("DELETE FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?", study);
    update("DELETE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?", study);
    ReferenceCounter.removeReference("STUDYDB", study, DB_HOLDER);
    deleteTree(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study), null);
    deleteTree(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study), null);
    if (dir != null) {
      // The study folder is kept, and logged, while anything still holds it.
      TreeSet<String> holders = ReferenceCounter.getHolders("STUDYDIR", study);
      if (!holders.isEmpty()) LOG.syslog(6, "study folder " + dir + " stays, held by " + holders);
      else {
        IMProperties obs = new IMProperties();
        obs.recRead(dir + OBSINFO);
        // The obsolescence record survives only when the whole study was invalidated, so a study
        // sent again is refused. Otherwise the whole folder goes.
        deleteTree(dir, obs.containsKey(STUDY_KEY) ? new File(dir + OBSINFO) : null);
      }
    }
    LOG.syslog(6, "study " + study + " removed by " + user + (reason == null ? "" : ": " + reason));
  }

  /** Removes the objects of the study that the rules (StudyToolbox.collectObjectsByRules) select; all: the study. */
  public static void partialDelete(RMISubstitute.RMIContext ctx, String study, String user, Collection<String> rules)
      throws SQLException, IMException
  {
    TreeSet<String> objects = new TreeSet<String>();
    TreeSet<String> others = new TreeSet<String>();
    if (!StudyToolbox.collectObjectsByRules(study, rules, objects, others))
      throw new IMException("the objects of " + study + " for the rules " + StudyToolbox.rules2log(rules) + " cannot be listed");
    // When the rules leave nothing out, the whole study goes, shortcut check included.
    if (others.isEmpty()) {
      removeStudy(ctx, study, "rules " + StudyToolbox.rules2log(rules), user, false);
      return;
    }
    removeObjects(study, objects);
    RegisterDicomFile.updateStudyOnObjectTable(study);
    LOG.syslog(6, objects.size() + " objects of " + study + " removed by " + user + " (rules " + StudyToolbox.rules2log(rules) + "), "
        + others.size() + " kept");
  }

  /**
   * Removes the object files of the study (and their rows) on the server that holds the study: on a server that
   * keeps only the database, on the study's owner device.
   * @param msg why, for the log
   */
  public static Boolean rmiRemoveFiles(RMISubstitute.RMIContext ctx, String study, String user, Collection<String> files, String msg)
      throws IMException, SQLException, IOException, ClassNotFoundException
  {
    String owner = Dotcom.getProxyID(ctx, study, true);
    if (owner != null) {
      return (Boolean) RMISubstitute.invokeThere(ctx, owner, StudyRemover.class, "rmiRemoveFiles",
          new Object[] { study, user, new ArrayList<String>(files), msg });
    }
    removeObjects(study, files);
    RegisterDicomFile.updateStudyOnObjectTable(study);
    LOG.syslog(6, files.size() + " objects of " + study + " removed by " + user + (msg == null ? "" : ": " + msg));
    return Boolean.TRUE;
  }

  /**
   * Marks the objects of the study (null: the whole study) as invalid in its obsolescence record, so that they are
   * not taken again when they come again.
   */
  public static void invalidate(RMISubstitute.RMIContext ctx, String study, Collection<String> files, String reason, String user)
      throws IMException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    if (dir == null) throw new IMException("study " + study + " is not on this server");
    IMProperties obs = new IMProperties();
    obs.recRead(dir + OBSINFO);
    // The mark holds the time, the user, and ": reason" when there is a reason.
    String mark = Helper.getTimeDate() + " " + user + (reason == null ? "" : ": " + reason);
    // A new mark replaces an earlier one for the same key.
    if (files == null) obs.setProperty(STUDY_KEY, mark);
    else for (String f : files) obs.setProperty(f, mark);
    obs.recWrite(dir + OBSINFO);
    LOG.syslog(6, (files == null ? "study " + study : files.size() + " objects of " + study) + " invalidated by " + user);
  }

  /** Removes the objects that the study's obsolescence record marks (a PbR that obsoletes objects brings it). */
  public static void postObsolete(String study) throws SQLException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    if (dir == null) return;
    IMProperties obs = new IMProperties();
    obs.recRead(dir + OBSINFO);
    TreeSet<String> files = new TreeSet<String>(obs.stringPropertyNames());
    // "Study" is not a file, so a whole-study mark removes nothing here.
    files.remove(STUDY_KEY);
    if (files.isEmpty()) return;
    removeObjects(study, files);
    RegisterDicomFile.updateStudyOnObjectTable(study);
    LOG.syslog(6, files.size() + " obsolete objects of " + study + " removed");
  }

  /** Removes the rows of the object files, the database's hold on them, and each file nothing else holds. */
  static void removeObjects(String study, Collection<String> files) throws SQLException
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    for (String file : files) {
      // Reports are removed by the SOP UIDs of the file's rows, which must happen before those
      // rows are deleted.
      for (String sop : column("SELECT SOPIUID FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND FNAME=?", study, file)) {
        update("DELETE FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE STYIUID=? AND SOPIUID=?", study, sop);
      }
      update("DELETE FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND FNAME=?", study, file);
      String id = study + "/" + file;
      // The database's hold is released first, so the holders left are the others.
      ReferenceCounter.removeReference("OBJECTFILE", id, DB_HOLDER);
      TreeSet<String> holders = ReferenceCounter.getHolders("OBJECTFILE", id);
      if (!holders.isEmpty()) {
        LOG.syslog(6, "object file " + id + " stays, held by " + holders);
        continue;
      }
      // Failure is logged only when the file still exists; a file already gone is not an error.
      if (dir != null && !new File(dir, file).delete() && new File(dir, file).exists()) LOG.syslog(3, "cannot delete " + dir + "/" + file);
      for (String repository : new String[] { RepositoryHandler.PROCESSED, RepositoryHandler.CACHE }) {
        String other = RepositoryHandler.getLocation(repository, study);
        // Made files are matched by name prefix; for example, frame image "img_3.cw1" of the
        // object file "img".
        File[] made = other == null ? null : new File(other).listFiles((d, name) -> name.startsWith(file));
        if (made != null) for (File f : made) f.delete();
      }
    }
  }

  /** Deletes the folder with all it holds, but for the file to keep (and the folders on its way). */
  static void deleteTree(String path, File keep)
  {
    if (path == null) return;
    File f = new File(path);
    // Inside the path to keep, only the children are visited and this folder itself is not
    // deleted. The "/" stops a folder "ab" from matching a kept file under "abc".
    if (keep != null && (f.equals(keep) || keep.getPath().startsWith(f.getPath() + "/"))) {
      File[] children = f.listFiles();
      if (children != null) for (File c : children) deleteTree(c.getPath(), keep);
      return;
    }
    File[] children = f.isDirectory() ? f.listFiles() : null;
    // Children are deleted first, because File.delete removes only empty folders.
    if (children != null) for (File c : children) deleteTree(c.getPath(), null);
    if (!f.delete() && f.exists()) LOG.syslog(3, "cannot delete " + f);
  }

  private static List<String> column(String sql, String... params) throws SQLException
  {
    List<String> values = new ArrayList<String>();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) if (rs.getString(1) != null) values.add(rs.getString(1));
    }
    return values;
  }

  private static void update(String sql, String... params) throws SQLException
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      ps.executeUpdate();
    }
  }
}
