package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// Configuration is read from radar.conf in the ENV_CONF directory:
//
// host=Radar API host/domain
//   example: host=api.myradarconnect.com
//
// protocol=https or http
//   example: protocol=https
//
// port=port number to connect to
//   example: port=443
//
// pagePrefix=path prepended to page
//   example: pagePrefix=/<prefix>
//
// page=path of the session request
//   example: page=/v1/$$SystemMisc_RadarAccount$$/session
//
// postData=body of the session request
//   example: postData=User=$$SystemUser_USID$$&AuthenticationMode=ServerIpPlusSharedKey&SharedKey=$$SystemMisc_RadarPSK$$&IpAddress=$$SystemUser_SIPA$$

public class RadarElement extends ChildlessLayoutPart {
    public static final String TAG = "radarelement";
    public static final String TEMPLATE = "template";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * Maps each accepted property to its allowed values, filled in the static block: a Set limits
     * parttype to its listed types. PROPSLIST gives the order in which the properties form shows
     * them.
     */
    private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private static final List<String> PROPSLIST = new ArrayList<String>();
    private static final String RADAR_CONF = IMEnv.ENV_CONF + "/radar.conf";

    private static String getRadarHost() {
        return IMEnv.getConfigProperty(RADAR_CONF, "host", "api.myradarconnect.com");
    }

    private static String getRadarProtocol() {
        return IMEnv.getConfigProperty(RADAR_CONF, "protocol", "https");
    }

    /**
     * A port value that is not numeric is logged and 443 is used instead.
     */
    private static int getRadarPort() {
        int port = 443;
        try {
            port = Integer.parseInt(IMEnv.getConfigProperty(RADAR_CONF, "port", "443"));
        } catch (Throwable e) {
            Helper.ERRORLOG("Invalid radar port in " + RADAR_CONF + ": " + IMEnv.getConfigProperty(RADAR_CONF, "port", "443"));
        }
        return port;
    }

    private static String getRadarPagePrefix() {
        return IMEnv.getConfigProperty(RADAR_CONF, "pagePrefix", "");
    }

    public static String getRadarUrlBase() {
        return getRadarProtocol() + "://" + getRadarHost() + ":" + getRadarPort() + getRadarPagePrefix();
    }

    public static String getAuthJSON(LayoutDataSource dataSource, LayoutPart lp, IMSession session) {
        String page = IMEnv.getConfigProperty(RADAR_CONF, "page", "/v1/$$SystemMisc_RadarAccount$$/session");
        String postData = IMEnv.getConfigProperty(RADAR_CONF, "postData", "User=$$SystemUser_USID$$&AuthenticationMode=ServerIpPlusSharedKey&SharedKey=$$SystemMisc_RadarPSK$$&IpAddress=$$SystemUser_SIPA$$");

        // The $$...$$ placeholders in the path and body are replaced from the data source before
        // the request is built.
        page = ConditionalAreaGroup.substituteFields(lp, page, dataSource);
        postData = ConditionalAreaGroup.substituteFields(lp, postData, dataSource);

        IMRemoteHttpCommand httpcommand = new IMRemoteHttpCommand(getRadarProtocol(), getRadarHost(), getRadarPort(), getRadarPagePrefix()+page);
        Properties props = new Properties();
        props.setProperty("Accept", "application/json");

        // Only an Accept header is sent. A null or empty reply becomes the JSON string literal "",
        // so callers get a JSON value rather than null or nothing.
        String json = httpcommand.call(postData, props, new Properties());
        if (json == null || json.length() == 0) { json = "\"\""; }
        return json;
    }

    static {
        PROPSLIST.add("parttype");
        PROPSLIST.add(WIDTH);
        PROPSLIST.add(HEIGHT);
        PROPSLIST.add("id");

        Set validtypes = new HashSet();
        validtypes.add("normal");
        validtypes.add("editonly");
        validtypes.add("viewonly");

        VALIDPROPS.put("parttype", validtypes);
        VALIDPROPS.put(WIDTH, "");
        VALIDPROPS.put(HEIGHT, "");
        VALIDPROPS.put("id", "");
    }

    public RadarElement(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    /**
     * A missing parttype counts as normal.
     */
    public String getType() {
        String atype = m_properties.getProperty("parttype");
        if (atype == null) {
            atype = "normal";
        }
        return atype;
    }

    public void check() throws IMException {
        checkProperties();
        String id = getID();

        // If another part under the root already uses this ID, the ID is moved to the first free
        // "id (n)" form, counting n from 0, and the check still fails naming the old ID. For
        // example, if "r" and "r (0)" are taken, the part becomes "r (1)".
        if (getRoot().getDescendant(id, this) != null) {
            int i;
            for (i = 0; isIDinUse(id + " (" + i + ")", true);i++);
            setID(id + " (" + i + ")");
            throw new IMException("Duplicate ID: \""+id+"\"!");
        }
    }

    public String generateXML(String indentation) {
        return generateXML(indentation, TAG);
    }

    public void parseXML(String indentation, BufferedReader xmlContent)
    throws IMException {
        parseXML(indentation, xmlContent, TAG);
    }

    /**
     * The checks run in order. XML editing always shows the part and print-friendly mode always
     * hides it. An editonly part shows only in EDITING. A viewonly part shows in VIEWING, and in
     * EDITING only when the data source is a final ReportDataSource; any other data source hides
     * it.
     */
    protected boolean isVisible(OperatingMode mode, LayoutDataSource dataSource) {
        String atype = getType();
        if (mode.equals(XMLEDITING)) {
            return true;
        }
        if (mode.equals(PRINTFRIENDLY)) {
            return false;
        }
        if ((atype.equals("editonly")) && (!mode.equals(EDITING)))
        {
            return false;
        }
        if ((atype.equals("viewonly")) && (!mode.equals(VIEWING)))
        {
            try
            {
                if ((mode.equals(EDITING)) && (((ReportDataSource)dataSource).isFinal()))
                    return true;
            } catch (Throwable t) {
                return false; } return false;
        }

        return true;
    }

    public String getPropertiesForm(String elementName, IMSession session) {
        return getPropertiesForm(elementName, session, VALIDPROPS, PROPSLIST, null);
    }

    /**
     * Without right "6" the result is a non-breaking space. Otherwise the link passes width and
     * height to openRadar as JSON strings, defaulting to 530px and 620px.
     */
    public String getNonXmlEditingHtml(String breadcrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID) {
        if (!dataSource.getSession().hasRight("6")) return "&nbsp;";

        StringBuilder html = new StringBuilder();
        String width = getProperty(WIDTH, "530px");
        String height = getProperty(HEIGHT, "620px");

        html.append("&nbsp;&nbsp;<A href='javascript:openRadar( " + JSHelper.toJSON(width) + ", " + JSHelper.toJSON(height) + " )'>");
        html.append(JSHelper.getJsImage(dataSource.getSession(), "/art/b/radar.png", LocalizedMessage.getSimpleMessage("CASES_RV_OPEN_RADAR")));
        html.append("</A>");

        return html.toString();
    }
}
