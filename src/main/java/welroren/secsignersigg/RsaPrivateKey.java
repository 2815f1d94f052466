/*
 * Parses an RSA private key from a DER-encoded sequence and exposes its integers as BigInteger
 * values. The parsed sequence is kept as it is, and encoding and printing go through that
 * sequence, not through the extracted fields.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class RsaPrivateKey extends Asn1Object implements Encodable
{
  private Asn1Sequence keyElements;
  private BigInteger modulus,
                     privateExponent, publicExponent,
                     prime1, prime2, exponent1, exponent2, coefficient;

    /**
     @param inkey  The stream containing the DER encoded private key sequence
    */
    public RsaPrivateKey(InputStream inkey) throws ParseException, IOException
    {
      Asn1Object asnObj = AsnParser.parse(inkey);
      // Any top-level type other than a sequence is rejected before the fields are read.
      if (!(asnObj instanceof Asn1Sequence))
        throw new ParseException("Invalid privKey class: " + asnObj.getClass().getName(), 0);
      this.keyElements = (Asn1Sequence) asnObj;
      loadFields ();
    }

    /**
     * Reads positions 1 to 8 in a fixed order and skips element 0. A sequence with fewer than nine
     * elements, or a non-integer at any of these positions, fails inside get or the cast.
     */
    protected void loadFields()
                       throws ParseException
    {
      modulus        = (( Asn1Integer) keyElements.get(1)).getValue();  // is the second element
      publicExponent = (( Asn1Integer) keyElements.get(2)).getValue();
      privateExponent= (( Asn1Integer) keyElements.get(3)).getValue();
      prime1         = (( Asn1Integer) keyElements.get(4)).getValue();
      prime2         = (( Asn1Integer) keyElements.get(5)).getValue();
      exponent1      = (( Asn1Integer) keyElements.get(6)).getValue();
      exponent2      = (( Asn1Integer) keyElements.get(7)).getValue();
      coefficient    = (( Asn1Integer) keyElements.get(8)).getValue();
    }

   public BigInteger getModulus()
   {
     return this.modulus;
   }
   public BigInteger getPrivateExponent()
   {
     return this.privateExponent;
   }
   public BigInteger getPublicExponent()
   {
     return this.publicExponent;
   }
   public BigInteger getPrime1()
   {
     return this.prime1;
   }
   public BigInteger getPrime2()
   {
     return this.prime2;
   }

   /**
    * Returns the encoding of the sequence as it was parsed, so the output matches the input
    * structure, including element 0.
    */
   @Override
   public byte[] getEncoded() throws IOException
   {
     return keyElements.getEncoded();
   }

   @Override
   public void encode(OutputStream os) throws IOException
   {
    keyElements.encode(os);
   }

   @Override
   public long getEncodedLength() {return keyElements.getEncodedLength();}
   @Override
   public long getValueLength() {return keyElements.getValueLength();}

   @Override
   public String prettyPrint(String prefix, boolean indentFirstLine) throws ParseException
   {
    return keyElements.prettyPrint(prefix, indentFirstLine);
   }
}
