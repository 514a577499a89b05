package mellevex.http;

import static mellevex.TestSupport.sql;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/**
 * What the list action tests share: users zactadm (admin) and zactu (rights FDEC, group zactg), studies 1.9957.&lt;n&gt;
 * as registration leaves them (a 64x64 image and a report in the DICOM repository, their Dcstudy, Dcobject and
 * Dcreport rows), saved lists of zactu, the list operation page and the checker page.
 */
final class ActionFixture
{
  static final String DICOM = "src/test/resources/mellevex/dicom/";
  static final String USERS = IMEnvBase.getEnv("USERS_DATA");
  static final String REPO = IMEnvBase.getEnv("REPOSITORY_HOME") + "/dicom/";

  private ActionFixture() {}

  static void setUp() throws Exception
  {
    // Clears what an aborted earlier run left.
    tearDown();
    sql("INSERT INTO Access (ID,RIGHTS,EMAIL,AGROUP) VALUES ('zactadm','A','adm@localhost',NULL),"
        + "('zactu','FDEC','zactu@localhost','zactg'),('zactm','R','zactm@localhost','zactg')");
    list("zactu", "CT", "PAID", "ZACT1");
    study(1, "ZACT1");
  }

  static void tearDown() throws Exception
  {
    sql("DELETE FROM Access WHERE ID LIKE 'zact%'");
    sql("DELETE FROM Target WHERE ID LIKE 'ZACT%'");
    sql("DELETE FROM DeviceService WHERE DEVICE LIKE 'ZACT%'");
    // the studies, and the shortcuts the Copy action made of them
    String studies = "SELECT STYIUID FROM Dcstudy WHERE PID LIKE 'ZACT%'";
    sql("DELETE FROM Dcobject WHERE STYIUID LIKE '1.9957.%' OR STYIUID IN (" + studies + ")");
    sql("DELETE FROM Dcreport WHERE STYIUID LIKE '1.9957.%'");
    // The extra derived table lets MariaDB delete from the table the subquery reads.
    sql("DELETE FROM Dcstudy WHERE STYIUID IN (SELECT * FROM (" + studies + ") s)");
    for (String d : new String[] { USERS + "/zactu", USERS + "/zactm", USERS + "/#zactg", "var/print", "var/mail" }) delete(new File(d));
    forget("1.9957.");
    File[] tasks = new File(IMEnvBase.getEnv("TASKD_VAR") + "/new").listFiles();
    // String.valueOf turns an unreadable file's null into "null", so it is skipped rather than
    // throwing.
    if (tasks != null) for (File t : tasks) if (String.valueOf(Helper.readTextFile(t.getPath())).contains("#1JNA=zactu")) t.delete();
  }

  /** Deletes the studies whose UIDs start so: their folders in the repositories and what holds their files. */
  static void forget(String prefix)
  {
    if (prefix == null) return;
    String repos = IMEnvBase.getEnv("REPOSITORY_HOME"), refs = IMEnvBase.getEnv("REFCOUNT_VAR");
    for (String dir : new String[] { repos + "/dicom", repos + "/cache", refs + "/OBJECTFILE", refs + "/STUDYDB", refs + "/STUDYDIR",
        refs + "/STORESCPREG" }) {
      File[] found = new File(dir).listFiles((d, n) -> n.startsWith(prefix));
      if (found != null) for (File f : found) delete(f);
    }
  }

  static void delete(File f)
  {
    File[] children = f.listFiles();
    if (children != null) for (File c : children) delete(c);
    f.delete();
  }

  static int run(String... cmd) throws Exception
  {
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/zact-cmd.log")).start().waitFor();
  }

  /** A DICOM file made from a test resource, with the study's UID, the object's UID and the patient id. */
  static File dicom(String resource, File to, String study, String sop, String pid) throws Exception
  {
    to.getParentFile().mkdirs();
    Files.copy(new File(DICOM + resource).toPath(), to.toPath());
    // -nb keeps no backup copy. -i writes the patient ID even if the resource lacks the tag.
    run("dcmodify", "-nb", "-m", "(0020,000d)=" + study, "-m", "(0008,0018)=" + sop, "-i", "(0010,0020)=" + pid, to.getPath());
    return to;
  }

  /** Study 1.9957.n of patient pid: image .1 and report .2 with their rows. */
  static String study(int n, String pid) throws Exception
  {
    String uid = "1.9957." + n;
    dicom("image64.dcm", new File(REPO + uid + "/" + uid + ".1"), uid, uid + ".1", pid);
    dicom("report.dcm", new File(REPO + uid + "/" + uid + ".2"), uid, uid + ".2", pid);
    sql("INSERT INTO Dcstudy (STYIUID,SRCSTUDY,PID,PNAME,MODALITY,INSTNAME) VALUES ('" + uid + "','" + uid + "','" + pid + "','Doe^John','OT','Here')");
    sql("INSERT INTO Dcobject (STYIUID,FNAME,SOPIUID,SOPCLUID,OMODALITY,IROWS,ICOLUMNS,NOOFFRAMES) VALUES ('" + uid + "','" + uid
        + ".1','" + uid + ".1','1.2.840.10008.5.1.4.1.1.7','OT',64,64,1),('" + uid + "','" + uid + ".2','" + uid
        + ".2','1.2.840.10008.5.1.4.1.1.88.11','SR',0,0,0)");
    sql("INSERT INTO Dcreport (STYIUID,SRCSTUDY,SOPIUID,ITYPE) VALUES ('" + uid + "','" + uid + "','" + uid + ".2','REPORT')");
    // The holds registration leaves: the database holds each file and the study.
    for (String f : new String[] { ".1", ".2" }) ReferenceCounter.createReference("OBJECTFILE", uid + "/" + uid + f, "database");
    ReferenceCounter.createReference("STUDYDB", uid, "database");
    return uid;
  }

  /** A saved list of the owner with the filters (colid, filter ...). */
  static void list(String owner, String name, String... filters)
  {
    StringBuilder rec = new StringBuilder();
    // Filters come in pairs of column ID and value; an odd count throws.
    for (int i = 0; i < filters.length; i += 2) rec.append("Filter_").append(filters[i]).append('=').append(filters[i + 1]).append('\n');
    Helper.writeTextFile(USERS + "/" + owner + "/filters/" + name + ".rec", rec.toString());
  }

  /** Enables an action of zactu's list through the list operation page, with the form's other fields (name, value ...). */
  static String enable(String list, String action, String... fields) throws Exception
  {
    List<String> p = new ArrayList<String>(List.of("cUser", "zactu", "cList", list, "cOper", "save", "cAction", action, "cEnabled", "on"));
    p.addAll(List.of(fields));
    return PageCall.call("zactu", "/cases/listop.jsp", p.toArray(new String[0]));
  }

  static String check() throws Exception
  {
    return PageCall.call("zactadm", "/cases/checkactions.jsp");
  }

  /** The status file of an action (by extension) of zactu's list. */
  static String status(String list, String ext)
  {
    // The status file's name holds the server's IP, so each server has its own.
    return Helper.readTextFile(USERS + "/zactu/filters/" + list + "." + IMEnvBase.getEnv("SERVERIP") + "." + ext);
  }
}
