package welroren.secsignerext;

import java.math.BigInteger;

/**
 * The server's key exchange parameters: a modulus (the prime) and a public value (the exponent).
 */
public class DhParams {

	private final byte[] prime;
	private final byte[] publicValue;

	public DhParams(byte[] prime, byte[] publicValue) {

		this.prime = prime;
		this.publicValue = publicValue;
	}

	public byte[] getPrime() {

		return prime;
	}

	public byte[] getPublicValue() {

		return publicValue;
	}

	/**
	 * @return the length of the prime in bytes, without a leading sign byte.
	 */
	public int getByteLength() {

		return (new BigInteger(1, prime).bitLength() + 7) / 8;
	}
}
