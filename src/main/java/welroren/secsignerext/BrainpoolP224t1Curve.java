/*
 * Holds the brainpoolP224t1 domain parameters; prime and order repeat those of
 * BrainpoolP224r1Curve while A, B and the base point differ, and the instance is complete with its
 * base point before the constructor returns.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP224t1Curve extends EcDomainParameters {
  /**
   * The cofactor ONE passes only if the inherited cofactor formula also yields 1; otherwise
   * ParseException is thrown.
   */
  public BrainpoolP224t1Curve() throws ParseException {
    // BrainpoolP224t1 ::= SEQUENCE{
    super(new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", 16), // Prime
        new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FC", 16), // d1 curve coeficient A
        new BigInteger("4B337D934104CD7BEF271BF60CED1ED20DA14C08B3BB64F18A60888D", 16), // d2 curve coeficient B 
        new BigInteger("D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", 16), // order
        BigInteger.ONE // cofactor
    );
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("6AB1E344CE25FF3896424E7FFE14762ECB49F8928AC0C76029B4D580", 16), 
        new BigInteger("0374E9F5143E568CD23F3F4D7C0D4B1E41C8CC0D1C6ABD5F1A46DB4C", 16)
    ));
 }

  public String toString() {
    return "brainpoolP224t1";
  }
}
