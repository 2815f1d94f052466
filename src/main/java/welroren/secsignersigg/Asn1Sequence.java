/*
 * Keeps child values in a list and encodes them as a SEQUENCE (0x30) or SET (0x31); the length
 * octets come from summing each child's encoded length before any child writes itself, so nothing
 * is buffered.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;

/**
 An ASN.1 SEQUENCE or SET of values, kept in the order they were added or read.
*/
public class Asn1Sequence extends Asn1Object
{
  private boolean isSequence;
  private ArrayList<Asn1Object> elements = new ArrayList<Asn1Object>();

  /**
   @param isSequence true for a SEQUENCE, false for a SET.
  */
  public Asn1Sequence(boolean isSequence)
  {
    this.isSequence = isSequence;
  }

  public void add(Asn1Object element)
  {
    elements.add(element);
  }

  public Asn1Object get(int index)
  {
    return elements.get(index);
  }

  public int size()
  {
    return elements.size();
  }

  @Override
  public void encode(OutputStream os) throws IOException
  {
    // The header length must equal the total size of the children's encodings, computed here by
    // getValueLength.
    writeHeader(os, isSequence ? 0x30 : 0x31, getValueLength());
    for (Asn1Object element : elements)
      element.encode(os);
  }

  @Override
  public byte[] getEncoded()
  {
    try
    {
      return super.getEncoded();
    }
    catch(IOException e)
    {
      // Writes go to a ByteArrayOutputStream, so the checked exception is turned into an unchecked
      // one.
      throw new IllegalStateException("Cannot write to memory: " + e);
    }
  }

  /**
   @return The DER encoding, the same as getEncoded().
  */
  public byte[] getDerEncoding()
  {
    return getEncoded();
  }

  @Override
  public long getValueLength()
  {
    long len = 0;
    for (Asn1Object element : elements)
      len += element.getEncodedLength();
    return len;
  }

  @Override
  public String prettyPrint(String prefix, boolean indentFirstLine)
                throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    if (indentFirstLine) sb.append(prefix);
    sb.append(isSequence ? "SEQUENCE {\n" : "SET {\n");
    for (Asn1Object element : elements)
      sb.append(element.prettyPrint(prefix + "    ", true)).append('\n');
    sb.append(prefix).append('}');
    return sb.toString();
  }
}
