package mellevex.filters;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** A multiple choice whose options are the first column of an SQL query (e.g. the rows of another table). */
public class IMFilterDBSelect extends IMFilterSelect
{
  private final String m_query;

  public IMFilterDBSelect(String query)
  {
    m_query = query;
  }

  public String input(String colid, String vr, String qs, Properties config)
  {
    Properties options = new Properties();
    // A copy, so the shared config never gets the options of one query's result.
    options.putAll(config);
    int n = 0;
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(m_query)) {
      while (rs.next()) if (rs.getString(1) != null) options.setProperty("Option_" + n++, rs.getString(1));
    } catch (Exception ex) {
      // A failed query keeps the options read so far, and the row is still written.
      Helper.ERRORLOG("IMFilterDBSelect", m_query + ": " + ex);
    }
    options.setProperty("OptionsCounter", String.valueOf(n));
    return super.input(colid, vr, qs, options);
  }
}
