package welroren.secsignersigg;

/**
 ***************************************************************************************
 * A PDF string object; each byte of the string is one char.
 ***************************************************************************************
 */
public class PdfString extends PdfObject
{
  private final String value;

  PdfString(String value)
  {
    // Stored as given, one byte per char; no text decoding happens here.
    this.value = value;
  }

  /**
   * Returns the string.
   */
  public String getString()
  {
    return value;
  }
}
