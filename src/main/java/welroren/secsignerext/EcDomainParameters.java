/*
 * Models prime-field elliptic-curve domain parameters and the key operations on them. decode
 * either parses an explicit ASN.1 ECParameters SEQUENCE, checking the curve, building the
 * instance, setting its base point and then checking that point, or maps a named-curve OID to a
 * fixed curve subclass without those checks. Each instance receives its base point once through
 * setBasePoint; generateKeyPair, equals and toString read it, and deriveSharedPoint combines a
 * private scalar with a peer point using the order and cofactor.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;

import welroren.secsignersigg.Asn1BitString;
import welroren.secsignersigg.Asn1Integer;
import welroren.secsignersigg.Asn1Object;
import welroren.secsignersigg.Asn1OctetString;
import welroren.secsignersigg.Asn1Sequence;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.Oid;

public class EcDomainParameters {

  /**
   * Elements are cast to their expected ASN.1 types without prior checks, so a wrongly typed
   * element ends in ClassCastException; any input that is neither a SEQUENCE nor an OID, null
   * included, reaches the final throw.
   */
  public static EcDomainParameters decode(Asn1Object encodings) throws ParseException {
    if(encodings instanceof Asn1Sequence) {
      Asn1Sequence par = (Asn1Sequence)encodings;
      int version = ((Asn1Integer)par.get(0)).getValue().intValue();
      if(version != 1) {
        throw new ParseException("ECParameters.version has to be 1, not " + version, 0);
      }
      BigInteger primeQ;
      { // Beginning of fieldID ::= SEQUENCE {
        Asn1Sequence fieldIDEnc = (Asn1Sequence)par.get(1);
        // fieldType         OBJECT IDENTIFIER,
        Oid fieldType = (Oid)fieldIDEnc.get(0);
        if(!fieldType.matches(Oid.PRIME_FIELD)) {
          throw new ParseException("ECParameters.fieldID.fieldType " + fieldType + " not supported.", 0);
        }
        // parameters        ANY DEFINED BY fieldType
        primeQ = ((Asn1Integer)fieldIDEnc.get(1)).getValue();
      } // end of { fieldID ::= SEQUENCE {
      BigInteger curveDefParamA, curveDefParamB;
      { // Beginning of curve ::= SEQUENCE {
        Asn1Sequence curveDefParam = (Asn1Sequence)par.get(2);
        // a and b are read as unsigned big-endian magnitudes, so a leading byte such as 0x80 still
        // gives a positive value; an IOException from getOctets is rethrown as ParseException.
        try {
          // a          FieldElement,
          curveDefParamA = new BigInteger(1, ((Asn1OctetString)curveDefParam.get(0)).getOctets());
          // b          FieldElement,
          curveDefParamB = new BigInteger(1, ((Asn1OctetString)curveDefParam.get(1)).getOctets());
        } catch (IOException e) {
          throw new ParseException("Could not get curve def params from ECParameters: " + e.getMessage(), 0);
        }
        if(curveDefParam.size() > 2) {
          // seed       BIT STRING      OPTIONAL
          Asn1BitString seed = (Asn1BitString)curveDefParam.get(2);
          Log.debug("Ignoring the seed found in the EC domain parameters.");
        }
      }

      // The base point stays as raw octets until after construction, because new ECPoint(dp, ...)
      // needs the finished object.
      byte[] basePointGEnc;
      try {
        basePointGEnc = ((Asn1OctetString)par.get(3)).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not get base point from ECParameters: " + e.getMessage(), 0);
      }
      BigInteger order = ((Asn1Integer)par.get(4)).getValue();
      BigInteger cofactorH = null;
      if(par.size() > 5) {
        cofactorH = ((Asn1Integer)par.get(5)).getValue();
      }
      // Curve checks run before construction, while checkBasePoint has to wait for setBasePoint,
      // since it reads G through dp.
      checkCurveParameters(primeQ, curveDefParamA, curveDefParamB, order);
      EcDomainParameters dp = new EcDomainParameters(primeQ, curveDefParamA, curveDefParamB, order, cofactorH);
      dp.setBasePoint(new ECPoint(dp, basePointGEnc));
      checkBasePoint(dp);
      return dp;
    } else if(encodings instanceof Oid) {
      if(((Oid)encodings).matches(Oid.SECP224R1)) {
        return new Secp224r1Curve();
      } else if(((Oid)encodings).matches(Oid.SECP256R1)) {
        return new Secp256r1Curve();
      } else if(((Oid)encodings).matches(Oid.SECP384R1)) {
        return new Secp384r1Curve();
      } else if(((Oid)encodings).matches(Oid.SECP521R1)) {
        return new Secp521r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P160R1)) {
        return new BrainpoolP160r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P160T1)) {
        return new BrainpoolP160t1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P192R1)) {
        return new BrainpoolP192r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P192T1)) {
        return new BrainpoolP192t1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P224R1)) {
        return new BrainpoolP224r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P224T1)) {
        return new BrainpoolP224t1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P256R1)) {
        return new BrainpoolP256r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P256T1)) {
        return new BrainpoolP256t1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P384R1)) {
        return new BrainpoolP384r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P384T1)) {
        return new BrainpoolP384t1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P512R1)) {
        return new BrainpoolP512r1Curve();
      } else if(((Oid)encodings).matches(Oid.BRAINPOOL_P512T1)) {
        return new BrainpoolP512t1Curve();
      }
      throw new ParseException("Unsupported elliptic curve " + encodings, 0);
    }
    throw new ParseException("Invalid EC param class", 0);
  }

  private static void checkCurveParameters(BigInteger p, BigInteger a, BigInteger b, BigInteger n) throws ParseException {
    // p must be positive, at least 3 bits long and pass isProbablePrime(64); p = 3 has bitLength 2
    // and is rejected, so the smallest accepted value is 5.
    if (p.signum() <= 0 || p.bitLength() < 3 || !p.isProbablePrime(64)) {
      throw new ParseException("ECParameters.fieldID.prime is not an odd prime.", 0);
    }
    if (a.compareTo(p) >= 0 || b.compareTo(p) >= 0) {
      throw new ParseException("ECParameters.curve coefficients are not field elements.", 0);
    }
    // This is 4a^3 + 27b^2 mod p, and zero means a singular curve. Example: p = 5, a = 1, b = 1
    // gives 4 + 27 = 31, and 31 mod 5 = 1, so it passes.
    BigInteger discriminant = a.pow(3).shiftLeft(2).add(b.pow(2).multiply(BigInteger.valueOf(27))).mod(p);
    if (discriminant.signum() == 0) {
      throw new ParseException("ECParameters.curve is singular.", 0);
    }
    if (n.compareTo(BigInteger.ONE) <= 0 || !n.isProbablePrime(64)) {
      throw new ParseException("ECParameters.order is not a prime.", 0);
    }
  }

  private static void checkBasePoint(EcDomainParameters dp) throws ParseException {
    ECPoint g = dp.getBasePoint();
    BigInteger gx = g.getX();
    BigInteger gy = g.getY();
    // A null coordinate is read as the point at infinity, the convention also used for n·G below
    // and in deriveSharedPoint.
    if (gx == null || gy == null) {
      throw new ParseException("ECParameters.base is the point at infinity.", 0);
    }
    BigInteger p = dp.getPrime();
    // Tests y^2 ≡ x^3 + ax + b (mod p); with p = 5, a = 1, b = 1 and G = (0, 1), both sides are 1
    // and the difference is 0, so G is accepted.
    BigInteger rhs = gx.pow(3).add(dp.getCurveA().multiply(gx)).add(dp.getCurveB());
    if (gy.pow(2).subtract(rhs).mod(p).signum() != 0) {
      throw new ParseException("ECParameters.base is not on the curve.", 0);
    }
    // n·G must be infinity, so the order of G divides n; since n was checked to be prime and G is
    // not infinity, G has order exactly n.
    if (g.multiply(dp.getOrder()).getX() != null) {
      throw new ParseException("ECParameters.order does not match the base point.", 0);
    }
  }

  private BigInteger prime;
  
  // a
  private BigInteger curveA;
  // b
  private BigInteger curveB;
  
  /** The base point G = (xG,yG) on the curve generates the order group of this curve)  */
  private ECPoint basePoint;
  
  // n
  private BigInteger order;
  // h
  private BigInteger cofactor;

  /**
   * Throws ParseException if a given cofactor differs from floor((p + 1 + 2 sqrt(p)) / n), the
   * cofactor that the Hasse bound on the group size gives (SEC 1, 3.1.1.2.1). A missing cofactor
   * is computed so. For example, brainpoolP160r1 gives 1, which matches its cofactor of ONE.
   */
  public EcDomainParameters(BigInteger prime, BigInteger curveDefParamA, BigInteger curveDefParamB, BigInteger order, BigInteger cofactorH) throws ParseException {
    this.prime = prime;
    this.curveA = curveDefParamA;
    this.curveB = curveDefParamB;
    this.order = order;
    this.cofactor = cofactorH;
    // prime.sqrt() is the floor square root, so this computes (p + 1 + 2(floor(sqrt p) + 1)) / n,
    // truncated. Example: p = 23, n = 7 gives sqrt 4, numerator 23 + 1 + 10 = 34, and 34 / 7 = 4.
    BigInteger hCalculated = prime.add(BigInteger.ONE).add(prime.sqrt().add(BigInteger.ONE).shiftLeft(1)).divide(order);
    if(null == cofactorH) {
      this.cofactor = hCalculated;
    } else if(! cofactorH.equals(hCalculated)) {
      throw new ParseException("Wrong cofactor given: " + cofactorH + " != " + hCalculated, 0);
    }
  }
  
  public BigInteger getPrime() {
    return prime;
  }

  public BigInteger getCurveA() {
    return curveA;
  }

  public BigInteger getCurveB() {
    return curveB;
  }

  public ECPoint getBasePoint() {
    return basePoint;
  }

  /**
   * The stored point is what withDomainParameters(this) returns; a second call throws
   * IllegalStateException, so the base point cannot change once set.
   */
  public void setBasePoint(ECPoint basePoint) throws ParseException {
    if(this.basePoint != null) {
      throw new IllegalStateException("A base point was set already");
    }
    this.basePoint = basePoint.withDomainParameters(this);
  }

  public BigInteger getOrder() {
    return order;
  }

  public ECKeyPair generateKeyPair() throws ParseException {
    SecureRandom random = new SecureRandom();
    // The value is uniform over 0 to 2^(bitLength(p) - 1) - 1; basePoint must already be set,
    // since it is multiplied next.
    BigInteger localKeyD = new BigInteger(prime.bitLength() - 1, random);
  
    return new ECKeyPair(localKeyD, basePoint.multiply(localKeyD));
  }
  
  public ECPoint deriveSharedPoint(BigInteger skE, ECPoint pkTE) throws ParseException {
    // Multiplying by h and then by skE·h^-1 mod n gives a total scalar of skE on the subgroup of
    // order n. Example: h = 4, n = 7, skE = 3: h^-1 = 2 as 4·2 = 8 ≡ 1, the second scalar is 6,
    // and 4·6 = 24 ≡ 3 mod 7. modInverse throws ArithmeticException when h and n share a factor.
    BigInteger cofactorHInverse = cofactor.modInverse(order);
    
    ECPoint forceInSubgroup = pkTE.multiply(cofactor);
    ECPoint Z = forceInSubgroup.multiply(skE.multiply(cofactorHInverse).mod(order));          
    // Infinity results, for example when skE is a multiple of n, are refused.
    if (Z.getX() == null) {
      throw new ParseException("ECKA produced the point at infinity.", 0);
    }
    return Z;
  }

  public int hashCode() {
    return prime.hashCode();
  }

  /**
   * Compares p, a, b and the coordinates of G, ignoring order and cofactor; both objects need a
   * base point set, since its coordinates are read.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof EcDomainParameters))
      return false;
    EcDomainParameters other = (EcDomainParameters) obj;
    return 
        other.prime.equals(prime) && 
        other.curveA.equals(curveA) && 
        other.curveB.equals(curveB) && 
        other.basePoint.getX().equals(basePoint.getX()) &&
        other.basePoint.getY().equals(basePoint.getY());
    }

  public String toString() {
    return "primeP=" + prime.toString(16) + ", curveDefParamA=" + curveA.toString(16) + ", curveDefParamB= " + curveB.toString(16) + 
        ", basePointG=" + basePoint + ", orderNOfBasePoint=" + order.toString(16) + ", cofactorH=" + cofactor.toString(16);
  }

}
