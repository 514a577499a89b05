/*
 * Implements the Purge action for a user's study list, from the confirmation page to the per-study
 * deletion. printScripts, printMisc, printExtraButtons and printParamInput write the page: three
 * checkboxes, a row of object filters and a preview overlay, driven by the generated JavaScript.
 * processParamInput stores the submitted choices in m_prop as PurgeObjects with Filter_<field>
 * entries, or as MarkOnly and KeepReport. runAction1 reads those properties for each study and
 * does one of three things. It removes only the objects that match the filters, it drops the file
 * references so the files become deletable, or it deletes the whole study, optionally keeping
 * reports.
 */
package mellevex.actions;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
* Action: DcDelete.
* Users' study list actions.
* This class provides implementation for Purge action.
*/
public class DcDelete extends DcAction
{
	/**
	* Names of the fields to use in the filter.
	*/
	static Set<String> OBJECT_FIELDS = new TreeSet<String>();

	/**
	* Init the fields to use.
	*/
	static
	{
		// TreeSet keeps the names unique and alphabetical, so getObjectFilters walks them as CVTP,
		// DOCT, MODA, SPID, SRDS, while printParamInput reorders them by UI name.
		OBJECT_FIELDS.add("CVTP");
		OBJECT_FIELDS.add("DOCT");
		OBJECT_FIELDS.add("MODA");
		OBJECT_FIELDS.add("SRDS");
		OBJECT_FIELDS.add("SPID");
	}

	/**
	* This function prints the script used for the action.
	*
	* @param session Current session.
	*/
	public void printScripts(IMSession session) throws IOException
	{
		// The functions below work on element ids written by printParamInput, printMisc and
		// printExtraButtons: listopForm, previewDiv, transparency, objfilters, markonly,
		// previewButton, keepreport and purgeobjects.
		session.out.println("<SCRIPT language=\"JavaScript\">");
		session.out.println("var origAction;");
		session.out.println("var origTarget;");
		session.out.println("function showPreview() {");
		session.out.println(" var listopForm = getelementbyid( 'listopForm' );");
		session.out.println(" var previewDiv = getelementbyid( 'previewDiv' );");
		session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");
		session.out.println(" transparentDiv.style.display = \"block\";");
		session.out.println(" previewDiv.style.visibility = \"visible\";");
		session.out.println(" previewDiv.style.zIndex = 39;");
		// The document.all branch takes the scroll offset from document.body; otherwise it uses
		// window.pageXOffset and pageYOffset.
		session.out.println(" var wleft = (document.all)?document.body.scrollLeft:window.pageXOffset;");
		session.out.println(" var wtop = (document.all)?document.body.scrollTop:window.pageYOffset;");
		session.out.println(" var winWidth = document.body.clientWidth;");
		session.out.println(" var winHeight = document.body.clientHeight;");
		session.out.println(" if ( typeof( window.innerWidth ) == 'number' ) {");
		session.out.println("  winWidth = window.innerWidth;");
		session.out.println("  winHeight = window.innerHeight;");
		session.out.println(" }");
		// Places the preview 20px inside the visible area and sizes it to the window minus 40,
		// leaving a 20px margin on each side; for example, a 1000px wide window gives a 960px
		// panel.
		session.out.println(" previewDiv.style.left = wleft + 20;");
		session.out.println(" previewDiv.style.top = wtop + 20;");
		session.out.println(" previewDiv.style.width = (winWidth - 40);");
		session.out.println(" previewDiv.style.height = (winHeight - 40);");
		// The form's action and target must be saved before they are overwritten, because
		// hidePreview restores them; without that, a later real submit would still go to the
		// preview page and frame.
		session.out.println(" origAction = listopForm.action;");
		session.out.println(" origTarget = listopForm.target;");
		session.out.println(" listopForm.action = '/cases/viewobjs0.jsp';");
		session.out.println(" listopForm.target = 'previewFrame';");
		session.out.println(" listopForm.submit();");
		session.out.println("}");

		session.out.println("function hidePreview() {");
		session.out.println("\tvar previewDiv = getelementbyid( 'previewDiv' );");
		session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");
		session.out.println(" var listopForm = getelementbyid( 'listopForm' );");
		session.out.println(" listopForm.action = origAction;");
		session.out.println(" listopForm.target = origTarget;");
		session.out.println(" transparentDiv.style.display = \"none\";");
		session.out.println(" previewDiv.style.visibility = \"hidden\";");
		session.out.println("}");

		session.out.println("function showObjFilters() {");
		session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
		session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
		session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
		// For MSIE the filter row is shown and hidden through display; other browsers use
		// visibility, with collapse to hide it.
		if ( session.bIsMSIE )
			session.out.println(" trObjFilters.style.display = 'inline';");
		else
			session.out.println(" trObjFilters.style.visibility = 'visible';");
		session.out.println(" spanPreviewButton.style.display = 'inline';");
		// The markonly checkbox is written only for some users and archive setups (see
		// printParamInput), so the script checks that it exists before disabling it while object
		// filters are shown.
		session.out.println(" if ( chMarkOnly != undefined ) {");
		session.out.println("  chMarkOnly.disabled = true;");
		session.out.println(" }");
		session.out.println("}");

		session.out.println("function hideObjFilters() {");
		session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
		session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
		session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
		if ( session.bIsMSIE )
			session.out.println(" trObjFilters.style.display = 'none';");
		else
			session.out.println(" trObjFilters.style.visibility = 'collapse';");
		session.out.println(" spanPreviewButton.style.display = 'none';");
		session.out.println(" if ( chMarkOnly != undefined ) {");
		session.out.println("  chMarkOnly.disabled = false;");
		session.out.println(" }");
		session.out.println("}");

		// Keep report and purge objects are mutually exclusive: checking keep report clears purge
		// objects and hides the filters.
		session.out.println("function toggleObjects() {");
		session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
		session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
		session.out.println(" if (chKeepReport.checked) {");
		session.out.println("  chPurgeObjs.checked = false;");
		session.out.println("  hideObjFilters();");
		session.out.println(" }");
		session.out.println("}");

		session.out.println("function onClickKeepReport() {");
		session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
		session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
		session.out.println(" if (chKeepReport.checked) {");
		session.out.println("  chPurgeObjs.checked = false;");
		session.out.println("  hideObjFilters();");
		session.out.println(" }");
		session.out.println("}");

		// Checking purge objects clears keep report and shows the filters and preview button;
		// unchecking it hides them again.
		session.out.println("function onClickPurgeObjects() {");
		session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
		session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
		session.out.println(" if (chPurgeObjs.checked) {");
		session.out.println("  chKeepReport.checked = false;");
		session.out.println("  showObjFilters();");
		session.out.println(" } else {");
		session.out.println("  hideObjFilters();");
		session.out.println(" }");
		session.out.println("}");

		session.out.println("</SCRIPT>");
	}

