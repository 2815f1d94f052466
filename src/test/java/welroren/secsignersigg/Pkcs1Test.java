package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks Pkcs1Util, PssParameters and RsaPrivateKey against the JDK, using one 2048-bit RSA key
 * made before all tests, so every block is 256 bytes. The rsa helper applies the bare RSA
 * operation. With the private exponent, a block built by Pkcs1Util becomes a signature that a JDK
 * Signature checks; with the public exponent, a JDK signature becomes a block for Pkcs1Util to
 * decode. Malformed padding and PSS parameters must raise ParseException, and oversized input must
 * raise ConnectorConfigException.
 */
class Pkcs1Test {

  private static final byte[] MESSAGE = "to be signed".getBytes(StandardCharsets.UTF_8);
  /**
   * PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1.
   */
  private static final PSSParameterSpec PSS_SHA256 =
      new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
  private static final Oid SHA256 = new Oid(Oid.DIGEST_SHA256);

  private static RSAPrivateCrtKey privateKey;
  private static RSAPublicKey publicKey;
  private static byte[] hash;

  @BeforeAll
  static void createKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    privateKey = (RSAPrivateCrtKey) pair.getPrivate();
    publicKey = (RSAPublicKey) pair.getPublic();
    hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
  }

  /** Raw RSA, the result padded to the modulus length. */
  private static byte[] rsa(byte[] input, BigInteger exponent) {
    // toByteArray may add a leading zero sign byte (257 bytes) or return fewer than 256 bytes;
    // copying the last len bytes right-aligned handles both, so 255 bytes land at offsets 1 to 255
    // behind one zero.
    byte[] value = new BigInteger(1, input).modPow(exponent, publicKey.getModulus()).toByteArray();
    byte[] result = new byte[256];
    int len = Math.min(value.length, 256);
    System.arraycopy(value, value.length - len, result, 256 - len, len);
    return result;
  }

  private static byte[] jdkSignature(String algorithm, PSSParameterSpec spec) throws Exception {
    Signature signer = Signature.getInstance(algorithm);
    if (spec != null) signer.setParameter(spec);
    signer.initSign(privateKey);
    signer.update(MESSAGE);
    return signer.sign();
  }

  private static boolean jdkVerifies(String algorithm, PSSParameterSpec spec, byte[] signature) throws Exception {
    Signature verifier = Signature.getInstance(algorithm);
    if (spec != null) verifier.setParameter(spec);
    verifier.initVerify(publicKey);
    verifier.update(MESSAGE);
    return verifier.verify(signature);
  }

  @Test
  void pkcs1SignaturesAndDigestInfoMatchTheJdk() throws Exception {
    byte[] digestInfo = Pkcs1Util.encodeDigestInfo(hash, DigestFactory.getInstance(SHA256));
    // Type 1 layout: 00 01, then 0xff bytes, then 00, then the DigestInfo, filling all 256 bytes.
    byte[] block = Pkcs1Util.padPkcs1(digestInfo, 256, (byte) 0x01);
    assertTrue(jdkVerifies("SHA256withRSA", null, rsa(block, privateKey.getPrivateExponent())));

    byte[] padded = rsa(jdkSignature("SHA256withRSA", null), publicKey.getPublicExponent());
    assertArrayEquals(hash, Pkcs1Util.recoverDigest(padded, SHA256));

    // Type 2 is the encryption padding; only its type byte and the round trip back to the hash are
    // checked.
    byte[] encrypted = Pkcs1Util.padPkcs1(hash, 256, (byte) 0x02);
    assertEquals(0x02, encrypted[1]);
    assertArrayEquals(hash, Pkcs1Util.unpadPkcs1Encryption(encrypted));
  }

  @Test
  void pssSignaturesMatchTheJdk() throws Exception {
    byte[] salt = new byte[32];
    // The salt length must equal the 32 of PSS_SHA256, or the JDK verifier would reject the block.
    Pkcs1Util.random.nextBytes(salt);
    byte[] em = Pkcs1Util.encodePss(hash, DigestFactory.getInstance(SHA256), 256, salt);
    assertTrue(jdkVerifies("RSASSA-PSS", PSS_SHA256, rsa(em, privateKey.getPrivateExponent())));

    byte[] signature = jdkSignature("RSASSA-PSS", PSS_SHA256);
    // verifyPss returns nothing and signals a mismatch by throwing ParseException, which flipping
    // one bit of the signature must trigger.
    Pkcs1Util.verifyPss(SHA256, hash, rsa(signature, publicKey.getPublicExponent()), 32);
    signature[100] ^= 1;
    assertThrows(ParseException.class,
        () -> Pkcs1Util.verifyPss(SHA256, hash, rsa(signature, publicKey.getPublicExponent()), 32));
  }

  @Test
  void pssParametersParseAndEncodeBack() throws Exception {
    AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("RSASSA-PSS");
    jdkParams.init(PSS_SHA256);
    byte[] der = jdkParams.getEncoded();
    PssParameters params = new PssParameters((Asn1Sequence) AsnParser.parse(der), SHA256);
    assertEquals(SHA256, params.getHashAlgorithm());
    assertEquals(32, params.getSaltLength());
    // The JDK's DER must come back byte for byte, and getEncodedLength must agree with its length.
    assertArrayEquals(der, params.getEncoded());
    assertEquals(der.length, params.getEncodedLength());
  }

  @Test
  void rsaPrivateKeyReadsAndEncodesBack() throws Exception {
    Asn1Sequence pkcs8 = (Asn1Sequence) AsnParser.parse(privateKey.getEncoded());
    // A PKCS#8 PrivateKeyInfo is version, algorithm and an OCTET STRING holding the PKCS#1
    // RSAPrivateKey, hence element 2.
    byte[] pkcs1 = ((Asn1OctetString) pkcs8.get(2)).getOctets();
    RsaPrivateKey key = new RsaPrivateKey(new ByteArrayInputStream(pkcs1));
    assertEquals(privateKey.getModulus(), key.getModulus());
    assertEquals(privateKey.getPublicExponent(), key.getPublicExponent());
    assertEquals(privateKey.getPrivateExponent(), key.getPrivateExponent());
    assertEquals(privateKey.getPrimeP(), key.getPrime1());
    assertEquals(privateKey.getPrimeQ(), key.getPrime2());
    assertArrayEquals(pkcs1, key.getEncoded());
    // The leading INTEGER 0 is the version of a two-prime key.
    assertTrue(key.prettyPrint("", true).startsWith("SEQUENCE {\n    INTEGER 0\n    INTEGER "));
  }

  @Test
  void paddingErrorsAreRefused() throws Exception {
    byte[] digestInfo = Pkcs1Util.encodeDigestInfo(hash, DigestFactory.getInstance(SHA256));
    byte[] block = Pkcs1Util.padPkcs1(digestInfo, 256, (byte) 0x01);

    byte[] shortPadding = block.clone();
    // The block reads 00 01 and then 0xff from offset 2; a zero at offset 8 ends the padding after
    // six 0xff bytes, fewer than the eight PKCS#1 requires.
    shortPadding[8] = 0;
    assertThrows(ParseException.class, () -> Pkcs1Util.recoverDigest(shortPadding, SHA256));
    byte[] wrongType = block.clone();
    wrongType[1] = 2;
    assertThrows(ParseException.class, () -> Pkcs1Util.recoverDigest(wrongType, SHA256));
    // The padding runs to the end with no zero separator, so there is no DigestInfo to find.
    byte[] unterminated = new byte[64];
    Arrays.fill(unterminated, 2, 64, (byte) 0xff);
    unterminated[1] = 1;
    assertThrows(ParseException.class, () -> Pkcs1Util.recoverDigest(unterminated, null));
    // The DigestInfo names SHA-256, so asking for SHA-1 must fail.
    assertThrows(ParseException.class, () -> Pkcs1Util.recoverDigest(block, new Oid(Oid.DIGEST_SHA1)));
    // One extra byte after the DigestInfo must not be ignored.
    byte[] extra = Pkcs1Util.padPkcs1(Arrays.copyOf(digestInfo, digestInfo.length + 1), 256, (byte) 0x01);
    assertThrows(ParseException.class, () -> Pkcs1Util.recoverDigest(extra, SHA256));
    // 254 bytes in a 256-byte block leave two bytes, below the eleven that header, separator and
    // minimum padding need; at most 245 bytes fit.
    assertThrows(ConnectorConfigException.class, () -> Pkcs1Util.padPkcs1(new byte[254], 256, (byte) 0x01));
  }

  @Test
  void pssParameterErrorsAreRefused() throws Exception {
    Asn1Sequence mgf1Sha1 = new Asn1Sequence(true);
    mgf1Sha1.add(new Oid(Oid.DIGEST_SHA1));
    Asn1Sequence mismatch = new Asn1Sequence(true);
    mismatch.add(new Asn1TaggedObject(new AlgorithmIdentifier(SHA256, new Asn1Null()), 0, false));
    // The hash is SHA-256 but MGF1 uses SHA-1, a combination the parser must refuse.
    mismatch.add(new Asn1TaggedObject(new AlgorithmIdentifier(new Oid(Oid.MGF1), mgf1Sha1), 1, false));
    Asn1Sequence parsed = (Asn1Sequence) AsnParser.parse(mismatch.getEncoded());
    assertThrows(ParseException.class, () -> new PssParameters(parsed, null));

    Asn1Sequence trailer = new Asn1Sequence(true);
    // Trailer field [3] carries 2, while only 1 is defined.
    trailer.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(2)), 3, false));
    assertThrows(ParseException.class, () -> new PssParameters(trailer, null));
    // An empty sequence takes the defaults, whose salt length is 20.
    assertEquals(20, new PssParameters(new Asn1Sequence(true), null).getSaltLength());
  }
}
