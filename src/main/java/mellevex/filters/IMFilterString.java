package mellevex.filters;

import java.util.Properties;

/** A text field for a filter string. */
public class IMFilterString extends IMFilter
{
  /** True if the filter string is a search pattern (wildcards) rather than picked values. */
  public static boolean isFilterSearchStyle(String qs)
  {
    // Only * and ? make a search pattern; ^ and , do not (see IMFilterPNString).
    return qs != null && (qs.indexOf('*') >= 0 || qs.indexOf('?') >= 0);
  }

  public String input(String colid, String vr, String qs, Properties config)
  {
    return row(config, textInput("qf_" + colid, qs == null ? "" : qs, 0));
  }
}
