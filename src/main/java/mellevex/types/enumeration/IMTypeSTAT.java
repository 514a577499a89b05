/*
 * Renders and edits a numeric case status field. displayField shows the status text and, for
 * records from the LOCAL source, wraps it in a link to the report view, on a redirect host when
 * the installation is DB-only. inputField picks between plain text and the combo built by
 * inputSTATselect, passing a hidden qo_STAT input through a copied Properties. The combo's range
 * comes from the user's rights and per-right limits in config files, and convertNewValue reads the
 * chosen value back.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeSTAT extends IMTypest
{
    /**
     * Property key through which inputField hands the hidden qo_STAT input to inputSTATselect,
     * which prints it before the select.
     */
    static private final String QO_PART = "qo_part";

    public String displayFieldText(String value, String fieldName, Result curRecord, Properties properties)
    {
        return displayText(value);
    }

    public String displayField(String value, String fieldName, Result curRecord, Properties properties, IMSession s)
    {
        // Without a record or properties the status is shown as plain text.
        if (curRecord == null || properties == null)
            return displayText(value);

        String ret = Helper.htmlEncode(displayFieldText(value, fieldName, curRecord, properties));
        int stat = -1;
        String regRights = null;

        // A status that is not a number renders as an empty string.
        try { stat = Integer.parseInt(value); }
        catch(NumberFormatException e) { return ""; }

        try { regRights = properties.getProperty("Rights"); }
        catch(Throwable throwable) { }

        String styIUID = curRecord.getValue("SYUI");

        if( regRights == null)
            regRights = "";

        boolean isLicensed = TabBean.hasLicense(512);
        // Setting a status needs right R or T plus the licence checked by TabBean.hasLicense.
        boolean maySetStat = (regRights.indexOf("R") != -1 || regRights.indexOf("T") != -1) && isLicensed;

        // do only redirect for records from LOCAL table
        if( (stat < 0 && (!maySetStat || stat < -5 || stat == 0)) || !"LOCAL".equals(curRecord.getRecordSource()))
            return ret;

        // Reaching here means a LOCAL record with a status of zero or more, or one from -5 to -1
        // when maySetStat holds; for example -3 links only with R or T rights, and -6 never links.
        String redirectUrl = "";
        String extraParams = "";

        // An IMException leaves whatever was set before it; an empty redirectUrl makes the link
        // relative to this host.
        try
        {
            if( RedirectToolbox.isDbOnly())
            {
                extraParams = "ParentSession=" + s._sid + "&RefererHost=" + RedirectToolbox.getThisHostEnc(s);

                if( !DotcomConfig.selfDevice().hasMultipleClusters() &&
                    StudyToolbox.isOrder(styIUID))
                {
                    redirectUrl = RedirectToolbox.getRedirectForOrder(s, styIUID);
                }
                else
                    redirectUrl = RedirectToolbox.getClosestRedirectForStudy(s, styIUID);

                if( redirectUrl == null)
                    redirectUrl = "";
            }
        }
        catch (IMException e) { }

        // Without BackParams a plain link carries a cBack return URL; the first character of
        // Fields is dropped, so Fields "&a=1" gives index.jsp?a=1 followed by &ParentSession=...,
        // while without Fields the extra parameters start with "?".
        if( properties.getProperty("BackParams") == null )
        {
            String fieldsArg = properties.getProperty("Fields");

            String cBack;
            if (fieldsArg != null)
            {
                if (extraParams.length() > 0)
                    extraParams = "&" + extraParams;
                cBack = "&cBack=" + Helper.URLEncode(s.httpx_host + "/cases/index.jsp?" + fieldsArg.substring(1) + extraParams);
            }
            else
            {
                if (extraParams.length() > 0)
                    extraParams = "?" + extraParams;
                cBack = "&cBack=" + Helper.URLEncode(s.httpx_host + "/cases/index.jsp" + extraParams);
            }

            return "<A href=\"" + redirectUrl + "/cases/reportview.jsp?cGr=" + Helper.URLEncode(styIUID) + cBack + "\">" + ret + "</A>";
        }

        // With BackParams the link goes through the redirPage_b script instead.
        if (extraParams.length() > 0)
            extraParams = "&" + extraParams;

        // the browser percent-decodes a JavaScript: link once before it runs it
        return "<A href=\"JavaScript: redirPage_b('" + redirectUrl + "/cases/reportview.jsp?cGr=" + Helper.URLEncode(styIUID).replace("%", "%25") + extraParams + "')\">" + ret + "</A>";
    }

    /**
     * Generates the STAT combo box, or the static view when the user may not set the status.
     */
    String inputSTATselect(IMSession session, String sStat, Properties properties)
    {
        // The fallback -80 is negative, so negStat also holds for unparsable input.
        int stat = -80;
        try { stat = Integer.parseInt(sStat); }
        catch(Throwable t) { sStat = "-80"; }   // hack to make sure combo is loaded

        boolean negStat = stat < 0;

        // Right A allows every status up to 100 unless HasReport is true.
        boolean maySetAll = session.regRights != null && session.regRights.contains("A");

        IMTypest t = new IMTypest();
        String[] variants = t.enumValues();

        boolean statAllowed = maySetAll;
        int maxRight = 20;
        // With HasReport true, the limit stays 20 and only right A allows the combo.
        if (!"true".equals(properties.getProperty("HasReport", "false")))
        {
            if (maySetAll)
            {
                maxRight = 100;
            }
            else if (session.regRights != null)
            {

                String siteConf = IMEnvBase.getEnv("CONF") + "/inputSTAT.conf";

                String productConf = IMEnvBase.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf";

                // Each right character is looked up as rights_<ch> in the site and product config
                // files; any configured right enables the combo, and the highest numeric limit
                // raises maxRight, which never drops below 20. With rights "RT", rights_R=40 and
                // rights_T=30, maxRight becomes 40; a non-numeric limit enables without raising.
                for(int i = 0; i < session.regRights.length(); i++)
                {
                    char ch = session.regRights.charAt(i);

                    String limit = IMEnv.getConfigProperty(new String[] { siteConf, productConf }, "rights_" + ch);

                    if (limit != null)
                    {
                        statAllowed = true;

                        try
                        {
                            int lim = Integer.parseInt(limit);
                            if (lim > maxRight)
                                maxRight = lim;
                        }
                        catch (NumberFormatException e) { }
                    }
                }
            }
        }

        // For example, status 50 with maxRight 40 shows text only.
        if (!statAllowed || maxRight < stat)         // wrong rights - returns static view
            return displayFieldText(sStat, null, null, null);


        StringBuffer buf = new StringBuffer("\n");
        buf.append(properties.getProperty(QO_PART, ""))
           .append("<SELECT id='qe_STAT' name='qe_STAT'>\n");

        boolean equalRightsPresent = false;

        // The loop stops at the first value above maxRight, so no later value is offered.
        for(int index = 0; index < variants.length; index++)
        {
            int val = 0;
            try { val = Integer.parseInt(variants[index]); }
            catch(Throwable ta) { buf.append("parseInt error " + sStat); continue; }

            if (val > maxRight)
                break;

            String value = variants[index];

            // For a negative current status, options end before 0.
            if( negStat && 0 == val )
                break;

            String chosen = "";
            if(val == stat)
            {
                equalRightsPresent = true;
                chosen = " SELECTED";
            }

            // now equalRightsPresent shows if we noticed right combination
            // it also affects next statement, it is an artificial limiter
            // for any user except "A"

            if(maySetAll && !negStat && 0 > val)
                continue;

            // equalRightsPresent turns true at the current status and stays true, so users without
            // A are offered only the current status and the values after it; if the current status
            // is not in the list, the select is empty.
            if(!maySetAll && !equalRightsPresent)
                continue;

            // construct combobox
            String label = t.display(value);

            buf.append(" <OPTION value='").append(value).append('\'');
            buf.append(chosen).append("> ").append(label);
            buf.append('\n');
        }

        // The select is registered with the page script under the name STAT.
        buf.append("</SELECT><script language=javascript>registerInput(\"STAT\", \"selectQE\");</script>\n");

        return buf.toString();
    }

    public String inputField(String column, String value, Properties properties, IMBaseFieldManager fields, boolean multiline, IMSession session) throws IOException
    {
        int stat = -80;
        try { stat = Integer.parseInt(value); }
        catch(Throwable t) { value = "-80"; }  // hack to make sure combo is loaded

        boolean isShortcut = "true".equals(properties.getProperty("IsShortcut", "false"));
        boolean hasReport = "true".equals(properties.getProperty("HasReport", "false"));

        if (isShortcut)
            return displayFieldText(value, null, null, null);

        // A status above 20 on a case with a report is read-only here.
        if (stat > 20 && hasReport)
            return displayFieldText(value, null, null, null);

        // With EmptyInit the combo is built without the hidden qo_STAT input.
        if( properties.containsKey("EmptyInit"))
           return inputSTATselect(session, value, properties).toString();

        // The copy uses the caller's properties as defaults, so adding QO_PART leaves the caller's
        // object unchanged.
        Properties props = new Properties(properties);
        props.setProperty(QO_PART, "<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='"+Helper.htmlEncode(value)+"'>\n");

        StringBuffer buf = new StringBuffer("\n");

        buf.append(inputSTATselect(session, value, props));
        return buf.toString();
    }

    public String convertNewValue(HttpServletRequest request, String colid)
    {
        String retr = request.getParameter("qe_STAT");

        // "*" yields null instead of a status.
        if ("*".equals(retr))
            return null;

        return retr;
    }

    public String selectField(String field, String qs, String name, IMBaseFieldManager fields) throws IOException
    {
        // No search input is offered for this field.
        return "&nbsp;";
    }

    /**
     * Lets the filter for MAINST = 100 also match MAINST = 101.
     */
    @Override
    public String filterSQLClauseAND(String dbname, String qs)
    {
        // A plain text replacement, so it only changes the clause when the superclass output
        // contains that exact string.
        return Helper.replace(super.filterSQLClauseAND(dbname, qs),
                              "((MAINST='100'))", "(MAINST='100' OR MAINST='101')");
    }
}
