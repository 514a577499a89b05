package mellevex.layout.validator;

/** The validator of the tests' layout type "lytest": the order's patient is mandatory, a block gets a warning. */
public class DefaultlytestValidator extends DBValidator
{
  protected void preValidate()
  {
    setMandatoryError("0ZPI");
  }

  public void validate()
  {
    if ("yes".equals(getValue("0ZBL"))) m_warnings.add("lyt block");
  }
}
