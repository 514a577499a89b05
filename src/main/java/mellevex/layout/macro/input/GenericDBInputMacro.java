package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.ChildlessLayoutPart;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.BufferedReader;

/**
 * An input of a layout bound to a field (<code>&lt;input type="GenericDB" field="Table_COLID" refresh="true"/&gt;</code>):
 * a text field when the form is edited and the field may be changed, else the value. With refresh="true" a change
 * refreshes the form. The other input macros build on it.
 */
public class GenericDBInputMacro extends ChildlessLayoutPart
{
  public static final String TAG = "input";

  protected FieldPointer m_field;
  protected boolean m_bshouldRefresh;

  public GenericDBInputMacro(LayoutPart parent)
  {
    super(parent, null);
  }

  /** The field the input is bound to, as the layout names it. */
  protected String getFieldSpec()
  {
    return getProperty("field");
  }

  /** Resolves the field; it is required. */
  public void checkProperties() throws IMException
  {
    super.checkProperties();
    String spec = getFieldSpec();
    if (spec == null || spec.length() == 0) {
      // The message names the class and, if set, the id, so the faulty part can be found in the
      // layout.
      throw new IMException("The required property \"field\" is missing in " + getClass().getName() + (getID() == null ? "" : " " + getID()));
    }
    // The field is resolved once, here; m_field stays null until checkProperties has run.
    m_field = new FieldPointer(this, spec);
    m_bshouldRefresh = "true".equals(getProperty("refresh"));
  }

  public String getNonXmlEditingHtml(String breadcrumb, OperatingMode mode, LayoutDataSource dataSource, String highlightID)
  {
    String value = dataSource.getValue(m_field, "");
    // Outside editing, or when the data source does not allow the field to be changed, only the
    // encoded value is shown.
    if (!EDITING.equals(mode) || !dataSource.isEditable(m_field)) return Helper.htmlEncode(value, true);
    // The name goes into attributes, so it is encoded. The id is the name plus "inp", the same id
    // getFocusID returns.
    String name = Helper.htmlEncode(dataSource.getFormInputName(m_field));
    return "<input type=\"text\" name=\"" + name + "\" id=\"" + name + "inp\" value=\"" + Helper.htmlEncode(value) + "\""
        + (m_bshouldRefresh ? " onChange='refresh(self.document.saveForm, this)'" : "") + ">";
  }

  public String getFocusID(DBLayoutDataSource dataSource)
  {
    // This must match the id built in getNonXmlEditingHtml, or the focus finds no input.
    return dataSource.getFormInputName(m_field) + "inp";
  }

  public String generateXML(String indentation)
  {
    return generateXML(indentation, TAG);
  }

  public void parseXML(String indentation, BufferedReader xmlContent) throws IMException
  {
    parseXML(indentation, xmlContent, TAG);
  }
}
