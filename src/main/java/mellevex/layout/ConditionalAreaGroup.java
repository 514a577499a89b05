package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The field tokens of a layout's texts: <code>$$Table_COLID$$</code> (or <code>$$COLID$$</code>, the field's table
 * in the layout) is replaced by the field's value in the data source. Pseudo tables: SystemUser (the session's
 * user) and SystemMisc (settings), see LayoutDataSource. A value of several lines (several records) is shown line by line.
 */
public class ConditionalAreaGroup
{
  /**
   * A token name is letters, digits, '_' and '.': "$$A_B$$" captures "A_B".
   */
  private static final Pattern TOKEN = Pattern.compile("\\$\\$([A-Za-z0-9_.]+)\\$\\$");

  /** The text with each token replaced by the field's value as it is ("" for an unknown field or no value). */
  public static String substituteFields(LayoutPart context, String text, LayoutDataSource dataSource)
  {
    return substituteFields(context, text, dataSource, false);
  }

  /** With html, the values are shown as their fields' types display them, HTML-encoded. */
  static String substituteFields(LayoutPart context, String text, LayoutDataSource dataSource, boolean html)
  {
    if (text == null) return null;
    Matcher m = TOKEN.matcher(text);
    // StringBuffer, because this form of appendReplacement and appendTail takes a StringBuffer.
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = "";
      try {
        FieldPointer field = new FieldPointer(context, m.group(1));
        value = dataSource.getValue(field, "");
        if (html) {
          IMType type = IMType.getTypeFor(field.m_sfieldID, IMBaseFieldManager.staticGetVR(field.m_sfieldID));
          StringBuilder shown = new StringBuilder();
          // The -1 limit keeps empty trailing lines, so "a\n" is two lines and the line count
          // survives the display conversion.
          for (String line : value.split("\n", -1)) shown.append(shown.length() == 0 ? "" : "\n").append(type.displayText(line));
          value = Helper.htmlEncode(shown.toString(), true);
        }
      } catch (IMException ex) {
        Helper.ERRORLOG("ConditionalAreaGroup", "field " + m.group(1) + ": " + ex.getMessage());
      }
      // quoteReplacement keeps '$' and '\' in a value literal; appendReplacement would otherwise
      // read them as group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