	/**
	* This function prints the input for the action parameters.
	* It is called at confirmation page.
	*
	* @param session Current session.
	*/
	public void printParamInput(IMSession session) throws IOException
	{
		// Previously stored choices pre-fill the form; only the exact string "true" counts as
		// checked, and a missing property counts as unchecked.
		boolean markOnly = "true".equals(m_prop.getProperty("MarkOnly"));
		boolean keepReport = "true".equals(m_prop.getProperty("KeepReport"));
		boolean purgeObjects = "true".equals(m_prop.getProperty("PurgeObjects"));
		String style = null;

		// The mark-only option appears only when the user's rights contain 'A' and the Archive
		// setting in the archive config is "external".
		if ((session.regRights.indexOf('A') > -1) && "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"))) {
			session.out.print("<TR class=BgShadow>");
			session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_MARK_AS_DELETABLE_ONLY") + ":</TD><TD><INPUT id=\"markonly\" type=\"checkbox\" name=\"cMarkOnly\" value=\"true\"");
			if (markOnly)
				session.out.print(" CHECKED");
			session.out.println("></TD></TR>");
		}

		session.out.print("<TR class=BgShadow>");
		session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_KEEP_REPORT") + ":</TD><TD><INPUT id=\"keepreport\" type=\"checkbox\" name=\"cKeepReport\" value=\"true\" onClick=\"onClickKeepReport()\"");
		// When keep report is stored, purge objects is forced off for rendering, matching the
		// exclusivity the page script enforces on click.
		if (keepReport) {
			purgeObjects = false;
			session.out.print(" CHECKED");
		}
		session.out.println("></TD></TR>");

		session.out.print("<TR class=BgShadow>");
		session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_PURGE_MATCHING_OBJ") + "</TD><TD><INPUT id=\"purgeobjects\" type=\"checkbox\" name=\"cPurgeObjects\" value=\"true\" onClick=\"onClickPurgeObjects()\"");
		if (purgeObjects)
			session.out.print(" CHECKED");
		else {
			// When purge objects is unchecked, the filter row starts hidden with the same style
			// choice per browser that hideObjFilters uses.
			style = "visibility: collapse;";
			if ( session.bIsMSIE )
				style = "display: none";
		}
		session.out.println("></TD></TR>");

		session.out.print("<TR id=\"objfilters\"");
		if ( style != null )
			session.out.print(" style=\"" + style + ";\"");
		session.out.println("><TD colspan=2><TABLE cellpadding=0 cellspacing=0 border=1 style=\"border-collapse: collapse;\">");
		// The field manager bound to this action renders one filter input for each object field.
		IMBaseFieldManager manager = new PurgeSelectorFieldManager(this);
		String[] fieldNames = IMBaseFieldManager.sortFieldsByUiName(OBJECT_FIELDS);
		for (int i=0; i<fieldNames.length; i++)
		{
			String fieldName = fieldNames[ i ];
			// Each input is pre-filled with the Filter_<field> value saved by processParamInput,
			// or is empty when none is stored.
			String data = m_prop.getProperty( "Filter_" + fieldName, "");
			String input = "";
			Properties prop = new Properties();
			prop.setProperty("OptLimit", "0");
			try
			{
				// If a field's input fails with IMException, that field prints nothing and the
				// loop goes on with the remaining fields.
				input = manager.inputFilter(session, fieldName, data, prop);
			}
			catch ( IMException e ) { input = ""; }
			session.out.print(input);
		}
		session.out.println("</TABLE></TD></TR>");
	}

	/**
	* Process action parameters for List areas.
	* Filters read here are stored in m_prop with the "Filter_" prefix.
	*
	* @param parameters Parameters and values submited in the confirm form.
	* @param session Current session.
	*/
	public void processParamInput( Map<String, String[]> parameters, IMSession session)
	{
		String[] content = null;

		// Purge objects takes precedence: when it is checked, the filters are stored and the
		// method returns early, so MarkOnly and KeepReport are never set in the same submission.
		content = parameters.get("cPurgeObjects");
		if ( content != null && content.length > 0 && "true".equals( content[ 0 ] ) )
		{
			m_prop.setProperty( "PurgeObjects", "true" );
			// Only fields with a non-empty filter come back, so m_prop gets Filter_ entries just
			// for the fields the user filled in.
			Properties filter = DcDelete.getObjectFilters( parameters );
			Enumeration enumeration = filter.propertyNames();
			while ( enumeration.hasMoreElements() )
			{
				String field = (String) enumeration.nextElement();
				String data = filter.getProperty( field );
				m_prop.setProperty( "Filter_" + field, data );
			}
			return;
		}

		content = parameters.get("cMarkOnly");
		if ( content != null && content.length > 0 && "true".equals( content[ 0 ] ) )
			m_prop.setProperty( "MarkOnly", "true" );

		content = parameters.get("cKeepReport");
		if ( content != null && content.length > 0 && "true".equals( content[ 0 ] ) )
			m_prop.setProperty("KeepReport", "true");
	}

	/**
	* Gets the list of filters from the parameters.
	*
	* @param parameters Content of the action form.
	* @return Properties contains filters.
	*/
	public static Properties getObjectFilters( Map< String, String[] > parameters)
	{
		Properties filter = new Properties();
		// The default field manager turns each field's form parameters into one filter string; an
		// empty result means no filter for that field, so it is left out of the returned
		// Properties.
		String[] fieldNames = DcDelete.OBJECT_FIELDS.toArray( new String[ 0 ] );
		for ( String fieldName : fieldNames )
		{
			IMBaseFieldManager manager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
			String data = manager.processFilter( fieldName, parameters );
			if ( data.length() > 0 )
				filter.setProperty( fieldName, data );
		}
		return filter;
	}

	/**
	* Constructs the list for object purge.
	*
	* @param filter Filter parameters.
	* @param studyUID Affected study.
	* @return String The filter query.
	*/
	public static String getObjectPurgeQuery( Properties filter, String studyUID )
	{
		StringBuilder b = new StringBuilder();
		// The table name comes from the OBJECTTBL environment setting.
		b.append("select * from ").append(IMEnvBase.getEnv("OBJECTTBL"));
		// Quotes in the study UID are doubled to keep it inside the SQL literal
		b.append(" where STYIUID='").append(String.valueOf(studyUID).replace("'", "''")).append("'");
		// Objects whose SOP class is the configured report class, the dictation class or the fixed
		// UID are always excluded, so an object purge never selects them.
		b.append(" and SOPCLUID NOT IN ('").append(IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
		b.append("', '").append(IMEnvBase.getEnv("PBDICTATION_SOPCLASS"));
		b.append("', '1.2.840.10008.5.1.4.1.1.88.11' )");
		// Properties enumeration order is unspecified, so the filter clauses may be appended in
		// any order.
		Enumeration enumeration = filter.propertyNames();
		while(enumeration.hasMoreElements())
		{
			String field = (String)enumeration.nextElement();
			String data = filter.getProperty(field);
			IMBaseFieldManager manager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
			// Each clause is appended right after the previous text with no separator, so the
			// returned text must carry its own leading connective. With one filter on MODA, the
			// result is "select * from <table> where STYIUID='<uid>' and SOPCLUID NOT IN (...)"
			// followed by the MODA clause.
			b.append( manager.getFilterAndClause( data, field ) );

		}
		return b.toString();
	}

	/**
	* This function prints the elements that are not part of the form.
	*
	* @param session Current session.
	*/
	public void printMisc(IMSession session) throws IOException
	{
		// MSIE gets fixed pixel sizes for the overlay, while other browsers get 100%.
		String cbrowser_transparency_width = session.bIsMSIE ? "3000px" : "100%";
		String cbrowser_transparency_height = session.bIsMSIE ? "5000px" : "100%";
		// The dimming overlay sits at z-index 20; showPreview raises previewDiv to 39 so the
		// preview shows above it.
		session.out.println("<div id=\"transparency\" style=\"display:none; position:absolute; left:0; top:0; width: " + cbrowser_transparency_width + "; height: " + cbrowser_transparency_height + "; background:#2e2e2e; filter:alpha(opacity=80); opacity:0.8; z-index:20;\">&nbsp;</div>");
		session.out.println("<div id=\"previewDiv\" style=\"visibility: hidden; position: absolute; left: 25px; top: 25px; border: 1px; border-style: outset; border-color: gray; width: 500px; height: 350px; background-color: #e0e0e0;\">");
		// User and list are URL-encoded into the iframe's initial address.
		session.out.println("<iframe id=\"pvIFrame\" name=\"pvIFrame\" src=\"/cases/viewobjs.jsp?cUser=" + Helper.URLEncode(m_user) + "&cList=" + Helper.URLEncode(m_list) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>");
		session.out.println("</div>");
	}

	/**
	* This function prints extra buttons that are needed for the confirmation form.
	*
	* @param session Current session.
	*/
	public void printExtraButtons(IMSession session) throws IOException
	{
		// The preview button is visible at load only if PurgeObjects is stored; after that,
		// showObjFilters and hideObjFilters toggle it.
		String display = "true".equals(m_prop.getProperty("PurgeObjects")) ? "inline" : "none";
		session.out.println("<span id=\"previewButton\" style=\"display: " + display + ";\"><A HREF=\"javascript:showPreview();\">" + JSHelper.getJsLocalizedButton( "BUTTON_PREVIEW", "BUTTON_PREVIEW_DCDELETE_TITLE", false ) + "</A></SPAN>");
	}

	/**
	* Gets the extension for prop file and others.
	*/
	public String getExtension() { return "del"; }

	/**
	* Gets the name of the action.
	*/
	public String getName() { return "Purge"; }

	/**
	* Gets required rights for the action.
	*/
	public String getReqRights() { return "D"; }

	/**
	* Gets special warning shown when enabling this action.
	*
	* @return The localized warning message.
	*/
	public String getEnableWarning() {
		// The warning template gets a single argument, the localized name looked up under
		// "ACTIONS_" plus the upper-cased action name, here ACTIONS_PURGE.
		return LocalizedMessage.getCompoundMessage("ACTIONS_PURGE_ENABLE_WARNING", new Format[] { null }, new Object[] { LocalizedMessage.getSimpleMessage("ACTIONS_" + getName().toUpperCase()) }, true);
	}

	/**
	* Runs the action for one study.
	*
	* @param session Current session.
	* @param studyUid Study being processed.
	* @return <I>true</I> if success.
	*/
	public boolean runAction1(IMSession session, String studyUid) throws IOException, SQLException, IMException {
		// Logged at syslog level 6 for each study the action processes.
		m_infolog.syslog(6, "running " + getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + studyUid);
		// The modes are checked in this order: PurgeObjects, then MarkOnly, and otherwise a full
		// study delete; only one of them runs for a study.
		if ("true".equals(m_prop.getProperty("PurgeObjects")))
		{
			Syslog.debugLog("DcDelete", "Purge Objects in " + studyUid );
			Properties filter = new Properties();
			Enumeration enumeration = m_prop.propertyNames();
			while (enumeration.hasMoreElements())
			{
				String field = (String)enumeration.nextElement();
				if (field.startsWith("Filter_"))
				{
					// Strips the prefix to recover the field name, e.g. "Filter_MODA" becomes
					// "MODA".
					String key = field.substring(7); // 7 = "Filter_".length()
					String data = m_prop.getProperty(field);
					filter.setProperty(key, data);
				}
			}
			// With no filters, the query would match every object in the study except the excluded
			// SOP classes, so the study is skipped and still reported as a success.
			if (filter.isEmpty())
			{
				Helper.ERRORLOG("DeleteAction.purgeObjects", "Empty filter is set for " + m_user + "/" + m_list + " [skipping]" );
				return true;
			}
			// Collect the object files matching the filter
			Vector objects = new Vector();
			// The SQL text comes fully built from getObjectPurgeQuery, no parameters are bound,
			// and try-with-resources closes the statement.
			try (PreparedStatement query = IMEnv.getDB().prepareStatement(DcDelete.getObjectPurgeQuery(filter, studyUid)))
			{
				ResultSet results = query.executeQuery();
				while (results.next())
				{
					Syslog.debugLog( "DcDelete", "Purge Objects: " + studyUid + "/" + results.getString("FNAME") );
					objects.add( results.getString("FNAME") );
				}
				results.close();
			}
			// When nothing matches, no removal call is made and the study still counts as a
			// success.
			if (!objects.isEmpty( ) )
			{
				Syslog.debugLog( "DcDelete", "There are objects to purge in study " + studyUid + " calling removeFiles" );
				try
				{
					// Remove the physical files of the matched objects
					StudyRemover.rmiRemoveFiles( null, studyUid, m_user, objects, "Purging objects from action " + m_user + "/" + m_list );
				}
				catch (ClassNotFoundException e) { throw new IMException( e.getMessage( ) ); }
			}
			Syslog.debugLog( "DcDelete", "Purge returned for " + studyUid );
			return true;
		}
		Syslog.debugLog( "DcDelete", "Purge " + studyUid + " Mark Only: " + m_prop.getProperty("MarkOnly") + "; Keep report: " + m_prop.getProperty("KeepReport") );
		if ("true".equals(m_prop.getProperty("MarkOnly")))
		{
			// Lists the study's data directory; list() returns null when the directory is missing
			// or unreadable, and then nothing is done.
			String[] files = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid)).list();
			if (files != null)
			{
				// The commit name is "commit_dev_" followed by the ExternalStore value from the
				// archive config.
				String commitName = "commit_dev_" + IMEnv.getConfigProperty( IMEnv.ARCHIVE_CONF, "ExternalStore");
				for (int j=0; j<files.length; j++)
				if (!files[j].startsWith("."))
				ReferenceCounter.removeReference( "OBJECTFILE", studyUid + "/" + files[j], commitName);
			}
		}
		else
		{
			Vector v = null;
			// With KeepReport, deleteStudies gets a one-element list holding "!report"; without
			// it, null is passed.
			if ("true".equals(m_prop.getProperty("KeepReport")))
			{
				v = new Vector();
				v.add("!report");
			}
			StudyToolbox.deleteStudies(new String[] { studyUid }, m_user, false, v, false);
		}
		// The mark-only and delete paths always return true; their failures surface only as the
		// declared exceptions.
		return true;
	}

	/**
	* Gets action main function identifier for logging purposes.
	*/
	public String getFID() { return "ADEL"; }
}
