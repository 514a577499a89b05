package mellevex.types.number;

/**
 * The number of a study's attachments (its scanned documents: secondary captures of conversion type SD, one a
 * frame, and encapsulated PDFs), with the SQL conditions on the object table's columns that tell an attachment.
 */
public class IMTypeATNM extends IMTypeNumber
{
  /** A scanned document as a secondary capture image. */
  public static String isSCAttachmentClause()
  {
    // IFNULL turns a NULL column into '', so each test is false rather than NULL, and a caller's
    // NOT around the clause still selects the rows it is meant to.
    return "(IFNULL(SOPCLUID,'') LIKE '1.2.840.10008.5.1.4.1.1.7%' AND IFNULL(CONVTYPE,'')='SD')";
  }

  /** An encapsulated PDF. */
  public static String isPDFAttachmentClause()
  {
    return "(IFNULL(SOPCLUID,'')='1.2.840.10008.5.1.4.1.1.104.1')";
  }

  public static String isAttachmentClause()
  {
    // The outer parentheses keep the OR together when a caller joins this clause to other
    // conditions with AND.
    return "(" + isSCAttachmentClause() + " OR " + isPDFAttachmentClause() + ")";
  }
}
