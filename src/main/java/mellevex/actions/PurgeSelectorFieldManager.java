package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

/** The fields of the objects (OBJECTTBL) that the Purge action's object filters offer. */
public class PurgeSelectorFieldManager extends IMBaseFieldManager
{
  public PurgeSelectorFieldManager(DcDelete action)
  {
    // Only OBJECTTBL's fields are offered.
    super(new String[] { IMEnvBase.getEnv("OBJECTTBL") });
  }
}
