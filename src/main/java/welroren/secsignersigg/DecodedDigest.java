package welroren.secsignersigg;

/**
 A digest recovered from a signature, with the OID of its algorithm if it was given.
*/
public class DecodedDigest
{
  private byte[] digest;
  /**
   * Null when the signature does not name the algorithm.
   */
  private Oid algorithm;

  public DecodedDigest(byte[] digest, Oid algorithm)
  {
    this.digest = digest;
    this.algorithm = algorithm;
  }

  public byte[] getDigest()
  {
    return digest;
  }
}
