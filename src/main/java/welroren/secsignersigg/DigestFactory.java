package welroren.secsignersigg;

import java.text.ParseException;

/**
 Creates the digest of an algorithm OID.
*/
public class DigestFactory
{
  /**
   @return A new digest of SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512.
   @throws ParseException If the algorithm is none of these.
  */
  public static Digest getInstance(Oid algorithm) throws ParseException
  {
    // SHA-1 has its own subclass; the other four use the plain Digest with their JDK names. MD5
    // and RIPEMD-160 are never returned here.
    if (algorithm.matches(Oid.DIGEST_SHA1)) return new Sha1Digest();
    if (algorithm.matches(Oid.DIGEST_SHA224)) return new Digest("SHA-224", Oid.DIGEST_SHA224);
    if (algorithm.matches(Oid.DIGEST_SHA256)) return new Digest("SHA-256", Oid.DIGEST_SHA256);
    if (algorithm.matches(Oid.DIGEST_SHA384)) return new Digest("SHA-384", Oid.DIGEST_SHA384);
    if (algorithm.matches(Oid.DIGEST_SHA512)) return new Digest("SHA-512", Oid.DIGEST_SHA512);
    // Offset 0, since the failure concerns the whole OID rather than a position in text.
    throw new ParseException("Unsupported digest algorithm " + algorithm, 0);
  }
}
