package mellevex.http;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/**
 * The parameters of a request, with values the program sets for the rest of the request. A context is a set of
 * values kept between the pages of a dialog: the file USERS_DATA/&lt;user&gt;/contexts/&lt;name&gt;.rec, named by
 * the parameter cContext. The list a page shows is named by cList: a list of the user, "&lt;owner&gt;/&lt;list&gt;"
 * of another user or of a group ("#group"), "default"; without cList the filters of the request (qf_&lt;colid&gt;)
 * make an unnamed list, without those the user's default list is meant.
 */
public class IMRequest
{
  /**
   * The map given, not a copy: setProperty and mergeContext write into it.
   */
  private final Map<String, String[]> m_params;
  private final String m_user;

  public IMRequest(Map<String, String[]> params)
  {
    this(params, null);
  }

  /** The parameters of a request of the user. */
  public IMRequest(Map<String, String[]> params, String user)
  {
    m_params = params;
    m_user = user;
  }

  /** The first value of the parameter, null if it has none. */
  public String getVal(String name)
  {
    String[] values = m_params.get(name);
    // An empty array counts as no value, as a missing name does.
    return values == null || values.length == 0 ? null : values[0];
  }

  public String[] getVals(String name)
  {
    String[] values = m_params.get(name);
    // Never null, so callers can loop or take length without a check.
    return values == null ? new String[0] : values;
  }

  /** The number of values of the parameter. */
  public int size(String name)
  {
    return getVals(name).length;
  }

  public void setProperty(String name, String value)
  {
    // Replaces all earlier values of the name with this one.
    m_params.put(name, new String[] { value });
  }

  /** The names of the parameters and of the values set or merged since. */
  public Enumeration<String> getParameterNames()
  {
    return Collections.enumeration(m_params.keySet());
  }

  /** Adds the values of the context (cContext) that the request does not have itself. */
  public void mergeContext()
  {
    String context = getVal("cContext");
    // No cContext, or an empty one, merges nothing.
    if (context == null || context.length() == 0) return;
    IMProperties values = new IMProperties();
    values.recRead(getContextFileName(context));
    for (String name : values.stringPropertyNames()) {
      // The request's own parameters win. Merged values then count as parameters for getVal and
      // getParameterNames.
      if (!m_params.containsKey(name)) setProperty(name, values.getProperty(name));
    }
  }

  /** A new context name. */
  public static String createContextName(IMSession session)
  {
    // The counter keeps two names made in the same millisecond apart.
    return "ctx" + System.currentTimeMillis() + "_" + Helper.getCounter();
  }

  /** The file of the user's context (characters other than letters, digits, "_" and "-" in the name become "_"). */
  public String getContextFileName(String context)
  {
    // The replacement keeps the name inside the contexts folder, e.g. "../x" becomes "___x".
    return IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/contexts/" + context.replaceAll("[^A-Za-z0-9_-]", "_") + ".rec";
  }

  /** The list the request names. */
  public ListDescriptor getListDescriptor()
  {
    String list = getVal("cList");
    if (list != null && list.length() > 0) {
      // The owner is all before the last slash, so "#group/list" names group "#group". A leading
      // slash alone (slash 0) names the user's own list.
      int slash = list.lastIndexOf('/');
      return slash > 0 ? new ListDescriptor(list.substring(0, slash), list.substring(slash + 1)) : new ListDescriptor(m_user, list);
    }
    for (String name : m_params.keySet()) {
      // Any qf_ parameter, even an empty one, makes the unnamed list (null name).
      if (name.startsWith("qf_")) return new ListDescriptor(m_user, null);
    }
    return new ListDescriptor(m_user, ListDescriptor.DEFAULT);
  }
}
