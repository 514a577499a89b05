package mellevex.tables;

import mellevex.types.IMType;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A table drawn as text: its fields (the descriptor's parameters) and the rows of its result, one line each,
 * values separated by tabs.
 */
public class Table
{
  private final TableDescriptor m_descriptor;

  public Table(TableDescriptor descriptor)
  {
    m_descriptor = descriptor;
  }

  /** The fields (colids), tab-separated, as one line. */
  public void printTabSepFieldsRow(JspWriter out) throws IOException
  {
    // The colids are printed in the same order as the row values.
    out.println(String.join("\t", m_descriptor.getTableParams().getFields()));
  }

  /**
   * Every row of the result as a line of tab-separated values ("" for none): the values as stored when raw, else
   * as the fields' types show them; with oneLine, tabs and line breaks inside a value become blanks.
   */
  public void printTabSepPageContent(JspWriter out, boolean raw, boolean oneLine) throws IOException
  {
    String[] fields = m_descriptor.getTableParams().getFields();
    Result result = m_descriptor.getResult();
    while (result.next()) {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < fields.length; i++) {
        String value = result.getValue(fields[i]);
        // A missing value prints as "", so every line has one column per field.
        if (value == null) value = "";
        if (!raw) value = IMType.getTypeForColid(fields[i]).displayText(value);
        // Tabs and line breaks inside a value would shift columns or split a row.
        if (oneLine) value = value.replaceAll("[\\t\\r\\n]", " ");
        line.append(i == 0 ? "" : "\t").append(value);
      }
      out.println(line.toString());
    }
    // The result is closed once all rows are printed.
    result.close();
  }
}
