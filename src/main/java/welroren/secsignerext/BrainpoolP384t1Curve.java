/*
 * Defines the brainpoolP384t1 domain parameters, reusing the prime and order literals of
 * BrainpoolP384r1Curve with different A, B and base point; equals compares prime, A, B and base
 * point coordinates, so it separates the two curves.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP384t1Curve extends EcDomainParameters {
  public BrainpoolP384t1Curve() throws ParseException {
    // BrainpoolP384t1 ::= SEQUENCE{
    super(new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53", 16), // Prime
        new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC50", 16), // d1 curve coeficient A
        new BigInteger("7F519EADA7BDA81BD826DBA647910F8C4B9346ED8CCDC64E4B1ABD11756DCE1D2074AA263B88805CED70355A33B471EE", 16), // d2 curve coeficient B 
        new BigInteger("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565", 16), // order
        BigInteger.ONE // cofactor
    );
    // The y coordinate is the second argument; generateKeyPair multiplies this point by private
    // values below 2^383 for this 384-bit prime.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("18DE98B02DB9A306F2AFCD7235F72A819B80AB12EBD653172476FECD462AABFFC4FF191B946A5F54D8D0AA2F418808CC", 16), 
        new BigInteger("25AB056962D30651A114AFD2755AD336747F93475B7A1FCA3B88F2B6A208CCFE469408584DC2B2912675BF5B9E582928", 16)
    ));
 }

  public String toString() {
    return "brainpoolP384t1";
  }
}
