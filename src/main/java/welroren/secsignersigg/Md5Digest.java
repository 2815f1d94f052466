package welroren.secsignersigg;

/**
 The MD5 digest.
*/
public class Md5Digest extends Digest
{
  public Md5Digest()
  {
    // DigestFactory never returns this class; it is only created directly.
    super("MD5", Oid.DIGEST_MD5);
  }
}
