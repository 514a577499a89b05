package mellevex.filters;

import java.util.Map;
import java.util.Properties;

/** A choice of the field's values beside a search field; a typed search wins over the choice. */
public class IMFilterSearchSelect extends IMFilterSelect
{
  public String input(String colid, String vr, String qs, Properties config)
  {
    String search = IMFilterString.isFilterSearchStyle(qs) ? qs : "";
    // A wildcard filter goes into the search field and leaves the choice unselected.
    return row(config, select(colid, search.length() > 0 ? "" : qs, config) + " " + textInput("qs_" + colid, search, 0));
  }

  public String process(String colid, Map<String, String[]> request, Properties config)
  {
    String search = posted(request, "qs_" + colid);
    // A typed search replaces any values that were picked.
    return search.length() > 0 ? search : super.process(colid, request, config);
  }
}
