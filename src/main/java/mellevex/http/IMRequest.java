package mellevex.http;

import java.util.Map;

/** The parameters of a request, with values the program sets for the rest of the request. */
public class IMRequest
{
  private final Map<String, String[]> m_params;

  public IMRequest(Map<String, String[]> params)
  {
    m_params = params;
  }

  /** The first value of the parameter, null if it has none. */
  public String getVal(String name)
  {
    String[] values = m_params.get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  public String[] getVals(String name)
  {
    String[] values = m_params.get(name);
    return values == null ? new String[0] : values;
  }

  /** The number of values of the parameter. */
  public int size(String name)
  {
    return getVals(name).length;
  }

  public void setProperty(String name, String value)
  {
    m_params.put(name, new String[] { value });
  }
}
