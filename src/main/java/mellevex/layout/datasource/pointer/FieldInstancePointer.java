package mellevex.layout.datasource.pointer;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field of one record: the field and the record's row id(s) ("" for a record not yet saved). Its form input
 * name is <code>table:rowIDs:COLID</code> (each part URL-encoded, several row ids joined by ",").
 */
public class FieldInstancePointer extends FieldPointer
{
  public List<String> m_rowIDs;

  public FieldInstancePointer(FieldPointer field, String rowID)
  {
    // A null row id becomes "", the id of a record not yet saved.
    this(field, Arrays.asList(rowID == null ? "" : rowID));
  }

  public FieldInstancePointer(FieldPointer field, List<String> rowIDs)
  {
    super(field.m_source.m_stable, field.m_sfieldID);
    // The list is copied, so later changes to the caller's list do not reach this pointer.
    m_rowIDs = new ArrayList<String>(rowIDs);
  }

  public String composeFormInputName()
  {
    // Rows 3 and 7 of table T, field ABC, give T:3,7:ABC before each part is encoded.
    return Helper.URLEncode(m_source.m_stable) + ":" + Helper.URLEncode(String.join(",", m_rowIDs)) + ":"
        + Helper.URLEncode(m_sfieldID);
  }

  public boolean equals(Object o)
  {
    // super.equals already requires the same class, so the cast cannot fail.
    return super.equals(o) && m_rowIDs.equals(((FieldInstancePointer) o).m_rowIDs);
  }

  public int hashCode()
  {
    // This combines the same values that equals compares.
    return super.hashCode() * 31 + m_rowIDs.hashCode();
  }

  public String toString()
  {
    return composeFormInputName();
  }
}
