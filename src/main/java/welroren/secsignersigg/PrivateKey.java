package welroren.secsignersigg;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 A private RSA key.
*/
public class PrivateKey
{
  /**
   * Both this wrapper and belongsTo hold the parsed RSA key and never replace it after
   * construction.
   */
  private RsaPrivateKey rsaKey;

  public PrivateKey(RsaPrivateKey rsaKey)
  {
    this.rsaKey = rsaKey;
  }

  public RsaPrivateKey getRsaKey()
  {
    return rsaKey;
  }

  /**
   @return True if the certificate's public key is the public part of this key.
  */
  public boolean belongsTo(CertificateInfo certificate)
  {
    if (null == certificate)
      return false;
    PublicKey publicKey = certificate.getPublicKey();
    // Only the modulus and the public exponent are compared. A certificate with a non-RSA public
    // key never matches.
    return (publicKey instanceof RSAPublicKey)
      && ((RSAPublicKey)publicKey).getModulus().equals(rsaKey.getModulus())
      && ((RSAPublicKey)publicKey).getPublicExponent().equals(rsaKey.getPublicExponent());
  }
}
