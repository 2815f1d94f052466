/*
 * Fixes the brainpoolP256t1 domain parameters with the same prime and order literals as
 * BrainpoolP256r1Curve but its own A, B and base point; EcDomainParameters.decode creates a new
 * one for each matching OID it reads.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP256t1Curve extends EcDomainParameters {
  public BrainpoolP256t1Curve() throws ParseException {
    // BrainpoolP256t1 ::= SEQUENCE{
    super(new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16), // Prime
        new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5374", 16), // d1 curve coeficient A
        new BigInteger("662C61C430D84EA4FE66A7733D0B76B7BF93EBC4AF2F49256AE58101FEE92B04", 16), // d2 curve coeficient B 
        new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16), // order
        BigInteger.ONE // cofactor
    );
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("A3E8EB3CC1CFE7B7732213B23A656149AFA142C47AAFBC2B79A191562E1305F4", 16), 
        new BigInteger("2D996C823439C56D7F7B22E14644417E69BCB6DE39D027001DABE8F35B25C9BE", 16)
    ));
 }

  /**
   * Prints only the curve name instead of the inherited parameter dump.
   */
  public String toString() {
    return "brainpoolP256t1";
  }
}
