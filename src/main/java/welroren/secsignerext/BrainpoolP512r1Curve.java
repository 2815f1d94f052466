/*
 * Provides the brainpoolP512r1 domain parameters, built by passing prime, A, B, order and cofactor
 * ONE to EcDomainParameters and then attaching the base point; EcDomainParameters.decode hands out
 * a fresh instance whenever its input is the matching OID.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP512r1Curve extends EcDomainParameters {
  /**
   * The superclass throws ParseException if its computed cofactor is not 1, so the ONE given here
   * must agree with that formula.
   */
  public BrainpoolP512r1Curve() throws ParseException {
    // BrainpoolP512r1 ::= SEQUENCE{
    super(new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3", 16), // Prime
        new BigInteger("7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA", 16), // d1 curve coeficient A
        new BigInteger("3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723", 16), // d2 curve coeficient B 
        new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", 16), // order
        BigInteger.ONE // cofactor
    );
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822", 16), 
        new BigInteger("7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892", 16)
    ));
  }

  /**
   * Overrides the hexadecimal dump in EcDomainParameters.toString.
   */
  public String toString() {
    return "brainpoolP512r1";
  }

}
