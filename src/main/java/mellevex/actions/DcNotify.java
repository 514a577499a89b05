/*
 * Emails a notice listing newly arrived studies on a user's or group's list. runActions checks the
 * license and the owner's rights, builds a plain-text listing from Dcstudy rows, renders an HTML
 * body from the "notify" system layout, and hands both to sendMail. sendMail wraps them in a
 * multipart/alternative message and pipes it into the SENDMAIL command. An owner starting with "#"
 * gets one mail per group member; any other owner gets one mail to the address from getAddress.
 * printParamInput and processParamInput show and store the EMAIL property, which getAddress
 * prefers over the database.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *	DcAction for email notification
 */
public class DcNotify extends DcAction {
	/**
	 * Send the notification data.
	 */
	public static int sendMail(IMSession imsc,
		String to, String from, String subject,
		String body1, String body2, String recipient)  throws IOException, InterruptedException {
		// The counter-based id makes the boundary and Content-IDs unique per message; with server
		// "host" and counter 7 the boundary is "host.zzz7" and the HTML part's id is
		// "<zzz7_1@host>".
		String bId = "zzz" + Helper.getCounter();
		String bName = (imsc.http_server + "." + bId);
		// Header values go through headerValue so a line break in an address or subject cannot
		// start a new header line; the bodies are inserted unchanged, and the final "--boundary--"
		// line closes the multipart.
		String msg = ("To: " + headerValue(to) + "\n" +
			"From: " + headerValue(from) + "\n" +
			"Subject: " + headerValue(subject) + "\n" +
			"Mime-Version: 1.0\n" +
			"Content-ID: <" + bId + "_2@" + imsc.http_server + ">\n" +
			"Content-type: multipart/alternative;\n" +
			"      boundary=" + bName + "\n" +
			"--" + bName + "\n" +
			"Content-ID: <" + bId + "_0@" + imsc.http_server + ">\n" +
			"Content-type: text/plain\n" +
			"Content-Description: text\n" +
			"Content-Transfer-Encoding: 8bit\n" + "\n" + body1 + "\n" +
			"--" + bName + "\n" +
			"Content-ID: <" + bId + "_1@" + imsc.http_server + ">\n" +
			"Content-type: text/html\n" +
			"Content-Description: html\n" +
			"Content-Transfer-Encoding: 8bit\n" + "\n" + body2 + "\n" +
			"--" + bName + "--\n");
		// the mail's copy, while it is sent, in a new file that only this user may read
		File copy = Files.createTempFile(recipient + ".", ".mail").toFile();
		// The copy is deleted only after sendmail has exited; the recipient string becomes the
		// temp file name prefix.
		Helper.writeTextFile(copy.getPath(), msg);
		// The command is passed as an array, so the recipient is one argument to the SENDMAIL
		// program and no shell parses it; the null environment makes the child inherit this
		// process's environment.
		String cmd[] = { IMEnvBase.getEnv("SENDMAIL"), to };
		int ret = 0;
		Process sendm = Runtime.getRuntime().exec( cmd , null);
		OutputStream os = sendm.getOutputStream();
		// The message goes to sendmail's standard input, encoded with the platform default
		// charset; closing the stream signals end of input, which sendmail needs before it can
		// exit and let waitFor return.
		os.write( msg.getBytes() );
		os.close();
		// The exit status is returned unchanged; callers print it as the "error code".
		ret = sendm.waitFor();
		sendm.destroy();
		copy.delete();
		return ret;
	}

	private static String headerValue(String s) {
		// Each run of CR and LF characters becomes a single space, so "a\r\nb" becomes "a b"; null
		// is passed through as null.
		return s == null ? null : s.replaceAll("[\\r\\n]+", " ");
	}

