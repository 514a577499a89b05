package mellevex.dcprocessing;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Sends a study's objects to a DICOM device (a row of TARGETTBL: AE, HOST, PORT) with dcmtk's storescu, as this
 * server's AE title (DICOM_AE_TITLE). The study's PbR (this product's own record, of a private SOP class) is not
 * sent. What was sent where is kept in the study's .info/forwarded.rec ("&lt;device&gt;:&lt;file&gt;" = the file's time
 * when it was sent), so that an object goes to a device again only as an update (changed since).
 */
public class StudyForwarder
{
  /**
   * Relative to the study folder.
   */
  static final String RECORD = "/.info/forwarded.rec";

  /**
   * Forwards the study to the device: its objects, or those the rules select (StudyToolbox.collectObjectsByRules),
   * that were not sent there yet, and with sendUpdates also those changed since they were sent. On a server that
   * keeps only the database the study's owner device does it.
   * @return true if everything was sent (or there was nothing to send)
   */
  public static boolean forwardStudy(RMISubstitute.RMIContext ctx, String studyUID, String targetId, String user, boolean sendUpdates,
      Vector<String> rules) throws IOException
  {
    try {
      // With an owner device, the call is made there (without ctx) and its result is returned;
      // nothing is done here.
      String owner = Dotcom.getProxyID(ctx, studyUID, false);
      if (owner != null) {
        return ((Boolean) RMISubstitute.invokeThere(ctx, owner, StudyForwarder.class, "forwardStudy",
            new Object[] { studyUID, targetId, user, sendUpdates, rules })).booleanValue();
      }
    } catch (IMException | SQLException | ClassNotFoundException ex) {
      throw new IOException("forward of " + studyUID + " by its owner: " + ex.getMessage(), ex);
    }
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
    String[] device;
    try {
      device = device(targetId);
    } catch (SQLException ex) {
      throw new IOException("device " + targetId + ": " + ex.getMessage(), ex);
    }
    if (dir == null || device == null) {
      Helper.ERRORLOG("StudyForwarder", "cannot forward " + studyUID + " to " + targetId + ": " + (dir == null ? "no study folder" : "no such device"));
      return false;
    }
    TreeSet<String> objects = new TreeSet<String>();
    // Without rules the whole study is taken and a listing failure is not checked. With rules,
    // such a failure returns false.
    if (rules == null) StudyToolbox.collectObjectsByRules(studyUID, Collections.singleton("study"), objects, null);
    else if (!StudyToolbox.collectObjectsByRules(studyUID, rules, objects, null)) return false;
    IMProperties sent = new IMProperties();
    sent.recRead(dir + RECORD);
    List<String> cmd = new ArrayList<String>();
    cmd.add(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/storescu");
    cmd.add("-aet");
    cmd.add(IMEnvBase.getEnv("DICOM_AE_TITLE"));
    cmd.add("-aec");
    cmd.add(device[0]);
    cmd.add(device[1]);
    cmd.add(device[2]);
    List<File> files = new ArrayList<File>();
    for (String name : objects) {
      File f = new File(dir, name);
      String when = sent.getProperty(targetId + ":" + name);
      // Skipped: the PbR, names with no file, and files already sent to this device, unless
      // sendUpdates is set and the file's time differs from the recorded one. For example, with
      // 1000 recorded and a file time of 2000, the file goes again only with sendUpdates.
      if (name.startsWith("PbR.") || !f.isFile() || (when != null && (!sendUpdates || when.equals(String.valueOf(f.lastModified()))))) continue;
      files.add(f);
      cmd.add(f.getPath());
    }
    // Nothing to send means no storescu run and no log entry, and counts as success.
    if (files.isEmpty()) return true;
    RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]));
    OperLogEntry log = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "forward");
    log.setField(OperLogEntry.FIELD.USER, user);
    log.setField(OperLogEntry.FIELD.STUDY, studyUID);
    log.setField(OperLogEntry.FIELD.MESSAGE, files.size() + " objects to " + targetId + (r.getExitCode() == 0 ? "" : " failed: " + r.getError()));
    log.log("StudyForwarder", 0, r.getExitCode() == 0 ? 6 : 3);
    // On failure nothing is recorded, so every file of this run is tried again next time.
    if (r.getExitCode() != 0) return false;
    // The recorded time is the file's time after sending, which the check above compares against.
    for (File f : files) sent.setProperty(targetId + ":" + f.getName(), String.valueOf(f.lastModified()));
    sent.recWrite(dir + RECORD);
    return true;
  }

  /** AE, host and port of the device, null if there is no such device or it lacks one of them. */
  private static String[] device(String targetId) throws SQLException
  {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AE, HOST, PORT FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
      ps.setString(1, targetId);
      ResultSet rs = ps.executeQuery();
      // The port must be positive; a missing AE or host also means no device.
      if (!rs.next() || rs.getString(1) == null || rs.getString(2) == null || rs.getInt(3) <= 0) return null;
      return new String[] { rs.getString(1), rs.getString(2), String.valueOf(rs.getInt(3)) };
    }
  }
}
