package mellevex.jsputil;

import mellevex.dicom.DicomParser;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The prior studies of a study's patient on the PACS archives (TARGETTBL rows of TYPE 'P': AE, HOST, PORT), found
 * with a DICOM C-FIND (dcmtk's findscu) and fetched with a C-MOVE to this server (movescu receives them as the AE
 * title DICOM_AE_TITLE on the port PORT of DICOM_VAR/pb-scp.cfg, else DICOM_PORT; the archives must know this
 * address). Fetched objects go into the DICOM repository as retrieved (StoreState Retrieved=yes) and are queued
 * for registration.
 */
public class PriorToolbox
{
  /**
   * The priors to fetch for the study: "&lt;archive&gt; &lt;study UID&gt;" lines of the studies of the study's patient
   * (its PID) that the archives hold and this server does not; "" for none, null if the study or its patient
   * is not known.
   */
  public static String getPriorResultForAutoRetrieve(IMSession session, String studyUID) throws IOException
  {
    StringBuilder priors = new StringBuilder();
    try {
      String pid = null;
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT PID FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
        ps.setString(1, studyUID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) pid = rs.getString(1);
      }
      // No study row or a blank PID gives null rather than "", so callers can tell an unknown
      // patient from no priors.
      if (pid == null || pid.trim().length() == 0) return null;
      for (String[] archive : archives()) {
        // A fresh directory for each query, named by process id and counter, keeps concurrent
        // queries apart.
        File dir = tempDir("find");
        RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/findscu", "-S", "-k",
            "QueryRetrieveLevel=STUDY", "-k", "PatientID=" + pid, "-k", "StudyInstanceUID", "-aet", IMEnvBase.getEnv("DICOM_AE_TITLE"),
            "-aec", archive[1], "-X", "-od", dir.getPath(), archive[2], archive[3] });
        TreeSet<String> found = new TreeSet<String>();
        // The responses are read and deleted before the exit code is checked, so a failed query
        // leaves no files.
        for (File f : files(dir)) {
          String uid = tag(f, 0x0020, 0x000d);
          if (uid != null) found.add(uid);
          f.delete();
        }
        dir.delete();
        // A failing archive stops the whole search; no priors are returned, even those already
        // found.
        if (r.getExitCode() != 0) throw new IOException("findscu at " + archive[0] + ": " + r.getError());
        for (String uid : found) {
          // The study itself and studies this server already has are left out.
          if (!uid.equals(studyUID) && !StudyToolbox.studyExists(uid)) priors.append(archive[0]).append(' ').append(uid).append('\n');
        }
      }
    } catch (SQLException ex) {
      throw new IOException("priors of " + studyUID + ": " + ex.getMessage(), ex);
    }
    return priors.toString();
  }

  /**
   * Fetches the priors (getPriorResultForAutoRetrieve's lines) into the repository and queues their registration
   * in the job of the context; true if every prior came, false for none (null) or if a fetch failed.
   */
  public static boolean doRetrieve(IMSession session, IMScriptContext ctx, String studyUID, String priors) throws IOException
  {
    // An empty text gives true with nothing fetched.
    if (priors == null) return false;
    boolean ok = true;
    // The port movescu listens on must be the one the archives send to: PORT of pb-scp.cfg, else
    // DICOM_PORT.
    String port = IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/pb-scp.cfg", "PORT", IMEnvBase.getEnv("DICOM_PORT"));
    String ae = IMEnvBase.getEnv("DICOM_AE_TITLE");
    for (String line : priors.split("\n")) {
      String[] p = line.trim().split(" ");
      // Lines that are not exactly an archive and a UID are skipped.
      if (p.length != 2) continue;
      String[] archive = null;
      try {
        // The archives are read again for each line; with a repeated id the last row wins.
        for (String[] a : archives()) if (a[0].equals(p[0])) archive = a;
      } catch (SQLException ex) {
        throw new IOException("archive " + p[0] + ": " + ex.getMessage(), ex);
      }
      if (archive == null) {
        Helper.ERRORLOG("PriorToolbox", "no archive " + p[0] + " for the prior " + p[1] + " of " + studyUID);
        ok = false;
        continue;
      }
      File dir = tempDir("move");
      // The archive moves to this server's own AE title; movescu itself receives on the port and
      // writes the objects into dir.
      RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/movescu", "-S", "-k",
          "QueryRetrieveLevel=STUDY", "-k", "StudyInstanceUID=" + p[1], "-aet", ae, "-aec", archive[1], "-aem", ae, "--port", port,
          "-od", dir.getPath(), archive[2], archive[3] });
      int stored = 0;
      // What arrived is stored even when movescu failed, so a partial move keeps its objects.
      for (File f : files(dir)) {
        if (store(ctx, f, session.getRegID())) stored++;
        else ok = false;
      }
      // Every file was moved or deleted by store, so the directory is empty here.
      dir.delete();
      Helper.DEBUG("PriorToolbox", "prior " + p[1] + " of " + studyUID + " from " + p[0] + ": " + stored + " objects, movescu " + r.getExitCode());
      // A move that returned no objects counts as failed even with exit code 0.
      if (r.getExitCode() != 0 || stored == 0) {
        Helper.ERRORLOG("PriorToolbox", "movescu " + p[1] + " from " + p[0] + ": " + r.getError());
        ok = false;
      }
    }
    return ok;
  }

  /** Puts a fetched object into its study's folder as retrieved and queues its registration; false if it could not. */
  private static boolean store(IMScriptContext ctx, File f, String user)
  {
    // The folder comes from the object's own study UID, not from the line asked for.
    String study = tag(f, 0x0020, 0x000d), sop = tag(f, 0x0008, 0x0018);
    // An object lacking either UID cannot be placed, so it is deleted.
    if (study == null || sop == null) {
      f.delete();
      return false;
    }
    try {
      File dir = RepositoryHandler.getFolder(RepositoryHandler.DATA, study);
      dir.mkdirs();
      Helper.renameTo(f, new File(dir, sop));
      StoreState state = new StoreState(study);
      state.setMode(StoreState.MODE_UPDATE);
      state.modify(new Vector<String>(Arrays.asList("--Retrieved", "yes")));
      return StudyToolbox.startStorescpRegTask(ctx, study, sop, user, ReindexMode.OPT_NONE);
    } catch (IOException | IMException ex) {
      Helper.ERRORLOG("PriorToolbox", "storing " + f + ": " + ex.getMessage());
      return false;
    }
  }

  /** The archives: id, AE, host, port. */
  private static List<String[]> archives() throws SQLException
  {
    List<String[]> archives = new ArrayList<String[]>();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ID, AE, HOST, PORT FROM " + IMEnvBase.getEnv("TARGETTBL")
        + " WHERE TYPE='P' AND AE IS NOT NULL AND HOST IS NOT NULL AND PORT>0 ORDER BY ID")) {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) archives.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), String.valueOf(rs.getInt(4)) });
    }
    return archives;
  }

  private static File tempDir(String kind)
  {
    // E.g. TMP/prior.find.<pid>_<counter>.
    File dir = new File(IMEnvBase.getEnv("TMP") + "/prior." + kind + "." + ProcessHandle.current().pid() + "_" + Helper.getCounter());
    dir.mkdirs();
    return dir;
  }

  private static File[] files(File dir)
  {
    File[] files = dir.listFiles(new FilterNames("", 3));
    return files == null ? new File[0] : files;
  }

  /** The tag's value in the object file, null if it has none or cannot be read. */
  private static String tag(File f, int group, int element)
  {
    try {
      DicomParser parser = new DicomParser(f.getPath());
      // A file that does not parse gives null, as a missing tag does.
      return parser.parse() ? parser.getDataset().getElementValue(group, element) : null;
    } catch (IOException | InterruptedException ex) {
      return null;
    }
  }
}
