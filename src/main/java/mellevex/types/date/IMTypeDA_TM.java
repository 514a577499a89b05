package mellevex.types.date;

/**
 * A date and time, stored as yyyyMMdd_HHmmss ("_" when empty) and shown as yyyy-MM-dd HH:mm:ss. A range end
 * given as a date alone covers that whole day.
 */
public class IMTypeDA_TM extends IMTypeDA
{
  /** The date (yyyyMMdd) of a date and time; "" if it has none. */
  public static String getDatePart(String dateTime)
  {
    String v = new IMTypeDA_TM().canonize(dateTime);
    return v.length() >= 8 ? v.substring(0, 8) : "";
  }

  public String canonize(String value)
  {
    String v = super.canonize(value);
    // Eight digits or fewer is a date alone, kept without "_".
    if (v.length() <= 8) return v;
    // A short time is padded with zeros and a long one is cut to six digits: "1430" gives
    // "143000".
    String time = (v.substring(8) + "000000").substring(0, 6);
    return v.substring(0, 8) + "_" + time;
  }

  protected String filterFrom(String from)
  {
    // A date alone as range start begins at 00:00:00.
    return from.length() == 8 ? from + "_000000" : from;
  }

  protected String filterTo(String to)
  {
    // A date alone as range end runs to 23:59:59, so the whole day matches.
    return to.length() == 8 ? to + "_235959" : to;
  }

  public String displayText(String value)
  {
    String v = canonize(value);
    // A date alone is shown without a time; any other length shows nothing.
    if (v.length() != 15) return v.length() == 8 ? super.displayText(v) : "";
    return super.displayText(v.substring(0, 8)) + " " + v.substring(9, 11) + ":" + v.substring(11, 13) + ":" + v.substring(13);
  }
}
