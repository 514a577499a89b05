package mellevex.lists;

import mellevex.http.IMRequest;

/** The kind of list a page shows. */
public class ListDescriptor
{
  /** The worklist: the studies a user may see. */
  public static final int WORKLIST = 0;
  /** A plain table. */
  public static final int TABLE = 1;

  /** The list type the request names (cListType), else the worklist for the worklist page (or no page), else a table. */
  public static int getListTypeFrom(IMRequest request, String pageid)
  {
    String type = request == null ? null : request.getVal("cListType");
    if (type != null) {
      try {
        return Integer.parseInt(type);
      } catch (NumberFormatException ex) {
        // not a list type: fall back to the page
      }
    }
    return pageid == null || pageid.length() == 0 || "/cases/index.jsp".equals(pageid) ? WORKLIST : TABLE;
  }
}
