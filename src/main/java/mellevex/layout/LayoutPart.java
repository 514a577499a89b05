package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A part of a layout (the definition of a page or form): an element of the layout's XML with its attributes as
 * properties. The XML is read line by line: each element starts on a line of its own
 * (<code>&lt;tag name="value" .../&gt;</code>, or <code>&lt;tag ...&gt;</code> ... <code>&lt;/tag&gt;</code>).
 * The element's name chooses the part's class: <code>radarelement</code> (RadarElement), <code>text</code>
 * (TextPart), <code>input type="X"</code> (the macro mellevex.layout.macro.input.XInputMacro).
 */
public abstract class LayoutPart
{
  /**
   * OperatingMode has no equals, so modes compare by identity: pass these constants, not new
   * instances.
   */
  public static final OperatingMode VIEWING = new OperatingMode("viewing");
  public static final OperatingMode EDITING = new OperatingMode("editing");
  public static final OperatingMode XMLEDITING = new OperatingMode("xmlediting");
  public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly");

  /**
   * An attribute value holds no literal '"'; it is matched first and then HTML-decoded.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*\"([^\"]*)\"");
  /**
   * The optional "</" lets an end tag report its name too; parseXML rejects an end tag separately.
   */
  private static final Pattern TAGNAME = Pattern.compile("^</?([A-Za-z_][\\w.-]*)");
  /**
   * Whitespace is needed before "type", so an attribute such as subtype="X" does not match.
   */
  private static final Pattern INPUTTYPE = Pattern.compile("\\stype\\s*=\\s*\"([A-Za-z0-9_]+)\"");

  protected LayoutPart m_parent;
  protected Properties m_properties = new Properties();
  /** The properties the part may have (value: a Set of the allowed values, or "" for any); null = not checked. */
  protected Map<String, Object> m_validProps;

  public LayoutPart(LayoutPart parent)
  {
    m_parent = parent;
  }

  /** The base of a layout type: "schOrder.CheckIn" is a variant of "schOrder". */
  public static String getShortLayoutType(String layoutType)
  {
    // Only the first dot counts: "a.b.c" gives "a".
    int dot = layoutType.indexOf('.');
    return dot < 0 ? layoutType : layoutType.substring(0, dot);
  }

  // ---------------------------------------------------------------- properties and ids

  public String getProperty(String name)
  {
    return m_properties.getProperty(name);
  }

  public String getProperty(String name, String def)
  {
    return m_properties.getProperty(name, def);
  }

  public void setProperty(String name, String value)
  {
    // A null value removes the property, since Properties does not hold null values.
    if (value == null) m_properties.remove(name);
    else m_properties.setProperty(name, value);
  }

  public String getID()
  {
    return getProperty("id");
  }

  public void setID(String id)
  {
    setProperty("id", id);
  }

  public LayoutPart getParent()
  {
    return m_parent;
  }

  /** The root of the layout this part is in; null if the part is in none. */
  public LayoutRoot getRoot()
  {
    LayoutPart p = this;
    while (p.m_parent != null) p = p.m_parent;
    // A part whose topmost ancestor is not a LayoutRoot is in no layout, so it has no root.
    return p instanceof LayoutRoot ? (LayoutRoot) p : null;
  }

  /** The parts inside this one. */
  protected List<LayoutPart> getChildren()
  {
    return Collections.emptyList();
  }

  /** True if a part of the layout (this one too when includeMe) has the id. */
  public boolean isIDinUse(String id, boolean includeMe)
  {
    if (id == null) return false;
    if (includeMe && id.equals(getID())) return true;
    LayoutRoot root = getRoot();
    // getDescendant skips this part itself, so its own id counts only through includeMe.
    return root != null && root.getDescendant(id, this) != null;
  }

  /** Checks the properties against the valid ones: no unknown property, values of a choice from its set. */
  public void checkProperties() throws IMException
  {
    // Parts without a map of valid properties accept any property.
    if (m_validProps == null) return;
    for (String name : m_properties.stringPropertyNames()) {
      if (!m_validProps.containsKey(name)) {
        throw new IMException("Unknown property \"" + name + "\" in " + getClass().getName());
      }
      Object valid = m_validProps.get(name);
      // Only a Set restricts the values; any other entry (such as "") allows every value.
      if (valid instanceof Set && !((Set<?>) valid).contains(m_properties.getProperty(name))) {
        throw new IMException("Property \"" + name + "\" may not be \"" + m_properties.getProperty(name) + "\" in "
            + getClass().getName() + ", only one of " + new TreeSet<Object>((Set<?>) valid));
      }
    }
  }

