/*
 * NULL has tag 05 and no contents octets, so encodes 05 00.
 */
package welroren.secsignersigg;

/**
 The ASN.1 NULL value.
*/
public class Asn1Null extends Asn1Primitive
{
  public Asn1Null()
  {
    super(0x05, new byte[0]);
  }

  @Override
  public String toString()
  {
    return "";
  }
}
