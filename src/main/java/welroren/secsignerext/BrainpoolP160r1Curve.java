package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Named curve brainpoolP160r1 with cofactor 1. The constructor's cofactor check gives 1 here, so
 * the check passes.
 */
public final class BrainpoolP160r1Curve extends EcDomainParameters {
  public BrainpoolP160r1Curve() throws ParseException {
    // BrainpoolP160r1 ::= SEQUENCE{
    super(new BigInteger("E95E4A5F737059DC60DFC7AD95B3D8139515620F", 16), 
        new BigInteger("340E7BE2A280EB74E2BE61BADA745D97E8F7C300", 16), 
        new BigInteger("1E589A8595423412134FAA2DBDEC95C8D8675E58", 16), 
        new BigInteger("E95E4A5F737059DC60DF5991D45029409E60FC09", 16), 
        BigInteger.ONE // cofactor
    );
    // The base point is attached after super returns, because ECPoint needs the finished
    // parameters.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("BED5AF16EA3F6A4F62938C4631EB5AF7BDBCDBC3", 16),
        new BigInteger("1667CB477A1A8EC338F94741669C976316DA6321", 16)
    ));
 }

  public String toString() {
    return "brainpoolP160r1";
  }
}
