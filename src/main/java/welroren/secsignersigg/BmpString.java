package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 An ASN.1 BMPString: the text in UTF-16BE.
*/
public class BmpString extends Asn1Primitive
{
  public BmpString(String text)
  {
    // Two octets are written per UTF-16 unit. For example, "AB" becomes 00 41 00 42.
    super(0x1e, text.getBytes(StandardCharsets.UTF_16BE));
  }
}
