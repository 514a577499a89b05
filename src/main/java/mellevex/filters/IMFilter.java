package mellevex.filters;

import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

/**
 * The filter widget of a field: a row of a filter form (<code>input</code>), and the filter string built from what
 * the form posts (<code>process</code>). The widget's form fields are named <code>qf_&lt;colid&gt;</code>.
 * config: UIName (the label), VR, Option_&lt;n&gt; and OptionsCounter (choices), QR (filter for a DICOM query).
 */
public abstract class IMFilter
{
  /** The HTML of the filter row for the field with the current filter string qs. */
  public abstract String input(String colid, String vr, String qs, Properties config);

  /** The filter string the form posted for the field; "" for none. */
  public String process(String colid, Map<String, String[]> request, Properties config)
  {
    String[] values = request.get("qf_" + colid);
    StringBuilder sb = new StringBuilder();
    if (values != null) {
      for (String value : values) {
        // Blank values are dropped and the rest trimmed and joined by ';': " a ", "", "b" gives
        // "a;b".
        if (value != null && value.trim().length() > 0) sb.append(sb.length() == 0 ? "" : ";").append(value.trim());
      }
    }
    return sb.toString();
  }

  /** One posted value, "" if none. */
  protected static String posted(Map<String, String[]> request, String name)
  {
    String[] values = request.get(name);
    // Only the first value of a name counts; missing or null gives "".
    return values == null || values.length == 0 || values[0] == null ? "" : values[0].trim();
  }

  /** A row of the filter form: the label and the widget. */
  protected static String row(Properties config, String widget)
  {
    // The label is encoded; the widget is inserted as given, since it is HTML already.
    return "<TR><TD>" + Helper.htmlEncode(config.getProperty("UIName", "")) + "</TD><TD>" + widget + "</TD></TR>\n";
  }

  protected static String textInput(String name, String value, int size)
  {
    return "<INPUT type=text name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\"" + (size > 0 ? " size=" + size : "") + ">";
  }
}
