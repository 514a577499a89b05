package mellevex.expression;

import java.math.BigInteger;
import java.util.GregorianCalendar;

/** Time arithmetic of expressions: a calendar's time as whole seconds since the epoch. */
public class IMExpressionContext
{
  public static BigInteger getSecondsFromCalendar(GregorianCalendar c)
  {
    // floorDiv rounds down, so times before the epoch keep whole seconds: -1500 ms gives -2 s.
    return BigInteger.valueOf(Math.floorDiv(c.getTimeInMillis(), 1000L));
  }
}
