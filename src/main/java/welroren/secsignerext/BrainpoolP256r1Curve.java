/*
 * Fixes the brainpoolP256r1 domain parameters: the constructor hands prime, A, B, order and
 * cofactor ONE to EcDomainParameters and then sets the base point, which later calls such as
 * generateKeyPair multiply.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public final class BrainpoolP256r1Curve extends EcDomainParameters {
  public BrainpoolP256r1Curve() throws ParseException {
    // BrainpoolP256r1 ::= SEQUENCE{
    super(new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16), // Prime
        new BigInteger("7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9", 16), // d1 curve coeficient A
        new BigInteger("26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6", 16), // d2 curve coeficient B 
        new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16), // order
        BigInteger.ONE // cofactor
    );
    // For this 256-bit prime, generateKeyPair picks private values below 2^255 and multiplies this
    // point by them.
    super.setBasePoint(new ECPoint(this, // Gx
        new BigInteger("8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262", 16), 
        new BigInteger("547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997", 16)
    ));
 }

  public String toString() {
    return "brainpoolP256r1";
  }
}
