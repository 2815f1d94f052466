/*
 * Holds a PKCS#7 EncryptedData from a PKCS#12 file and decrypts it: the element list is copied in,
 * decrypt(byte[]) picks the algorithm and ciphertext out of encryptedContentInfo, and the static
 * decrypt derives key and IV from the password and runs a JDK CBC cipher.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 PKCS#7 EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo SEQUENCE {
 contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm AlgorithmIdentifier,
 encryptedContent [0] IMPLICIT OCTET STRING } }, encrypted with a PKCS#12 password-based scheme.
*/
public class EncryptedContent extends Asn1Sequence
{
  public EncryptedContent(Asn1Sequence encryptedData)
  {
    super(true);
    for (int i = 0; i < encryptedData.size(); i++)
      add(encryptedData.get(i));
  }

  /**
   @param password The password as BMPString contents followed by two zero bytes.
   @return The decrypted content.
  */
  public byte[] decrypt(byte[] password) throws IOException, ConnectorConfigException
  {
    Asn1Sequence info = (Asn1Sequence)get(1);
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier((Asn1Sequence)info.get(1));
    // AsnParser reads the primitive [0] IMPLICIT field as a tagged OCTET STRING, so the ciphertext
    // is one unwrap away.
    byte[] data = ((Asn1OctetString)((Asn1TaggedObject)info.get(2)).getObject()).getOctets();
    return decrypt(algorithm, data, password);
  }

  /**
   Decrypts with pbeWithSHAAnd3-KeyTripleDES-CBC, pbeWithSHAAnd128BitRC2-CBC or
   pbeWithSHAAnd40BitRC2-CBC, whose parameters are SEQUENCE { salt OCTET STRING, iterations INTEGER }.
  */
  static byte[] decrypt(AlgorithmIdentifier algorithm, byte[] data, byte[] password)
         throws IOException, ConnectorConfigException
  {
    Oid oid = algorithm.getAlgorithm();
    // RC2 is the default; only the 3DES OID switches the cipher, and keyLength is set on every
    // branch that does not throw.
    String cipherName = "RC2";
    int keyLength;
    if (oid.matches(Oid.PBE_SHA1_3DES))
    {
      cipherName = "DESede";
      keyLength = 24;
    }
    else if (oid.matches(Oid.PBE_SHA1_RC2_128))
      keyLength = 16;
    else if (oid.matches(Oid.PBE_SHA1_RC2_40))
      keyLength = 5;
    else
      throw new ConnectorConfigException("Unsupported PKCS#12 encryption algorithm " + oid);

    Asn1Sequence params = (Asn1Sequence)algorithm.getParameters();
    byte[] salt = ((Asn1OctetString)params.get(0)).getOctets();
    int iterations = ((Asn1Integer)params.get(1)).getValue().intValue();
    // Key and IV come from the same salt and iteration count; the ID byte 1 asks for key material
    // and 2 for the IV, as in PKCS#12 key derivation.
    byte[] key = Pkcs12Store.deriveKey(salt, (byte)1, password, iterations, true, keyLength);
    byte[] iv = Pkcs12Store.deriveKey(salt, (byte)2, password, iterations, true, 8);
    try
    {
      Cipher cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding");
      // DESede takes only the IV; RC2 also needs its effective key bits, e.g. 5 key octets give 40
      // bits and 16 give 128.
      AlgorithmParameterSpec spec = (keyLength == 24) ? new IvParameterSpec(iv)
                                                      : new RC2ParameterSpec(8 * keyLength, iv);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, cipherName), spec);
      return cipher.doFinal(data);
    }
    catch(GeneralSecurityException e)
    {
      throw new ConnectorConfigException("Cannot decrypt PKCS#12 data with " + oid
        + " (wrong password?): " + e.getMessage());
    }
  }
}
