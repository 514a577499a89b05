/*
 * Base for per-list actions that track which studies of a user's or group's list have already been
 * handled. setList or setGroupList must be called first: they derive every file path (list file,
 * status file of handled studies, add file, temp files, config) and load the config. checkAction
 * compares the stored studies with the list's current content, hands the new ones to runActions,
 * which calls runAction1 per study under a per-user-and-list lock, and writes the handled studies
 * back. The enable, form, rename and delete methods manage the same status and config files, and
 * the status file's existence marks the action as enabled.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * List actions, like NOTIFY TO etc. Contains basic functionality for actions.
 *
 */
public abstract class DcAction {
    /**
     * All path fields stay null until setList or setGroupList runs, so every file-based method
     * below depends on one of them having been called.
     */
    protected String m_list = null, m_user, m_filterDir, m_listFileName, m_studyFileName, m_updateTmpName, m_addFileName,
            m_configName, m_accessFileName;
    protected IMProperties m_prop = null;
    protected String m_group = null;
    protected boolean m_isGroupAction;

    /**
     * Shared by every instance, and the lock name in runActions omits the action name, so runs of
     * different action types on the same user and list are serialized.
     */
    static LockMgr m_lockManager = new LockMgr();

    static Syslog m_infolog = new Syslog("Action", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    public void setList(String userName, String list) {
        m_list = list;
        m_user = userName;

        m_group = null;

        // Paths for a user list, e.g. list L1 of user U1: USERS_DATA/U1/filters/L1.rec for the
        // list, L1.<SERVERIP>.<extension> for the status file, with .cfg, .updatetmp and .add
        // appended to that status name.
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension();
        m_configName = m_studyFileName + ".cfg";
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";
        // The config is loaded here, so later reads of SCHEDULE, SCHTIME and SCHLAST see the file
        // as it was at this call plus any in-memory changes.
        m_prop = new IMProperties();
        m_prop.recRead(m_configName);
        m_accessFileName = m_filterDir + "/.access.rec";
        m_isGroupAction = false;
    }

    public void setGroupList(String userName, String list, String group) {
        m_list = list;
        m_user = userName;
        m_group = group;
        // Group lists live under a directory named '#' plus the group; the status file gets a
        // .usr.<user> suffix so each member keeps separate progress, while the config has no
        // suffix and is shared by the group, and the access file still points into the user's own
        // filter directory.
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/#" + m_group + "/filters";
        String userFilterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";

        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension() + ".usr." + m_user;
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";
        m_configName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension() + ".cfg";
        m_prop = new IMProperties();
        m_prop.recRead(m_configName);
        m_accessFileName = userFilterDir + "/.access.rec";
        m_isGroupAction = true;
    }

    /**
     * Enumerates current studies in list.
     *
     * @param session
     * @return
     * @throws SQLException
     */
    StudyList getCurrentState(IMSession session) throws SQLException {
        // The RegID is switched to the list owner so the list query runs as that user; the old
        // value is put back in the finally block.
        String oldRegID = session.getRegID();
        session.setRegID(m_user);
        WorklistResult aux = null;
        try {
            aux = WorklistToolbox.getListContentForAction(session, m_user, m_list);

            // A non-expanded list yields each row's STYIUID value only; an expanded list also adds
            // every non-empty SYUI value from the row's expanded sub-rows, so one row can
            // contribute several entries.
            boolean expanded = aux.isExpanded();
            if (!expanded) {
                StudyList sl = new StudyList(false);
                while (aux.next()) {
                    sl.add(aux.getPrefetchFieldValue("STYIUID"));
                }
                return sl;
            } else {
                StudyList sl = new StudyList(true);
                while (aux.next()) {
                    sl.add(aux.getPrefetchFieldValue("STYIUID"));
                    if (expanded) {
                        SingleRowResult[] exp = aux.expandRow(session, false);
                        for (int i = 0; i < exp.length; i++) {
                            String s = exp[i].getValue("SYUI");
                            if (s != null && s.length() > 0) sl.add(s);
                        }
                    }
                }
                return sl;
            }
        } finally {
            // on every way out, also on an SQL error
            if (aux != null) aux.close();
            session.setRegID(oldRegID);
        }
    }

    /**
     * Performs global action init, called once before the loop over all new studies.
     * By default it only logs. This the right place to sync
     * the external database with all studies in the list.
     *
     * @return true - ok
     */
    public boolean initRun()
            throws Exception {
        // The default only logs at level 6 and reports success; an override returning false is
        // treated by runActions as a permanent failure for all new studies.
        m_infolog.syslog(6, "initializing " + getName() + " "
                + "for " + m_user + "'s \"" + m_list + "\" list");
        return true;
    }

    /**
     * Performs the action. By default nothing happens
     * except getting the study moved from the new list to the old one.
     *
     * @param session
     * @param studyUid
     * @return true if the action finished & the study should get
     * stored in the lists file (otherwise false)
     */
    public boolean runAction1(IMSession session, String studyUid)
            throws Exception {
        // Returning true makes runActions count the study as done and remove it from the heap;
        // false or an exception leaves it in the heap.
        m_infolog.syslog(6, "running " + getName() + " "
                + "for " + m_user + "'s \"" + m_list + "\" list "
                + "with new study: " + studyUid);
        return true;
    }

    /**
     * Loops through studies and runs the action on it.
     *
     * @param session
     * @param studies studies heap - new studies are here
     * @return studies which are successfully processed (including ones which
     * have alerady been there)
     */
    public StudyList runActions(IMSession session, StudyList studies) {
        // Collects the studies runAction1 accepted; it stays empty if initRun throws.
        StudyList success = new StudyList(false);
        // The lock name joins the parts present, e.g. user U1 and list L1 give ListSaving_U1_L1;
        // with both null it is just ListSaving.
        String lock = "ListSaving";
        if (m_user != null) lock += "_" + m_user;
        if (m_list != null) lock += "_" + m_list;
        m_lockManager.lock(lock);
        try {
            try {
                // A false result empties the heap after appendTo and returns at once, so nothing
                // is counted as failed; an exception instead returns an empty result and leaves
                // the heap untouched.
                if (!initRun()) {
                    m_infolog.syslog(6, "Permanent error while initializing " +
                            getName() + " for " + m_user + "'s \"" + m_list + "\" list");
                    // put all new studies for the old list
                    success.appendTo(studies);
                    studies.clear();
                    return success;
                }
            } catch (Exception e) {
                m_infolog.syslog(6, "Initializing " +
                        getName() + " for " + m_user + "'s \"" + m_list + "\" list " +
                        "failed: " + Helper.throwable2String(e));
                return success;
            }
            m_infolog.syslog(6, "Running " + getName() + " "
                    + "for " + m_user + "'s \"" + m_list + "\" list "
                    + "with " + studies.size() + " new studies");
            // Removing through the iterator keeps the loop valid while shrinking the heap, so
            // afterwards studies holds only the studies not processed, which the final log counts
            // as failed.
            Iterator studyLi = studies.getIterator();
            while (studyLi.hasNext()) {
                String study = (String) studyLi.next();
                try {
                    if (runAction1(session, study)) {
                        success.add(study);
                        studyLi.remove();
                    }
                } catch (Exception e) {
                    // failed studies stay in the heap
                }
            }
        } finally {
            // Released in finally, so the early returns from the init step also free the lock.
            m_lockManager.release(lock);
        }
        m_infolog.syslog(6, "Action " + getName() + " "
                + "completed for " + m_user + "'s \"" + m_list + "\" list. "
                + "[done: " + success.size() + "; failed: " + studies.size() + "]");
        return success;
    }

    /**
     * Checks whether this file is a status file for this action type and returns
     * the list name if it is, otherwise returns null.
     *
     * @param filename
     * @return
     */
    public String isActionFile(String filename) {
        // Example: with a server IP value of n characters and an extension of m characters, the
        // trailing ".<ip>.<ext>" is n+m+2 long, so the result is the text between the last slash
        // and that suffix; a name without a slash starts at index 0 because lastIndexOf returns
        // -1.
        if (!filename.endsWith("." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension())) return null;
        return filename.substring(filename.lastIndexOf("/") + 1,
                filename.length() - IMEnvBase.getEnv("SERVERIP").length() - getExtension().length() - 2);
    }

    /**
     * Chehcks the action and calls runActions (actually, the most important
     * function for actions).
     *
     * @throws Exception
     */
    public void checkAction(IMSession session)
            throws Exception {
        StudyList studies;

        // Without the list file there is nothing to check, so the status and config files are
        // written with null content and no action runs.
        if (!new File(m_listFileName).exists()) {
            session.out.println("No list for this action, deleting");
            Helper.writeTextFile(m_studyFileName, null);  // delete forgotten action
            Helper.writeTextFile(m_configName, null);
            return;
        }
        // Daily schedule: SCHTIME must parse to an hour from 0 to 23, otherwise nothing runs; a
        // missing or non-numeric value leaves hour at -1 and returns.
        String sched = m_prop.getProperty("SCHEDULE");
        if (sched != null && sched.equals("daily")) {
            String std = m_prop.getProperty("SCHTIME");
            int hour = -1;
            try {
                hour = Integer.parseInt(std);
            } catch (Throwable e) {
            }
            if (hour < 0 || hour >= 24) return;
            String timedate = Helper.getTimeDate();
            // The window is built from the first 11 characters of the current timestamp plus the
            // hour, e.g. hour 7 gives ...07:00:00 to ...08:00:00, and the current time must fall
            // in [start, end) by string comparison; hour 23 gives an end of ...24:00:00.
            String st = timedate.substring(0, 11)
                    + ((hour < 10) ? "0" : "")
                    + hour + ":00:00";
            String en = timedate.substring(0, 11)
                    + ((hour + 1 < 10) ? "0" : "")
                    + (hour + 1) + ":00:00";
            session.out.println("  -- daily at " + std + " (between " + st + " "
                    + "and " + en + " -- current time is " + timedate + "<BR>\n");
            if (timedate.compareTo(st) < 0 || timedate.compareTo(en) >= 0)
                return;
            // SCHLAST holds the first 10 characters of the timestamp of the last scheduled run; a
            // match with the current value means this window has already been used.
            std = m_prop.getProperty("SCHLAST");
            if (std == null) std = "";
            // we are in the hour and we have not found out run
            if (std.equals(timedate.substring(0, 10))) {
                session.out.println(" -- has run already</BR>");
                return;
            }
            // The run is recorded and the config written before any work, so a second check within
            // the same hour returns early even if this run then fails.
            m_prop.setProperty("SCHLAST", timedate.substring(0, 10));
            m_prop.recWrite(m_configName);
            session.out.println(" -- check now<BR>");
        }
        studies = new StudyList(false);
        // A group action with no per-user status file yet starts from the group's shared status
        // file without the .usr suffix; otherwise the status file for this user is read.
        if (m_isGroupAction && !new File(m_studyFileName).exists()) {
            studies.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension())); // group action
            session.out.println("reading actual list " + "from: #" + m_group + "<BR>");
        } else {
            studies.readFrom(new File(m_studyFileName));     // user action
            if (m_isGroupAction) session.out.println("Group's action!<BR>");
            session.out.println("reading actual list from: " + m_user + "<BR>");
        }
        try {
            // get the actual state of the list
            StudyList newOnes = getCurrentState(session);
            StudyList.prepareForProcess(studies, newOnes);

            Helper.DEBUG("checkAction", "Searching for add file: " + m_addFileName);
            File af = new File(m_addFileName);
            StudyList toAdd = null;
            // Studies queued in the add file are read and combined with newOnes through mergeTo
            // before the run.
            if (af.exists()) {   // add file exists
                toAdd = new StudyList(false);
                toAdd.readFrom(af);
                newOnes.mergeTo(toAdd);
                toAdd = null;
                m_infolog.syslog(6, "Add file " + m_addFileName + " exists");
            }
            // we have a new study for action
            if (!newOnes.isEmpty() || m_user.startsWith("#")) {
                // run action with new studies
                session.out.println("Call " + getName() + " for studies: " + newOnes.toString() + "<BR>");
                // The action also runs with no new studies when the user name starts with '#';
                // studies returned by runActions are merged into the stored list, and any
                // Throwable is logged at level 3 so the files below are still rewritten.
                try {
                    StudyList newStudies = runActions(session, newOnes);
                    if (newStudies != null)
                        studies.mergeTo(newStudies);
                } catch (Throwable t) {
                    m_infolog.syslog(3, "Exception in runActions: " + Helper.throwable2String(t));
                }
                session.out.println("called<BR>");
            }

            // The old status file is removed here; the fresh list is written to a .tmp sibling at
            // the end and renamed onto this name.
            File sf = new File(m_studyFileName);
            if (sf.exists()) sf.delete();

            // After runActions, newOnes holds only studies not processed, so an empty newOnes
            // removes the add file and a non-empty one replaces it via a .tmp file; an add file is
            // only touched if it exists at this point.
            if (af.exists()) {  // deal with add file
                if (newOnes.isEmpty()) {
                    m_infolog.syslog(6, "Delete add file " + m_addFileName);
                    af.delete();
                } else {
                    m_infolog.syslog(6, "Replace add file " + m_addFileName);
                    File af1 = new File(m_addFileName + ".tmp");
                    newOnes.writeTo(af1);
                    af1.renameTo(af);
                }
            }

            File sf1 = new File(m_studyFileName + ".tmp");
            studies.writeTo(sf1);
            sf1.renameTo(sf);
        } catch (SQLException e) {
            // An SQLException can come from getCurrentState before any file is changed; it is
            // logged at level 3 and the status file stays as it was.
            m_infolog.syslog(3, Helper.throwable2String(e));
        }
    }

    /**
     * First of two steps: the current list content is written to the .updatetmp file, and
     * renameStateTmpFile later moves it onto the status name.
     */
    public void generateCurrentStateTmpFile(IMSession session) throws SQLException, IOException {
        StudyList newOnes = getCurrentState(session);
        newOnes.writeTo(new File(m_updateTmpName));
    }

    /**
     * Renames the tmp state file to the status file, if it exists.
     *
     * @param session
     */
    public void renameStateTmpFile(IMSession session) {
        File f = new File(m_updateTmpName);
        // The status name is replaced only when the temp file exists, so a failed first step
        // leaves the status file as it was.
        if (f.exists()) {   // update action successful
            f.renameTo(new File(m_studyFileName));
        }
        return;
    }

    /**
     * Generates add file for status update lists after new user was added.
     *
     * @param session
     */
    public void generateAddList(IMSession session) {
        // Reads the stored studies the same way checkAction does, but instead of running the
        // action it only queues the new studies in the add file, combined with any add file
        // already there; any exception is logged at level 3.
        try {
            StudyList studies = new StudyList(false);
            if (m_isGroupAction && !new File(m_studyFileName).exists()) {
                studies.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension())); // group action
                session.out.println("reading actual list " + "from: #" + m_group + "<BR>");
            } else {
                studies.readFrom(new File(m_studyFileName));     // user action
                if (m_isGroupAction) session.out.println("Group's action!<BR>");
                session.out.println("reading actual list from: " + m_user + "<BR>");
            }

            StudyList newOnes = getCurrentState(session);
            StudyList.prepareForProcess(studies, newOnes);
            if (!newOnes.isEmpty()) {
                File af = new File(m_addFileName);
                if (af.exists()) {
                    // there is an add file already
                    StudyList toAdd = new StudyList(false);
                    toAdd.readFrom(af);
                    newOnes.mergeTo(toAdd);
                }
                File af1 = new File(m_addFileName + ".tmp");
                newOnes.writeTo(af1);
                af1.renameTo(af);
            }
        } catch (Exception e) {
            m_infolog.syslog(3, Helper.throwable2String(e));
        }
    }

    /**
     * Prints scripts, if required.
     * @param session
     */
    public void printScripts(IMSession session) throws IOException {
    }

    /**
     * Prints experameters at the end of the input form.
     *
     * @param session
     */
    public void printParamInput(IMSession session) throws IOException {
    }

    public void printMisc(IMSession session) throws IOException {
    }

    public void printExtraButtons(IMSession session) throws IOException {
    }

    /**
     * Null means no warning; a non-null text becomes a JavaScript alert on the enable checkbox in
     * printInput.
     */
    public String getEnableWarning() {
        return null;
    }

    public void printInput(IMSession session)
            throws IOException {
        // The alert is attached only when the checkbox is rendered unchecked, i.e. when no status
        // file exists yet.
        String warn = getEnableWarning();
        if (warn == null) warn = "";
        else warn = " onChange=\"alert('" + warn + "');\"";
        session.out.print("<TR class=BgShadow>");
        session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("DCACTION_ENABLE") + ":</TD><TD>" +
                "<INPUT type=\"checkbox\" name=\"cEnabled\"");
        if (new File(m_studyFileName).exists()) session.out.println(" checked>");
        else session.out.println(warn + ">");
        session.out.println("</TD>");
        // A missing SCHEDULE selects immediately and a missing SCHTIME leaves the hour field
        // empty; the hidden cAction field carries getName with the form post.
        String sched = m_prop.getProperty("SCHEDULE");
        String std = m_prop.getProperty("SCHTIME");
        if (sched == null) sched = "immediately";
        if (std == null) std = "";
        session.out.println("</TR>");
        session.out.println("<TR class=BgShadow>");
        session.out.println("<TD align=right>" + LocalizedMessage.getSimpleMessage("DCACTION_APPLY_CURRENT") + ":</TD><TD>" +
                "<INPUT type=\"checkbox\" name=\"cApplyToCurrent\" value=\"true\">");
        session.out.println("</TD></tr>");
        session.out.println("<TR class=BgShadow>");
        session.out.println("<TD align=right>" + LocalizedMessage.getSimpleMessage("DCACTION_SCHEDULING") + ":</TD><TD><SELECT name=\"cSchedule\">");
        session.out.print("<OPTION VALUE=\"immediately\"");
        if (sched.equals("immediately")) session.out.print(" selected");
        session.out.println(" onSelect=\"alert('boo');\">" + LocalizedMessage.getSimpleMessage("DCACTION_IMMEDIATELY") + "</OPTION>");
        session.out.print("<OPTION VALUE=\"daily\"");
        if (sched.equals("daily")) session.out.print(" selected");
        session.out.println(">" + LocalizedMessage.getSimpleMessage("DCACTION_DAILY") + "</OPTION>");
        session.out.println("</SELECT> " + LocalizedMessage.getSimpleMessage("DCACTION_AT") + " <INPUT name=\"cSchedTime\" " +
                "type=text maxlength=2 size=2 value=\"" + Helper.htmlEncode(std) + "\">");
        session.out.println("<INPUT type=\"hidden\" name=\"cAction\" value=\"" + getName() + "\">:00</TD></TR>");
        printParamInput(session);
    }

    /**
     * Inits action during enabling of the action.
     *
     */
    public void initAction() {
    }

    public void processParamInput(Map<String, String[]> parameters, IMSession session) {
    }

    /**
     * Enables an action for a user/list.
     * @throws IOException
     */
    public void enableAction(IMSession session, boolean enabled, String executor, boolean emptyList) throws SQLException, IOException {
        Syslog log = new Syslog("cases_listop", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        if (enabled) {
            File sf = new File(m_studyFileName);
            // On the first enable, when no status file exists, the current list content is written
            // to it unless emptyList is set, and initAction runs only in this case.
            if (!sf.exists()) {
                if (!emptyList)
                    getCurrentState(session).writeTo(sf);
                initAction();   // action-specific initialization
                log.syslog(6, "INFO LIST enableAction " + m_user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + executor);
            } else {
                log.syslog(6, "INFO LIST edit Action " + m_user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + executor);
            }
            // flag empty lists
            if (emptyList) {
                // This overwrites any existing status file with empty content, also when an
                // already enabled action is only edited.
                Helper.writeTextFile(m_studyFileName, "");
            }
        } else {
            log.syslog(6, "INFO LIST disable Action " + m_user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + executor);
            // Disabling writes null content to the status file; isEnable looks only at whether the
            // file exists.
            Helper.writeTextFile(m_studyFileName, null);
        }
    }

    /**
     * Returns if the action is enabled for the user/list.
     *
     * @return
     */
    public boolean isEnable() {
        // The status file's existence is the enabled flag used by printInput, rename and delete.
        Helper.DEBUG("isEnable", "studyFileName: " + m_studyFileName);
        return new File(m_studyFileName).exists();
    }

    /**
     * ENABLES or DISABLES action for the user, based on the input form.
     *
     * @param session
     * @throws SQLException
     */
    public void processInput(IMSession session, Map<String, String[]> parameters, String executor)
            throws SQLException, IOException {
        boolean applyToCurrent = false;
        // applyToCurrent is passed on as emptyList, so ticking it skips the snapshot and leaves an
        // empty status file; cEnabled counts as on whenever the parameter is present, whatever its
        // value.
        String[] applyToCurrentStr = parameters.get("cApplyToCurrent");
        if ((applyToCurrentStr != null && applyToCurrentStr.length > 0)
                && "true".equals(applyToCurrentStr[0]))
            applyToCurrent = true;
        enableAction(session, (parameters.get("cEnabled") != null), executor, applyToCurrent);
        // The config is rebuilt from the form alone: SCHEDULE is kept only when exactly one value
        // is posted, SCHTIME only when that value is daily, then subclasses add keys in
        // processParamInput; an empty result writes the config with null content instead of saving
        // it.
        m_prop.clear();
        String cSchedule[] = parameters.get("cSchedule");
        String cSchedTime[] = parameters.get("cSchedTime");
        if ((cSchedule != null) && (cSchedule.length == 1) && (cSchedule[0] != null)) {
            m_prop.setProperty("SCHEDULE", cSchedule[0]);
            if (cSchedule[0].equals("daily"))
                if ((cSchedTime != null) && (cSchedTime.length == 1) && (cSchedTime[0] != null))
                    m_prop.setProperty("SCHTIME", cSchedTime[0]);
        }
        processParamInput(parameters, session);
        if (!m_prop.isEmpty()) m_prop.recWrite(m_configName);
        else
            Helper.writeTextFile(m_configName, null);
    }

    public boolean runNow(String jsThis) {
        return true;
    }

    /**
     * The extension is read at setList time and again in isActionFile, checkAction, rename and
     * delete, so it needs to return the same value each time for the paths to match.
     */
    public abstract String getExtension();

    public abstract String getName();

    /**
     * return FunctionID (FID) of DCAction
     * GUI checks if the user has this FID in its profile.<br>
     *
     * @return - FID of ase
     */
    public abstract String getFID();

    /**
     * return required rights for DCAction
     * GUI checks if the user has these rights in its profile.<br>
     * If returns null then rights have not to be checked. By default returns an empty
     * string.
     *
     * @return - required rights for case
     */
    public String getReqRights() {
        return "";
    }

    public String getListFileName() {
        return m_listFileName;
    }

    public String getStudyFileName() {
        return m_studyFileName;
    }

    /**
     * Renames the action.
     *
     * @param newName
     * @return
     */
    public String[] rename(String newName) {
        String[] ret = null;
        if (isEnable()) {
            // Only the file-name part is edited: the search for m_list starts after the last
            // slash, e.g. .../filters/L1.<ip>.<ext> renamed to L2 becomes
            // .../filters/L2.<ip>.<ext>, so a directory name containing the list name stays as it
            // is.
            String t = m_studyFileName;
            File f = new File(t);
            int off = t.lastIndexOf("/");
            off = t.indexOf(m_list, off);
            t = t.substring(0, off) + Helper.replace(t.substring(off), m_list, newName);
            f.renameTo(new File(t));
        }

        // For a user starting with '#' and a Notify action, each file in the filter directory
        // whose name contains the list name and "<ext>.usr." is renamed; getName has no slash, so
        // the search starts at index 0 and the new name is newName plus the text after the first
        // list-name match.
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File dir = new File(m_filterDir);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().indexOf(m_list) != -1
                        && files[i].getName().indexOf(getExtension() + ".usr.") != -1
                        ) {
                    String curFileName = files[i].getName();
                    int off = curFileName.lastIndexOf("/");
                    off = curFileName.indexOf(m_list, off);
                    curFileName = curFileName.substring(off);
                    curFileName = m_filterDir + "/" + newName + curFileName.substring(m_list.length());
                    File f = new File(curFileName);
                    files[i].renameTo(f);
                }
            }
        }

        File f = new File(m_configName);
        if (f.exists()) {
            String t = m_configName;
            int off = t.lastIndexOf("/");
            off = t.indexOf(m_list, off);
            t = t.substring(0, off) + Helper.replace(t.substring(off), m_list, newName);
            f.renameTo(new File(t));
            // Returns the old and new config paths, or null when there was no config file; the
            // status file rename is not reported.
            ret = new String[]{m_configName, t};
        }
        return ret;
    }

    /**
     * Delete action for a list.
     *
     * @return
     */
    public String delete() {
        String ret = null;
        // Removes the status file, the per-user Notify files of '#' users chosen as in rename, and
        // the config; only the config path is returned, null when it did not exist.
        if (isEnable()) {
            new File(m_studyFileName).delete();
        }
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File dir = new File(m_filterDir);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().indexOf(m_list) != -1
                        && files[i].getName().indexOf(getExtension() + ".usr.") != -1
                        ) {
                    files[i].delete();
                }
            }
        }
        File f = new File(m_configName);
        if (f.exists()) {
            f.delete();
            ret = m_configName;
        }
        return ret;
    }

}
