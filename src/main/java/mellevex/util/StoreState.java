package mellevex.util;

import mellevex.exception.IMException;

import java.util.Vector;

/**
 * The state of a study kept beside its objects: the keys of &lt;study folder&gt;/.info/storestate.rec
 * (an IMProperties file), among them SourceStudy (the study whose objects a shortcut study shows), OwnerDevice
 * (on a server that keeps only the database: the device that holds the study), ArchiveDevice, ProcessMode,
 * Retrieved, StudyOwner, DontEdit and DontDelete.
 */
public class StoreState
{
  /** modify replaces the whole state with the attributes it is given. */
  public static final int MODE_REPLACE = 0;
  /** modify changes the attributes it is given and keeps the others. */
  public static final int MODE_UPDATE = 1;

  /**
   * The spelling stored in the file comes from here. Arguments match these names in any case.
   */
  private static final String[] ATTRIBUTES = { "SourceStudy", "OwnerDevice", "ArchiveDevice", "ProcessMode", "Retrieved",
      "StudyOwner", "DontEdit", "DontDelete", "Folder", "Derived", "FromQR" };

  final String m_study;
  final IMProperties m_attributes = new IMProperties();
  /**
   * With the default MODE_REPLACE, modify drops every attribute it is not given.
   */
  int m_mode = MODE_REPLACE;

  public StoreState(String study)
  {
    m_study = study;
  }

  /** The study whose state this is. */
  public String getStudy()
  {
    return m_study;
  }

  /** Reads the state again; a study without one has no attributes. */
  public void load() throws IMException
  {
    // Cleared first, so attributes no longer in the file do not stay; a study with no folder ends
    // up empty.
    m_attributes.clear();
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    if (dir != null) m_attributes.recRead(dir + "/.info/storestate.rec");
  }

  public String getAttribute(String key)
  {
    return m_attributes.getProperty(key);
  }

  public String getAttribute(String key, String dflt)
  {
    return m_attributes.getProperty(key, dflt);
  }

  /** The study this one is a shortcut of; the study itself (with fallbackToSelf) or null when it is its own source. */
  public String getSourceStudy(boolean fallbackToSelf)
  {
    String source = getAttribute("SourceStudy");
    // An empty SourceStudy, or one naming the study itself, means the study is its own source.
    if (source == null || source.length() == 0 || source.equals(m_study)) return fallbackToSelf ? m_study : null;
    return source;
  }

  /** The device that archives the study ("@TOP": the top of the enterprise), null if none is set. */
  public String getArchiveDevice()
  {
    String device = getAttribute("ArchiveDevice");
    // Trimmed. A blank value counts as not set.
    return device == null || device.trim().length() == 0 ? null : device.trim();
  }

  /** How modify writes: MODE_REPLACE or MODE_UPDATE. */
  public void setMode(int mode)
  {
    m_mode = mode;
  }

  /**
   * Writes attributes to the study's state: pairs <code>--&lt;attribute&gt; &lt;value&gt;</code>, the attribute's
   * name in any case (<code>--processmode Process</code>). The study folder must exist; an unknown attribute or a
   * pair without its value changes nothing and gives an IMException.
   */
  public void modify(Vector<String> args) throws IMException
  {
    IMProperties changes = new IMProperties();
    for (int i = 0; i < args.size(); i += 2) {
      String option = args.get(i);
      // An option without "--", or a last option with no value, stops everything before anything
      // is written.
      if (!option.startsWith("--") || i + 1 >= args.size()) throw new IMException("bad store state arguments " + args);
      String name = null;
      for (String a : ATTRIBUTES) {
        // Names differ even ignoring case, so at most one matches.
        if (a.equalsIgnoreCase(option.substring(2))) name = a;
      }
      if (name == null) throw new IMException("unknown store state attribute " + option);
      // An attribute given twice keeps its last value.
      changes.setProperty(name, args.get(i + 1));
    }
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    // Arguments are checked before the folder, so bad arguments are reported even for a missing
    // study.
    if (dir == null) throw new IMException("no study folder of " + m_study);
    IMProperties state = new IMProperties();
    // MODE_UPDATE starts from the file as it is now, not from what load() read earlier.
    if (m_mode == MODE_UPDATE) state.recRead(dir + "/.info/storestate.rec");
    state.putAll(changes);
    state.recWrite(dir + "/.info/storestate.rec");
    // The attributes are now what was written, without another load().
    m_attributes.clear();
    m_attributes.putAll(state);
  }
}