	/**
	 * Escapes the five HTML-special characters for use inside an attribute; null gives "". The
	 * single quote matters because the email input's value is delimited by single quotes, so a'b
	 * must become a&#39;b.
	 */
	private static String escapeAttr(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

   /**
	* @see DcAction#printParamInput.
	*/
	public void printParamInput(IMSession imsc) throws IOException {
		// For a group owner there is no address to edit; instead the page lists member IDs whose
		// EMAIL is null or lacks "@", that is, members runActions will skip.
		if (m_user.startsWith("#")) { 
			// Group
			imsc.out.println("<TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">"+
				LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_USERS_NO_VALID_EMAIL")+":</TD><TD>");
			try (PreparedStatement pst = IMEnv.getDB().prepareStatement("SELECT ID, EMAIL FROM " + IMEnvBase.getEnv("ACCESSTBL") +
					" WHERE AGROUP=?")) {
				// Drops the leading "#" so "#radiology" queries group "radiology".
				pst.setString(1, m_user.substring(1));
				ResultSet rs = pst.executeQuery();
				while (rs.next()) {
					String email = rs.getString("EMAIL");
					if (email == null) imsc.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
					else if (email.indexOf("@") == -1) imsc.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
				}
			} catch (SQLException sqlE) {
				// A database error is printed into the table cell, and the row is still closed
				// below.
				imsc.out.print(Helper.throwable2String(sqlE));
			}
			imsc.out.println("</TD></TR>");
		} else { // Single user
			imsc.out.print("<TR class=BgShadow>");
			imsc.out.println("<TD align=\"right\">"+LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_EMAIL")+
				" :</TD><TD><INPUT type=text name=cEmail size=36 value='" + escapeAttr(getAddress()) + "'></TD></TR>");
		}

	}

    /**
	 * @see DcAction#processParamInput.
	 */
    public void processParamInput(java.util.Map<String,String[]> prmmap, IMSession imsc) {
		// User specified action 'parameters' after having updated data
		// We only bother with cEmail.
		String[] cEmail = prmmap.get("cEmail");
		// Only a single non-empty value is stored; an empty field leaves any earlier EMAIL in
		// place instead of clearing it.
		if (cEmail == null || cEmail.length != 1 || cEmail[0] == null || "".equals(cEmail[0])) {
			// Nothing to do
		} else {
			m_prop.setProperty("EMAIL", cEmail[0]);
		}
	}

	public String getExtension() {
		return "ntfy";
	}

	public String getName() {
		return "Notify";
	}

	/**
	 * A stored EMAIL property wins. Otherwise the user's access row is formatted as "Display Name"
	 * <email>, with the name passed through the PN type. Any failure or a missing row yields "".
	 */
	private String getAddress() {
		if (m_prop.getProperty("EMAIL") != null)
			return m_prop.getProperty("EMAIL");
		try (PreparedStatement pst = IMEnv.getDB().prepareStatement("select ID,USERNAME,EMAIL,RIGHTS "+
					"from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?")) {
			pst.setString(1, m_user);
			ResultSet rs = pst.executeQuery();
			if (! rs.next() )
				return "";
			String email = rs.getString("EMAIL");
			String userName  = rs.getString("USERNAME");
			String un = IMType.getTypeFor("PN").displayText(userName);
			StringBuffer output = new StringBuffer();
			output.append("\"" + un + "\"" + " <" + email + ">");
			return output.toString();
		} catch (Throwable t) {	}
		return "";
	}

	/**
	 * Perform the notification action.
	 * @param imsc The session context.
	 * @param newStudies The list of newly added studies.
	 * @return StudyList of studies to process individually.
	 */
	public StudyList runActions(IMSession imsc, StudyList newStudies) {
		m_infolog.syslog(6, "Running " + getName() + " for " + m_user +
			"'s \"" + m_list + "\" list with " + newStudies.size() + " new studies");
		StudyList processed = new StudyList(false);

		// Without the licensed feature, no mail is sent, but the studies are still moved to the
		// returned list and newStudies is emptied, as on the normal path.
		if (! TabBean.hasLicense(128)) {	// Expired or no license
			m_infolog.syslog(3,LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_NO_LICENSE"));
			processed.appendTo(newStudies);
			newStudies.clear();
			return processed;
		}

		try {
			// Ok, let's do something
			imsc.out.println(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_RUNNING_NOTIFY")+"....<BR>");

			// Find the email address
			boolean sepmail = m_user.startsWith("#"); // false == all users same email address
			boolean foundStudies = false;
			String grp = "";
			// Both group owners and group actions keep m_user without its first character as the
			// group name.
			if (sepmail || m_isGroupAction)
				grp = m_user.substring(1);
			// Full rights apply to @system and to group owners; a single user's rights come from
			// the access table via applyForcedRights, and an unknown user ends the run with all
			// studies returned and no mail.
			String rights = IMTypeur.fullRight();
			if (! "@system".equals(m_user) && ! sepmail) { // Not for @system, not for #group, but for user
				try (PreparedStatement pst = IMEnv.getDB().prepareStatement("select RIGHTS from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?")) {
					pst.setString(1, m_user);
					ResultSet rs = pst.executeQuery();
					if (! rs.next() ) {
						processed.appendTo(newStudies);
						newStudies.clear();
						return processed;
					}
					rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
				}
			}
			// The address is used only by the single-recipient branch below.
			String addr = getAddress();
			String from = ("\"" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME")+ " Notification Server\" "
				+ IMEnvBase.getEnv("SUPPORT_EMAIL"));
			StringBuffer listing = new StringBuffer("");
			String link = new String("");
			String nameDisplay = m_user + "'s " + m_list;
			// The "user/list" anchor and the display name are handed to NotifyDataSource for the
			// HTML layout.
			String anchor=m_user+"/"+m_list;
			if (sepmail) {
				nameDisplay = "the " + grp + " group's " + m_list;
			}
			String subject = "Notification";
			listing.append("There are new studies on " + nameDisplay + " list.\n");
			List<String> newStyIuid = new ArrayList<String>();
			// foundStudies becomes true for any input study, but only studies that have a Dcstudy
			// row go into newStyIuid and into the listing, as lines like "  <display name> [CT]".
			for (Iterator<String> e = newStudies.getIterator(); e.hasNext() ;) { 
					foundStudies = true;
					String current = e.next();
					try (PreparedStatement pst = IMEnv.getDB().prepareStatement("select PNAME,STYIUID,MODALITY,MAINST from Dcstudy WHERE STYIUID = ?")) {
						pst.setString(1, current);
						ResultSet rs = pst.executeQuery();
						if (rs.next()) {
							newStyIuid.add(current);
							String PNAME = rs.getString("PNAME");
							String MODALITY = rs.getString("MODALITY");
							listing.append("  " + IMType.getTypeFor("PN").displayText(PNAME) + " [" + MODALITY + "]\n");
						}
						rs.close();
					}
			} // All studies
			// Pads the product line with spaces to 43 characters before the closing "*", so it
			// lines up with the 44-character banner; a longer product name is not cut and breaks
			// the border.
			StringBuffer pln = new StringBuffer(45);
			pln.append("* " +IMEnvBase.getEnv("PRODUCT_NAME")+ " (c) server.");
			while (pln.length() < 43) pln.append(" ");
			pln.append("*\n");
			String mbody = ("********************************************\n" +
				"* This is an automated message from your   *\n" +
				pln + "* Do not reply to the message.             *\n" +
				"*                                          *\n" +
				"* Click on one of the hyperlinks below to  *\n" +
				"* review the study information.            *\n" +
				"********************************************\n" +
				link + "\n\n" +
				listing + "\n");
			// A group owner, when this is not itself a group action, gets a separate mail for each
			// member. Each member's mail is built with that member's layout and rights.
			if (sepmail && ! m_isGroupAction) { // One mail for every user of the group
				try (PreparedStatement pst = IMEnv.getDB().prepareStatement("SELECT ID, EMAIL, RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE AGROUP=?")) {
					pst.setString(1, grp);
					ResultSet rs = pst.executeQuery();
					while (rs.next()) {
						String guy = rs.getString("ID");
						// Render the notify layout as the receiving user
						String savedUserID = imsc.getRegID();
						// The session's user ID is switched only while the layout is looked up, so
						// LayoutCache returns the member's own "notify" layout; it is restored
						// before rendering.
						imsc.setRegID(guy);
						LayoutRoot lr = LayoutCache.getSystemLayout(imsc,"notify");
						imsc.setRegID(savedUserID);
						String layoutHtml = lr.getHtml("", LayoutPart.VIEWING, new NotifyDataSource(imsc, anchor,nameDisplay,newStyIuid,IMTypeur.applyForcedRights(rs.getString("RIGHTS"))) );
						String hbody = "<HTML><HEAD><TITLE>" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME") + " Notification</TITLE></HEAD>\n"
							+ "<BODY>\n" + layoutHtml + "</BODY></HTML>\n";

						// A member with their own filter file for this list gets nothing from this
						// run; the HTML above has already been rendered by then.
						if (new File(IMEnvBase.getEnv("USERS_DATA") + "/" + guy + "/filters/" + m_list + ".rec").exists()) {
							continue;
						}
						String addre = rs.getString("EMAIL");
						// A member with a personal .access.rec is handled by a new DcNotify set up
						// for that member's list in this group, instead of by a direct mail.
						if (new File(IMEnvBase.getEnv("USERS_DATA") + "/" + guy + "/filters/.access.rec").exists()) {
							imsc.out.println("User " + guy + " has his own .access list<BR>");
							DcNotify dcaction = new DcNotify();
							dcaction.setGroupList(guy, m_list, grp);
							dcaction.checkAction(imsc);
							continue;
						}

						// This check comes after the delegation above, so delegated members are
						// still processed when there are no new studies.
						if (! foundStudies)
							continue;	// No new studies

						// Members with no usable address are reported on the page and skipped,
						// matching the list printParamInput shows.
						if (addre == null || addre.indexOf("@") == -1) {
							imsc.out.println("User " + guy + " has no email configured. No mail was sent.<BR>\n");
							continue;
						}
						int r = sendMail(imsc, addre, from, subject, mbody, hbody,guy);
						imsc.out.println("Mail sent to " + addre + " error code=" + r + "<BR>\n");
					}
				}
			} else { // One mail for one user
				// With no input studies the single-user path sends nothing and returns at once.
				if (! foundStudies) {
					processed.appendTo(newStudies);
					newStudies.clear();
					return processed;
				}
				// Render the notify layout as the list owner
				String savedUserID = imsc.getRegID();
				// Same user ID swap as in the group loop, but the layout is looked up as the list
				// owner and rendered with the rights resolved above.
				imsc.setRegID(m_user);
				LayoutRoot lr = LayoutCache.getSystemLayout(imsc,"notify");
				imsc.setRegID(savedUserID);
				String layoutHtml = lr.getHtml("", LayoutPart.VIEWING, new NotifyDataSource(imsc, anchor,nameDisplay,newStyIuid,rights));
				String hbody = "<HTML><HEAD><TITLE>" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME") + " Notification</TITLE></HEAD>\n"
					+ "<BODY>\n" + layoutHtml + "</BODY></HTML>\n";
				int r = sendMail(imsc, addr, from, subject, mbody, hbody,m_user);
				imsc.out.println("Mail sent to " + addr + " error code=" + r + "<BR>\n");
			} // This user || all users in this group
			// After mailing, every input study is reported as processed and the input list is
			// emptied.
			processed.appendTo(newStudies);
			newStudies.clear();
		} catch (Throwable e) { m_infolog.syslog(3, "Error occured: " + Helper.throwable2String(e)); }
		// If an exception is caught above, it is logged and the list returned may be empty, while
		// newStudies is left as it was.
		return processed;
	}

	public String getFID() {
		return "NOTF";
	}
}
