/*
 * Shows a "from:to" filter as two number fields and joins the posted pair back into one string.
 */
package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/** From and to fields of a number range: "from:to", or a single value when both are equal. */
public class IMFilterNumber extends IMFilter
{
  public String input(String colid, String vr, String qs, Properties config)
  {
    String from = qs == null ? "" : qs;
    String to = from;
    // Without a colon the one value fills both fields, e.g. "5" shows 5 - 5.
    int colon = from.indexOf(':');
    if (colon >= 0) {
      to = from.substring(colon + 1);
      from = from.substring(0, colon);
    }
    return row(config, textInput("qf_" + colid + "_from", from, 8) + " - " + textInput("qf_" + colid + "_to", to, 8));
  }

  public String process(String colid, Map<String, String[]> request, Properties config)
  {
    String from = posted(request, "qf_" + colid + "_from");
    String to = posted(request, "qf_" + colid + "_to");
    if (from.length() == 0 && to.length() == 0) return "";
    // Equal sides collapse to one value, so 5 and 5 give "5"; one empty side gives e.g. "3:".
    return from.equals(to) ? from : from + ":" + to;
  }
}
