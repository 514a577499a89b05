/*
 * Keeps the lines between <text> and </text> in m_text, joined with "\n". Reading goes through the
 * inherited parseXML, which takes the attributes and then calls parseContent for the lines.
 * generateXML writes them back one per line. Drawing replaces the field tokens through
 * ConditionalAreaGroup in its HTML form.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

/**
 * HTML text of a layout, <code>&lt;text&gt;</code> lines <code>&lt;/text&gt;</code>, with the field tokens
 * (<code>$$Table_COLID$$</code>) replaced by the values shown as their types show them.
 */
public class TextPart extends ChildlessLayoutPart
{
  public static final String TAG = "text";
  /**
   * Only id is allowed, so checkProperties rejects any other attribute.
   */
  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();

  static {
    VALIDPROPS.put("id", "");
  }

  private final StringBuilder m_text = new StringBuilder();

  public TextPart(LayoutPart parent)
  {
    super(parent, VALIDPROPS);
  }

  public String getNonXmlEditingHtml(String breadcrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID)
  {
    return ConditionalAreaGroup.substituteFields(this, m_text.toString(), dataSource, true);
  }

  public String generateXML(String indentation)
  {
    return generateXML(indentation, TAG);
  }

  protected String generateContent(String indentation)
  {
    StringBuilder sb = new StringBuilder();
    // Never returns null, so the element always gets an end tag. Empty text writes one blank
    // indented line, which readLine skips, so the text stays empty.
    for (String line : m_text.toString().split("\n")) sb.append(indentation).append(line).append('\n');
    return sb.toString();
  }

  public void parseXML(String indentation, BufferedReader xmlContent) throws IMException
  {
    parseXML(indentation, xmlContent, TAG);
  }

  /** The lines up to the end tag, as they are. */
  protected void parseContent(String indentation, BufferedReader xmlContent, String tag) throws IMException
  {
    String line;
    // readLine trims and drops blank and comment lines, so the original indentation and empty
    // lines are lost.
    while ((line = readLine(xmlContent)) != null) {
      if (line.equals("</" + tag + ">")) return;
      if (m_text.length() > 0) m_text.append('\n');
      m_text.append(line);
    }
    // Reached only when the input ends before the end tag.
    throw new IMException("</" + tag + "> missing");
  }
}
