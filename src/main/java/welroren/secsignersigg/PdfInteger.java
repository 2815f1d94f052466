/*
 * Tags a number parsed as a PDF integer; PdfNumber stores it as a double, and intValue returns it
 * exactly.
 */
package welroren.secsignersigg;

/**
 ***************************************************************************************
 * A PDF integer object.
 ***************************************************************************************
 */
public class PdfInteger extends PdfNumber
{
  PdfInteger(int value)
  {
    super(value);
  }
}
