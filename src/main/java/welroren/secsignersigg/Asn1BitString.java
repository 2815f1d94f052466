package welroren.secsignersigg;

/**
 An ASN.1 BIT STRING; its first contents octet counts the unused bits of the last one.
*/
public class Asn1BitString extends Asn1Primitive
{
  Asn1BitString(byte[] contents)
  {
    // 0x03 is the BIT STRING tag. contents include the leading unused-bits octet.
    super(0x03, contents);
  }
}
