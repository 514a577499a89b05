/*
 * Input macro that renders a field as an HTML select, with options taken from a range: either a
 * .lst config file or the values of a database field. checkProperties must run before getHtml,
 * because it parses the "range" property into m_sRangeType, m_sRangeID and m_rangeField. getHtml
 * reads these to pick ConfigFileResult or FieldValuesResult and builds the options with the
 * current value preselected. It then appends a registerInput script. Outside editing, or when the
 * field is not editable, it returns only the escaped current value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.FieldValuesResult;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

public class SelectInputMacro extends GenericDBInputMacro {

    // the link type: db or file
    public static final String TAQUERYDB = "TADB";
    public static final String TAQUERYCFG = "TACFG";
    protected static final String RANGE = "range";

    /**
     * Set by checkProperties. For DB ranges m_sRangeID ends up holding a composed form input name,
     * not a field id.
     */
    private String m_sRangeType = "";
    private String m_sRangeID   = "";

    /**
     * Field whose values fill the list for DB ranges: the macro's own field, unless the range
     * names a different one.
     */
    private FieldPointer m_rangeField;

    public SelectInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        super.checkProperties();
        String linkTarget = "";

        // id
        String sid = getID();
        // sid only names the macro in error messages, with a leading space when an ID exists.
        if (sid == null)
            sid = "";
        else
            sid = " " + sid;

        // range check:
        linkTarget = getProperty(RANGE);
        if ((linkTarget == null)
                || (linkTarget.length() == 0))

            throw new IMException("The required property \"" + RANGE + "\" is missing in " + getClass().getName() + sid);

        // For example, "FILE:colors" gives colors.lst, while a bare "FILE:" uses the field id plus
        // ".lst".
        if (linkTarget.startsWith("FILE:")) {
            m_sRangeType = TAQUERYCFG;
            m_sRangeID   = linkTarget.substring(5);
            if (m_sRangeID.length()<1)
                m_sRangeID = m_field.m_sfieldID;

            // append the .lst extension if missing
            if (!m_sRangeID.endsWith(".lst"))
                m_sRangeID+=".lst";
        }
        else if (linkTarget.startsWith("DB:")) {
            // A bare "DB:" reuses m_field, while "DB:X" points at field X.
            m_sRangeType = TAQUERYDB;
            m_sRangeID = linkTarget.substring(3);
            m_rangeField = m_field;
            if (m_sRangeID.length()>0)
                m_rangeField = new FieldPointer( this, m_sRangeID );
            m_sRangeID = (new FieldInstancePointer( m_rangeField, "x" )).composeFormInputName();
        }
        else
            throw new IMException("The required property \"" + RANGE + "\" is malformed ("+linkTarget+") in " + getClass().getName() + sid);


    }

    public String getHtml(String breadCrumb, OperatingMode mode, LayoutDataSource source, String highlightID)  {
        // Sources other than DBLayoutDataSource or StudyDataSource are accepted only for file
        // ranges. The != compares references, which holds because m_sRangeType is only ever given
        // these constants or "".
        if ((!(source instanceof DBLayoutDataSource)) &&
                (!(source instanceof StudyDataSource)) &&
                (m_sRangeType != TAQUERYCFG))
            throw new RuntimeException();

        // the current value is the default selection
        String defaultSel = source.getValue(m_field, "");
        if (!mode.equals(EDITING) || !source.isEditable(m_field)) {
            return escapeHtml(defaultSel);
        }
        else {
            StringBuffer out = new StringBuffer("");
            TableParams params;
            Result result;
            String val, valueField;

            boolean sel;
            String selected;

            String formInputName = source.getFormInputName(m_field);

            // if there is a range file, we use the ConfigFileResult
            // otherwise (DB-Lookup) we use the FieldValuesResult
            boolean useconfig = TAQUERYCFG.equals(m_sRangeType);
            // Reports use the bare form name; other layouts prefix the select's name and id with
            // "qe_".
            String prefix= "qe_";
            if ("report".equals( getRoot().getLayoutType()) )
                prefix="";
            String onchange = "";

            if (m_bshouldRefresh)
                onchange = " onChange='refresh(self.document.saveForm, this)'";
            result = null;

            if (useconfig) {
                result = new ConfigFileResult(m_field.m_sfieldID, m_sRangeID, "", true, false);
                valueField = m_field.m_sfieldID;
            }
            else {
                params = new TableParams();
                params.setPageSize(-1);
                params.setDefaultFields(new String[] {m_rangeField.m_sfieldID});
                result = new FieldValuesResult(
                        params, m_rangeField.m_source.m_stable, m_rangeField.m_sfieldID, false);
                valueField = m_rangeField.m_sfieldID;
            }

            out.append("<select name=\""+prefix+formInputName+"\" id=\""+prefix+formInputName+"sel\""+onchange+" justselect=true origval=\""+escapeHtml(defaultSel)+"\">\n");

            boolean usedefault = false;

            // optional, if layout says         <input emptyinit="true">
            // we add an empty entry. if not, this the last fallback for emptiness!!
            if ("".equals(defaultSel) && "true".equals(getProperty("emptyinit"))) {
                // An empty current value with emptyinit="true" selects a "---" empty option, and
                // that suppresses the fallback option below.
                usedefault = true;
                out.append("  <option value=\"\" selected>---</option>\n");
            }

            // Options are buffered so the fallback option can be written ahead of them.
            StringBuilder concat = new StringBuilder();
            while (result.next()) {
                val = result.getValue(valueField);
                sel = defaultSel.equals(val);
                // usedefault becomes true once any option equals the current value.
                usedefault|=sel;
                selected = (sel) ? " selected" : "";
                concat.append("  <option value=\""+escapeHtml(val)+"\""+selected+">"+escapeHtml(val)+"</option>\n");
            }

            // When no option matched, the current value goes first and is selected. For example,
            // value B with range A, C gives options B, A, C with B selected; an empty value
            // without emptyinit adds an empty option.
            if (!usedefault) {
                // keep the current value selectable even if it is not in the range
                out.append("  <option value=\""+escapeHtml(defaultSel)+"\" selected>"+escapeHtml(defaultSel)+"</option>\n");
            }
            out.append(concat);

            out.append("</select>\n");
            // reports register a plain select, other layouts the quick-editor variant
            if ("report".equals(getRoot().getLayoutType())) {
                out.append("<script language=javascript>registerInput(\""+formInputName+"\",\"select\");</script>\n");
            } else {
                out.append("<script language=javascript>registerInput(\""+formInputName+"\",\"selectQE\");</script>\n");
            }
            return out.toString();
        }
    }

    /**
     * Returns the form input name with the "sel" suffix, without the "qe_" prefix that getHtml
     * adds for non-report layouts.
     */
    public String getFocusID(DBLayoutDataSource dataSource) {
        return dataSource.getFormInputName(m_field)+"sel";
    }

    /**
     * Replaces the five HTML-special characters with entities, so values can sit inside quoted
     * attributes and text; null becomes "". For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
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
}
