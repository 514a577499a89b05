package mellevex.http;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls of static methods on another server of the enterprise through its web server (the page /dotcom/rmi.jsp),
 * in place of Java RMI. A method can be called so if it is public and static and its first parameter is an
 * RMIContext: invokeThere gives the other arguments, the other server runs the method with the context of the
 * call. Arguments, result and exception travel Java-serialized, base64-encoded (the form field cCall, the reply);
 * only classes of java.lang, java.util, java.sql, java.io and the program's exceptions and context are read. A call
 * is run only when it comes from the address of a device of the devices table (TARGETTBL).
 */
public class RMISubstitute
{
  /** The way of a remote call: the devices it was sent to, so that it never comes back to one of them. */
  public static class RMIContext implements Serializable
  {
    /**
     * Both servers must have the same value, or reading the context fails on the other side.
     */
    private static final long serialVersionUID = 1L;
    private final ArrayList<String> m_devices = new ArrayList<String>();

    public RMIContext() {}

    /** True if the call was sent to that device on its way here (this server is then that device). */
    public boolean hasPassed(String deviceId)
    {
      return m_devices.contains(deviceId);
    }
  }

  static final String PAGE = "/dotcom/rmi.jsp";
  /**
   * Patterns are tried in order and the first match decides; "!*" rejects every other class.
   * "pkg.*" admits only classes of that package, not its subpackages, so for example
   * java.lang.reflect classes are refused.
   */
  private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;java.sql.*;java.io.*;mellevex.exception.*;mellevex.http.RMISubstitute$RMIContext;!*");

  /**
   * Runs the static method of the class on the device and returns its result; the method's exception is thrown
   * here (other than IMException, SQLException and IOException as an IMException). A call that would go back to
   * a device it came through is refused.
   */
  public static Object invokeThere(RMIContext ctx, String deviceId, Class<?> c, String method, Object[] args)
      throws IMException, SQLException, IOException, ClassNotFoundException
  {
    // A fresh context for each hop leaves the caller's ctx unchanged.
    RMIContext call = new RMIContext();
    if (ctx != null) {
      // Stops loops. On A with the way [B, A], a call to B is refused because B already got it.
      if (ctx.hasPassed(deviceId)) throw new IMException(c.getName() + "." + method + ": the call came through " + deviceId + " already");
      call.m_devices.addAll(ctx.m_devices);
    }
    call.m_devices.add(deviceId);
    // invokeHere reads args.length, so null arguments travel as an empty array.
    String data = encode(new Object[] { call, c.getName(), method, args == null ? new Object[0] : args });
    String reply = Dotcom.getHttpPage(deviceId, PAGE, "cCall=" + Helper.URLEncode(data), null, null);
    // The Base64 decoder rejects surrounding whitespace, hence the trim. An empty reply fails in
    // decode with an EOFException.
    Object[] answer = (Object[]) decode(reply == null ? "" : reply.trim());
    // An answer is always {result, throwable}, one of them null.
    Throwable t = (Throwable) answer[1];
    if (t == null) return answer[0];
    if (t instanceof IMException) throw (IMException) t;
    if (t instanceof SQLException) throw (SQLException) t;
    if (t instanceof IOException) throw (IOException) t;
    throw new IMException(deviceId + ": " + t);
  }

  /** The page /dotcom/rmi.jsp: runs the call of the form field cCall of a device here and writes its answer. */
  static void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // Checked before anything is decoded, so data from another address is never deserialized.
    if (!Dotcom.isDeviceAddress(req.getRemoteAddr())) {
      Helper.ERRORLOG("RMISubstitute", "a call from " + req.getRemoteAddr() + ", which is no device, refused");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    Object[] answer;
    try {
      Object[] call = (Object[]) decode(req.getParameter("cCall"));
      // A malformed call (wrong types, or too short an array) throws here and is answered like any
      // other exception.
      answer = new Object[] { invokeHere((RMIContext) call[0], (String) call[1], (String) call[2], (Object[]) call[3]), null };
    } catch (InvocationTargetException ex) {
      // Reflection wraps the method's own exception; the caller gets the cause.
      answer = new Object[] { null, ex.getCause() };
    } catch (Exception ex) {
      answer = new Object[] { null, ex };
    }
    Throwable t = (Throwable) answer[1];
    // Only the exact IMException class passes as it is. Its subclasses and other throwables become
    // an IMException of their toString, and SQL and IO exceptions become their plain base class,
    // so no class from another package reaches the caller's FILTER.
    if (t != null) {
      Helper.ERRORLOG("RMISubstitute", Helper.throwable2String(t));
      // the caller reads only the exceptions it knows
      if (t instanceof SQLException) answer[1] = new SQLException(t.getMessage(), ((SQLException) t).getSQLState(), ((SQLException) t).getErrorCode());
      else if (t instanceof IOException) answer[1] = new IOException(t.getMessage());
      else if (t.getClass() != IMException.class) answer[1] = new IMException(t.toString());
    }
    String out;
    try {
      out = encode(answer);
    } catch (IOException ex) {
      // For example, a result that is not Serializable. This answer holds only an IMException and
      // so can be encoded.
      out = encode(new Object[] { null, new IMException("the answer cannot be sent: " + ex) });
    }
    // Base64 text is pure ASCII.
    resp.setContentType("text/plain; charset=US-ASCII");
    resp.getWriter().print(out);
  }

  /** Runs the remotely callable method that takes the arguments. */
  static Object invokeHere(RMIContext ctx, String className, String name, Object[] args) throws Exception
  {
    // The first method in getMethods order that fits runs. That order is unspecified, so which of
    // two overloads fitting the same arguments runs is not fixed.
    for (Method m : Class.forName(className).getMethods()) {
      Class<?>[] types = m.getParameterTypes();
      if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()) || types.length != args.length + 1
          || types[0] != RMIContext.class) continue;
      boolean fits = true;
      for (int i = 0; i < args.length && fits; i++) {
        // wrap turns a primitive parameter into its wrapper (int to Integer) so isInstance can
        // test the boxed argument. A null fits only a reference parameter.
        Class<?> t = MethodType.methodType(types[i + 1]).wrap().returnType();
        fits = args[i] == null ? !types[i + 1].isPrimitive() : t.isInstance(args[i]);
      }
      if (!fits) continue;
      Object[] all = new Object[args.length + 1];
      all[0] = ctx;
      System.arraycopy(args, 0, all, 1, args.length);
      return m.invoke(null, all);
    }
    throw new IMException("no remotely callable method " + className + "." + name + " for " + args.length + " arguments");
  }

  private static String encode(Object o) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  private static Object decode(String data) throws IOException, ClassNotFoundException
  {
    if (data == null) throw new IOException("no remote call data");
    byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(data);
    } catch (IllegalArgumentException ex) {
      throw new IOException("bad remote call data: " + ex.getMessage());
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      // Set before readObject. The filter checks every class in the object graph, not only the top
      // object.
      in.setObjectInputFilter(FILTER);
      return in.readObject();
    }
  }
}
