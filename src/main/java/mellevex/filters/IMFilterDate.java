/*
 * Turns a date-range filter string into from and to text fields, and the posted pair back into a
 * range string; the field's type decides where the range splits.
 */
package mellevex.filters;

import mellevex.types.IMType;

import java.util.Map;
import java.util.Properties;

/** From and to fields of a date (or date-time) range: "(from-to)", or "from-to" for a DICOM query (config QR). */
public class IMFilterDate extends IMFilter
{
  public String input(String colid, String vr, String qs, Properties config)
  {
    String from = "";
    String to = "";
    if (qs != null && qs.startsWith("(")) {
      String range = qs.substring(1, qs.indexOf(')') < 0 ? qs.length() : qs.indexOf(')'));
      // Without a dash both fields show the whole range; a string not starting with "(", such as
      // the QR form, leaves both empty.
      int dash = IMType.getTypeFor(colid, vr).rangeDash(range);
      from = dash < 0 ? range : range.substring(0, dash);
      to = dash < 0 ? range : range.substring(dash + 1);
    }
    return row(config, textInput("qf_" + colid + "_from", from, 15) + " - " + textInput("qf_" + colid + "_to", to, 15));
  }

  public String process(String colid, Map<String, String[]> request, Properties config)
  {
    String from = posted(request, "qf_" + colid + "_from");
    String to = posted(request, "qf_" + colid + "_to");
    if (from.length() == 0 && to.length() == 0) return "";
    // An empty side stays empty: from "" and to "20201231" give "(-20201231)".
    return config.containsKey("QR") ? from + "-" + to : "(" + from + "-" + to + ")";
  }
}