  /** Checks the part after it was read or edited: its properties, and that no other part has its id. */
  public void check() throws IMException
  {
    checkProperties();
    String id = getID();
    LayoutRoot root = getRoot();
    // Both parts of a pair with the same id find each other, so whichever is checked first throws.
    if (id != null && root != null && root.getDescendant(id, this) != null) {
      throw new IMException("Duplicate ID: \"" + id + "\"!");
    }
  }

  // ---------------------------------------------------------------- drawing

  /** The part's HTML in the mode, with the values of the data source; highlightID marks a part in the editor. */
  public abstract String getHtml(String breadCrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID);

  /** Whether the part is drawn in the mode. */
  protected boolean isVisible(OperatingMode mode, LayoutDataSource dataSource)
  {
    return true;
  }

  /** A part that draws nothing is left out of the page, unless it says so here. */
  public boolean dontHideMe()
  {
    return false;
  }

  /** The id of the form element to focus when the part is edited; null if it has none. */
  public String getFocusID(DBLayoutDataSource dataSource)
  {
    return null;
  }

  // ---------------------------------------------------------------- XML

  /** The part as XML, each line starting with the indentation. */
  public abstract String generateXML(String indentation);

  /** Reads the part from the XML, starting at its element. */
  public abstract void parseXML(String indentation, BufferedReader xmlContent) throws IMException;

  /** The element with the properties as attributes, and the part's content (if any) inside. */
  protected String generateXML(String indentation, String tag)
  {
    StringBuilder sb = new StringBuilder(indentation).append('<').append(tag);
    // The names are sorted so the same properties always give the same XML, whatever the
    // Properties hash order.
    for (String name : new TreeSet<String>(m_properties.stringPropertyNames())) {
      sb.append(' ').append(name).append("=\"").append(Helper.htmlEncode(m_properties.getProperty(name))).append('"');
    }
    String content = generateContent(indentation + "  ");
    // Null content gives a self-closing element; "" gives an open and an end tag with nothing
    // between.
    if (content == null) return sb.append("/>\n").toString();
    return sb.append(">\n").append(content).append(indentation).append("</").append(tag).append(">\n").toString();
  }

  /** The XML inside the element; null for an empty element. */
  protected String generateContent(String indentation)
  {
    return null;
  }

  /** Reads the element tag: its attributes become the properties, then its content up to the end tag. */
  protected void parseXML(String indentation, BufferedReader xmlContent, String tag) throws IMException
  {
    String line = readLine(xmlContent);
    // An end tag with the same name is refused as well as any other element.
    if (line == null || !tag.equals(tagName(line)) || line.startsWith("</")) {
      throw new IMException("<" + tag + "> expected, found: " + line);
    }
    Matcher m = ATTRIBUTE.matcher(line);
    while (m.find()) m_properties.setProperty(m.group(1), Helper.htmlDecode(m.group(2)));
    // A line not ending in "/>" has content up to the matching end tag.
    if (!line.endsWith("/>")) parseContent(indentation + "  ", xmlContent, tag);
  }

  /** Reads the content of the element and its end tag; a part without content expects the end tag at once. */
  protected void parseContent(String indentation, BufferedReader xmlContent, String tag) throws IMException
  {
    String line = readLine(xmlContent);
    // The end tag must be the next line with content and must match exactly, e.g. "</text>".
    if (!("</" + tag + ">").equals(line)) throw new IMException("</" + tag + "> expected, found: " + line);
  }

  /** The next line with content (trimmed), skipping the XML declaration and comments; null at the end. */
  protected static String readLine(BufferedReader xml) throws IMException
  {
    try {
      String line;
      while ((line = xml.readLine()) != null) {
        // Lines are trimmed, so indentation never matters and tags are compared as exact strings.
        line = line.trim();
        // Only a line that itself starts with "<?" or "<!--" is skipped, one line at a time.
        if (line.length() > 0 && !line.startsWith("<?") && !line.startsWith("<!--")) return line;
      }
      return null;
    } catch (IOException ex) {
      throw new IMException("Cannot read the layout: " + ex.getMessage());
    }
  }

