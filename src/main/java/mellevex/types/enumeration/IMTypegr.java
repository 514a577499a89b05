/*
 * Offers the IDs of the groups table, named by the GROUPSTBL setting, as the values of a field.
 * The values and the filter use the same query in ID order, so the filter's choices match the
 * listed values.
 */
package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDBSelect;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** A user group: one of the IDs of the groups table. */
public class IMTypegr extends IMTypeEnum
{
  private static String query()
  {
    return "SELECT ID FROM " + IMEnvBase.getEnv("GROUPSTBL") + " ORDER BY ID";
  }

  public String[] enumValues()
  {
    List<String> groups = new ArrayList<String>();
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(query())) {
      while (rs.next()) groups.add(rs.getString(1));
    } catch (Exception ex) {
      // A failing query is logged and returns the IDs read so far, which may be none.
      Helper.ERRORLOG("IMTypegr", Helper.throwable2String(ex));
    }
    return groups.toArray(new String[0]);
  }

  public IMFilter getFilter(int mode)
  {
    return new IMFilterDBSelect(query());
  }
}
