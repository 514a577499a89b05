package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/** A field with a fixed set of values, chosen from a list. */
public abstract class IMTypeEnum extends IMType
{
  /** The values, in the order they are offered. */
  public abstract String[] enumValues();

  /** The values offered for a field of the field manager. */
  public String[] enumValues(IMBaseFieldManager fields)
  {
    // Subclasses may narrow the list per field manager; by default every value is offered.
    return enumValues();
  }

  /** True if the field takes only these values (no other values are looked up in the table). */
  public boolean isStrictEnum(String colid)
  {
    // By default, no value outside enumValues() is offered.
    return true;
  }

  /** The label of a value. */
  public String display(String value)
  {
    return displayText(value);
  }

  public IMFilter getFilter(int mode)
  {
    // Filters on this type pick from a select list.
    return new IMFilterSelect();
  }

  protected boolean hasWildcards()
  {
    return false;
  }
}
