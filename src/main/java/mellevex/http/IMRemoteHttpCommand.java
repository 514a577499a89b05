package mellevex.http;

import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A request to another server's page: POSTs a body and returns the reply. The reply's status goes into the
 * properties HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE (code 0 when the server could not be reached). A port
 * of -1 is the protocol's default port.
 */
public class IMRemoteHttpCommand
{
  private final String m_protocol;
  private final String m_host;
  private final int m_port;
  private final String m_page;
  /**
   * 30 seconds unless setTimeout is called.
   */
  private long m_timeout = 30000L;

  public IMRemoteHttpCommand(String protocol, String host, int port, String page)
  {
    m_protocol = protocol;
    m_host = host;
    m_port = port;
    m_page = page;
  }

  /** Milliseconds to wait for the connection and for the reply. */
  public void setTimeout(long millis)
  {
    m_timeout = millis;
  }

  /**
   * POSTs the body (UTF-8; form-encoded unless the headers give a Content-Type) with the request headers; the reply's
   * body (also of an error reply), null if the server could not be reached.
   */
  public String call(String body, Properties reqHeaders, Properties out)
  {
    String url = m_protocol + "://" + m_host + (m_port > 0 ? ":" + m_port : "") + m_page;
    // Set first so that code 0 stays when the connection fails before a reply.
    out.setProperty("HTTP_RESPONSE_CODE", "0");
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      // Must fit in an int; for HttpURLConnection, 0 means wait without limit.
      con.setConnectTimeout((int) m_timeout);
      con.setReadTimeout((int) m_timeout);
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // Set before the caller's headers so that a Content-Type among them replaces it.
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      if (reqHeaders != null) {
        for (String name : reqHeaders.stringPropertyNames()) con.setRequestProperty(name, reqHeaders.getProperty(name));
      }
      byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
      // The length is of the UTF-8 bytes, not the characters: "é" counts 2.
      con.setFixedLengthStreamingMode(data.length);
      try (OutputStream os = con.getOutputStream()) {
        os.write(data);
      }
      int code = con.getResponseCode();
      out.setProperty("HTTP_RESPONSE_CODE", String.valueOf(code));
      out.setProperty("HTTP_RESPONSE_MESSAGE", con.getResponseMessage() == null ? "" : con.getResponseMessage());
      // A 4xx or 5xx reply's body comes from the error stream, which may be null; that gives "".
      InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
      if (in == null) return "";
      try (InputStream is = in) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        is.transferTo(reply);
        return reply.toString(StandardCharsets.UTF_8);
      }
    } catch (Exception ex) {
      // The message may be null, which gives "null". The code stays 0 if the failure came before a
      // reply.
      out.setProperty("HTTP_RESPONSE_MESSAGE", String.valueOf(ex.getMessage()));
      Helper.ERRORLOG("IMRemoteHttpCommand", url + ": " + ex);
      return null;
    }
  }
}
