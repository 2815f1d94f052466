package welroren.secsignersigg;

/**
 An ASN.1 OCTET STRING.
*/
public class Asn1OctetString extends Asn1Primitive
{
  public Asn1OctetString(byte[] octets)
  {
    // 0x04 is the universal OCTET STRING identifier. The array is stored as given, not copied.
    super(0x04, octets);
  }
}
