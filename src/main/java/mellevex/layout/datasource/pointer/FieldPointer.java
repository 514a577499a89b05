package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDescriptor;

import java.util.TreeSet;

/** A field of a layout's data: a colid in a table (a table of the database or a pseudo table of the data source). */
public class FieldPointer
{
  /** The table a field is read from. */
  public static class TableSource
  {
    public final String m_stable;

    public TableSource(String table)
    {
      m_stable = table;
    }
  }

  public String m_sfieldID;
  public TableSource m_source;

  public FieldPointer(String table, String colid)
  {
    m_sfieldID = colid;
    m_source = new TableSource(table);
  }

  /**
   * The field a layout part names: <code>Table_COLID</code>, or <code>COLID</code> in the first table of the part's
   * layout that has it (else in the first table the metadata gives it).
   */
  public FieldPointer(LayoutPart context, String fieldSpec) throws IMException
  {
    if (fieldSpec == null || fieldSpec.length() == 0) throw new IMException("No field given");
    // The spec is split at the first '_' only when it is not the first character. "Study_SYUI"
    // gives table Study and colid SYUI; any further '_' stays in the colid.
    int sep = fieldSpec.indexOf('_');
    if (sep > 0) {
      m_source = new TableSource(fieldSpec.substring(0, sep));
      m_sfieldID = fieldSpec.substring(sep + 1);
      return;
    }
    m_sfieldID = fieldSpec;
    String table = null;
    LayoutRoot root = context == null ? null : context.getRoot();
    LayoutDescriptor ld = root == null ? null : LayoutDescriptor.getLD4Type(root.getLayoutType());
    if (ld != null) {
      for (String t : ld.getTableNames()) {
        // The first of the layout's tables that has the field wins; later matches are ignored.
        if (table == null && IMBaseFieldManager.staticGetTableNames(fieldSpec).contains(t)) table = t;
      }
    }
    if (table == null) {
      // Sorting makes the fallback the alphabetically first table, whatever order the metadata
      // returns.
      TreeSet<String> tables = new TreeSet<String>(IMBaseFieldManager.staticGetTableNames(fieldSpec));
      if (tables.isEmpty()) throw new IMException("Unknown field " + fieldSpec);
      table = tables.first();
    }
    m_source = new TableSource(table);
  }

  public boolean equals(Object o)
  {
    // Exact class match, so a FieldPointer never equals a FieldInstancePointer of the same field.
    if (!(o instanceof FieldPointer) || o.getClass() != getClass()) return false;
    FieldPointer f = (FieldPointer) o;
    return m_sfieldID.equals(f.m_sfieldID) && m_source.m_stable.equals(f.m_source.m_stable);
  }

  public int hashCode()
  {
    return m_source.m_stable.hashCode() * 31 + m_sfieldID.hashCode();
  }

  public String toString()
  {
    // This is the Table_COLID form that the spec constructor parses.
    return m_source.m_stable + "_" + m_sfieldID;
  }
}
