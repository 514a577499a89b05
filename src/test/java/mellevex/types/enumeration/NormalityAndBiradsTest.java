package mellevex.types.enumeration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules by which a study's BI-RADS comes from its interpretations' (registration folds them so: see
 * RegisterDicomFileTest.theStatusOfAStudyComesFromItsReports, also for the normality).
 */
public class NormalityAndBiradsTest
{
  static String cumulate(String... values)
  {
    // cummulate is the method's name as it stands.
    return IMTypeBRDS.cummulate(new Vector<String>(Arrays.asList(values)));
  }

  @Test
  public void biradsOfEachBreastFromTheLastInterpretationOverallTheWorse()
  {
    // No interpretations, or only "-", "" and null, give the empty result "-_\\".
    assertEquals("-_\\", cumulate());
    assertEquals("-_\\", cumulate("-", "", null));
    // A single value stands for both sides, and the overall value is the worse of the two.
    assertEquals("2_2\\2", cumulate("2"));
    // an addendum (later) replaces the category of the breast it gives; "-" keeps the earlier one
    assertEquals("4A_3\\4A", cumulate("2\\4a", "-", "3\\"));
    // The later interpretation replaces the earlier one, even a worse one.
    assertEquals("1_1\\1", cumulate("0", "1"));
    // incomplete (0) is worse than probably benign (3), better than suspicious (4)
    assertEquals("0_3\\0", cumulate("3\\0"));
    // The overall category is the worse side: 4 over 0.
    assertEquals("4_4\\0", cumulate("4\\0"));
  }
}
