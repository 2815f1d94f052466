/*
 * Builds the brainpoolP160t1 domain parameters by passing prime, coefficient A, coefficient B,
 * order and a cofactor of ONE to EcDomainParameters, then setting the base point once; toString
 * returns just the curve name.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP160t1Curve extends EcDomainParameters {
  public BrainpoolP160t1Curve() throws ParseException {
    // BrainpoolP160t1 ::= SEQUENCE{
    super(new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16), 
        new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620C", 16), 
        new BigInteger("7A556B6DAE535B7B51ED2C4D7DAA7A0B5C55F380", 16), 
        new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09", 16), 
        BigInteger.ONE // cofactor
    );
    // Must follow super(...); a second setBasePoint call on this instance throws
    // IllegalStateException.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("B199B13B9B34EFC1397E64BAEB05ACC265FF2378", 16),
        new BigInteger("ADD6718B7C7C1961F0991B842443772152C9E0AD", 16)
    ));
 }

  public String toString() {
    return "brainpoolP160t1";
  }
}
