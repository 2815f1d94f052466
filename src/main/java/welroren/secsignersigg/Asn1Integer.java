/*
 * Stores a BigInteger as INTEGER contents from toByteArray, minimal two's-complement bytes, which
 * getValue reads back as signed.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 An ASN.1 INTEGER.
*/
public class Asn1Integer extends Asn1Primitive
{
  public Asn1Integer(BigInteger value)
  {
    super(0x02, value.toByteArray());
  }

  Asn1Integer(byte[] contents)
  {
    super(0x02, contents);
  }

  public BigInteger getValue()
  {
    return new BigInteger(contents);
  }

  @Override
  public String toString()
  {
    return getValue().toString();
  }
}
