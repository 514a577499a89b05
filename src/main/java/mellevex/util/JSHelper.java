package mellevex.util;

import mellevex.imsession.IMSession;

/** HTML snippets of the pages' buttons and scripts. */
public class JSHelper
{
  /** A button face with a localized label and tooltip (callers put it in a link); greyed when disabled. */
  public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled)
  {
    return "<span class=\"button" + (disabled ? " disabled" : "") + "\" title=\""
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey)) + "\">"
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</span>";
  }

  /** A submit button with a localized label; extra is added to the tag as it is. */
  public static String getJsInputLocalizedButton(IMSession session, String labelKey, String name, String extra)
  {
    return "<input type=submit class=\"button\"" + (name.length() > 0 ? " name=\"" + Helper.htmlEncode(name) + "\"" : "")
        + " value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\" " + extra + ">";
  }
}
