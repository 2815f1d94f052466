package welroren.secsignersigg;

/**
 ***************************************************************************************
 * A PDF name object, such as /Identity-H.
 ***************************************************************************************
 */
public class PdfName extends PdfObject
{
  private final String name;

  /**
   * Creates a name.
   * @param name the name as written in PDF, with its leading slash.
   */
  public PdfName(String name)
  {
    // Drops the first character unconditionally, so the argument must start with the slash; an
    // empty string throws.
    this.name = name.substring(1);
  }

  /**
   * Returns the name without its leading slash.
   */
  public String getName()
  {
    return name;
  }

  @Override
  public boolean nameEquals(String name)
  {
    return this.name.equals(name);
  }

  @Override
  public String toString()
  {
    // Gives the name without its slash, matching getName.
    return name;
  }
}
