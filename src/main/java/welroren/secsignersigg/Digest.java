package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 A message digest, computed by the JDK.
*/
public class Digest
{
  private MessageDigest md;
  private byte[] algorithmOid;

  /**
   @param algorithmName The JDK's name of the algorithm, e.g. SHA-256.
   @param algorithmOid The DER encoded OID of the algorithm.
  */
  protected Digest(String algorithmName, byte[] algorithmOid)
  {
    try
    {
      md = MessageDigest.getInstance(algorithmName);
    }
    catch(NoSuchAlgorithmException e)
    {
      // Unchecked, so creating a digest declares no checked exception; an algorithm the JDK lacks
      // ends the call here.
      throw new IllegalStateException("The JDK lacks the digest " + algorithmName);
    }
    this.algorithmOid = algorithmOid;
  }

  public void update(byte[] data)
  {
    md.update(data);
  }

  /**
   @return The digest of the data given since the last reset; the digest is reset.
  */
  public byte[] digest()
  {
    return md.digest();
  }

  public void reset()
  {
    md.reset();
  }

  public int getDigestLength()
  {
    return md.getDigestLength();
  }

  public String getAlgorithmName()
  {
    return md.getAlgorithm();
  }

  public Oid getAlgorithmOid()
  {
    // A new Oid on each call; the Oid constructor drops the tag and length bytes of the DER
    // encoding.
    return new Oid(algorithmOid);
  }
}
