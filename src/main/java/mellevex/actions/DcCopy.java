/*
 * Implements the Copy action, which puts each study of a list into a target folder, either as a
 * copy or as a shortcut, with optional DICOM coercion rules. printParamInput renders the HTML
 * form. processParamInput stores the posted choices in m_prop as TARGETFOLDER and SHORTCUT and
 * writes the coercion rules to a file. initRun reads m_prop into m_isShortcut and m_targetFolder,
 * and runAction1 uses those fields for each study, so initRun must succeed before runAction1 is
 * called. In every step an empty or "Worklist" target means the worklist, and the worklist always
 * forces a shortcut.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DcCopy extends DcAction
{
    /**
     * Set by initRun and forced to true when there is no target folder. runAction1 passes its
     * negation to addToFolder.
     */
    boolean m_isShortcut;
    /**
     * Null stands for the worklist, because initRun maps both "" and "Worklist" to null.
     */
    String m_targetFolder;

    //-----------------------------------------------------------------------
    /**
     * prints the parameter input form for the copy action: a "shortcut" checkbox, which is
     * disabled and checked if the user has no CA right or the target is the worklist, and a
     * drop down box with the worklist and the user's folders
     */
    public void printParamInput( IMSession session ) throws IOException
    {
        String targetFolder = m_prop.getProperty( "TARGETFOLDER" );
        String targetShortcut = m_prop.getProperty( "SHORTCUT" );

        session.out.print( "<TR class=BgShadow>" );
        session.out.print( "<TD align=right>Shortcut:</TD><TD>" );
        session.out.print( "<INPUT type=\"checkbox\" name=\"cShortcut\" value=\"true\" " );

        try {
            // Without the CA right the checkbox is rendered disabled and checked, and no onChange
            // handler is added further down, so the user can only create shortcuts.
            if (!IMAdminToolbox.hasRightForUser(m_user, "CA")) {
                session.out.print( " disabled checked " );
            } else if ( targetFolder == null || "Worklist".equals( targetFolder ) ||
                "".equals( targetFolder ) ) {
                session.out.print( " disabled checked " );
            }
            else if ( "true".equals(targetShortcut) )
            {
                session.out.print( " checked ");
            }
            // Closes the INPUT tag whichever branch ran above.
            session.out.println( ">" );

            session.out.print( "</TD></TR><TR class=BgShadow>" );
            session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_COPY_TARGET") + ":</TD><TD>" );
            session.out.print( "<SELECT name=\"cTargetFolder\"" );
            // The handler enables the checkbox for real folders and disables and re-checks it for
            // the worklist, which mirrors the server-side rule in processParamInput.
            if( IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
            {
                session.out.print(" onChange=\"");
                session.out.print("if( options[selectedIndex].value != 'Worklist' ) {");
                session.out.print("document.forms.operForm.cShortcut.disabled=false;");
                session.out.print("} else {");
                session.out.print("document.forms.operForm.cShortcut.disabled=true;");
                session.out.print("document.forms.operForm.cShortcut.checked=true;");
                session.out.print("}\"");
            }
        }
        catch( SQLException e ) {
            Helper.DEBUG( "Copy Action", "User rights couldn't be detected: " + Helper.toString( e ) );
            // The SQLException is wrapped so callers only deal with the method's declared
            // IOException.
            throw new IOException( "User rights couldn't be detected", e );
        }
           // Closes the SELECT tag, with or without the onChange attribute.
           session.out.println( ">" );

        // NULL element!
        session.out.print("<OPTION VALUE=\"Worklist\"" );
        if( targetFolder == null || "Worklist".equals( targetFolder ) || 
            "".equals( targetFolder ) ) {
            session.out.print(" selected ");
        }

        session.out.println( ">" + LocalizedMessage.getSimpleMessage("ACTIONS_COPY_WORKLIST") + "</OPTION>" );

        List folderList = FolderToolbox.getFolders( m_user );
        for( int i = 0; i < folderList.size(); i++ )
        {
            String folder = (String)folderList.get( i );
            if( folder != null )
            {
                // Folder names are escaped because they end up inside a quoted attribute and in
                // element text. For example "A&B" becomes "A&amp;B".
                session.out.print( "<OPTION VALUE=\"" + htmlEscape( folder ) + "\"" );
                if( folder.equals( targetFolder ) )
                {
                    session.out.print( " selected ");
                }
                session.out.println( ">" + htmlEscape( folder ) + "</OPTION>" );
            }
        }


        session.out.println( "</SELECT>" );

        session.out.println( "</TD></TR><TR><TD colspan=2>" );
        // The mapping form gets the coercion file name, so it can show the rules that
        // processParamInput saved earlier.
        session.out.println( DicomToolbox.getMappingForm( session, this.getName(), "operForm", false, true , this.getCoercionFileName() ) );
        session.out.println( "</TD></TR>" );
    } // end printParamInput

    //-----------------------------------------------------------------------
    /**
     * parses the parameter input from <CODE>printParamInput</CODE>
     *
     * @param params the result Map from parsing the HTML form
     */
    public void processParamInput( Map<String, String[]> params, IMSession sess )
    {
       // parse targetFolder
       String paramsArr[] = params.get( "cTargetFolder" );
       // Only a single, non-empty value is accepted. A missing, empty or repeated parameter
       // removes TARGETFOLDER, which every later step reads as the worklist.
       if(paramsArr != null && paramsArr.length == 1 && paramsArr[ 0 ] != null && !"".equals(paramsArr[0]) )
       {
            m_prop.setProperty( "TARGETFOLDER", paramsArr[ 0 ] );
       }
       else
       {
            m_prop.remove( "TARGETFOLDER" );
       }

        String targetFolder = m_prop.getProperty( "TARGETFOLDER" );
        // For the worklist, SHORTCUT is set to "true" here. The checkbox is disabled in that case,
        // and browsers do not submit disabled controls.
        if( targetFolder == null || "Worklist".equals( targetFolder ) ||
            "".equals( targetFolder ) )
        {
            m_prop.setProperty( "SHORTCUT", "true" );
        }
        else
        {
            // parse shortcut
            paramsArr = params.get( "cShortcut" );
            if(paramsArr != null && paramsArr.length == 1 && paramsArr[ 0 ] != null )
            {
                m_prop.setProperty( "SHORTCUT", paramsArr[ 0 ] );
            }
            else
            {
                // A checkbox that is not checked is not submitted, so its absence clears SHORTCUT,
                // and initRun reads that as a copy.
                m_prop.remove( "SHORTCUT" );
            }
        }

        /////////////////////////////////////////////////
        // parsing of DICOM coercion
        String content[] = params.get( "content" );
        if( content == null )
        {
            Helper.DEBUG( "processParamInput", "content == null" );
        }
        else
        {
            Helper.DEBUG( "processParamInput", "content.length = " + content.length );
            if( content.length >= 1)
                Helper.DEBUG( "processParamInput", "content[ 0 ] = " + content[ 0 ] );
        }
        if( content != null && content.length >= 1 )
        {
            // every non-null line becomes one coercion rule
            StringBuffer rule = new StringBuffer();
            // Null lines are dropped and each kept line ends in a newline. For example {"a", null,
            // "b"} gives "a\nb\n".
            for( int i = 0; i < content.length ; i++ )
            {
                if( content[ i ] != null )
                {
                    rule.append( content[ i ] + "\n" );
                }
            }
            String coercionFileName = this.getCoercionFileName();
            Helper.writeTextFile( coercionFileName, rule.toString() );
            // The rules are written to disk first because the syntax check takes the file name
            // rather than the text.
            DicomToolbox.isSyntaxOK( coercionFileName, sess );
        }

    } // end processParamInput

    //-----------------------------------------------------------------------
    public String getExtension()
    {
        return "copy";
    }

    //-----------------------------------------------------------------------
    public String getName()
    {
        return "Copy";
    }

    //-----------------------------------------------------------------------
    public boolean initRun() throws Exception
    {
        // Both fields are reset so that values from an earlier run cannot carry over when this
        // method returns early.
        m_isShortcut = false;
        m_targetFolder = null;

        m_infolog.syslog( 6, "initializing " + this.getName() + " for " + m_user + "'s \"" + m_list + "\" list" );
        m_isShortcut = "true".equals( m_prop.getProperty( "SHORTCUT" ) );

        try
        {
            // Only real copies need the CA right. This check uses the stored SHORTCUT value before
            // the target is normalized below, and returning false means nothing is copied.
            if( m_isShortcut == false )
            {
                if( IMAdminToolbox.hasRightForUser( m_user, "CA" ) == false )
                {
                    m_infolog.syslog( 6, "User " + m_user + " has no Copy or Admin right, no copying performed!" );
                    return false;
                }
            }
        }
        catch( SQLException e )
        {
            Helper.ERRORLOG( "CopyAction", "Exception caught while checking user rights: " + Helper.throwable2String( e ) );
            // The exception is logged and then rethrown, so the caller still sees the failure.
            throw e;
        }

        m_targetFolder = m_prop.getProperty( "TARGETFOLDER" );
        if( "".equals( m_targetFolder ) || "Worklist".equals( m_targetFolder ) )
        {
            m_targetFolder = null;
        }
        // With no target folder the study goes to the worklist, which only takes shortcuts.
        if( m_targetFolder == null )
        {
            m_isShortcut = true;
        }
        return true;
    }

    //-----------------------------------------------------------------------
    public boolean runAction1( IMSession session, String studyUID ) throws IOException
    {
        m_infolog.syslog( 6, "running " + this.getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + studyUID );
        // False in the fourth argument means a shortcut and true means a copy. The coercion file
        // is passed along with each study.
        FolderToolbox.addToFolder( session, m_targetFolder, studyUID, m_isShortcut == false, this.getCoercionFileName() );
        return true;
    }

    //-----------------------------------------------------------------------
    public String getFID()
    {
        return "ACPY";
    }
    
    
    /**
     * get the DICOM coercion filename
     * @return the coercion file name
     */
    private String getCoercionFileName()
    {
        // The name is derived from the study file name, so each configured action keeps its own
        // rules file.
        return this.getStudyFileName() + ".coercion";
    }

    /**
     * Escapes the five characters that are special in HTML text and attributes and copies every
     * other character unchanged.
     */
    private static String htmlEscape( String s )
    {
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
    
} // end DcCopy
