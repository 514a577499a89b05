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
    // Keeps only the digits, so any separators drop out; null gives "".
    return value == null ? "" : value.replaceAll("[^0-9]", "");
  }

  /** As a typed date may hold dashes, the range's dash is the first one after an empty or a whole date. */
  public int rangeDash(String range)
  {
    // A dash belongs to the range when the text before it holds no digits (open start) or at least
    // eight (a whole date). A dash inside a partly typed date is skipped.
    for (int dash = range.indexOf('-'); dash >= 0; dash = range.indexOf('-', dash + 1)) {
      int digits = range.substring(0, dash).replaceAll("[^0-9]", "").length();
      if (digits == 0 || digits >= 8) return dash;
    }
    // No such dash: the base type decides.
    return super.rangeDash(range);
  }

  public String displayText(String value)
  {
    String v = canonize(value);
    // Anything but eight digits is shown as typed.
    if (v.length() != 8) return value == null ? "" : value;
    return v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6);
  }
}
