package mellevex.filters;

import mellevex.util.Helper;

/** Parts of a filter string shown to the user. */
public class IMFilterStringPart
{
  /** A filter in words made ready for a page: the characters that HTML reserves are substituted. */
  public static String doSubstitution(String text)
  {
    // Only HTML encoding; nothing else in the text is substituted.
    return Helper.htmlEncode(text);
  }
}
