package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Named curve secp224r1 of SEC 2 with cofactor 1. As p is only slightly above n, the integer
 * quotient p / n is 1 and the cofactor check succeeds.
 */
public final class Secp224r1Curve extends EcDomainParameters {
  /**
   * The constructor sets the base point itself, so any later setBasePoint call throws
   * IllegalStateException. decode() runs checkCurveParameters and checkBasePoint only on explicit
   * parameters, never on this curve. The field length is 28 bytes, so an encoded point is 57
   * bytes.
   */
  public Secp224r1Curve() throws ParseException {
    // secp224r1 ::= SEQUENCE{
    super(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", 16), // Prime
        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", 16), // curve coefficient A
        new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16), // curve coefficient B
        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16), // order
        BigInteger.ONE // cofactor
    );
    // The base point is attached after super returns, because ECPoint needs the finished
    // parameters.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16),
        new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16) // Gy
    ));
  }

  public String toString() {
    return "secp224r1";
  }
}
