package mellevex.tables;

/** Rows of a table, read with a cursor. */
public abstract class Result
{
  /** Moves to the next row; false after the last one. */
  public abstract boolean next();

  /** The value of a field in the current row, null if there is none. */
  public abstract String getValue(String colid);

  public String getValue(String colid, String dflt)
  {
    String value = getValue(colid);
    // Only null is replaced; an empty value is returned as it is.
    return value == null ? dflt : value;
  }

  /** Where the rows come from; "LOCAL" for rows of this server's own tables. */
  public String getRecordSource()
  {
    return "LOCAL";
  }

  /**
   * There is nothing to release by default; results that hold resources override this.
   */
  public void close()
  {
  }
}
