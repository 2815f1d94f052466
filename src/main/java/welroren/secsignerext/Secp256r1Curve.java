package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Named curve secp256r1 of SEC 2 with cofactor 1. As p is only slightly above n, the integer
 * quotient p / n is 1 and the cofactor check succeeds.
 */
public final class Secp256r1Curve extends EcDomainParameters {
  /**
   * The constructor sets the base point itself, so any later setBasePoint call throws
   * IllegalStateException. decode() runs checkCurveParameters and checkBasePoint only on explicit
   * parameters, never on this curve. The field length is 32 bytes, so an encoded point is 65 bytes
   * long.
   */
  public Secp256r1Curve() throws ParseException {
    // secp256r1 ::= SEQUENCE{
    super(new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16), // Prime
        new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16), // curve coefficient A
        new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16), // curve coefficient B
        new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16), // order
        BigInteger.ONE // cofactor
    );
    // The base point is attached after super returns, because ECPoint needs the finished
    // parameters.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
        new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16) // Gy
    ));
  }

  public String toString() {
    return "secp256r1";
  }
}
