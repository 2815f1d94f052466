/*
 * Represents ASN.1 object identifiers by their DER content bytes and holds the DER encodings of
 * the identifiers the library tests for. The constants are built at class load by encode, which
 * turns a dotted string into a tag, one length byte and base-128 subidentifiers. An Oid keeps only
 * the content bytes after those first two, so matches, equals and hashCode compare contents, and
 * toString unpacks the base-128 groups back into dotted form. Parsed identifiers are checked
 * against the constants with matches, as Pkcs8Reader does with RSA_ENCRYPTION.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 An ASN.1 OBJECT IDENTIFIER. The constants are DER encodings, as getEncoded() gives them.
*/
public class Oid extends Asn1Primitive
{
  public static final byte[] DIGEST_MD5 = encode("1.2.840.113549.2.5");
  public static final byte[] DIGEST_SHA1 = encode("1.3.14.3.2.26");
  public static final byte[] DIGEST_RIPEMD160 = encode("1.3.36.3.2.1");
  public static final byte[] DIGEST_SHA224 = encode("2.16.840.1.101.3.4.2.4");
  public static final byte[] DIGEST_SHA256 = encode("2.16.840.1.101.3.4.2.1");
  public static final byte[] DIGEST_SHA384 = encode("2.16.840.1.101.3.4.2.2");
  public static final byte[] DIGEST_SHA512 = encode("2.16.840.1.101.3.4.2.3");
  /** RSASSA-PSS-params' default hash algorithm, SHA-1. */
  public static final byte[] PSS_DEFAULT_HASH = DIGEST_SHA1;
  public static final byte[] MGF1 = encode("1.2.840.113549.1.1.8");
  public static final byte[] RSA_ENCRYPTION = encode("1.2.840.113549.1.1.1");
  public static final byte[] PKCS7_DATA = encode("1.2.840.113549.1.7.1");
  public static final byte[] PKCS7_SIGNED_DATA = encode("1.2.840.113549.1.7.2");
  public static final byte[] PKCS7_ENCRYPTED_DATA = encode("1.2.840.113549.1.7.6");
  public static final byte[] PBE_SHA1_3DES = encode("1.2.840.113549.1.12.1.3");
  public static final byte[] PBE_SHA1_RC2_128 = encode("1.2.840.113549.1.12.1.5");
  public static final byte[] PBE_SHA1_RC2_40 = encode("1.2.840.113549.1.12.1.6");
  public static final byte[] SHROUDED_KEY_BAG = encode("1.2.840.113549.1.12.10.1.2");
  public static final byte[] CERT_BAG = encode("1.2.840.113549.1.12.10.1.3");
  public static final byte[] X509_CERTIFICATE = encode("1.2.840.113549.1.9.22.1");
  public static final byte[] KEY_USAGE = encode("2.5.29.15");
  /** id-aa-ets-archiveTimestampV3 */
  public static final byte[] ARCHIVE_TIMESTAMP_V3 = encode("0.4.0.1733.2.4");
  /** The prime-field type of ECParameters' fieldID. */
  public static final byte[] PRIME_FIELD = encode("1.2.840.10045.1.1");
  /** The named curves secp224r1, secp256r1, secp384r1 and secp521r1. */
  public static final byte[] SECP224R1 = encode("1.3.132.0.33");
  public static final byte[] SECP256R1 = encode("1.2.840.10045.3.1.7");
  public static final byte[] SECP384R1 = encode("1.3.132.0.34");
  public static final byte[] SECP521R1 = encode("1.3.132.0.35");
  /** The Brainpool named curves of RFC 5639. */
  public static final byte[] BRAINPOOL_P160R1 = encode("1.3.36.3.3.2.8.1.1.1");
  public static final byte[] BRAINPOOL_P160T1 = encode("1.3.36.3.3.2.8.1.1.2");
  public static final byte[] BRAINPOOL_P192R1 = encode("1.3.36.3.3.2.8.1.1.3");
  public static final byte[] BRAINPOOL_P192T1 = encode("1.3.36.3.3.2.8.1.1.4");
  public static final byte[] BRAINPOOL_P224R1 = encode("1.3.36.3.3.2.8.1.1.5");
  public static final byte[] BRAINPOOL_P224T1 = encode("1.3.36.3.3.2.8.1.1.6");
  public static final byte[] BRAINPOOL_P256R1 = encode("1.3.36.3.3.2.8.1.1.7");
  public static final byte[] BRAINPOOL_P256T1 = encode("1.3.36.3.3.2.8.1.1.8");
  public static final byte[] BRAINPOOL_P384R1 = encode("1.3.36.3.3.2.8.1.1.11");
  public static final byte[] BRAINPOOL_P384T1 = encode("1.3.36.3.3.2.8.1.1.12");
  public static final byte[] BRAINPOOL_P512R1 = encode("1.3.36.3.3.2.8.1.1.13");
  public static final byte[] BRAINPOOL_P512T1 = encode("1.3.36.3.3.2.8.1.1.14");

