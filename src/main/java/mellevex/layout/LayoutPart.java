package mellevex.layout;

/** A part of a layout (the definition of a page or form). */
public abstract class LayoutPart
{
  /** The base of a layout type: "schOrder.CheckIn" is a variant of "schOrder". */
  public static String getShortLayoutType(String layoutType)
  {
    int dot = layoutType.indexOf('.');
    return dot < 0 ? layoutType : layoutType.substring(0, dot);
  }
}
