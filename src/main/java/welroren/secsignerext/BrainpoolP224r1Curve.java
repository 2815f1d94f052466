/*
 * Holds the brainpoolP224r1 domain parameters as fixed hexadecimal values handed to
 * EcDomainParameters in the order prime, A, B, order, cofactor, followed by the base point as x
 * and y.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP224r1Curve extends EcDomainParameters {
  public BrainpoolP224r1Curve() throws ParseException {
    // BrainpoolP224r1 ::= SEQUENCE{
    super(new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", 16), // Prime
        new BigInteger("68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43", 16), // d1 curve coeficient A
        new BigInteger("2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B", 16), // d2 curve coeficient B 
        new BigInteger("D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", 16), // order
        BigInteger.ONE // cofactor
    );
    // With this 224-bit prime, generateKeyPair draws private values of 223 random bits and
    // multiplies this point by them.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("0D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D", 16), 
        new BigInteger("58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD", 16)
    ));
 }

  /**
   * Replaces the inherited hexadecimal parameter dump with the curve name.
   */
  public String toString() {
    return "brainpoolP224r1";
  }
}
