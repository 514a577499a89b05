package mellevex.filters;

/** A text field for a person-name filter (Last^First, wildcards allowed). */
public class IMFilterPNString extends IMFilterString
{
  /** True if the filter string is a name pattern: name components (^ or ,) or wildcards. */
  public static boolean isFilterPNStyle(String qs)
  {
    // A comma counts as a name separator, like ^.
    return qs != null && (qs.indexOf('^') >= 0 || qs.indexOf(',') >= 0 || isFilterSearchStyle(qs));
  }
}
