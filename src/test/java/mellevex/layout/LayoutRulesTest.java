/*
 * Parses small report layouts from XML strings and renders them for two Dcstudy rows whose MAINST
 * values differ (10 and 100), as the Access user lytrules. It counts radar links per mode and part
 * type, and checks how $$...$$ field tokens resolve, both raw and in rendered text.
 */
package mellevex.layout;

import static mellevex.TestSupport.sql;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.ReportDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the report view rests on: which parts are drawn in which mode, and the field tokens of texts. */
public class LayoutRulesTest
{
  @Before
  public void createRows() throws Exception
  {
    // Removing first clears rows left by an aborted run, so the inserts cannot collide.
    removeRows();
    sql("INSERT INTO Access (ID,RIGHTS) VALUES ('lytrules','6')");
    sql("INSERT INTO Dcstudy (STYIUID,PNAME,PID,MAINST) VALUES ('9.9.424.2','Lyt^<John>','LYT2',10),('9.9.424.3','Lyt^Ann','LYT3',100)");
  }

  @After
  public void removeRows() throws Exception
  {
    sql("DELETE FROM Access WHERE ID='lytrules'");
    sql("DELETE FROM Dcstudy WHERE STYIUID IN ('9.9.424.2','9.9.424.3')");
  }

  private static int radarLinks(LayoutRoot layout, OperatingMode mode, ReportDataSource ds)
  {
    // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of links even
    // when the HTML ends with one.
    return layout.getHtml("", mode, ds).split("javascript:openRadar", -1).length - 1;
  }

  @Test
  public void radarLinkVisibilityByModeAndPartType() throws Exception
  {
    String xml = "<layout type=\"report\">\n<radarelement id=\"n\"/>\n<radarelement id=\"e\" parttype=\"editonly\"/>\n"
        + "<radarelement id=\"v\" parttype=\"viewonly\"/>\n</layout>\n";
    LayoutRoot layout = LayoutRoot.parse("report", new BufferedReader(new StringReader(xml)));
    IMSession session = new IMSession("lytrules");
    ReportDataSource open = new ReportDataSource(session, "9.9.424.2");
    ReportDataSource approved = new ReportDataSource(session, "9.9.424.3");

    // Viewing the open study draws the plain and the view-only link. Editing it draws the plain
    // and the edit-only link. Editing the study with MAINST 100 draws all three. Print-friendly
    // mode draws none.
    assertEquals(2, radarLinks(layout, LayoutPart.VIEWING, open));
    assertEquals(2, radarLinks(layout, LayoutPart.EDITING, open));
    assertEquals(3, radarLinks(layout, LayoutPart.EDITING, approved));
    assertEquals(0, radarLinks(layout, LayoutPart.PRINTFRIENDLY, approved));
    // XML editing shows a [RadarElement placeholder for each of the three parts.
    assertEquals(3, layout.getHtml("", LayoutPart.XMLEDITING, open).split("\\[RadarElement", -1).length - 1);
    // A user with no Access row gets no radar links.
    assertEquals(0, radarLinks(layout, LayoutPart.VIEWING, new ReportDataSource(new IMSession("lytnobody"), "9.9.424.2")));
  }

  @Test
  public void fieldTokensAreReplacedByValues() throws Exception
  {
    String xml = "<layout type=\"report\">\n<text>\n<b>$$PANM$$</b> $$Dcstudy_STAT$$\n</text>\n</layout>\n";
    LayoutRoot layout = LayoutRoot.parse("report", new BufferedReader(new StringReader(xml)));
    ReportDataSource ds = new ReportDataSource(new IMSession("lytrules"), "9.9.424.2");

    // substituteFields returns the raw value, unencoded, for both long and short token forms. An
    // unknown table or field gives an empty string.
    assertEquals("Lyt^<John>|LYT2|lytrules|127.0.0.1|imagemedical||", ConditionalAreaGroup.substituteFields(layout,
        "$$Dcstudy_PANM$$|$$PAID$$|$$SystemUser_USID$$|$$SystemUser_SIPA$$|$$SystemMisc_RadarAccount$$|$$Nothing_XXXX$$|$$XXXX$$", ds));
    // in a text the values are shown as their types show them, HTML-encoded
    assertEquals("<b>Lyt, &lt;John&gt;</b> Read\n", layout.getHtml("", LayoutPart.VIEWING, ds));
  }
}