  /**
   @param der The DER encoding of the object identifier.
  */
  public Oid(byte[] der)
  {
    // Skips the tag byte and the single length byte and keeps a copy of the rest, so der must use
    // the short length form that encode produces.
    super(0x06, Arrays.copyOfRange(der, 2, der.length));
  }

  /**
   @param der The DER encoding of an object identifier.
   @return True if it is this object identifier.
  */
  public boolean matches(byte[] der)
  {
    // The length check comes first, so an identifier that merely shares a prefix cannot match;
    // der's first two bytes, the tag and the length, are not compared.
    return der.length == contents.length + 2 && Arrays.equals(der, 2, der.length, contents, 0, contents.length);
  }

  @Override
  public boolean equals(Object other)
  {
    // Equality and hashCode use only the content bytes, so two Oids made from the same DER are
    // equal and can serve as map keys.
    return (other instanceof Oid) && Arrays.equals(contents, ((Oid)other).contents);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(contents);
  }

  /**
   @return The dotted form, e.g. 1.3.14.3.2.26.
  */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    BigInteger arc = BigInteger.ZERO;
    for (byte b : contents)
    {
      // Each byte adds seven bits, and a set high bit means more bytes follow for this
      // subidentifier: 0x86 0x48 gives 6 << 7 | 72 = 840.
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
      if ((b & 0x80) != 0)
        continue;
      if (sb.length() == 0)
      {
        // The first subidentifier packs two arcs as 40*X+Y; below 80, X is 0 or 1, otherwise X is
        // 2 and Y takes the rest. So 42 prints as 1.2, and the bytes 0x2A 0x86 0x48 print as
        // 1.2.840.
        int first = arc.compareTo(BigInteger.valueOf(80)) < 0 ? arc.intValue() / 40 : 2;
        sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40 * first)));
      }
      else
        sb.append('.').append(arc);
      arc = BigInteger.ZERO;
    }
    return sb.toString();
  }

  /**
   @param dotted An object identifier in dotted form.
   @return Its DER encoding.
  */
  private static byte[] encode(String dotted)
  {
    // Arcs 0 and 1 are merged into the first subidentifier, which is why the loop starts at index
    // 1 and adds 40 times arc 0 when i is 1.
    String[] arcs = dotted.split("\\.");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++)
    {
      long arc = Long.parseLong(arcs[i]);
      if (i == 1)
        arc += 40 * Long.parseLong(arcs[0]);
      // Starts at the highest multiple of 7 at or below the arc's top bit and writes each 7-bit
      // group with the high bit set. The or with 1 sends arc 0 to shift 0, so it takes one byte.
      // For 840, whose top bit is 9, the shift is 7, and the bytes are 0x86 then 0x48.
      for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7)
        bos.write((int)(arc >> shift) & 0x7f | 0x80);
      bos.write((int)arc & 0x7f);
    }
    byte[] contents = bos.toByteArray();
    byte[] der = new byte[contents.length + 2];
    der[0] = 0x06;
    // A single length byte is the short form, which holds only while the contents stay under 128
    // bytes; the identifiers here need far fewer.
    der[1] = (byte)contents.length;
    System.arraycopy(contents, 0, der, 2, contents.length);
    return der;
  }
}
