package mellevex.types.string;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPersonName;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

/**
 * A person name in DICOM form: components Family^Given^Middle^Prefix^Suffix. A name format (CONF/nameformat.cfg,
 * e.g. ListNameFormat=F, G M) writes the components F G M P S in that order; missing ones drop out.
 */
public class IMTypePN extends IMType
{
  private static final String DEFAULT_FORMAT = "F, G M";

  public IMFilter getFilter(int mode)
  {
    return new IMFilterPersonName();
  }

  public String displayText(String value)
  {
    return format(value, DEFAULT_FORMAT);
  }

  /** The name as ordinary text, in the default format (Family, Given Middle). */
  public static String displayOrdinaryText(String name)
  {
    return format(name, DEFAULT_FORMAT);
  }

  /** The name written in the format stored under formatKey. */
  public String displayNameByFormat(String name, String formatKey)
  {
    return format(name, IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/nameformat.cfg", formatKey, DEFAULT_FORMAT));
  }

  private static String format(String name, String format)
  {
    if (name == null) return "";
    if (name.indexOf('^') < 0) return name;
    String[] parts = name.split("\\^", -1);
    StringBuilder sb = new StringBuilder();
    String pending = "";
    for (char c : format.toCharArray()) {
      int i = "FGMPS".indexOf(c);
      if (i < 0) {
        pending += c;
        continue;
      }
      String part = i < parts.length ? parts[i].trim() : "";
      if (part.length() == 0) continue;
      sb.append(sb.length() == 0 ? "" : pending).append(part);
      pending = "";
    }
    return sb.toString();
  }
}
