package mellevex.lists;

import mellevex.http.IMRequest;

/**
 * The kind of list a page shows; a list of rows a user selected: a saved list of its owner (a user or "#group"),
 * the owner's default list, or the unnamed list of the filters the page was given.
 */
public class ListDescriptor
{
  /** The name of a user's default list. */
  public static final String DEFAULT = "default";

  private final String m_owner;
  private final String m_name;

  /** The list of the owner; null for the unnamed list. */
  public ListDescriptor(String owner, String name)
  {
    m_owner = owner;
    m_name = name;
  }

  public String getListOwner()
  {
    return m_owner;
  }

  public String getListName()
  {
    return m_name;
  }

  public boolean isStateSaved()
  {
    // A named list other than the default one; the unnamed list (null name) is neither saved nor
    // default.
    return m_name != null && !DEFAULT.equals(m_name);
  }

  public boolean isStateDefault()
  {
    return DEFAULT.equals(m_name);
  }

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
        // Any number is returned as it stands, not only WORKLIST or TABLE.
        return Integer.parseInt(type);
      } catch (NumberFormatException ex) {
        // not a list type: fall back to the page
      }
    }
    // No page id, or an empty one, counts as the worklist page.
    return pageid == null || pageid.length() == 0 || "/cases/index.jsp".equals(pageid) ? WORKLIST : TABLE;
  }
}
