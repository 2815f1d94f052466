package welroren.secsignersigg;

/**
 ***************************************************************************************
 * An object of a PDF file. The keywords true and false are read as plain objects.
 ***************************************************************************************
 */
public class PdfObject
{
  /**
   * Checks whether this object is the given name.
   * @param name the name without its leading slash.
   * @return true, when this is a name object of that name.
   */
  public boolean nameEquals(String name)
  {
    // Every object but a name answers false here; PdfName overrides this.
    return false;
  }
}
