/*
 * Supplies the brainpoolP192t1 domain parameters, sharing the prime and order literals of
 * BrainpoolP192r1Curve but with its own A, B and base point, so the inherited equals separates the
 * two while the prime-only hashCode matches.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP192t1Curve extends EcDomainParameters {
  /**
   * Neither checkCurveParameters nor checkBasePoint runs on these values; those checks belong to
   * the explicit-parameter path of decode.
   */
  public BrainpoolP192t1Curve() throws ParseException {
    // BrainpoolP192t1 ::= SEQUENCE{
    super(new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16), // Prime
        new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86294", 16), // d1 curve coeficient A / E
        new BigInteger("13D56FFAEC78681E68F9DEB43B35BEC2FB68542E27897B79", 16), // d2 curve coeficient B / F
        new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", 16), // order
        BigInteger.ONE // cofactor
    );
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("3AE9E58C82F63C30282E1FE7BBF43FA72C446AF6F4618129", 16),
        new BigInteger("097E2C5667C2223A902AB5CA449D0084B7E5B3DE7CCC01C9", 16) // Gy
    ));
 }

  public String toString() {
    return "brainpoolP192t1";
  }
}
