package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties kept in a .rec file: key=value lines, with the escaping of java.util.Properties, so values
 * with newlines come back as they were written.
 */
public class IMProperties extends Properties
{
  public IMProperties() {}

  /** Adds the keys of the file; a missing file adds nothing. */
  public void recRead(String path)
  {
    File f = new File(path);
    // A missing path or a directory adds nothing and logs nothing.
    if (!f.isFile()) return;
    try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
      // load adds to the keys already present and overwrites equal keys, so reading several files
      // in turn lets the last one win.
      load(r);
    } catch (Exception ex) {
      Helper.ERRORLOG("IMProperties.recRead", path + ": " + ex);
    }
  }

  /** Writes all keys to the file, creating its folder. */
  public void recWrite(String path)
  {
    File f = new File(path);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
      // store writes a date comment line first, so each write changes the file even when the keys
      // are the same. Failures are only logged.
      store(w, null);
    } catch (Exception ex) {
      Helper.ERRORLOG("IMProperties.recWrite", path + ": " + ex);
    }
  }

  /** One value of a .rec file, null if the file or the key is missing. */
  public static String readValueFromFile(String path, String key)
  {
    IMProperties p = new IMProperties();
    p.recRead(path);
    return p.getProperty(key);
  }
}
