package welroren.secsignersigg;

/**
 ***************************************************************************************
 * A PDF reference to an indirect object, such as "12 0 R".
 ***************************************************************************************
 */
public class PdfReference extends PdfObject
{
  /**
   * Only the object number is kept; the generation number of "12 0 R" is not stored.
   */
  private final int objectNumber;

  PdfReference(int objectNumber)
  {
    this.objectNumber = objectNumber;
  }

  /**
   * Returns the number of the referenced object.
   */
  public int getObjectNumber()
  {
    return objectNumber;
  }
}
