package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Where the attachments of a study (its scanned documents) may be shown. The document types table (DOCTYPETBL)
 * gives each type an access column for each place (DTACCESS1 ...): "Yes" shows documents of that type there.
 * An object without a type counts as the type "0" (Undefined).
 */
public class AttachmentManager
{
  /** The places a document can be shown, each with its access column. */
  public enum LOCATION
  {
    WEBVIEWER("DTACCESS1");

    final String m_column;

    LOCATION(String column)
    {
      m_column = column;
    }
  }

  public enum ACCESS { NO, YES }

  /** The access of the document type at the place, for every user; NO if the type is unknown. */
  public static ACCESS getAccess(String docType, String user, LOCATION location)
  {
    // A null or blank type is looked up as "0", the Undefined type; other types are trimmed, so
    // padding in the value still finds the row.
    String type = docType == null || docType.trim().length() == 0 ? "0" : docType.trim();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT " + location.m_column + " FROM "
        + IMEnvBase.getEnv("DOCTYPETBL") + " WHERE DOCTYPE=?")) {
      ps.setString(1, type);
      ResultSet rs = ps.executeQuery();
      // Only a row whose column reads "yes", in any case, gives YES; no row, a null or any other
      // value gives NO.
      return rs.next() && "yes".equalsIgnoreCase(rs.getString(1)) ? ACCESS.YES : ACCESS.NO;
    } catch (Exception ex) {
      Helper.ERRORLOG("AttachmentManager", "access of " + type + " for " + user + ": " + ex);
      // Any failure, a missing table or column included, hides the document rather than showing
      // it.
      return ACCESS.NO;
    }
  }
}
