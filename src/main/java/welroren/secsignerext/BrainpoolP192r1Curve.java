/*
 * Supplies the brainpoolP192r1 domain parameters: prime, coefficients A and B, order and cofactor
 * go to EcDomainParameters, then the base point is attached, and EcDomainParameters.decode returns
 * a new instance whenever it meets the matching OID.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP192r1Curve extends EcDomainParameters {
  /**
   * ParseException comes from the inherited cofactor check, which throws unless its computed
   * cofactor equals ONE.
   */
  public BrainpoolP192r1Curve() throws ParseException {
    // BrainpoolP192r1 ::= SEQUENCE{
    super(new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16), // Prime
        new BigInteger("6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF", 16), // d1 curve coeficient A / E
        new BigInteger("469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9", 16), // d2 curve coeficient B / F
        new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", 16), // order
        BigInteger.ONE // cofactor
    );
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6", 16),
        new BigInteger("14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F", 16) // Gy
    ));
 }

  public String toString() {
    return "brainpoolP192r1";
  }
}
