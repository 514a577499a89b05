/*
 * Adapts a plain Writer to JspWriter with no buffer of its own: each print and println turns its
 * value into text with String.valueOf and hands it to the wrapped writer at once, so flush and
 * close only pass through.
 */
package mellevex.imsession;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/** The page writer of a session over a plain Writer (the servlet's response, or the log of a system session). */
public class IMJspWriter extends JspWriter
{
  private final Writer m_out;

  public IMJspWriter(Writer out)
  {
    // Buffer size 0 with autoFlush true declares the writer unbuffered, which matches getRemaining
    // always returning 0.
    super(0, true);
    m_out = out;
  }

  public void write(char[] cbuf, int off, int len) throws IOException { m_out.write(cbuf, off, len); }

  /**
   * A bare '\n' rather than the platform separator, which is the character the background
   * session's log writer splits lines on.
   */
  public void newLine() throws IOException { m_out.write('\n'); }

  public void print(boolean b) throws IOException { write(String.valueOf(b)); }

  public void print(char c) throws IOException { write(String.valueOf(c)); }

  public void print(int i) throws IOException { write(String.valueOf(i)); }

  public void print(long l) throws IOException { write(String.valueOf(l)); }

  public void print(float f) throws IOException { write(String.valueOf(f)); }

  public void print(double d) throws IOException { write(String.valueOf(d)); }

  public void print(char[] s) throws IOException { write(s); }

  /**
   * String.valueOf turns a null string into "null" rather than letting write fail on it.
   */
  public void print(String s) throws IOException { write(String.valueOf(s)); }

  public void print(Object obj) throws IOException { write(String.valueOf(obj)); }

  public void println() throws IOException { newLine(); }

  public void println(boolean x) throws IOException { print(x); newLine(); }

  public void println(char x) throws IOException { print(x); newLine(); }

  public void println(int x) throws IOException { print(x); newLine(); }

  public void println(long x) throws IOException { print(x); newLine(); }

  public void println(float x) throws IOException { print(x); newLine(); }

  public void println(double x) throws IOException { print(x); newLine(); }

  public void println(char[] x) throws IOException { print(x); newLine(); }

  public void println(String x) throws IOException { print(x); newLine(); }

  public void println(Object x) throws IOException { print(x); newLine(); }

  /**
   * Text already handed to the wrapped writer cannot be withdrawn, so clear refuses, while
   * clearBuffer has nothing to drop.
   */
  public void clear() throws IOException { throw new IOException("the page writer is not buffered"); }

  public void clearBuffer() throws IOException { }

  public void flush() throws IOException { m_out.flush(); }

  /**
   * For a background session this also writes out its last unfinished log line.
   */
  public void close() throws IOException { m_out.close(); }

  public int getRemaining() { return 0; }
}
