/*
 * Provides the brainpoolP512t1 domain parameters, whose prime and order literals match
 * BrainpoolP512r1Curve while A, B and the base point differ; the two therefore share a hashCode,
 * which depends on the prime alone, yet are unequal.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP512t1Curve extends EcDomainParameters {
  public BrainpoolP512t1Curve() throws ParseException {
    // BrainpoolP512t1 ::= SEQUENCE{
    super(new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3", 16), // Prime
        new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F0", 16), // d1 curve coeficient A
        new BigInteger("7CBBBCF9441CFAB76E1890E46884EAE321F70C0BCB4981527897504BEC3E36A62BCDFA2304976540F6450085F2DAE145C22553B465763689180EA2571867423E", 16), // d2 curve coeficient B 
        new BigInteger("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", 16), // order
        BigInteger.ONE // cofactor
    );
    // Runs after super(...); with this 512-bit prime, generateKeyPair draws private values below
    // 2^511 and multiplies this point by them.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("640ECE5C12788717B9C1BA06CBC2A6FEBA85842458C56DDE9DB1758D39C0313D82BA51735CDB3EA499AA77A7D6943A64F7A3F25FE26F06B51BAA2696FA9035DA", 16), 
        new BigInteger("5B534BD595F5AF0FA2C892376C84ACE1BB4E3019B71634C01131159CAE03CEE9D9932184BEEF216BD71DF2DADF86A627306ECFF96DBB8BACE198B61E00F8B332", 16)
    ));
  }

  /**
   * Returns the curve name rather than the parameters.
   */
  public String toString() {
    return "brainpoolP512t1";
  }
  
}
