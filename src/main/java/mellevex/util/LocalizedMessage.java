package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the user interface from the message bundle mellevex/util/messages*.properties (English is the
 * base bundle, and the only one shipped).
 */
public class LocalizedMessage
{
  private static final String BUNDLE = "mellevex.util.messages";

  private static ResourceBundle getBundle()
  {
    // The JVM's default locale is read on each call. ResourceBundle caches the bundles it loads.
    return ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
  }

  /** The text of the key; the key itself if the bundle has no such text. */
  public static String getSimpleMessage(String key)
  {
    try {
      return getBundle().getString(key);
    } catch (MissingResourceException ex) {
      // A missing text shows as its key, so the page still renders.
      return key;
    }
  }

  /** The text of the key, HTML-escaped when <code>htmlEncode</code> is set. */
  public static String getSimpleMessage(String key, boolean htmlEncode)
  {
    String text = getSimpleMessage(key);
    return htmlEncode ? Helper.htmlEncode(text) : text;
  }

  /** The text of the key as a MessageFormat pattern filled with the arguments (formats may be null). */
  public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean htmlEncode)
  {
    // The text is a MessageFormat pattern, so a single quote in it starts quoting, and a literal
    // apostrophe must be written as ''.
    MessageFormat mf = new MessageFormat(getSimpleMessage(key));
    if (formats != null) {
      for (int i = 0; i < formats.length; i++) {
        // Indexes are argument indexes. A null entry keeps the pattern's own format for that
        // argument.
        if (formats[i] != null) mf.setFormatByArgumentIndex(i, formats[i]);
      }
    }
    String text = mf.format(args);
    return htmlEncode ? Helper.htmlEncode(text) : text;
  }

  /** The text of the key in the English (base) bundle, null if it has none. */
  public static String getEnglishMessage(String key)
  {
    try {
      // Locale.ROOT selects the base bundle, whatever the default locale is.
      return ResourceBundle.getBundle(BUNDLE, Locale.ROOT).getString(key);
    } catch (MissingResourceException ex) {
      return null;
    }
  }

  /** The local name of a field (key FIELD_&lt;colid&gt;); throws MissingResourceException if there is none. */
  public static String getLocalFieldName(String key)
  {
    // Unlike getSimpleMessage, a missing key is not replaced by the key itself.
    return getBundle().getString(key);
  }
}
