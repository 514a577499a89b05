package cases;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.UUID;

/**
 * Task script that gives the device that sent an object the storage commitment once the object is archived
 * (Archive.put queues it): <code>cases.CommitmentSender -f -s "&lt;study&gt;" -o "&lt;file&gt;" -H "&lt;device&gt;"</code>.
 * The device is a row of TARGETTBL (AE, HOST, PORT); the report (Storage Commitment Push Model N-EVENT-REPORT: a new
 * transaction, the object's SOP class and instance) is sent by UTILS_HOME/bin/stgcmt, as dcmtk has no commitment
 * tool. A device that cannot be reached or refuses is tried again by the task daemon.
 */
public class CommitmentSender extends IMScript
{
  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String study = p.getProperty("s"), file = p.getProperty("o"), device = p.getProperty("H");
    if (study == null || file == null || device == null) {
      Helper.ERRORLOG("CommitmentSender", "no study (-s), object (-o) or device (-H)");
      return -1;
    }
    try {
      String ae = null, host = null, port = null;
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AE, HOST, PORT FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?");
      // The device ID is the -H argument.
      ps.setString(1, device);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        ae = rs.getString("AE");
        host = rs.getString("HOST");
        port = rs.getString("PORT");
      }
      ps.close();
      // A missing row and a row with a null HOST are treated the same. Returning 1 lets the daemon
      // try again later.
      if (host == null) {
        Helper.ERRORLOG("CommitmentSender", "no device " + device + " in " + IMEnvBase.getEnv("TARGETTBL"));
        return 1;
      }
      // The object is read only for its SOP class and instance UIDs.
      DicomParser parser = new DicomParser(StudyToolbox.getStudyDir(study) + "/" + file);
      if (!parser.parse()) {
        Helper.ERRORLOG("CommitmentSender", "cannot read " + study + "/" + file);
        return 1;
      }
      // A UUID-derived UID under the 2.25 root. The 32 hex digits become a decimal integer of at
      // most 39 digits, so the UID stays within 44 characters, under DICOM's 64-character limit.
      String transaction = "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
      // A null AE is passed as an empty called AE title. The last two arguments are SOP Class UID
      // (0008,0016) and SOP Instance UID (0008,0018).
      RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("UTILS_HOME") + "/bin/stgcmt", "send",
          "-aet", IMEnvBase.getEnv("DICOM_AE_TITLE"), "-aec", ae == null ? "" : ae, host, port, transaction,
          parser.getDataset().getElementValue(0x0008, 0x0016), parser.getDataset().getElementValue(0x0008, 0x0018) }, null);
      // Any non-zero exit of stgcmt (unreachable or refusing device) is retried.
      if (r.getExitCode() != 0) {
        Helper.ERRORLOG("CommitmentSender", "commitment of " + study + "/" + file + " to " + device + " failed: " + r.getError());
        return 1;
      }
      Helper.INFOLOG("CommitmentSender: " + study + "/" + file + " committed to " + device + " (transaction " + transaction + ")");
      return 0;
    } catch (Exception ex) {
      Helper.ERRORLOG("CommitmentSender", study + "/" + file + ": " + Helper.throwable2String(ex));
      return 1;
    }
  }
}
