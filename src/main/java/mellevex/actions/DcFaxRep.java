/*
 * Configures and runs a per-study fax action. It renders HTML form rows and a JavaScript submit
 * check for choosing a fax number, and stores the posted values in m_prop. At run time it resolves
 * a number and launches an external print script to send the study. The number comes from a fixed
 * PHONE value, else from a chosen study table column, else, with a scheduler license, from a
 * chosen column of the referrer table. The dial prefix and driver name come from fax.conf through
 * readConfig, which both printParamInput and initRun call before those values are needed.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DcFaxRep extends DcAction {

    /**
     * Starts with empty fax settings so lookups before readConfig return null instead of throwing;
     * runAction1 then falls back to no prefix and the "fax" driver.
     */
    public DcFaxRep() {
        m_faxProps = new IMProperties();
    }

    /**
     * Resets the stored parameters to an empty set and records the owning user, who is written to
     * the operation log and passed to the fax command as LOG_USER.
     */
    public void initProp(String usr) {
        m_prop = new IMProperties();
        m_user = usr;
    }

    /**
     * Emits doSubmit, which blocks submission when no number source is given or a typed number has
     * fewer than six characters. Without a scheduler license the alert fires when phone and study
     * field are both empty; with it, the alert also needs the referrer or its field to be empty,
     * so a referrer plus referrer field counts as a source. For example, phone "12345" alerts as
     * too short, while "123456" submits.
     */
    public void printScripts(IMSession sess) throws IOException {
        sess.out.println("<SCRIPT language=\"JavaScript\">");
        sess.out.println("function doSubmit() {");
        sess.out.println("form = document.forms[0];");
        sess.out.print("if( form.elements[ \"cPhone\" ].value=='' && form.elements[ \"cTelField\" ].value==''" );
        if ( TabBean.hasSchedulerLicense() ) {
            sess.out.print(" && ( form.elements[ \"cReferrer\" ].value=='' || "
                + "form.elements[ \"cRefField\" ].value=='' ) " );
        }
        sess.out.println(") {");
        sess.out.println("alert( \"" + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_NUMBER_EMPTY" ) + ".\" ); ");
        sess.out.println("} else if( form.elements[ \"cPhone\" ].value != '' && form.elements[ \"cPhone\" ].value.length < 6 ) {");
        sess.out.println("alert( \"" + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_NUMBER_SHORT" ) + ".\" ); ");
        sess.out.println("} else { form.submit(); }");
        sess.out.println("}");
        sess.out.println("</SCRIPT>\n");
    }

    public void printParamInput(IMSession sess) throws IOException {
        // Loads fax.conf first so the configured faxnumberprefix can be shown as the prefix when
        // no PREFIX is stored.
        readConfig();
        // Missing settings become empty strings so the equals checks and HTML encoding below never
        // see null.
        String imgsize=m_prop.getProperty("IMGSIZE");
        if( imgsize==null ) imgsize="";
        String tel=m_prop.getProperty("PHONE");
        if( tel==null ) tel="";
        String field=m_prop.getProperty("TELFIELD");
        if( field==null ) field="";
        String referrer=m_prop.getProperty("REFERRER");
        if( referrer==null ) referrer="";
        String refField=m_prop.getProperty("REFFIELD");
        if( refField==null ) refField="";
        String prefix=m_prop.getProperty("PREFIX");
        if( prefix==null ) {
            prefix=m_faxProps.getProperty("faxnumberprefix");
            if( prefix==null ) prefix="";
        }

        sess.out.print("<TR class=BgShadow><TD align=right>"
            + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_IMAGES" )
            + ":</TD>");
        sess.out.print("<TD><INPUT type=checkbox name=cPrint value=yes");
        // The box is checked unless IMGSIZE is exactly "None", which processParamInput stores when
        // the box was left unchecked; a missing IMGSIZE, now "", also shows it checked.
        if( !imgsize.equals("None") ) sess.out.print(" checked");
        sess.out.println("></TD></TR>");

        sess.out.print("<TR class=BgShadow><TD align=right>"
            + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_LINE_ACCESS_NUMBERS" )
            + ":</TD>");
        sess.out.println("<TD><INPUT type=text name=cPrefix size=16 value=\"" + Helper.htmlEncode(prefix) + "\"></TD></TR>");


        sess.out.print("<TR class=BgShadow><TD align=right>"
            + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_NUMBER" )
            + ":</TD>");
        sess.out.print("<TD><INPUT type=text name=cPhone "
            + "onkeydown=\"return checkForAmount(event,'cPhone')\" size=16 " +
        "value=\"");
        sess.out.print(Helper.htmlEncode(tel));
        sess.out.println("\"></TD></TR>");

        sess.out.print("<TR class=BgShadow><TD></TD>"
            + "<TD>&nbsp;"
            + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_STUDY_FIELD" )
            + " ");

        sess.out.println("<SELECT name=cTelField>");

        IMBaseFieldManager m=IMBaseFieldManager.DEFAULTFIELDMANAGER;
        // The field names offered in the list come from the study table configured under STUDYTBL.
        String sEnv=IMEnvBase.getEnv( "STUDYTBL" );

        // The blank option lets the user leave the study field unset; it is preselected when no
        // TELFIELD is stored.
        sess.out.println("<OPTION value=\"\"" + ("".equals(field) ? " SELECTED " : "") + "> ---</OPTION>");
        
        // RPPH is listed on its own before the option group and skipped in the loop below, so it
        // appears at the top and only once.
        Set specialFields = new HashSet();
        specialFields.add("RPPH");
        for (Iterator iter = specialFields.iterator(); iter.hasNext();) {
            String colid = (String) iter.next();
            String hdr=Helper.htmlEncode(m.getHeaderName(colid),false);
            sess.out.print("<OPTION value=\""+colid+"\"");
            if(colid.equals(field)) sess.out.print(" SELECTED ");
            sess.out.println(">"+hdr+"</OPTION>");
        }        
        
        sess.out.println("<OPTGROUP>");
        String fields[]=m.sortNonInternalFieldsByUiName( m.getFields( sEnv ).toArray( new String[] {} ) );
        for( int i=0; i<fields.length; i++ ) {
            if (!specialFields.contains(fields[i])) {
                String hdr=Helper.htmlEncode(m.getHeaderName(fields[i]),false);
                sess.out.print("<OPTION value=\""+fields[i]+"\"");
                if(fields[i].equals(field)) sess.out.print(" SELECTED ");
                sess.out.println(">"+hdr+"</OPTION>");
            }
        }
        sess.out.println("</OPTGROUP></SELECT></TD></TR>");
        // The referrer picker is only offered with a scheduler license, matching the extra check
        // in doSubmit and the referrer branch of runAction1.
        if ( TabBean.hasSchedulerLicense() ) {
            sess.out.print("<TR class=BgShadow><TD></TD>"
                + "<TD>&nbsp;"
                + LocalizedMessage.getSimpleMessage("ACTIONS_FAX_REPORT_REF_PHYSICIAN" )
                + " ");
            // Holds the referrer ID; it is hidden because the user picks it through the popup
            // rather than typing it.
            sess.out.println("<INPUT type=hidden name=cReferrer value=\"" + Helper.htmlEncode(referrer) + "\">");            

            JSHelper.printJsInclude(sess.out, "/cases/js/imPopup.js");
            JSHelper.printJsInclude(sess.out, "/cases/js/LayoutScripts.js");

            // Builds the cDispField parameters naming the referrer columns the popup displays;
            // ampersands are written as &amp; because the URL sits inside an HTML attribute.
            StringBuilder sb = new StringBuilder();
            String REFERRER_TABLE = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
            sb.append( "&amp;cDispField=" ).append( "0XNA" );
            sb.append( "&amp;cDispField=" ).append( "0XPI" );
            sb.append( "&amp;cDispField=" ).append( "0XCP" );

            sb.append( "&amp;cDispField=" ).append( "0XOA" );
            sb.append( "&amp;cDispField=" ).append( "0XCI" );
            sb.append( "&amp;cDispField=" ).append( "0XST" );
            sb.append( "&amp;cDispField=" ).append( "0XOP" );
 
            sb.append( "&amp;cDispField=" ).append( "0XOF" );
            sb.append( "&amp;cDispField=" ).append( "0XF2" );


            // The popup lists rows of the referrer table and uses each row's 0XID value as the
            // selection.
            String onClickValue = "void IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable=" + REFERRER_TABLE
                    + "&amp;cIDField=0XID&amp;cInputID=xxx" + sb.toString()
                    + "', 'Value_selector', 1200, 800)";

            sess.out.println( JSHelper.getJsButtonLink( sess, onClickValue, "dotdotButton", 24, 24,
                    LocalizedMessage.getSimpleMessage( "ALT_TEXT_SELECT_FROM_TABLE" ) ) );
            sess.out.println( "<Script language=javascript>" );
            // applySelectedValue stores the chosen ID in cReferrer and shows its display text in
            // the refname span.
            sess.out.print( "function applySelectedValue(inputID, inputVal, dispValues) {" );
            sess.out.println("document.forms[0].elements[ \"cReferrer\" ].value=inputVal; document.getElementById( \"refname\" ).innerHTML=dispValues; }");
            sess.out.println("</script>");

            // Looks up the stored referrer's name so the form shows who is currently chosen; if
            // the ID has no row or the query fails, the name stays empty and the error is only
            // logged.
            String refName = "";
            if (!"".equals(referrer)) {
                try (PreparedStatement st = IMEnv.getDB().prepareStatement("select * from "
                            + IMEnvBase.getEnv("SCHEDULERREFERRERTBL") +
                            " where REFERRERID=?")) {
                    st.setString(1, referrer);
                    ResultSet rs = st.executeQuery();
                    if( rs.next() ) {
                        refName = rs.getString("REFERRERNAME");
                    }
                } catch (SQLException e) {
                    Helper.ERRORLOG("Fax Rep config exception:" + Helper.throwable2String(e));
                }
            }
            // The name is rendered through the PN type's display formatting.
            sess.out.println("&nbsp;<span id=\"refname\">" + IMType.getTypeFor("PN").displayText(refName) + "</span>" );


            sess.out.println("&nbsp;<SELECT name=cRefField>");
            
            
            // As for the study field, the blank option is preselected when no REFFIELD is stored;
            // unlike the study list, no field is singled out or skipped.
            sess.out.println("<OPTION value=\"\"" + ("".equals(refField) ? " SELECTED " : "") + "> ---</OPTION>");

            String refenv=IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
            fields=m.sortNonInternalFieldsByUiName( m.getFields( refenv ).toArray( new String[] {} ) );
            for( int i=0; i<fields.length; i++ ) {
                String hdr=Helper.htmlEncode(m.getHeaderName(fields[i]),false);
                sess.out.print("<OPTION value=\""+fields[i]+"\"");
                if(fields[i].equals(refField)) sess.out.print(" SELECTED ");
                sess.out.println(">"+hdr+"</OPTION>");
            }
            sess.out.println("</SELECT></TD></TR>");
        }
    }

    /**
     * Copies posted form values into m_prop. Text values that are present are stored even when
     * empty, so clearing an input clears the setting, while a missing parameter leaves the earlier
     * value. A checked images box leaves IMGSIZE untouched, whereas an absent or empty cPrint sets
     * it to "None".
     */
    public void processParamInput( Map<String,String[]> hm, IMSession sess ){
        String[] value=hm.get("cPrint");
        if(value==null || value.length==0 || value[0]==null || "".equals(value[0]))
            m_prop.setProperty("IMGSIZE","None");
        value=hm.get("cPhone");
        if(value!=null && value.length>0 && value[0]!=null )
            m_prop.setProperty("PHONE",value[0]);
        value=hm.get("cTelField");
        if(value!=null && value.length>0 && value[0]!=null )
            m_prop.setProperty("TELFIELD",value[0]);
        value=hm.get("cReferrer");
        if(value!=null && value.length>0 && value[0]!=null )
            m_prop.setProperty("REFERRER",value[0]);
        value=hm.get("cRefField");
        if(value!=null && value.length>0 && value[0]!=null )
            m_prop.setProperty("REFFIELD",value[0]);
        value=hm.get("cPrefix");
        // An empty prefix is not stored, so at run time the prefix falls back to faxnumberprefix
        // from fax.conf.
        if(value!=null && value.length>0 && value[0]!=null 
          && !"".equals(value[0]) )
            m_prop.setProperty("PREFIX",value[0]);
    }

    public String getExtension (){ return "fax"; }

    public String getName () {return "Fax Report"; }

    public void readConfig() {

        // Replaces m_faxProps with the settings read from the two fax.conf locations, under CONF
        // and under CASES_HOME/cfg.
        m_faxProps= new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/fax.conf",
                IMEnvBase.getEnv("CASES_HOME") + "/cfg/fax.conf").getProperties();

    }

    /**
     * Reloads fax.conf before a run so runAction1 sees the current prefix and driver settings; it
     * never rejects the run.
     */
    public boolean initRun() throws Exception
    {
        readConfig();
        return true;
    }


    /**
     * Returning true means the study was handled or deliberately skipped; false is returned only
     * when a number lookup hits an SQL error.
     */
    public boolean runAction1( IMSession sess, String sStudyUID )
    {
        m_infolog.syslog(6,"running "+getName()+" for " + m_user + "'s \"" + m_list+ "\" list with new study: " + sStudyUID);

        // Without this license the study is skipped but still reported as handled.
        if( !TabBean.hasLicense( 4096 ) ){
            m_infolog.syslog(3,"No license for fax action");
            return true;
        }

        // imgsize may stay null; the -c size option is added to the command only when it is set.
        String imgsize=m_prop.getProperty("IMGSIZE");
        String tel=m_prop.getProperty("PHONE");
        if( tel==null ) tel="";
        String field=m_prop.getProperty("TELFIELD");
        if( field==null ) field="";        
        String referrer=m_prop.getProperty("REFERRER");
        if( referrer==null ) referrer="";
        String refField=m_prop.getProperty("REFFIELD");
        if( refField==null ) refField="";
        String prefix=m_prop.getProperty("PREFIX");
        if( prefix==null ) prefix="";
        OperLogEntry e = new OperLogEntry( OperLogEntry.LEVEL.STUDY,"fax");
        e.setField( OperLogEntry.FIELD.USER, m_user );
        e.setField( OperLogEntry.FIELD.STUDY, sStudyUID );        
        // The log entry records the configured number; the lookups below may change tel, but the
        // entry's FAX_NUMBER keeps this value.
        e.setField( OperLogEntry.FIELD.FAX_NUMBER, tel );
        
        // A fixed phone number wins, and the study field is read only when no number was entered;
        // for example, an empty PHONE with TELFIELD "RPPH" reads that field's column from the
        // study's row.
        if( "".equals(tel) && !"".equals(field) ) {
            // Maps the UI field to its database column name; null means the field is unknown.
            String colid=IMBaseFieldManager.staticGetDbName(field);
            if( colid!=null ) {
                String query="select * from "+ IMEnvBase.getEnv( "STUDYTBL" )
                             + " where STYIUID=?";
                try (PreparedStatement st=IMEnv.getDB().prepareStatement(query)) {
                    st.setString(1, sStudyUID);
                    Helper.DEBUG("faxfield query:"+query);
                    ResultSet rs = st.executeQuery();
                    // An empty column or a missing study row skips this study with a logged
                    // message; only an SQL error makes the action fail.
                    if( rs.next() ) {
                        tel=rs.getString(colid);
                        if( tel==null || "".equals(tel) ) {
                            // just skip this study
                            e.setField(OperLogEntry.FIELD.MESSAGE, "No phone number found in field:"+field
                            + " for study:"+sStudyUID
                            + " for Fax action for "+m_user
                                            + "'s \"" + m_list + "\" " );
                            e.log( "faxaction", 0, 3 );
                            st.close();
                            return true;
                        }
                    } else {
                        // just skip this study
                        e.setField(OperLogEntry.FIELD.MESSAGE, "faxfield study not found:"+sStudyUID );
                        e.log( "faxaction", 0, 3 );
                        st.close();
                        return true;
                    }
                    st.close();
                } catch ( SQLException sql_e ) {
                    Helper.ERRORLOG("faxfield SQL exception for Fax action for "+m_user
                        + "'s \"" + m_list + "\", Exception is:" + Helper.throwable2String(sql_e) );
                    e.setField(OperLogEntry.FIELD.MESSAGE,  "faxfield SQL exception for Fax action for "+m_user
                    + "'s \"" + m_list + "\" " );
                    e.log( "faxaction", 0, 3 );
                    return false;
                }
            } else {
                // An unknown field is logged but does not stop the run, so the referrer lookup or
                // the final empty-number check still applies.
                e.setField(OperLogEntry.FIELD.MESSAGE, "Incorrect colid (database name not found):"+field + " for Fax action for "+m_user
                + "'s \"" + m_list + "\" " );
                e.log( "faxaction", 0, 3 );
            }
        }

        // The referrer is the second fallback, used only when neither PHONE nor the study field
        // gave a number and both the referrer ID and its field are set.
        if( TabBean.hasSchedulerLicense() ) {
            if("".equals(tel) && !"".equals(referrer) && !"".equals(refField) ) {
                String colid=IMBaseFieldManager.staticGetDbName(refField);
                if( colid!=null ) {
                    String query="select * from "+ IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" )+" where REFERRERID=?";
                    try (PreparedStatement st=IMEnv.getDB().prepareStatement(query)) {
                        st.setString(1, referrer);
                        Helper.DEBUG("faxfield query(ref):"+query);
                        ResultSet rs = st.executeQuery();
                        if( rs.next() ) {
                            tel=rs.getString(colid);
                            if( tel==null || "".equals(tel) ) {
                                // just skip this study
                                e.setField(OperLogEntry.FIELD.MESSAGE, "No phone number found in field:"+refField
                                + " for referrer:"+referrer
                                + " for Fax action for "+m_user
                                                + "'s \"" + m_list + "\" " );
                                e.log( "faxaction", 0, 3 );
                                st.close();
                                return true;
                            }
                        } else {
                            // just skip this study
                            e.setField(OperLogEntry.FIELD.MESSAGE, "faxfield referrer not found:"+referrer );
                            e.log( "faxaction", 0, 3 );
                            st.close();
                            return true;
                        }
                        st.close();
                    } catch ( SQLException sql_e ) {
                        e.setField(OperLogEntry.FIELD.MESSAGE, "faxfield SQL exception (ref) for Fax action for "+m_user
                        + "'s \"" + m_list + "\" " );
                        e.log( "faxaction", 0, 3 );
                        Helper.ERRORLOG("faxfield SQL exception (ref) for Fax action for "+m_user
                            + "'s \"" + m_list + "\", Exception is:" + Helper.throwable2String(sql_e) );
                        return false;
                    }
                } else {
                    e.setField(OperLogEntry.FIELD.MESSAGE, "Incorrect colid (referrer) (database name not found):"+refField + " for Fax action for "+m_user
                    + "'s \"" + m_list + "\" " );
                    e.log( "faxaction", 0, 3 );
                }
            }
        }

        // No source produced a number, so this is logged and the study is treated as handled.
        if( "".equals(tel) ) {
            e.setField(OperLogEntry.FIELD.MESSAGE, "No Fax number for Fax action for "+m_user
            + "'s \"" + m_list + "\" - no real action was done" );
            e.log( "faxaction", 0, 3 );
            return true;
        }

        // Builds the printrep.sh argument list: -f, an optional -c cSize=..., the study UID, -J
        // with the dial string and -P with the driver.
        List com=new ArrayList();
        String env[]=new String[2];

        com.add(IMEnvBase.getEnv("CASES_HOME") + "/printrep.sh");
        com.add("-f");
        if( imgsize!=null ) {
                com.add("-c");
                com.add("cSize="+imgsize);
        }
        com.add(sStudyUID);

        // A stored PREFIX is used as given; otherwise faxnumberprefix from fax.conf, or no prefix.
        // For example, prefix "9" and number "5551234" give -J 95551234.
        String dialPrefix=prefix;
        if( "".equals(dialPrefix) ) {            
            dialPrefix=m_faxProps.getProperty("faxnumberprefix");
            if( dialPrefix==null ) dialPrefix="";
        }

        String sendTo=dialPrefix+tel;

        com.add("-J");
        com.add(sendTo);

        // The driver defaults to "fax" unless fax.conf sets drivername.
        String driver="fax";
        String faxDriver=m_faxProps.getProperty("drivername");
        if( faxDriver!=null )
            driver=faxDriver;

        com.add("-P");
        com.add(driver);

        // The command gets only HOME and LOG_USER in its environment.
        env[0] = "HOME=" + IMEnvBase.getEnv("HOME");
        env[1] = "LOG_USER=" + m_user;
        Helper.DEBUG("runAction1: command is " + Helper.toString(com));
        // The return value of runCommand is not examined; runAction1 returns true after it.
        Helper.runCommand((String[])com.toArray(new String[]{}), env);

        return true;
    }

    public String getFID() { return "AFAX"; }
    /**
     * Settings from fax.conf, such as faxnumberprefix and drivername; replaced by each readConfig
     * call and empty until the first one.
     */
    public IMProperties m_faxProps;
}
