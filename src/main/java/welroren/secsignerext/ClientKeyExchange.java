/*
 * Handles the TLS client key exchange message. Received bodies are parsed into either an EC point
 * (when domain parameters are given) or a 2-byte-length-prefixed encrypted premaster. For sending,
 * either EC public values are written with a 1-byte length, or a 48-byte premaster is built,
 * PKCS#1 type 2 padded, raised to the server's RSA public exponent and written at the key's exact
 * byte length.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import welroren.secsignersigg.ConnectorConfigException;
import welroren.secsignersigg.Pkcs1Util;

class ClientKeyExchange extends TlsMessage {

	  private RsaPublicKey rsaKey;
	  private byte[] preMasterRandom;
	  private int minorVersion;
	  
	  private ECPoint ecdhPublicPoint;
	  private byte[] publicValue;
	  private byte[] publicValueAlt;
	  
	  /**
	   * Filled only by write on the RSA path, so it is null before that call.
	   */
	  private byte[] preMasterSecret;
	  private byte[] encryptedPreMaster;

	  /**
	   * With params the body is a 1-byte length and an encoded point; without them it is a 2-byte
	   * length and the encrypted premaster.
	   */
	  public ClientKeyExchange(byte[] body, EcDomainParameters params) throws TlsException {

		  if(null != params) {

			  // the encoded point is prefixed by a one-byte length
			  int len = body[0] & 0xff;

			  byte[] encodedPoint = new byte[len];
			  System.arraycopy(body, 1, encodedPoint, 0, encodedPoint.length);

			  try {
				  ecdhPublicPoint = new ECPoint(params, encodedPoint);
			  }
			  catch(Exception e) {
				  throw new TlsException("Received TLS server key exchange message contains ECDH parameters for secp256r1 which cannot be parsed: " + e.getMessage());
			  }
		  }
		  else {
			  int keyLen = ((body[0] & 0xff) << 8) | (body[1] & 0xff);

			  if(keyLen > 8096) {
				  throw new TlsException("key too long " + keyLen);
			  }

			  encryptedPreMaster = new byte[keyLen];
			  System.arraycopy(body, 2, encryptedPreMaster, 0, encryptedPreMaster.length);
		  }
	  }	  

	  /**
	   * RSA form: preMasterRandom must hold 46 bytes by the time write runs.
	   */
	  public ClientKeyExchange(byte[] preMasterRandom, RsaPublicKey rsaKey, int minorProtocolVersion) {

	    this.preMasterRandom = preMasterRandom;
	    this.rsaKey = rsaKey;
	    minorVersion = minorProtocolVersion;
	  }
	  
	  /**
	   * EC form: write sends value if set, else altValue, else the encoded point.
	   */
	  public ClientKeyExchange(ECPoint ecdhPublicPoint, byte[] value, byte[] altValue) {
		  
		  this.ecdhPublicPoint = ecdhPublicPoint;
		  publicValue = value;
		  publicValueAlt = altValue;
	  }

	public byte[] getPreMasterSecret() {

		return preMasterSecret;
	}

	public byte[] getEncryptedPreMaster() {

		return encryptedPreMaster;
	}

	public ECPoint getEcdhPublicPoint() {

		return ecdhPublicPoint;
	}

	public void write(OutputStream stream) throws IOException, TlsException {

		stream.write(0x10);

		// The EC form is written with a single-byte length prefix. publicValue takes precedence
		// over publicValueAlt, which takes precedence over the encoded EC point.
		if(null != ecdhPublicPoint || null != publicValue || null != publicValueAlt) {
			
			byte[] keyExchangeValue;
			
			if(null != publicValue) {
				keyExchangeValue = publicValue; 
			}
			else if(null != publicValueAlt) {
				keyExchangeValue = publicValueAlt;
			}
			else {
				
				keyExchangeValue = ecdhPublicPoint.getEncoded();
			}
			
			int totalLen = keyExchangeValue.length;

			// The handshake length counts the 1-byte value length plus the value.
			stream.write((totalLen + 1 >> 16) & 0xFF);
			stream.write((totalLen + 1 >> 8) & 0xFF);
			stream.write((totalLen + 1) & 0xFF);

			// one-byte length of the encoded value
			stream.write(totalLen & 0xFF);

			stream.write(keyExchangeValue);
		}
		else {
		
			// Ciphertext length equals the modulus byte length; the message adds a 2-byte prefix.
			int len = rsaKey.getByteLength();

			// Handshake payload length
			// 2 byte length indicating the number (!) of the following bytes
			int msgLength = len + 2;
			stream.write((msgLength >> 16) & 0xFF);
			stream.write((msgLength >> 8) & 0xFF);
			stream.write(msgLength & 0xFF);

			// Layout is 3, the minor version, then the 46 random bytes.
			preMasterSecret = new byte[48];

			preMasterSecret[0] = 3;
			preMasterSecret[1] = (byte)minorVersion;
			boolean ok = false;

			if(null != preMasterRandom && preMasterRandom.length == 46) {

				System.arraycopy(preMasterRandom, 0, preMasterSecret, 2, 46);
				ok = true;
			}
			if(!ok) {
				throw new TlsException("rnd bytes must be 46 bytes.");
			}

			// encrypted Premastersecret
			BigInteger modulus = new BigInteger(1, rsaKey.getModulus());

			BigInteger biPreMaster;

			try {
				biPreMaster = new BigInteger(1, Pkcs1Util.padPkcs1(preMasterSecret, len, (byte)0x02));
			}
			catch(ConnectorConfigException ex) {
				throw new TlsException("TLSClKeyEx: " + ex.toString());
			}

			BigInteger publicExponent = new BigInteger(1, rsaKey.getPublicExponent());

			// Raw modular exponentiation of the PKCS#1 type 2 padded block with the server's RSA key.
			encryptedPreMaster = biPreMaster.modPow(publicExponent, modulus).toByteArray();

			// BigInteger output may carry a leading sign byte or be shorter than the key. With len
			// 256, 257 bytes drop the first byte; 255 bytes are copied one position right behind a
			// leading zero.
			if(encryptedPreMaster.length != len) {

				byte[] converted = new byte[len];
				int excess = encryptedPreMaster.length - len;
				int srcPos = Math.max(0, excess);
				int dstPos = Math.max(0, excess * -1);
				System.arraycopy(encryptedPreMaster, srcPos, converted, dstPos, Math.min(encryptedPreMaster.length, len));
				encryptedPreMaster = converted;
			}

			stream.write((encryptedPreMaster.length >> 8) & 0xFF);
			stream.write(encryptedPreMaster.length & 0xFF);
			stream.write(encryptedPreMaster);
		}
	}
}
