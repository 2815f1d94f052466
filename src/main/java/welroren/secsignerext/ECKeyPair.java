/*
 * Pairs a private scalar with its public point, as returned by EcDomainParameters.generateKeyPair;
 * both are set in the constructor and only read afterwards, with no setters.
 */
package welroren.secsignerext;

import java.math.BigInteger;

public class ECKeyPair implements KeyPairParams {

  private BigInteger privateValue;
  private ECPoint publicPoint;

  public ECKeyPair(BigInteger privateValue, ECPoint publicPoint) {
    this.privateValue = privateValue;
    this.publicPoint = publicPoint;
  }

  /**
   * @return the privateValue
   */
  public BigInteger getPrivateValue() {
    return privateValue;
  }

  /**
   * @return the publicPoint
   */
  public ECPoint getPublicPoint() {
    return publicPoint;
  }
}
