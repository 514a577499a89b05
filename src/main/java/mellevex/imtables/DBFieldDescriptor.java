package mellevex.imtables;

import java.util.Set;

/**
 * A field stored in the database, from the metadata tables. A field over several columns has their names, types
 * and lengths joined with ",", and their VRs, DICOM tags and custom fields joined with "_".
 */
public class DBFieldDescriptor extends FieldDescriptor
{
  private final String m_dicomtag;
  private final String m_customfield;
  private final String m_modflag;
  /**
   * Lengths per column, joined with "," like the DB names: columns "A,B" could have lengths
   * "64,10".
   */
  private final String m_lens;
  private final int m_maxLen;

  /**
   * All values are kept as given; a field over several columns passes the joined strings of the
   * class comment.
   */
  public DBFieldDescriptor(String colid, String dbname, String dbtype, String uiname, String vr, String dicomtag,
      String customfield, String defsort, String modflag, Set<String> tables, String lens, int maxLen)
  {
    m_colid = colid;
    m_dbname = dbname;
    m_dbtype = dbtype;
    m_uiname = uiname;
    m_vr = vr;
    m_dicomtag = dicomtag;
    m_customfield = customfield;
    m_defsort = defsort;
    m_modflag = modflag;
    m_tableNames = tables;
    m_lens = lens;
    m_maxLen = maxLen;
  }

  public String getModFlag() { return m_modflag; }

  public String getDicomTag() { return m_dicomtag; }

  public String getCustomField() { return m_customfield; }

  public String getLength() { return m_lens; }

  public int getMaxLen() { return m_maxLen; }
}
