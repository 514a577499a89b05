/*
 * Stores system messages for users as pairs of property files in a messages directory under
 * MAIN_DATA. The .msg file holds the content, audience, creator, lifetime and ack-clear interval,
 * and the .ack file holds each user's acknowledgement time. An instance is filled by load, by the
 * setters or by parseEditResult, and is written by save, which writes both files and resets the
 * file time that the display deadline counts from. shouldShow decides for one user from expiry,
 * acknowledgement and audience, and getEditForm, generateQuickView and getMessageHTML render HTML
 * views. Static helpers manage files by message name, build a message for every group and user
 * holding a right, and record acknowledgements through one shared, locked instance.
 */
package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class IMMessage {
	public static final String CONTENT = "content";
	/**
	 * Stored as a count of minutes; getLifetime falls back to 1440 when the key is absent or
	 * cannot be parsed.
	 */
	private final static String LIFETIME = "lifetime"; // in minutes
	private final static String GROUPS = "groups";
	private final static String USERS = "users";
	/**
	 * Prefix for per-user keys in the ack properties, so user "bob" is stored under "notified_bob"
	 * with a millisecond timestamp.
	 */
	private final static String NOTIFIEDPREFIX = "notified_";
	private final static String CREATOR = "creator";
	public final static String MESSAGENAME = "messagename";
	/**
	 * Stored in milliseconds, unlike LIFETIME; 0 or an unparsable value means acknowledgements
	 * never expire.
	 */
	private final static String CLEARACKTIME = "clearacktime";

	/**
	 * Localized unit labels, index for index with TIMEUNITMULTIPLIERS: 0 is minutes, 1 is hours, 2
	 * is days.
	 */
	private final String[] TIMEUNITS = {
		LocalizedMessage.getSimpleMessage("termMINUTES"),
		LocalizedMessage.getSimpleMessage("termHOURS"),
		LocalizedMessage.getSimpleMessage("termDAYS") };
	/**
	 * Minutes per unit (1 for minutes, 60 for hours, 1440 for days); the edit form posts one of
	 * these as timeMultiplier.
	 */
	public final static int[] TIMEUNITMULTIPLIERS = {1,60,1440};

	private final IMProperties m_props = new IMProperties();
	private final IMProperties m_ackProps = new IMProperties();
	/**
	 * Last-modified time of the .msg file, or the time of the last save; it stays -1 while no file
	 * has been read or written, and getDeadline counts from it.
	 */
	private long m_fileTime = -1;

	private String m_messageName; // the name of the message
	/**
	 * Shared scratch instance used only by the static doAcknowledge; its monitor keeps one
	 * load-modify-save cycle from interleaving with another.
	 */
	private static IMMessage TMPMSG = new IMMessage ();

	public static final File MESSAGEDIR =
		new File (IMEnvBase.getEnv("MAIN_DATA") + "/messages");

	static {
		// Runs once at class load, so every later file operation can assume the directory exists.
		MESSAGEDIR.mkdirs ();
	}

	/**
	 * acknowledge a message. this is a wrapper to simplify reading/writing of
	 * the acknowledgement file.
	 */
	public static void doAcknowledge (String messageName, String user) {
		// load and saveAck change TMPMSG's fields, so the whole read-check-write sequence must
		// stay inside this lock.
		synchronized (TMPMSG) {
			TMPMSG.load (messageName);
			// An existing acknowledgement is kept, so the first acknowledgement time wins and a
			// repeat call writes nothing.
			if (TMPMSG.whenNotified (user) == null) {
				TMPMSG.doAcknowledge (user);
				TMPMSG.saveAck (messageName);
			}
		}
	}

	public static String[] listMessageFiles () {
		// File.list returns null instead of an empty array if the directory cannot be read.
		return MESSAGEDIR.list (new MessageFileFilter ());
	}

	/**
	 * Removes both files of the pair; File.delete returns false rather than throwing when a file
	 * is absent, and that result is not used here.
	 */
	public static void delete (String messageName) {
		new File (MESSAGEDIR, messageName + ".msg").delete();
		new File (MESSAGEDIR, messageName + ".ack").delete();
	}

	/**
	 * Renames the .msg and .ack files separately, so acknowledgements follow the message to its
	 * new name.
	 */
	public static void rename (String oldName, String newName) {
		new File (MESSAGEDIR, oldName + ".msg").renameTo (
			new File (MESSAGEDIR, newName + ".msg"));
		new File (MESSAGEDIR, oldName + ".ack").renameTo (
			new File (MESSAGEDIR, newName + ".ack"));
	}

	public static boolean isMessageNameValid (String name) {
		// Message names become file names with .msg or .ack appended, so the allowed set is
		// checked through Helper.containsOnly.
		return Helper.containsOnly (name, "0..9a..zA..Z _.-");
	}

	public static boolean exists (String messageName) {
		return new File (MESSAGEDIR, messageName + ".msg").exists();
	}

	/**
	 * Targets every group and every user whose RIGHTS column contains the given right, then saves
	 * the message; returns false when nothing matched or when a fixed name is already taken.
	 */
	public static boolean createMessageByRight (
			String baseName, List<String> content, String right,
			long lifetime, long clearAcktime, boolean uniqueName)
			throws SQLException {

		boolean hasGroups = false;
		boolean hasUsers = false;

		IMMessage message = new IMMessage();

		message.setContent (content.toArray (new String[0]));
		message.setCreator ("@system");
		message.setLifetime (lifetime); // minutes
		// clearAcktime arrives in minutes but is stored in milliseconds, for example 60 becomes
		// 3,600,000, because shouldShow subtracts it from the current time.
		message.setClearAcktime (clearAcktime*60000L);

		PreparedStatement statement = IMEnv.getDB().prepareStatement (
			"select * from " + IMEnvBase.getEnv("GROUPSTBL") +
			" WHERE RIGHTS like ?");
		// The LIKE pattern wraps the right in wildcards, so any RIGHTS value containing it as a
		// substring matches.
		statement.setString (1, "%" + right + "%");
		ResultSet result = statement.executeQuery ();

		List<String> groups = new ArrayList<String>();
		while (result.next ()) {
			String tmpResultString = result.getString ("ID");
			if (tmpResultString != null) {
				groups.add (tmpResultString);
				hasGroups = true;
			}
		}
		// Groups are only set when at least one non-null ID was found; otherwise the key stays
		// absent, which getGroups reports as null.
		if (hasGroups) {
			message.setGroups (groups.toArray (new String[0]));
		}
		statement.close ();

		statement = IMEnv.getDB().prepareStatement (
			"select * from " + IMEnvBase.getEnv("ACCESSTBL") +
			" WHERE RIGHTS like ?");
		statement.setString (1, "%" + right + "%");
		result = statement.executeQuery ();

		List<String> users = new ArrayList<String>();
		while (result.next ()) {
			String tmpResultString = result.getString ("ID");
			if (tmpResultString != null) {
				users.add (tmpResultString);
				hasUsers = true;
			}
		}
		if (hasUsers) {
			message.setUsers (users.toArray (new String[0]));
		}
		statement.close ();
		
		// With no groups and no users the message would show to everybody, so it is not saved in
		// that case.
		if (!hasGroups && !hasUsers) {
			return false;
		}
		
		if (uniqueName) {
			// Appends 0, 1, 2 and so on to the base name and saves under the first name without a
			// .msg file; with "alert0" and "alert1" present, "alert2" is used.
			for (long i=0; true; i++) {
				if (!exists (baseName+i)) {
					message.save (baseName+i);
					break;
				}
			}
		} else {
			if (exists (baseName)) {
				return false;
			} else {
				message.save (baseName);
			}
		}

		return true;
	}

	public IMMessage () {}

	public IMMessage (String messageName) {
		load (messageName);
	}

	private void loadMsg (String fileName) {
		if (!fileName.endsWith (".msg")) { return; }
		// Strips the four-character ".msg" suffix to get the message name.
		m_messageName = fileName.substring (0, fileName.length() - 4);
		m_props.clear();
		// Reset before the existence check, so a missing file leaves an empty message with file
		// time -1, which getDeadline treats as long expired.
		m_fileTime = -1;

		File file = new File (MESSAGEDIR, fileName);
		
		if (!file.exists()) {
			Helper.DEBUG ("IMMessage.loadFile", "file not found: " +
				file.getAbsolutePath());
			return;
		}
		m_fileTime = file.lastModified();
		m_props.recRead (file.getAbsolutePath());
		// Set after reading, so the name property always matches the file name rather than any
		// value stored inside the file.
		m_props.setProperty (MESSAGENAME, m_messageName);

		loadAck (m_messageName+".ack");
	}

	private void loadAck (String fileName) {
		if (!fileName.endsWith (".ack")) { return; }
		m_messageName = fileName.substring (0, fileName.length() - 4);
		m_ackProps.clear();
		// The name is stored even when no ack file exists, so the ack properties are never
		// completely empty.
		m_ackProps.setProperty (MESSAGENAME, m_messageName);

		File file = new File (MESSAGEDIR, fileName);
		
		// A missing ack file just means nobody has acknowledged yet.
		if (!file.exists()) { return; }
		m_ackProps.recRead (file.getAbsolutePath());
	}

	/**
	 * load the message file and the ack file
	 */
	public void load (String messageName) {
		// loadMsg also loads the ack file when the .msg file exists; this second call reloads it
		// in every case, including when the .msg file is missing.
		loadMsg (messageName + ".msg");
		loadAck (messageName + ".ack");
	}

	/**
	 * save to the same message name it was loaded from
	 */
	public void save () {
		// Relies on m_messageName having been set by load or parseEditResult.
		save (m_messageName);
	}

	/**
	 * save the message file and the ack file
	 */
	public void save (String messageName) {
		String fileName = messageName + ".msg";
		File file = new File (MESSAGEDIR, fileName);
		m_props.recWrite (file.getAbsolutePath());
		// Restarting the file time also restarts the lifetime, since getDeadline counts from it.
		m_fileTime = System.currentTimeMillis();

		saveAck(messageName);
	}

	public void saveAck (String messageName) {
		String fileName = messageName + ".ack";
		File file = new File (MESSAGEDIR, fileName);
		// Only the .ack file is written, so the .msg modification time and the deadline do not
		// change.
		m_ackProps.recWrite (file.getAbsolutePath());
	}

	public long getFileTime () { return m_fileTime; }

	public String getContent () {
		// Reverses the HTML encoding applied in setContent.
		return Helper.htmlDecode (m_props.getProperty (CONTENT));
	}

	public void setContent (String[] s) {
		// Each line gets a trailing newline, so {"a","b"} is stored as "a\nb\n" before encoding.
		StringBuffer buf = new StringBuffer ("");
		for (int i=0; i < s.length; i++) {
			buf.append (s[i]+"\n");
		}
		m_props.setProperty (CONTENT, Helper.htmlEncode (buf.toString()));
	}

	public String getCreator () {
		return m_props.getProperty (CREATOR, "<support>");
	}

	public void setCreator (String creator) {
		// "<support>" is the default that getCreator returns, so it is never stored as an explicit
		// value.
		if ("<support>".equals (creator)) { return; }

		m_props.setProperty (CREATOR, creator);
	}

	public long getDeadline () {
		// For example, a file time of T with the default 1440-minute lifetime gives a deadline of
		// T + 86,400,000 ms.
		return m_fileTime + getLifetimeMillis();
	}

	public long getLifetime () {
		if (!m_props.containsKey (LIFETIME)) { return 1440; } // 1 day

		try {
			return Long.parseLong (m_props.getProperty (LIFETIME));
		} catch (NumberFormatException e) {
			return 1440; // 1 day
		}
	}

	public long getLifetimeMillis () {
		// Converts minutes to milliseconds, for example 90 becomes 5,400,000.
		return getLifetime()*60000L;
	}

	public void setLifetime (long lifetime) {
		m_props.setProperty (LIFETIME, ""+lifetime);
	}

	public long getClearAcktime () {
		if (!m_props.containsKey (CLEARACKTIME)) { return 0; }

		try {
			return Long.parseLong (m_props.getProperty (CLEARACKTIME));
		} catch (NumberFormatException e) {
			return 0; // forever
		}
	}

	public void setClearAcktime (long clearAcktime) {
		m_props.setProperty (CLEARACKTIME, ""+clearAcktime);
	}

	private List<String> getVals (String key) {
		if (!m_props.containsKey (key)) { return null; }

		String s = m_props.getProperty (key);

		List<String> vals = new ArrayList<String>();
		// StringTokenizer skips empty tokens, so blank lines vanish; a value holding only newlines
		// yields null, the same as a missing key.
		StringTokenizer st = new StringTokenizer (s, "\n");
		while (st.hasMoreTokens ()) {
			vals.add (st.nextToken ());
		}
		if (vals.isEmpty ()) { return null; }

		return vals;
	}

	public void setVals (String key, String[] vals) {
		// An empty or null array removes the key instead of storing an empty string, so getVals
		// reports it as null.
		if (vals == null || vals.length == 0) {
			m_props.remove (key);
			return;
		}
		// Joins with newlines and no trailing one, for example {"g1","g2"} becomes "g1\ng2".
		String s = vals[0];
		for (int i=1; i < vals.length; i++) {
			s += "\n" + vals[i];
		}
		m_props.setProperty (key, s);
	}

	public List<String> getGroups () {
		return getVals (GROUPS);
	}

	public void setGroups (String[] groups) {
		setVals (GROUPS, groups);
	}

	public List<String> getUsers () {
		return getVals (USERS);
	}

	public void setUsers (String[] users) {
		setVals (USERS, users);
	}

	/**
	 * shouldShow - check if a message should show
	 * should not show = acknowledged or expired
	 */
	public boolean shouldShow (String userName, String groupName) {
		// Checks run in this order: expiry, stale-acknowledgement clearing, current
		// acknowledgement, then audience.
		if (userName == null) { return false; }

		if (System.currentTimeMillis() > getDeadline()) { return false; }

		// special case: clear old ack's to display this message again
		long clearAcktime = getClearAcktime();
		// Example: with clearAcktime 3,600,000 (one hour), an acknowledgement from 30 minutes ago
		// hides the message, while one from two hours ago is deleted and the ack file rewritten,
		// so the user sees the message again.
		if (clearAcktime != 0) {
			long clearTime = System.currentTimeMillis()-clearAcktime;

			Long whenNotified = whenNotified (userName);
			if (whenNotified != null && whenNotified >= clearTime) {
				return false;
			}
			if (whenNotified != null) {
				clearAcknowledge (userName);
				saveAck (m_messageName);
			}
		}

		// Reached only when no acknowledgement is still in force, either because none existed or
		// because the old one was just cleared.
		if (whenNotified (userName) != null) { return false; }

		List<String> users = getUsers();
		List<String> groups = getGroups();
		// Neither users nor groups being set means the message is meant for everybody.
		if (users == null && groups == null) { return true; }

		if (groups != null && groups.contains (groupName)) { return true; }
		if (users != null && users.contains (userName)) { return true; }

		return false;
	}

	public String getEditForm (IMSession sess, String creator) {
		// A non-null creator marks a new message; an existing one shows its stored creator
		// instead.
		boolean isNew = (creator != null);
		if (!isNew) { creator = getCreator(); }

		StringBuffer content = new StringBuffer (1024);
		content.append("<table width=100% border=1 cellspacing=0 " +
			"cellpadding=0 class=BgShadow>\n");
		content.append(Helper.header3D(
			LocalizedMessage.getSimpleMessage("GENERIC_FIELD") + "," +
			LocalizedMessage.getSimpleMessage("GENERIC_EDIT")) + "\n");
		content.append("<tr>\n");
		content.append("<td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CREATOR") +
			"</td>" +
			"<td>" + Helper.htmlEncode(creator) + "<input type=hidden " +
			"name=\"" + CREATOR + "\" value=\"" + Helper.htmlEncode(creator) + "\">" +
			"</td></tr>\n");

		if (isNew) {
			content.append("<tr><td class=BgMedDark>" +
				LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_MESSAGE_NAME") +
				"</td>" +
				"<td><input type=\"text\" name=\"" + MESSAGENAME + "\" value=\"\"></td></tr>\n");
		} else {
			// When editing an existing message its name is fixed and sent back through a hidden
			// field, so parseEditResult reloads the same files.
			content.append("<input type=hidden name=\"" + MESSAGENAME +
				"\" value=\"" + m_messageName + "\">\n");
		}

		// users & groups
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_TO") +
			"</td>\n");
		content.append("<td><table sellspacing=0 cellpadding=0><tr><td>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_USERS") +
			": </td><td>");

		// make listbox for users (get all from ACCESS)
		content.append("<select name=\"" + USERS + "\" MULTIPLE size=6>\n");

		try {
			List<String> myUsers = getUsers();
			PreparedStatement s = IMEnv.getDB().prepareStatement (
				"SELECT ID,USERNAME FROM Access ORDER BY USERNAME,ID");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				String theUserID = rs.getString ("ID");
				String thisUserName = rs.getString ("USERNAME");
				// Only the display text is reformatted; the option value stays the raw user ID
				// that setUsers stores.
				thisUserName = ((IMTypePN)IMType.getTypeFor("PN")).
					displayNameByFormat (thisUserName, "ListNameFormat");

				boolean selected = (myUsers != null && myUsers.contains (theUserID));
				content.append("  <option value=\"" + theUserID + "\"" +
					(selected ? " SELECTED" : "") + ">" +
					thisUserName + " (" + theUserID + ")\n");
			}
			s.close();
		} catch (SQLException e) {
			// A database error is only logged, so the form still renders with a partial or empty
			// users list.
			Helper.DEBUG("IMMessage.getEditForm", Helper.throwable2String(e));
		}
		content.append("</select>\n");


		// make listbox for groups
		content.append("</td><td>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_GROUPS") + ":</td><td>");
		content.append("<select name=\"" + GROUPS + "\" MULTIPLE size=6>\n");
		String[] g = ((IMTypegr)IMType.getTypeFor("gr")).enumValues();
		List<String> myGroups = getGroups();
		for (int i=0; i < g.length; i++) {
			String thisGroupName = g[i];
			boolean selected = (myGroups != null && myGroups.contains (thisGroupName));
			content.append("  <option value=\"" + thisGroupName + "\"" +
				(selected ? " SELECTED" : "") + ">" +
				thisGroupName + "\n");
		}

		content.append("</select>\n");
		content.append("</td></tr></table></td></tr>\n");

		// show time
		long showTime = getLifetime();
		int selectedIndex = 0;
		// Picks the largest unit that divides the lifetime exactly: 2880 shows as 2 days, 120 as 2
		// hours, and 90 stays 90 minutes.
		if (showTime % 1440 == 0) {
			// days
			showTime /= 1440;
			selectedIndex = 2;
		} else if (showTime % 60 == 0) {
			// hours
			showTime /= 60;
			selectedIndex = 1;
		}
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_FOR") +
			"</td>" +
			"<td>");
		content.append("<input type=text name=\"" + LIFETIME + "\" value=\"" +
			showTime + "\">&nbsp;\n");
		content.append("<select name=\"timeMultiplier\">\n");
		for (int i=0; i < 3; i++) {
			content.append("<option value=\"" + TIMEUNITMULTIPLIERS[i] + "\"" +
				(i == selectedIndex ? " selected" : "") + ">" +
				TIMEUNITS[i] + "\n");
		}
		content.append("</select></td></tr>\n");

		// content
		String s = getContent();
		if (s == null) { s = ""; }
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CONTENT") +
			"</td><td>" +
			"<textarea cols=100 rows=10 name=\"" + CONTENT + "\">" +
			Helper.htmlEncode (s) +
			"</textarea>" +
			"&nbsp;&nbsp;<a href=\"JavaScript:doPreview()\">" +
				JSHelper.getJsLocalizedButton("BUTTON_PREVIEW", "BUTTON_NULL", false) + "</a>" +
			"</td></tr>\n");

		// reset acknowledgements, cancel/save
		content.append("<tr><td align=right colspan=2>" +
			(isNew ?
				"<input type=hidden name=\"shouldReset\" value=\"true\">" :
				"<input type=checkbox name=\"shouldReset\" value=\"true\"> " +
					LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CLEAR_ACKNOWLEDGEMENTS") + "&nbsp;&nbsp;") +
			JSHelper.getJsInputLocalizedButton(sess, "BUTTON_SAVE", "", "") +
			"&nbsp;&nbsp;<a href=\"JavaScript:history.back()\">" +
				JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false) + "</a>" +
			"</td></tr>\n");

		content.append("</table>\n");

		return (content.toString());
	}

	/**
	 * takes request from editForm and parses it into this message
	 */
	public void parseEditResult (IMRequest req) {
		Helper.DEBUG ("IMMessage.parseEditResult", "called");
		// The name comes from the form, either typed in for a new message or from the hidden field
		// for an existing one.
		m_messageName = req.getVal (MESSAGENAME);

		// Without a reset the stored files are reloaded, and every message property is dropped
		// except keys with the notified prefix; the ack properties are not touched, so existing
		// acknowledgements survive.
		if (!"true".equals (req.getVal ("shouldReset"))) {
			load (m_messageName);

			// With a reset, load is skipped, so the ack properties keep whatever this instance
			// already held, which is nothing for a freshly built instance.
			Enumeration e = m_props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// keep ack info!
				if (!key.startsWith (NOTIFIEDPREFIX)) {
					m_props.remove (key);
				}
			}
		}

		// creator
		setCreator (req.getVal (CREATOR));

		// users & groups
		if (req.size (USERS) > 0) {
			setUsers (req.getVals (USERS));
		}

		if (req.size (GROUPS) > 0) {
			setGroups (req.getVals (GROUPS));
		}

		// show time
		try {
			// The number is multiplied by the unit's minute count, so "2" with multiplier 60
			// stores 120; if either value fails to parse, the lifetime is not set.
			long showTime = Long.parseLong (req.getVal (LIFETIME)) *
				Long.parseLong (req.getVal ("timeMultiplier"));
			setLifetime (showTime);
		} catch (NumberFormatException e) {
			// do nothing
		}

		// content
		setContent (req.getVals (CONTENT));
	}

	/**
	 * generateQuickView
	 * generate 'quick view' of message (overview of a message)
	 */
	public String generateQuickView (IMSession sess) {
		StringBuffer content = new StringBuffer(1024);

		// Shows "<support>" when no creator was stored.
		String creator = getCreator();

		content.append("<table border=1 cellspacing=0 cellpadding=0 " +
			"class=BgShadow width=\"100%\">\n");
		content.append("<tr>\n");
		content.append("<td class=BgMedDark> " +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CREATOR") + "</td>" +
			"<td>" + Helper.htmlEncode (creator) + "</td></tr>\n");

		// groups
		List<String> users = getUsers();
		List<String> groups = getGroups();
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAYED_TO") +
			"</td>");
		if (users == null && groups == null) {
			content.append("<td>" +
				LocalizedMessage.getSimpleMessage("GENERIC_EVERYBODY") + "</td></tr>\n");
		} else {
			content.append("<td>\n");
			content.append("<table><tr>");
			if (groups != null && groups.size() > 0) {
				content.append("<td><i>" +
					LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_GROUPS").toUpperCase() +
					":</i><br>\n");
				for (int i=0; i < groups.size(); i++) {
					content.append (Helper.htmlEncode (groups.get(i)) + "<br>");
				}
				content.append("</td>\n");
			}

			// users
			if (users != null && users.size() > 0) {
				content.append("<td><i>" +
					LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_USERS").toUpperCase() +
					":</i><br>\n");
				for (int i=0; i < users.size(); i++) {
					content.append (Helper.htmlEncode (users.get(i)) + "<br>");
				}
				content.append("</td>\n");
			}

			content.append("</tr></table></td></tr>\n");
		}

		// show time
		long showTime = getLifetime();
		int selectedIndex = 0;
		// Uses the same largest-whole-unit choice as getEditForm, so both views agree.
		if (showTime % 1440 == 0) {
			// days
			showTime /= 1440;
			selectedIndex = 2;
		} else if (showTime % 60 == 0) {
			// hours
			showTime /= 60;
			selectedIndex = 1;
		}
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_FOR") +
			"</td>" +
			"<td>" + showTime + " " + TIMEUNITS[selectedIndex] + " " +
			LocalizedMessage.getSimpleMessage("GENERIC_FROM") + "  " +
			Helper.longToDateTimeSeparated (m_fileTime) + "</td></tr>\n");

		// content
		String s = getContent();
		if (s == null) { s = ""; }
		// Unlike the edit form, the decoded content is inserted as-is, so it renders as HTML.
		content.append("<tr><td class=BgMedDark>" +
			LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CONTENT") + "</td>" +
			"<td><table border=1><tr><td>" +
			s +
			"</td></tr></table></td></tr>\n");

		// notified users
		Set<String> notifiedUsers = getNotifiedUsers();
		if (!notifiedUsers.isEmpty ()) {
			content.append("<tr><td class=BgMedDark>" +
				LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_NOTIFIED_USERS") +
				"</td>" +
				"<td><table>");
			// sort the users
			String[] sortedUsers = notifiedUsers.toArray (new String[0]);
			Arrays.sort (sortedUsers);
			// Lays out the sorted users four per row, padding with blank cells: five users give
			// one full row and a second row with one name and three blanks.
			for (int i=0; 4*i < sortedUsers.length; i++) {
				content.append("<tr>");
				for (int j=0; j < 4; j++) {
					int k = 4*i+j;
					if (k >= sortedUsers.length) {
						content.append ("<td>&nbsp;</td>");
					} else {
						String user = sortedUsers[k];
						Long whenNotified = whenNotified (user);
						// An acknowledgement value that cannot be parsed shows as a blank cell.
						if (whenNotified != null) {
							content.append ("<td><b>" + user + "</b>: " +
								Helper.longToDateTimeSeparated (whenNotified.longValue()) +
								"</td>");
						} else {
							content.append ("<td>&nbsp;</td>");
						}
					}
				}
				content.append("</tr>");
			}
			content.append("</table></td></tr>\n");
		}

		// back button
		content.append("<tr><td align=center colspan=2>" +
			"<a href=\"JavaScript:history.back()\">" +
				JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</a>" +
			"</td></tr>\n");

		content.append("</table>\n");

		return (content.toString());
	}

	/**
	 * getNotifiedUsers - returns a Set of users that have acknowledged
	 * this message
	 */
	public Set<String> getNotifiedUsers () {
		// Scans only the ack properties and strips the prefix from each matching key, so the
		// result holds bare user names.
		Iterator itr = m_ackProps.keySet().iterator();
		Set<String> rSet = new HashSet<String>();
		while (itr.hasNext()) {
			String key = ((String) itr.next());
			if (key.startsWith (NOTIFIEDPREFIX)) {
				rSet.add (key.substring (NOTIFIEDPREFIX.length()));
			}
		}
		return rSet;
	}

	/**
	 * doAcknowledge - acknowledge this message for the given user
	 */
	public void doAcknowledge (String userName) {
		// this is the local time the user was notified
		m_ackProps.setProperty (NOTIFIEDPREFIX + userName,
			"" + System.currentTimeMillis());
	}

	public void clearAcknowledge (String userName) {
		// Removes only the in-memory entry; saveAck must be called to persist the change.
		m_ackProps.remove (NOTIFIEDPREFIX + userName);
	}

	/**
	 * whenNotified - when did this user acknowledge this message?
	 */
	public Long whenNotified (String userName) {
		// Returns null both when there is no acknowledgement and when the stored value is not a
		// number.
		if (!m_ackProps.containsKey (NOTIFIEDPREFIX + userName)) { return null; }
		try {
			return new Long (m_ackProps.getProperty (NOTIFIEDPREFIX + userName));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * getMessageHTML - the message content with an OK button to acknowledge it
	 */
	public String getMessageHTML (IMSession sess) {
		StringBuffer content =
			new StringBuffer(1024);

		content.append("<table width=\"100%\" border=1 cellpadding=2 " +
			"cellspacing=0 class=BgRed><tr><td>\n");
		content.append("<table width=\"100%\" border=0 cellpadding=0 " +
			"cellspacing=0><tr><td class=BgShadow>\n");

		// Content is written as decoded markup, so it renders as HTML.
		content.append(getContent());

		content.append("\n</td></tr><tr><td class=BgShadow align=right>");

		// The OK link opens the acknowledgement page in a popup, passing the URL-encoded message
		// name so that page can record the acknowledgement.
		content.append("<a href=\"JavaScript:jsPopup('/main/acknowledge.jsp?cMessage=" +
			Helper.URLEncode(m_messageName) +
			"','',true,true);\">" +
			JSHelper.getJsLocalizedButton("BUTTON_OK", "BUTTON_NULL", false) + "</a>&nbsp;&nbsp;");

		content.append("</td></tr></table>");
		content.append("</td></tr></table>");

		return (content.toString());
	}

	public static String getPlainMessageHTML (String content) {
		String BORDER = "<table width=\"100%\" border=1 cellpadding=0 " +
			"cellspacing=0><tr><td class=BgShadow>\n";
		StringBuffer mcontent =
			new StringBuffer(125 + content.length ());
		mcontent.append (BORDER);
		mcontent.append (content);
		mcontent.append ("\n</td></tr></table>");
		return mcontent.toString ();
	}
}
