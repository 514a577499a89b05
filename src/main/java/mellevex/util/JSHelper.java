package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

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
    // An empty name leaves out the name attribute. extra goes into the tag as raw HTML.
    return "<input type=submit class=\"button\"" + (name.length() > 0 ? " name=\"" + Helper.htmlEncode(name) + "\"" : "")
        + " value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\" " + extra + ">";
  }

  /** The string as a quoted JavaScript/JSON string literal, safe inside an HTML attribute. */
  public static String toJSON(String s)
  {
    // Null gives the unquoted literal null.
    if (s == null) return "null";
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == '&') sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.append('"').toString();
  }

  /** An image (e.g. the face of a link) with its tooltip. */
  public static String getJsImage(IMSession session, String src, String title)
  {
    return "<img src=\"" + Helper.htmlEncode(src) + "\" title=\"" + Helper.htmlEncode(title) + "\" alt=\"" + Helper.htmlEncode(title)
        + "\" border=\"0\">";
  }

  /** The script element that loads the script. */
  public static String getJsInclude(String src)
  {
    return "<script src=\"" + Helper.htmlEncode(src) + "\"></script>";
  }

  /** Prints the script element that loads the script. */
  public static void printJsInclude(JspWriter out, String src) throws IOException
  {
    out.println(getJsInclude(src));
  }

  /**
   * A button (class "button" and the image's name, the given size in pixels when above 0) that runs the script (given
   * as attribute text: HTML-encoded, no double quotes).
   */
  public static String getJsButtonLink(IMSession session, String script, String image, int width, int height, String title)
  {
    return "<a href=\"javascript:" + script + "\"" + buttonAttributes(image, width, height, title) + "</a>";
  }

  /** A button (as getJsButtonLink) that opens the URL. */
  public static String getJsButtonSLink(IMSession session, String url, String image, int width, int height, String title)
  {
    // The URL is HTML-encoded for the attribute; the browser decodes &amp; back before following
    // the link.
    return "<a href=\"" + Helper.htmlEncode(url) + "\"" + buttonAttributes(image, width, height, title) + "</a>";
  }

  /** A button face (callers put it in a link). */
  public static String getJsButton(IMSession session, String image, String title)
  {
    return "<span" + buttonAttributes(image, 0, 0, title) + "</span>";
  }

  private static String buttonAttributes(String image, int width, int height, String title)
  {
    // A size is set only when both width and height are above 0.
    String style = width > 0 && height > 0 ? " style=\"width:" + width + "px;height:" + height + "px\"" : "";
    // The image name becomes a second CSS class. The title is both the tooltip and the text
    // inside. The start tag is closed here, so callers add only the end tag.
    return " class=\"button " + Helper.htmlEncode(image) + "\" title=\"" + Helper.htmlEncode(title) + "\"" + style + ">"
        + Helper.htmlEncode(title);
  }
}
