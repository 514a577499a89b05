package mellevex.types.enumeration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules by which a study's normality and BI-RADS come from its interpretations'. */
public class NormalityAndBiradsTest
{
  /** As RegisterDicomFile folds the interpretations' normality into the study's. */
  static int study(String... interpretations)
  {
    String min = "UNKNOWN";
    if (interpretations.length > 0) min = interpretations[0];
    for (int i = 1; i < interpretations.length; i++) min = IMTypeni.getMinNormalityStatus(min, interpretations[i]);
    return IMTypeni.getNumeric(min);
  }

  @Test
  public void theMostSevereKnownNormality()
  {
    assertEquals(0, study());
    assertEquals(0, study("", null, "unknown"));
    assertEquals(3, study("", "normal"));
    assertEquals(2, study("NORMAL", "", "Abnormal"));
    // numbers count as the states they stand for
    assertEquals(1, study("2", "1", "3"));
    assertEquals(0, IMTypeni.getNumeric("borderline"));
    assertEquals("Abnormal", new IMTypeni().displayText("2"));
  }

  static String cumulate(String... values)
  {
    return IMTypeBRDS.cummulate(new Vector<String>(Arrays.asList(values)));
  }

  @Test
  public void biradsOfEachBreastFromTheLastInterpretationOverallTheWorse()
  {
    assertEquals("-_\\", cumulate());
    assertEquals("-_\\", cumulate("-", "", null));
    assertEquals("2_2\\2", cumulate("2"));
    // an addendum (later) replaces the category of the breast it gives; "-" keeps the earlier one
    assertEquals("4A_3\\4A", cumulate("2\\4a", "-", "3\\"));
    assertEquals("1_1\\1", cumulate("0", "1"));
    // incomplete (0) is worse than probably benign (3), better than suspicious (4)
    assertEquals("0_3\\0", cumulate("3\\0"));
    assertEquals("4_4\\0", cumulate("4\\0"));
  }
}
