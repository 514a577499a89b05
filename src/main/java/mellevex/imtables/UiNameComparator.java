package mellevex.imtables;

import java.util.Comparator;

/** Orders colids by their names on the page, ignoring case; equal names by colid. */
class UiNameComparator implements Comparator<String>
{
  public int compare(String a, String b)
  {
    // A colid without a name compares as the text "null".
    String na = String.valueOf(IMBaseFieldManager.staticGetUiName(a));
    String nb = String.valueOf(IMBaseFieldManager.staticGetUiName(b));
    int c = na.compareToIgnoreCase(nb);
    // The tie on colid keeps different colids from counting as equal.
    return c != 0 ? c : a.compareTo(b);
  }
}
