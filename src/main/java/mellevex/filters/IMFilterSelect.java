/*
 * Builds a multiple SELECT named qf_<colid> from the config's numbered options, marking those the
 * ";"-separated filter string names; IMFilter.process joins the picked ones back with ";".
 */
package mellevex.filters;

import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** A multiple choice of the field's values (config Option_0 ... Option_&lt;OptionsCounter-1&gt;). */
public class IMFilterSelect extends IMFilter
{
  public String input(String colid, String vr, String qs, Properties config)
  {
    return row(config, select(colid, qs, config));
  }

  protected String select(String colid, String qs, Properties config)
  {
    Set<String> chosen = new HashSet<String>();
    if (qs != null) {
      // Items are trimmed, so "a; b" selects options "a" and "b"; a match must be exact.
      for (String item : qs.split(";")) chosen.add(item.trim());
    }
    StringBuilder sb = new StringBuilder("<SELECT name=\"qf_" + colid + "\" multiple size=4>\n");
    int count = Integer.parseInt(config.getProperty("OptionsCounter", "0"));
    // Stops at the first missing Option_<i>; an OptionsCounter of 0 sets no cap, any other value
    // caps the count.
    for (int i = 0; config.getProperty("Option_" + i) != null && (count == 0 || i < count); i++) {
      String option = config.getProperty("Option_" + i);
      sb.append(" <OPTION value=\"").append(Helper.htmlEncode(option)).append('"')
          .append(chosen.contains(option) ? " SELECTED" : "").append('>').append(Helper.htmlEncode(option)).append('\n');
    }
    return sb.append("</SELECT>").toString();
  }
}
