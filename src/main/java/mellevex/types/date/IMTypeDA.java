package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.types.IMType;

/** A date, stored as yyyyMMdd and shown as yyyy-MM-dd. Typed dates may have any separators. */
public class IMTypeDA extends IMType
{
  /** The format dates are shown in. */
  public static String getFormat()
  {
    return "yyyy-MM-dd";
  }

  public IMFilter getFilter(int mode)
  {
    return new IMFilterDate();
  }

  protected boolean hasWildcards()
  {
    return false;
  }

  public String canonize(String value)
  {
    return value == null ? "" : value.replaceAll("[^0-9]", "");
  }

  public String displayText(String value)
  {
    String v = canonize(value);
    if (v.length() != 8) return value == null ? "" : value;
    return v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6);
  }
}
