package mellevex.actions;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The merge and prepare-for-process of the study lists that the list actions keep, on StudyList's own corpus. */
public class StudyListTest
{
  @Test
  public void mergeAndPrepareForProcess() throws Exception
  {
    // StudyList keeps its own cases and reports them as one boolean, so a failure shows no detail
    // here.
    assertTrue(StudyList.unitTest());
  }
}
