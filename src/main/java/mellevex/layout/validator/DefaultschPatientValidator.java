package mellevex.layout.validator;

/** The rules of a scheduler patient (layout schPatient): a patient has a name. */
public class DefaultschPatientValidator extends DBValidator
{
  protected void preValidate()
  {
    // An empty 0NAM gives an error once validate has run.
    setMandatoryError("0NAM");
  }

  /**
   * A patient has no rules beyond the mandatory name.
   */
  public void validate()
  {
  }
}
