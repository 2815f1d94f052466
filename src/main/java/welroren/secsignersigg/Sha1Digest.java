/*
 * Sets up Digest with the JDK algorithm name SHA-1 and the DER identifier Oid.DIGEST_SHA1.
 */
package welroren.secsignersigg;

/**
 The SHA-1 digest.
*/
public class Sha1Digest extends Digest
{
  public Sha1Digest()
  {
    super("SHA-1", Oid.DIGEST_SHA1);
  }
}
