package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A text area for a field (<code>&lt;input type="TextArea" content="Table_COLID" rows="5" cols="60"/&gt;</code>;
 * content names the field, else field does): the area when the form is edited and the field may be changed, else
 * the text with its line breaks.
 */
public class TextAreaInputMacro extends GenericDBInputMacro
{
  protected String rows;

  public TextAreaInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  protected String getFieldSpec()
  {
    // content takes precedence; field is used only when content is absent.
    String content = getProperty("content");
    return content != null ? content : getProperty("field");
  }

  public void checkProperties() throws IMException
  {
    // A rows value that is already set is kept; only when it is null is it read from the property.
    if (rows == null) rows = getProperty("rows", "5");
    String cols = getProperty("cols", "60");
    // rows and cols go into the tag without encoding, so both must be non-empty digits. They are
    // checked before the field is resolved.
    if (rows.length() == 0 || !Helper.containsOnly(rows, "0..9") || cols.length() == 0 || !Helper.containsOnly(cols, "0..9")) {
      throw new IMException("rows and cols must be numbers in " + getClass().getName() + (getID() == null ? "" : " " + getID()));
    }
    super.checkProperties();
  }

  public String getNonXmlEditingHtml(String breadcrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID)
  {
    String value = dataSource.getValue(m_field, "");
    if (!EDITING.equals(mode) || !dataSource.isEditable(m_field)) return Helper.htmlEncode(value, true);
    String name = Helper.htmlEncode(dataSource.getFormInputName(m_field));
    // cols is read again with the same default that checkProperties checked.
    return "<textarea name=\"" + name + "\" id=\"" + name + "inp\" rows=\"" + rows + "\" cols=\"" + getProperty("cols", "60") + "\""
        + (m_bshouldRefresh ? " onChange='refresh(self.document.saveForm, this)'" : "") + ">" + Helper.htmlEncode(value) + "</textarea>";
  }
}
