/*
 * Configures and runs a forward action that sends each matching study to one or more target
 * devices. printParamInput lists selectable targets from the target table and renders option
 * checkboxes. processParamInput stores the choices in m_prop as a space-separated TARGET list plus
 * yes flags. initRun turns those settings into m_devices, m_sendUpdates and m_rules, and
 * runAction1 passes each study to StudyForwarder for every device in turn, so initRun must run
 * before runAction1.
 */
package mellevex.actions;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Action that forwards studies to the selected target devices.
 */
public class DcForward extends DcAction {
  
  /**
   * Puts action to GUI
   */
  public void printParamInput(IMSession sess) throws IOException {
    // If the self device cannot be read, the error is logged and the full, not DB-only, target
    // list is offered.
    boolean dbTargetsOnly = false;
    try {
      dbTargetsOnly = DotcomConfig.selfDevice().isDbOnly();
    } catch (IMException e) {
      Helper.ERRORLOG("DcForward.createParamInput", e.getMessage());
    }
    // Padding with spaces lets indexOf match whole IDs: with TARGET "A B", target "A" matches " A
    // " while an ID "AB" would not.
    String sTarget = " "+m_prop.getProperty("TARGET", "")+" ";
    sess.out.println("<TR class=BgShadow>");
    sess.out.println("<TD align=right>"+LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_TARGETS")+":</TD><TD><SELECT multiple size=3 name=cTarget>");
    String query = null;
    try (Statement st = IMEnv.getDB().createStatement()) {
      // DB-only devices may pick only type W or V targets; otherwise H targets are excluded and D
      // targets need the StrP service. distinct collapses the duplicate IDs the join with the
      // service table can produce.
      query =  "SELECT distinct ID FROM "+IMEnvBase.getEnv( "TARGETTBL" ) + " left join "+IMEnvBase.getEnv( "DEVSERVTBL" )+" ON ID=DEVICE WHERE " + 
   	           (dbTargetsOnly? "TYPE='W' OR TYPE='V'" : "TYPE<>'H' AND (TYPE<>'D' OR SERVICE='StrP')")  +
   	           " order by ID";
      ResultSet rs = st.executeQuery(query);
      while(rs.next()) {
        String target = rs.getString("ID");
        String TargetTxt = Helper.htmlEncode( target );
        String sel = sTarget.indexOf( " "+target+" " )==-1 ? "" : " SELECTED";
        sess.out.println("<OPTION "+sel+">"+TargetTxt+"</OPTION>");
      }
    } catch (Throwable e) {
      // Any failure is rethrown unchecked with the query text attached.
      throw new RuntimeException( query + " caused: " + Helper.toString( e) );
    }
    sess.out.println("</SELECT></TD></TR>");
    
    // The update and report-only options are offered only when the device is not DB-only.
    if( !dbTargetsOnly ) {
    	boolean sendUpdates = !"yes".equals( m_prop.getProperty("NOUPDATES") );
    	boolean reportOnly = "yes".equals( m_prop.getProperty("REPORTONLY") );  	  

	    sess.out.print("<TR class=BgShadow>");
		sess.out.print("<TD align=right>"+LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_UPDATES")+":</TD>");
		sess.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cUpdate\""+(sendUpdates ? " checked" : "")+">");
		sess.out.println("</TD></TR>");
    
		sess.out.print("<TR class=BgShadow>\n");
		sess.out.print("<TD align=right>"+LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_REPORT_ONLY")+":</TD>");
		sess.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cReportOnly\""+(reportOnly ? " checked" : "")+">");
		sess.out.println("</TD></TR>");
    }
    
	boolean prefetchLite = m_prop.getProperty("PREFETCHLITE", "").equals("yes");
    
	sess.out.print("<TR class=BgShadow>");
	sess.out.print("<TD align=right>"+LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_THUMBNAILS_ONLY")+"</TD>");
	sess.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cPrefetchLite\""+(prefetchLite ? " checked" : "")+">");
	sess.out.println("</TD></TR>");    
  }
  
  /**
   * Stores action parameters from web gui
   */
  public void processParamInput (Map<String,String[]> hm,IMSession sess) {
	      
	  // Selected targets are joined with spaces and substring(1) drops the leading one, so A and B
	  // give "A B"; no selection leaves TARGET as it was.
	  String[] value=hm.get("cTarget");
	  if(value!=null && value.length!=0) {
	    StringBuffer sb=new StringBuffer();
	    for(int i=0; i<value.length; i++) {
	      sb.append(' ').append(value[i]);
	    }
	    m_prop.setProperty("TARGET", sb.substring(1));
	  }

	  // An unchecked update box stores NOUPDATES=yes; a checked box does not change the stored
	  // value.
	  value=hm.get("cUpdate");
	  if( value==null || value.length==0 || value[0]==null || "".equals(value[0]) ) 
	    m_prop.setProperty("NOUPDATES", "yes");
	  
	  // Report-only and thumbnails-only are only ever set to yes here; an absent parameter leaves
	  // the stored value.
	  value = hm.get("cReportOnly");
	  if (value != null && value.length > 0 ) 
		  m_prop.setProperty("REPORTONLY", "yes");

	  value = hm.get("cPrefetchLite");
	  if (value != null && value.length > 0) 
		  m_prop.setProperty("PREFETCHLITE", "yes");
  }      

  public String getExtension() { return "fwd"; }
  public String getName() { return "Forward"; }
  public String getReqRights() { return "F"; }

  public boolean initRun() throws Exception
  {  
	  // Fields are reset first so nothing from an earlier run carries over.
	  m_sendUpdates = false;
	  m_rules = null;
	  m_devices = null;
	  m_sendUpdates = !m_prop.getProperty("NOUPDATES", "").equals("yes");
	  // Report-only runs forward with a single "report" rule; otherwise m_rules stays null.
	  if ("yes".equals(m_prop.getProperty("REPORTONLY"))) {
		  m_rules = new Vector<String>();
		  m_rules.add("report");
	  }

	  String targets = m_prop.getProperty("TARGET", "");
	  m_devices = new Vector<String>();
	  try {
		  StringTokenizer st = new StringTokenizer(targets, " ");
		  while (st.hasMoreTokens()) {
			  String dbid = st.nextToken();
			  String query = "select TYPE from "+IMEnvBase.getEnv( "TARGETTBL" )+" where ID=?";
			  try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
				  stmt.setString(1, dbid);
				  ResultSet rs = stmt.executeQuery();

				  // Unknown IDs are logged and left out; a null TYPE surfaces as a
				  // NullPointerException, leaving type null so the device is kept.
				  if( !rs.first()) {
					  m_infolog.syslog(3,"Device '"+dbid+"' was not found");
					  continue;
				  }
				  String type = null;
				  try {
				    type = rs.getString("TYPE").toUpperCase();
				  } catch (NullPointerException e) {
				  }
				  // targets of type W or V are skipped
				  if (type != null && (type.startsWith("W") || type.startsWith("V"))) {
					  continue;
				  }
				  m_devices.add(dbid);
			  }
		  }
	  } catch (SQLException e) {
		  // An SQL error is logged and rethrown, so initRun fails.
		  m_infolog.syslog(3, "SQL Exception was caught while checking target devices: " + Helper.throwable2String(e));
		  throw e;
	  }
	  // The run proceeds only when at least one usable device remains.
	  return !m_devices.isEmpty();
  }

  /**
   * Forwards the study to each device in TARGET order, with the user, update flag and rules
   * prepared by initRun.
   */
  public boolean runAction1( IMSession sess, String sStudyUID ) throws IOException
  {
	  m_infolog.syslog(6,"running "+getName()+" for " + m_user + "'s \"" + m_list+ "\" list with new study: " + sStudyUID);

	  for (String targetid : m_devices) {
		  // stop at the first device the study could not be forwarded to
		  if (!StudyForwarder.forwardStudy(null, sStudyUID, targetid, m_user, m_sendUpdates, m_rules)) return false;
	  }
	  return true;
  }
    
  public String getFID() { return "AFWD"; }

  /**
   * Filled by initRun: whether updates are sent, the forwarding rules (null or just "report") and
   * the resolved device IDs.
   */
  boolean m_sendUpdates;
  Vector<String> m_rules;
  Vector<String> m_devices;
}
