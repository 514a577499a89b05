/*
 * Runs one request through IMServlet in process, with the request, response and session built as
 * dynamic proxies. call puts the parameters, the user header and fixed server details into the
 * request, collects the page in a StringWriter and records any status passed to sendError. Each
 * call makes a new session, so attributes set in one call are not seen by the next.
 */
package mellevex.http;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** A page asked of the servlet as Jetty asks it: the path, the user (header X-User) and the parameters (name, value ...). */
final class PageCall
{
  private PageCall() {}

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> c, Map<String, Object> answers, java.util.function.BiFunction<String, Object[], Object> other)
  {
    // Methods are answered by name: a fixed answer if the map holds one, else the fallback with
    // the name and arguments. All overloads of one name share the answer, and methods the fallback
    // does not know get null.
    return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c },
        (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()) : other.apply(m.getName(), a));
  }

  /** The page's HTML, or "error <status>" if the servlet refused it. */
  static String call(String user, String path, String... params) throws Exception
  {
    Map<String, String[]> map = new LinkedHashMap<String, String[]>();
    // Parameters come in name and value pairs, and a repeated name adds to its array in order:
    // a,1,a,2 gives a=[1,2], and getParameter returns the first value, 1.
    for (int i = 0; i < params.length; i += 2) {
      String[] old = map.getOrDefault(params[i], new String[0]);
      String[] values = java.util.Arrays.copyOf(old, old.length + 1);
      values[old.length] = params[i + 1];
      map.put(params[i], values);
    }
    Map<String, Object> attributes = new HashMap<String, Object>();
    Map<String, Object> s = new HashMap<String, Object>();
    s.put("getId", "test");
    HttpSession session = proxy(HttpSession.class, s, (m, a) -> m.equals("getAttribute") ? attributes.get(a[0])
        : m.equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
    Map<String, Object> r = new HashMap<String, Object>();
    r.put("getParameterMap", map);
    r.put("getSession", session);
    r.put("getServletPath", path);
    r.put("getScheme", "http");
    r.put("getServerName", "localhost");
    r.put("getServerPort", 8080);
    r.put("getRemoteAddr", "127.0.0.1");
    HttpServletRequest req = proxy(HttpServletRequest.class, r, (m, a) -> m.equals("getHeader") ? ("X-User".equals(a[0]) ? user : null)
        : m.equals("getParameterValues") ? map.get(a[0])
        : m.equals("getParameter") ? (map.containsKey(a[0]) ? map.get(a[0])[0] : null) : null);
    StringWriter page = new StringWriter();
    // A one-element array lets the response's lambda change the status that call returns.
    int[] status = { HttpServletResponse.SC_OK };
    Map<String, Object> w = new HashMap<String, Object>();
    w.put("getWriter", new PrintWriter(page));
    HttpServletResponse resp = proxy(HttpServletResponse.class, w, (m, a) -> {
      if (m.equals("sendError")) status[0] = (Integer) a[0];
      return null;
    });
    new IMServlet().service(req, resp);
    return status[0] == HttpServletResponse.SC_OK ? page.toString() : "error " + status[0];
  }
}
