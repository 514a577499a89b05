package mellevex.filters;

import java.util.Properties;

/** A search field (text with wildcards) of the given width; 0 = the browser's default width. */
public class IMFilterSearch extends IMFilterString
{
  private final int m_size;

  public IMFilterSearch(int size)
  {
    m_size = size;
  }

  public String input(String colid, String vr, String qs, Properties config)
  {
    // A size of 0 leaves out the size attribute. A null filter shows an empty field.
    return row(config, textInput("qf_" + colid, qs == null ? "" : qs, m_size));
  }
}
