/*
 * Tests Pkcs12Store, ArchiveTimeStampV3Attribute and PKCS#12 key derivation on PKCS#12 files and a
 * time-stamp token kept as test resources. It checks which chain and key the store exposes for
 * each slot, and that a time-stamp attribute re-encodes its token byte for byte and pretty-prints
 * it. It checks that a wrong password, a wrong PFX version or a second attribute value is refused.
 * It also checks that deriveKey and EncryptedContent agree with the JDK's PBEWithSHA1AndDESede.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.HexUtil;

/** Test data and how it was made: src/test/resources/welroren/secsignersigg/README.md */
class Pkcs12StoreTest {

  /**
   * Reads a resource that sits next to this class; ConnectorServiceClientTest also uses it to load
   * the TLS client key.
   */
  static byte[] resource(String name) throws Exception {
    try (InputStream in = Pkcs12StoreTest.class.getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  private static String subject(CertificateInfo certificate) {
    return certificate.getSubject().getName();
  }

  @Test
  void readsChainsAndKeysByKeyUsage() throws Exception {
    Pkcs12Store store = new Pkcs12Store(new ByteArrayInputStream(resource("signer.p12")), "secret");
    assertEquals("CN=Test digsig", subject(store.getChainPrimary()[0]));
    assertEquals("CN=Test nonrep", subject(store.getChainSecondary()[0]));
    assertEquals("CN=Test nonrep", subject(store.getChainTertiary()[0]));
    assertEquals("CN=Test CA", subject(store.getChainPrimary()[1]));
    assertEquals(2, store.getChainSecondary().length);
    // signer.p12 exposes a primary chain but no primary key; only the secondary key matches its
    // own certificate.
    assertNull(store.getPrimaryKey());
    assertTrue(store.getSecondaryKey().belongsTo(store.getChainSecondary()[0]));
    assertFalse(store.getSecondaryKey().belongsTo(store.getChainPrimary()[0]));

    store = new Pkcs12Store(new ByteArrayInputStream(resource("auth.p12")), "secret");
    assertEquals("CN=Test digsig", subject(store.getChainTertiary()[0]));
    assertTrue(store.getPrimaryKey().belongsTo(store.getChainPrimary()[0]));
  }

  @Test
  void parsesAndPrettyPrintsAnArchiveTimeStamp() throws Exception {
    byte[] token = resource("token.der");
    Asn1Sequence values = new Asn1Sequence(false);
    values.add(AsnParser.parse(token));
    ArchiveTimeStampV3Attribute attribute = new ArchiveTimeStampV3Attribute(values, 2);
    assertArrayEquals(token, values.get(0).getEncoded());
    String text = attribute.prettyPrint("", true);
    assertTrue(text.startsWith("{\n    OBJECT IDENTIFIER 0.4.0.1733.2.4\n    ArchiveTimeStamp {\n        TSTInfo SEQUENCE {"), text);
    assertTrue(text.contains("OBJECT IDENTIFIER 1.2.3.4.1"), text);
    assertTrue(text.contains("GeneralizedTime 20"), text);
  }

  @Test
  void refusesWrongInput() throws Exception {
    byte[] pfx = resource("signer.p12");
    assertThrows(ConnectorConfigException.class,
        () -> new Pkcs12Store(new ByteArrayInputStream(pfx), "wrong"));
    byte[] version2 = pfx.clone();
    // The PFX starts with a SEQUENCE with a two-byte length (30 82 hi lo) and then the version
    // INTEGER (02 01 03), so byte 6 is the version value 3.
    assertEquals(3, version2[6]);
    version2[6] = 2;
    assertThrows(ConnectorConfigException.class,
        () -> new Pkcs12Store(new ByteArrayInputStream(version2), "secret"));

    Asn1Sequence two = new Asn1Sequence(false);
    two.add(AsnParser.parse(resource("token.der")));
    two.add(two.get(0));
    // The same attribute with one value is accepted in the test above; with two values it must be
    // refused.
    assertThrows(ParseException.class, () -> new ArchiveTimeStampV3Attribute(two, 0));
  }

  @Test
  void derivesKeysAsTheJdkDoes() throws Exception {
    // The password is a BMPString: UTF-16BE with a two-byte terminating zero, the form PKCS#12 key
    // derivation takes.
    byte[] smeg = "smeg\0".getBytes(StandardCharsets.UTF_16BE);
    // 0x0A has its top bit clear, so toByteArray adds no sign byte and the salt stays 8 bytes
    // long.
    byte[] salt = new BigInteger("0A58CF64530D823F", 16).toByteArray();
    assertEquals("8AAAE6297B6CB04642AB5B077851284EB7128F1A2A7FBCA3",
        HexUtil.toHex(Pkcs12Store.deriveKey(salt, (byte) 1, smeg, 1, true, 24)));

    Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
    cipher.init(Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec("pw".toCharArray())),
        new PBEParameterSpec(salt, 2048));
    byte[] data = "some secret content".getBytes(StandardCharsets.UTF_8);
    Asn1Sequence pbeParams = new Asn1Sequence(true);
    pbeParams.add(new Asn1OctetString(salt));
    pbeParams.add(new Asn1Integer(BigInteger.valueOf(2048)));
    Asn1Sequence info = new Asn1Sequence(true);
    info.add(new Oid(Oid.PKCS7_DATA));
    info.add(new AlgorithmIdentifier(new Oid(Oid.PBE_SHA1_3DES), pbeParams));
    // PKCS#7 tags encryptedContent [0] IMPLICIT and the ContentInfo content [0] EXPLICIT, hence
    // the differing last arguments here and at the outer wrapper.
    info.add(new Asn1TaggedObject(new Asn1OctetString(cipher.doFinal(data)), 0, true));
    Asn1Sequence encryptedData = new Asn1Sequence(true);
    encryptedData.add(new Asn1Integer(BigInteger.ZERO));
    encryptedData.add(info);
    Asn1Sequence contentInfo = new Asn1Sequence(true);
    contentInfo.add(new Oid(Oid.PKCS7_ENCRYPTED_DATA));
    contentInfo.add(new Asn1TaggedObject(encryptedData, 0, false));
    EncryptedContent content = (EncryptedContent)
        new Pkcs12Content((Asn1Sequence) AsnParser.parse(contentInfo.getEncoded())).getContentObject();
    // Decrypting with the same password in BMPString form must return the plaintext that the JDK
    // encrypted with 2048 iterations.
    assertArrayEquals(data, content.decrypt("pw\0".getBytes(StandardCharsets.UTF_16BE)));
  }
}
