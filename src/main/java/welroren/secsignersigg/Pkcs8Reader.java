package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 Reads PKCS#8 private keys.
*/
public class Pkcs8Reader
{
  /**
   @param keyBag EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
   encryptedData OCTET STRING }
   @param password The password as BMPString contents followed by two zero bytes.
   @return The DER encoded PrivateKeyInfo.
  */
  public static byte[] decryptKeyBag(Asn1Sequence keyBag, byte[] password)
                       throws IOException, ConnectorConfigException
  {
    // Element 0 of EncryptedPrivateKeyInfo is the encryption AlgorithmIdentifier. Any other
    // structure fails here with a ClassCastException.
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier((Asn1Sequence)keyBag.get(0));
    // Element 1 is the encryptedData OCTET STRING. The password bytes go to the decryption as
    // given, with the two trailing zero bytes included.
    return EncryptedContent.decrypt(algorithm, ((Asn1OctetString)keyBag.get(1)).getOctets(), password);
  }

  /**
   @param privateKeyInfo PrivateKeyInfo ::= SEQUENCE { version INTEGER,
   privateKeyAlgorithm AlgorithmIdentifier, privateKey OCTET STRING, ... }
   @throws UnsupportedKeyException If the key is no RSA key.
  */
  public static PrivateKey toPrivateKey(byte[] privateKeyInfo)
                           throws IOException, ParseException, UnsupportedKeyException
  {
    Asn1Sequence info = (Asn1Sequence)AsnParser.parse(privateKeyInfo);
    // Element 0 is the version and is not checked. Element 1 is privateKeyAlgorithm, and only its
    // OID is used.
    Oid algorithm = new AlgorithmIdentifier((Asn1Sequence)info.get(1)).getAlgorithm();
    if (!algorithm.matches(Oid.RSA_ENCRYPTION))
      throw new UnsupportedKeyException("Unsupported private key algorithm " + algorithm);
    // For rsaEncryption, this OCTET STRING holds the DER RSAPrivateKey sequence that RsaPrivateKey
    // parses.
    byte[] key = ((Asn1OctetString)info.get(2)).getOctets();
    return new PrivateKey(new RsaPrivateKey(new ByteArrayInputStream(key)));
  }
}
