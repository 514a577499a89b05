package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.Map;

/**
 * A layout part without parts inside. It draws nothing where it is not visible, a marker (its kind and id) in the
 * layout editor, and its own HTML (getNonXmlEditingHtml) otherwise; the bread crumb is the part's to use.
 */
public abstract class ChildlessLayoutPart extends LayoutPart
{
  public ChildlessLayoutPart(LayoutPart parent, Map<String, Object> validProps)
  {
    super(parent);
    m_validProps = validProps;
  }

  public String getHtml(String breadCrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID)
  {
    // Visibility is checked before the editor marker, so a hidden part leaves no marker in
    // XMLEDITING either.
    if (!isVisible(mode, dataSource)) return "";
    if (XMLEDITING.equals(mode)) {
      String id = getID();
      boolean highlighted = id != null && id.equals(highlightID);
      String kind = getClass().getSimpleName();
      // The id comes from the layout file and is HTML-encoded; the class's simple name is a Java
      // identifier and goes in as it is.
      return "<span class=\"layoutpart" + (highlighted ? " highlighted" : "") + "\">[" + kind
          + (id == null ? "" : " " + Helper.htmlEncode(id)) + "]</span>";
    }
    return getNonXmlEditingHtml(breadCrumb, mode, dataSource, highlightID);
  }

  /** The part's HTML when it is shown with data (any mode but XMLEDITING). */
  public abstract String getNonXmlEditingHtml(String breadcrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID);
}
