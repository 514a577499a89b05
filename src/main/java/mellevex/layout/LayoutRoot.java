package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of a layout: the element <code>&lt;layout type="..."&gt;</code> with the parts of the page inside,
 * drawn one after the other.
 */
public class LayoutRoot extends LayoutPart
{
  public static final String TAG = "layout";
  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();

  static {
    // The root allows only the type attribute, with any value.
    VALIDPROPS.put("type", "");
  }

  private final String m_layoutType;
  private final List<LayoutPart> m_children = new ArrayList<LayoutPart>();

  public LayoutRoot(String layoutType)
  {
    // A null parent makes getRoot stop here and return this part.
    super(null);
    m_layoutType = layoutType;
    m_validProps = VALIDPROPS;
  }

  /** Reads a layout and checks it; the type attribute of the file, if it has one, must be the layout type. */
  public static LayoutRoot parse(String layoutType, BufferedReader xml) throws IMException
  {
    LayoutRoot root = new LayoutRoot(layoutType);
    root.parseXML("", xml);
    String type = root.getProperty("type");
    // A file without a type attribute is accepted for any layout type.
    if (type != null && !type.equals(layoutType)) {
      throw new IMException("The layout of type " + layoutType + " says it is of type " + type);
    }
    // Checking waits until the whole tree is read, because a duplicate id can only be found then.
    root.check();
    return root;
  }

  /** The layout's type, e.g. "report" or "schOrder". */
  public String getLayoutType()
  {
    return m_layoutType;
  }

  protected List<LayoutPart> getChildren()
  {
    return m_children;
  }

  /** A part of the layout with the id, other than except; null if there is none. */
  public LayoutPart getDescendant(String id, LayoutPart except)
  {
    return id == null ? null : find(this, id, except);
  }

  private static LayoutPart find(LayoutPart parent, String id, LayoutPart except)
  {
    for (LayoutPart part : parent.getChildren()) {
      // except is compared by identity; the search is depth-first and returns the first match in
      // document order.
      if (part != except && id.equals(part.getID())) return part;
      LayoutPart found = find(part, id, except);
      if (found != null) return found;
    }
    return null;
  }

  /** Checks the root's properties and every part. */
  public void check() throws IMException
  {
    checkProperties();
    // The root's own id is not checked for duplicates, only its children's.
    for (LayoutPart part : m_children) part.check();
  }

  public String getHtml(String breadCrumb, OperatingMode mode, LayoutDataSource dataSource)
  {
    return getHtml(breadCrumb, mode, dataSource, null);
  }

  /** The parts' HTML one after the other; a part that draws nothing but blanks is left out unless dontHideMe. */
  public String getHtml(String breadCrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID)
  {
    // The bread crumb is written once, at the top; the parts get "".
    StringBuilder sb = new StringBuilder(breadCrumb);
    for (LayoutPart part : m_children) {
      String html = part.getHtml("", mode, dataSource, highlightID);
      if (html == null) continue;
      // "&nbsp;" is removed before trimming, so a part that draws only "&nbsp; " counts as blank.
      if (!part.dontHideMe() && html.replace("&nbsp;", "").trim().length() == 0) continue;
      sb.append(html).append('\n');
    }
    return sb.toString();
  }

  public String generateXML(String indentation)
  {
    return generateXML(indentation, TAG);
  }

  protected String generateContent(String indentation)
  {
    StringBuilder sb = new StringBuilder();
    for (LayoutPart part : m_children) sb.append(part.generateXML(indentation));
    return sb.toString();
  }

  public void parseXML(String indentation, BufferedReader xmlContent) throws IMException
  {
    parseXML(indentation, xmlContent, TAG);
  }

  /** Reads the parts up to the end tag. */
  protected void parseContent(String indentation, BufferedReader xmlContent, String tag) throws IMException
  {
    while (true) {
      // The line is only peeked: createPart needs it to choose the class, and the part's parseXML
      // reads it again.
      String line = peekLine(xmlContent);
      if (line == null) throw new IMException("</" + tag + "> missing");
      if (line.equals("</" + tag + ">")) {
        readLine(xmlContent);
        return;
      }
      LayoutPart part = createPart(line, this);
      part.parseXML(indentation, xmlContent);
      m_children.add(part);
    }
  }
}
