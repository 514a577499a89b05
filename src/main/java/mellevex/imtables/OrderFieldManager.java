package mellevex.imtables;

/** The field manager of the Orders table. */
public class OrderFieldManager extends IMBaseFieldManager
{
  public OrderFieldManager()
  {
    // Describes the fields of this single table only.
    super(new String[] { "Orders" });
  }
}
