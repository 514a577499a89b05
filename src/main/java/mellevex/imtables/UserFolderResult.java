/*
 * Builds a text-file result that lists, for each user the caller may see, that user's folders and
 * a count for each folder. The constructor reads the caller's rights string from the access table,
 * sets admin status from it and then calls objectInit. createTextFile then chooses which users to
 * list. A non-admin sees only themselves; an admin sees every ID allowed by the legal-users and
 * LUSR filters. It walks each user's folders directory in case-insensitive order and writes one
 * line per folder to a temp content file.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class UserFolderResult extends TextFileResult {

  String m_user;
  String m_rights;
  boolean m_admin;
  /**
   * Base directory for per-user data, with a trailing slash, read once when the class loads;
   * folders live under base + user + "/folders".
   */
  static final String m_USERS_DATA=IMEnvBase.getEnv("USERS_DATA")+"/";

  public UserFolderResult( TableDescriptor td, String user ) {
    super( td );
    m_user=user;
    try (PreparedStatement ps=IMEnv.getDB().prepareStatement( "SELECT RIGHTS FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?" )) {
      ps.setString( 1, m_user );
      ResultSet r=ps.executeQuery();
      // For an unknown user this returns before m_admin and objectInit are set, so the object
      // stays uninitialised.
      if ( ! r.next() ) {
        DEBUG( "User not found!" );
        return;
      }
      m_rights=IMTypeur.applyForcedRights(r.getString("RIGHTS"));
    } catch ( Throwable t ) {
      DEBUG( "Constructor SQL Error: "+t.getMessage() );
      return;
    }
    // Admin status means the rights string, after forced rights are applied, contains an 'A'.
    m_admin=m_rights.indexOf('A')!=-1;
    objectInit();
  }

  /**
   * Returns the entry names accepted by FilterNames("", 3), sorted case-insensitively; a missing
   * folders directory is created and gives an empty array.
   */
  private String[] sortedFolderFiles(String forUser) {
    File f=new File(m_USERS_DATA+forUser+"/folders");
    if (!f.exists()) {
      f.mkdir();
      return new String[0];
    }
    String s[]=f.list( new FilterNames( "", 3 ) );
    Helper.sortCaseInSensitive(s);
    return s;
  }

  /**
   * Renders the count as a decimal string; a SQLException gives "-1", so the folder line is still
   * written.
   */
  private String studyCounter(String luser, String fldr) {
    try {
      return "" + FolderToolbox.countFolder(luser + "/" + fldr);
    } catch (SQLException e) {
      return "-1";
    }
  }

  protected boolean createTextFile() {
    String luser = m_descriptor.getFilters().getProperty("LUSR");
    String s="";
    LinkedList ll = new LinkedList();
    // The SQL below can be irritating. We must handle admin-rights &
    // custom-legal users defined by filters.
    // Therefore we start with LUSR-defaults
    if (!m_admin )
      ll.add(m_user);
    else {
      try {
        String sql="SELECT ID FROM "+IMEnvBase.getEnv("ACCESSTBL");
        // modify According to Legal Users filter
        String where = IMSession.getQueryPartForLegalUsers(m_user);
        // include custom filters for LUSR
        if (luser != null) {
          String defaulted = IMType.getTypeForColid("LUSR").filterSQLClauseAND("ID", luser);
          if (where.length() == 0)
            where = defaulted.substring(4); // drop the leading AND
          else
            where = "("+where+")" + defaulted;
        }
        // do we have any WHERE clause?
        if (!"".equals(where))
          sql = sql + " WHERE " + where;
        try (Statement st = IMEnv.getDB().createStatement(); ResultSet r = st.executeQuery(sql)) {
          while (r.next())
            ll.add(r.getString("ID"));
        }
      } catch ( Throwable t ) {
        DEBUG( "Constructor Error: "+t.getMessage() );
        return false;
      }
    }
    // Users are sorted case-insensitively, so the output is grouped by user in that order.
    String luserguys[]=Helper.sortCaseInSensitive((String[])ll.toArray(new String[0]));
    for (int i=0; i<luserguys.length; i++) {
      String fldr[] = sortedFolderFiles(luserguys[i]);
      for (int j=0; j<fldr.length; j++) {
        // Each line holds three space-separated fields: the encoded user, the encoded
        // "user/folder" id and the count, ending in a newline; these match the LUSR, FLDR and LITM
        // fields declared below.
        s += Helper.URLEncode(luserguys[i]) + ' ' + Helper.URLEncode(luserguys[i]+"/"+fldr[j]) + ' ';
        // blindly jam in a study counter!
        s += studyCounter(luserguys[i], fldr[j]) + '\n';
      }
    }
    // The file name comes from m_resultID under TMP, and the file is written even when no folders
    // were found.
    Helper.writeTextFile(IMEnvBase.getEnv("TMP")+"/txt."+m_resultID+".content",s);
    m_metaData.setFields(  new String[] { "LUSR", "FLDR", "LITM" } );
    m_metaData.setSorts(   new String[] { "a_LUSR", "a_FLDR" } );
    return true;
  }

  /**
   * LUSR together with FLDR identifies a row.
   */
  public String[] getIDFields() {
    return new String[] { "LUSR", "FLDR" };
  }
}
