package welroren.secsignersigg;

import java.util.ArrayList;

/**
 ***************************************************************************************
 * A PDF array object.
 ***************************************************************************************
 */
public class PdfArray extends PdfObject
{
  private final ArrayList<PdfObject> entries = new ArrayList<PdfObject>();

  /**
   * Only the parser in this package adds entries. A null entry stands for the keyword null.
   */
  void add(PdfObject entry)
  {
    entries.add(entry);
  }

  /**
   * Returns the count of entries.
   */
  public int size()
  {
    return entries.size();
  }

  /**
   * Returns the entry at the given index.
   */
  public PdfObject get(int idx)
  {
    return entries.get(idx);
  }

  /**
   * Returns the entries, which are numbers, as floats.
   */
  public float[] toFloatArray()
  {
    float[] result = new float[entries.size()];
    for (int i=0; i<result.length; ++i) {
      // Every entry must be a PdfNumber, or the cast fails.
      result[i] = (float)((PdfNumber)entries.get(i)).doubleValue();
    }
    return result;
  }
}
