package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

public class NoteInputMacro extends TextAreaInputMacro {

    public NoteInputMacro(LayoutPart parent) {
        super(parent);
    }

    /**
     * These values are set before the parent check so they override whatever the layout specifies,
     * and the parent validates them.
     */
    public void checkProperties() throws IMException {
        setProperty("content", "addendum_note");
        rows="4";
        super.checkProperties();
    }

    public String getHtml
    (String breadCrumb, OperatingMode mode,
            LayoutDataSource dataSource, String highlightID) {
        String output;
        // without "K" right we are only viewing
        if ((dataSource.getSession().regRights.indexOf("K") == -1) && (mode == EDITING)) {
            mode = VIEWING;
        }
        // get output - a textarea...
        output = super.getHtml(breadCrumb, mode, dataSource, highlightID);

        // nothing to show: return a placeholder instead of an empty area
        if ((output == null) || (output.length() == 0))
            return breadCrumb + "&nbsp;";

        // we have an output; so we put style around that
        return breadCrumb + "<table cellpadding=0 cellspacing=0><tr><td>\n" +
                output +
                "</td></tr></table>";
    }

    /**
     * Always true, whatever the mode or content.
     */
    public boolean dontHideMe() {
        return true;
    }
}
