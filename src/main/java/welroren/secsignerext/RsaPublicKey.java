package welroren.secsignerext;

import java.math.BigInteger;

/**
 * The server's RSA public key, to which the client encrypts the premaster secret.
 */
public class RsaPublicKey {

	private final byte[] modulus;
	private final byte[] publicExponent;

	public RsaPublicKey(byte[] modulus, byte[] publicExponent) {

		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	public byte[] getModulus() {

		return modulus;
	}

	public byte[] getPublicExponent() {

		return publicExponent;
	}

	/**
	 * @return the length of the modulus in bytes, without a leading sign byte.
	 */
	public int getByteLength() {

		// The signum 1 reads modulus as unsigned, so a leading 00 does not count. For example, 257
		// bytes starting 00 80 give 256.
		return (new BigInteger(1, modulus).bitLength() + 7) / 8;
	}
}
