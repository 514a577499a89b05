package mellevex.types.string;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPersonName;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.List;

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
    // DEFAULT_FORMAT is given as the default of the lookup.
    return format(name, IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/nameformat.cfg", formatKey, DEFAULT_FORMAT));
  }

  /**
   * The name format stored under formatKey as its parts in order: each component letter (F G M P S) and each text
   * between them, e.g. "F", ", ", "G", " ", "M".
   */
  public static String[] getNameFormat(String formatKey)
  {
    String format = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/nameformat.cfg", formatKey, DEFAULT_FORMAT);
    List<String> parts = new ArrayList<String>();
    StringBuilder text = new StringBuilder();
    // Characters other than F G M P S collect into the text between letters. Each letter becomes a
    // part of its own.
    for (char c : format.toCharArray()) {
      if ("FGMPS".indexOf(c) < 0) {
        text.append(c);
        continue;
      }
      // Two letters in a row give no empty part between them.
      if (text.length() > 0) parts.add(text.toString());
      text.setLength(0);
      parts.add(String.valueOf(c));
    }
    // Text after the last letter becomes a trailing part.
    if (text.length() > 0) parts.add(text.toString());
    return parts.toArray(new String[0]);
  }

  private static String format(String name, String format)
  {
    if (name == null) return "";
    // A value without ^ is returned unchanged, whatever the format.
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
      // Component i belongs to the letter at index i of "FGMPS". Components that are missing or
      // blank after trimming are skipped.
      String part = i < parts.length ? parts[i].trim() : "";
      if (part.length() == 0) continue;
      // Text is written only between two components that are present. Text before the first
      // component is dropped, and so is text after the last one. Example: "DOE^JOHN" in "F, G M"
      // gives "DOE, JOHN".
      sb.append(sb.length() == 0 ? "" : pending).append(part);
      pending = "";
    }
    return sb.toString();
  }
}
