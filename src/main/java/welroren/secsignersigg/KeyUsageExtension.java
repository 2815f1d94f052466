package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 The key usage extension: KeyUsage ::= BIT STRING { digitalSignature (0), nonRepudiation (1),
 keyEncipherment (2), dataEncipherment (3), keyAgreement (4), ... }
*/
public class KeyUsageExtension extends CertificateExtension
{
  private byte[] bits;

  public KeyUsageExtension(byte[] value) throws IOException, ParseException
  {
    super(value);
    bits = ((Asn1BitString)AsnParser.parse(this.value)).getOctets();
  }

  public boolean isDigitalSignature()
  {
    return isSet(0);
  }

  public boolean isNonRepudiation()
  {
    return isSet(1);
  }

  public boolean isDataEncipherment()
  {
    return isSet(3);
  }

  public boolean isKeyAgreement()
  {
    return isSet(4);
  }

  /**
   @param bit The number of the bit; the first octet of the BIT STRING counts the unused bits.
  */
  private final boolean isSet(int bit)
  {
    // Bit 0 is the high bit of octet 1. For bit 4 that is octet 1 with mask 0x08. Bits past the
    // end of the string count as clear.
    return bits.length > 1 + bit / 8 && (bits[1 + bit / 8] & (0x80 >> (bit % 8))) != 0;
  }
}