  /** The next line with content, left unread. */
  protected static String peekLine(BufferedReader xml) throws IMException
  {
    try {
      // reset fails, and the read fails with an IMException, if more than 65536 characters (blank
      // and skipped lines included) are read before the next line with content.
      xml.mark(65536);
      String line = readLine(xml);
      xml.reset();
      return line;
    } catch (IOException ex) {
      throw new IMException("Cannot read the layout: " + ex.getMessage());
    }
  }

  /** The name of the element a line starts with; null if it starts with none. */
  protected static String tagName(String line)
  {
    Matcher m = TAGNAME.matcher(line);
    // The pattern is anchored with "^", so only an element at the start of the line counts.
    return m.find() ? m.group(1) : null;
  }

  /** A new part for the element that starts the line. */
  protected static LayoutPart createPart(String line, LayoutPart parent) throws IMException
  {
    String tag = tagName(line);
    // Only the class is chosen here; the part's parseXML reads the same line again.
    if (RadarElement.TAG.equals(tag)) return new RadarElement(parent);
    if (TextPart.TAG.equals(tag)) return new TextPart(parent);
    if ("input".equals(tag)) {
      Matcher m = INPUTTYPE.matcher(line);
      if (!m.find()) throw new IMException("<input> without a type: " + line);
      // type="Date" gives mellevex.layout.macro.input.DateInputMacro, which needs a public
      // constructor taking a LayoutPart.
      String className = "mellevex.layout.macro.input." + m.group(1) + "InputMacro";
      try {
        return (LayoutPart) Class.forName(className).getConstructor(LayoutPart.class).newInstance(parent);
      } catch (ReflectiveOperationException | ClassCastException ex) {
        throw new IMException("Unknown input macro " + m.group(1) + " (" + className + ")");
      }
    }
    throw new IMException("Unknown layout element: " + line);
  }

  // ---------------------------------------------------------------- the layout editor

  /** The HTML form of the part's properties for the layout editor. */
  public String getPropertiesForm(String elementName, IMSession session)
  {
    // With valid properties every allowed property gets a row, set or not; without them only the
    // set ones do; either way sorted by name.
    List<String> order = new ArrayList<String>(m_validProps == null ? m_properties.stringPropertyNames() : m_validProps.keySet());
    Collections.sort(order);
    return getPropertiesForm(elementName, session, m_validProps, order, null);
  }

  /**
   * A table with one row per property in propOrder: a select of the allowed values where validProps gives a Set,
   * else a text field; the inputs are named elementName_property. extra (HTML rows) is added at the end.
   */
  public String getPropertiesForm(String elementName, IMSession session, Map<String, Object> validProps,
      List<String> propOrder, String extra)
  {
    StringBuilder sb = new StringBuilder("<table class=\"properties\">\n");
    for (String name : propOrder) {
      String value = getProperty(name, "");
      String input = Helper.htmlEncode(elementName + "_" + name);
      Object valid = validProps == null ? null : validProps.get(name);
      sb.append("<tr><td>").append(Helper.htmlEncode(name)).append("</td><td>");
      if (valid instanceof Set) {
        sb.append("<select name=\"").append(input).append("\">");
        // The "---" option submits "", and it is selected when the property is empty.
        sb.append("<option value=\"\"").append(value.length() == 0 ? " selected" : "").append(">---</option>");
        for (Object choice : new TreeSet<Object>((Set<?>) valid)) {
          String c = String.valueOf(choice);
          // A current value outside the set selects no option, so the browser shows the first one,
          // "---".
          sb.append("<option value=\"").append(Helper.htmlEncode(c)).append('"').append(c.equals(value) ? " selected" : "")
              .append('>').append(Helper.htmlEncode(c)).append("</option>");
        }
        sb.append("</select>");
      } else {
        sb.append("<input type=\"text\" name=\"").append(input).append("\" value=\"").append(Helper.htmlEncode(value)).append("\">");
      }
      sb.append("</td></tr>\n");
    }
    if (extra != null) sb.append(extra);
    return sb.append("</table>\n").toString();
  }
}
