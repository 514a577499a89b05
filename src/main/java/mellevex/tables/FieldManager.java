package mellevex.tables;

/** Knows the fields (colids) a table shows: their DB columns and types. */
public abstract class FieldManager
{
  /** The type (VR) of the field, null if the field is unknown. */
  public abstract String getVR(String colid);

  /** True if the field is known and can therefore be filtered. */
  public boolean isFilterable(String colid)
  {
    // Subclasses make a field filterable only by giving it a type, unless they override this.
    return getVR(colid) != null;
  }
}
