package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * A point (x, y) of an elliptic curve over a prime field, bound to its domain parameters. The point
 * at infinity has null coordinates.
 */
public class ECPoint {

  private final EcDomainParameters params;
  private final BigInteger x;
  private final BigInteger y;

  /**
   * The coordinates are taken as given; they are not checked against the curve.
   */
  public ECPoint(EcDomainParameters params, BigInteger x, BigInteger y) {
    this.params = params;
    this.x = x;
    this.y = y;
  }

  /**
   * Decodes the uncompressed form 04 || X || Y, each coordinate as long as the field. Any other
   * form, and a point not on the curve, throws ParseException.
   */
  public ECPoint(EcDomainParameters params, byte[] encoded) throws ParseException {
    // For a 256-bit prime len is 32, so the encoding must be 65 bytes.
    int len = fieldLength(params);
    if (encoded.length != 2 * len + 1 || encoded[0] != 0x04) {
      throw new ParseException("Not an uncompressed EC point with " + len + "-byte coordinates.", 0);
    }
    this.params = params;
    this.x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, len + 1));
    this.y = new BigInteger(1, Arrays.copyOfRange(encoded, len + 1, encoded.length));
    BigInteger p = params.getPrime();
    // rhs is x^3 + ax + b. It is reduced together with y^2 only by the final mod p.
    BigInteger rhs = x.pow(3).add(params.getCurveA().multiply(x)).add(params.getCurveB());
    // Coordinates at or above p are refused, so each accepted point has exactly one encoding.
    if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || y.pow(2).subtract(rhs).mod(p).signum() != 0) {
      throw new ParseException("The EC point is not on the curve.", 0);
    }
  }

  /**
   * @return the same coordinates bound to the given parameters.
   */
  public ECPoint withDomainParameters(EcDomainParameters params) {
    return new ECPoint(params, x, y);
  }

  /**
   * @return k times this point, by double-and-add; k must not be negative.
   */
  public ECPoint multiply(BigInteger k) {
    // Starts at infinity, so k = 0 returns infinity. The bits are read from the top, giving one
    // doubling per bit.
    ECPoint result = new ECPoint(params, null, null);
    for (int i = k.bitLength() - 1; i >= 0; i--) {
      result = result.add(result);
      if (k.testBit(i)) {
        result = result.add(this);
      }
    }
    return result;
  }

  private ECPoint add(ECPoint q) {
    // Infinity is the identity: O + Q = Q.
    if (x == null) {
      return q;
    }
    if (q.x == null) {
      return this;
    }
    BigInteger p = params.getPrime();
    BigInteger lambda;
    if (x.equals(q.x)) {
      // Equal x with a different y means q is the negation of this point. Doubling a point with y
      // = 0 is also handled here. Both give infinity.
      if (!y.equals(q.y) || y.signum() == 0) {
        return new ECPoint(params, null, null);
      }
      // tangent: (3x^2 + a) / 2y
      lambda = x.pow(2).multiply(BigInteger.valueOf(3)).add(params.getCurveA()).multiply(y.shiftLeft(1).modInverse(p));
    } else {
      // Chord slope (y2 - y1) / (x2 - x1), with the division done through the inverse mod p.
      lambda = q.y.subtract(y).multiply(q.x.subtract(x).modInverse(p));
    }
    lambda = lambda.mod(p);
    BigInteger x3 = lambda.pow(2).subtract(x).subtract(q.x).mod(p);
    return new ECPoint(params, x3, lambda.multiply(x.subtract(x3)).subtract(y).mod(p));
  }

  public BigInteger getX() {
    return x;
  }

  public BigInteger getY() {
    return y;
  }

  /**
   * @return 04 || X || Y, each coordinate padded to the field length; 00 for the point at infinity.
   */
  public byte[] getEncoded() {
    if (x == null) {
      // A single zero byte.
      return new byte[1];
    }
    int len = fieldLength(params);
    byte[] encoded = new byte[2 * len + 1];
    encoded[0] = 0x04;
    // Each coordinate is right-aligned, so a short value gets leading zeros and a sign byte from
    // toByteArray falls outside the copy.
    copyRight(x.toByteArray(), encoded, len + 1);
    copyRight(y.toByteArray(), encoded, encoded.length);
    return encoded;
  }

  /** Copies the low bytes of value so that they end at end. */
  private static void copyRight(byte[] value, byte[] to, int end) {
    // n is at most the field length. For example, a 33-byte array with a sign byte copies only its
    // low 32 bytes.
    int n = Math.min(value.length, (to.length - 1) / 2);
    System.arraycopy(value, value.length - n, to, end - n, n);
  }

  private static int fieldLength(EcDomainParameters params) {
    // Rounds bits up to whole bytes, for example 521 bits gives 66.
    return (params.getPrime().bitLength() + 7) / 8;
  }

  public String toString() {
    return x == null ? "infinity" : "(" + x.toString(16) + ", " + y.toString(16) + ")";
  }
}
