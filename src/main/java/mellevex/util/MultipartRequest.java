package mellevex.util;

import java.util.ArrayList;
import java.util.List;

/** The body of a multipart/form-data POST, built from form fields. */
public class MultipartRequest
{
  /** The kind of a part that is a plain form field (the only kind). */
  public static final int FIELD = 0;

  private final List<String[]> m_params = new ArrayList<String[]>();
  /**
   * Unique by the time and Helper's counter, unless setBoundary replaces it.
   */
  private String m_boundary = "----IMBoundary" + System.currentTimeMillis() + "." + Helper.getCounter();

  public MultipartRequest() {}

  /** Adds a form field; kind must be FIELD. */
  public void addParam(String name, String value, int kind)
  {
    if (kind != FIELD) throw new IllegalArgumentException("part kind " + kind);
    // A null value is sent as an empty field.
    m_params.add(new String[] { name, value == null ? "" : value });
  }

  /** The text between the parts; it must not occur in any value. */
  public void setBoundary(String boundary)
  {
    m_boundary = boundary;
  }

  public String getContentType()
  {
    // The boundary is quoted only in this header; the delimiter lines carry it bare.
    return "multipart/form-data; boundary=\"" + m_boundary + "\"";
  }

  public String getMultipartBody()
  {
    StringBuilder sb = new StringBuilder();
    for (String[] p : m_params) {
      sb.append("--").append(m_boundary).append("\r\n");
      sb.append("Content-Disposition: form-data; name=\"").append(p[0]).append("\"\r\n");
      sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
      // Each part has a delimiter line, its headers, an empty line, then the value and CRLF.
      sb.append(p[1]).append("\r\n");
    }
    // The closing delimiter ends with "--". Without parameters, the body is this line alone.
    return sb.append("--").append(m_boundary).append("--\r\n").toString();
  }
}
