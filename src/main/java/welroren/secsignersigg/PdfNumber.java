package welroren.secsignersigg;

/**
 ***************************************************************************************
 * A PDF number object; integers are {@link PdfInteger}s.
 ***************************************************************************************
 */
public class PdfNumber extends PdfObject
{
  /**
   * Integers and reals share this field; PdfInteger only narrows the constructor.
   */
  private final double value;

  PdfNumber(double value)
  {
    this.value = value;
  }

  /**
   * Returns the value, with any fraction cut off.
   */
  public int intValue()
  {
    // The Java cast truncates toward zero, so -1.5 gives -1; out-of-range values clamp to
    // Integer.MIN_VALUE or MAX_VALUE.
    return (int)value;
  }

  /**
   * Returns the value.
   */
  public double doubleValue()
  {
    return value;
  }
}
