/*
 * Writes ClientHello and ClientKeyExchange messages, strips their handshake header, parses them
 * back and compares every field. It parses a ClientHello produced by the JDK's own SSLEngine. It
 * also feeds hand-built hello bodies and key-exchange bodies that break the rules, expecting
 * TlsException. body and hello are the shared helpers: the first turns a written message into the
 * bytes a parsing constructor takes, and the second assembles raw TLS 1.2 hello bodies.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

class TlsMessageTest {

	/** The message written, without its 4-byte handshake header. */
	private static byte[] body(TlsMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.write(out);
		byte[] bytes = out.toByteArray();
		// Bytes 1 to 3 of the header hold a 24-bit length that must equal the body size; byte 0 is
		// not checked.
		assertEquals(bytes.length - 4, ((bytes[1] & 0xff) << 16) | TlsMessage.decodeUint16(Arrays.copyOfRange(bytes, 2, 4)));
		return Arrays.copyOfRange(bytes, 4, bytes.length);
	}

	/** A TLS 1.2 hello body with one cipher suite, the given compression methods and extensions. */
	private static byte[] hello(byte[] compression, byte[]... extensions) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Layout: version 3,3; 33 zero bytes, which are the 32-byte random plus a session id
		// length of 0; suite list length 2 holding 0x1301; the compression bytes as given (count
		// first); then the total extension length and the extensions.
		out.writeBytes(new byte[] {3, 3});
		out.writeBytes(new byte[33]);
		out.writeBytes(new byte[] {0, 2, 0x13, 0x01});
		out.writeBytes(compression);
		int length = 0;
		for (byte[] extension : extensions) {
			length += extension.length;
		}
		out.writeBytes(ClientHello.encodeUint16(length));
		for (byte[] extension : extensions) {
			out.writeBytes(extension);
		}
		return out.toByteArray();
	}

	@Test
	void writesAndParsesClientHellos() throws Exception {
		ECPoint share = new Secp256r1Curve().generateKeyPair().getPublicPoint();
		byte[] random = new byte[32];
		Arrays.fill(random, (byte) 5);
		byte[] x25519 = new byte[32];
		Arrays.fill(x25519, (byte) 9);
		int[] suites = {0x1301, 0xc02f};
		// Round trip: the parsed hello must show TLS 1.3 support, both key shares, the server name
		// and the RSA PKCS#1 SHA-256 signature scheme.
		ClientHello parsed = new ClientHello(body(
				new ClientHello(0x0303, true, random, new byte[] {7, 8}, suites, share, x25519, null, "signer.example")));
		assertEquals(0x0303, parsed.getVersion());
		assertArrayEquals(random, parsed.getRandom());
		assertArrayEquals(new byte[] {7, 8}, parsed.getSessionId());
		assertArrayEquals(suites, parsed.getCipherSuites());
		assertEquals("signer.example", parsed.getServerName());
		assertTrue(parsed.isSupportsTls13() && parsed.isSupportsSecp256r1() && parsed.isSupportsX25519());
		assertTrue(parsed.isSupportsRsaPkcs1Sha256());
		assertArrayEquals(x25519, parsed.getX25519Share());
		assertArrayEquals(share.getEncoded(), parsed.getSecp256r1Share().getEncoded());

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		SSLEngine engine = context.createSSLEngine("signer.example", 443);
		engine.setUseClientMode(true);
		// Wrapping empty application data makes a client engine emit its first ClientHello record;
		// offset 9 skips the 5-byte record header and the 4-byte handshake header.
		ByteBuffer record = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		engine.wrap(ByteBuffer.allocate(0), record);
		parsed = new ClientHello(Arrays.copyOfRange(record.array(), 9, record.position()));
		assertEquals("signer.example", parsed.getServerName());
		assertTrue(Arrays.stream(parsed.getCipherSuites()).anyMatch(suite -> suite == 0x1301));
		assertTrue(parsed.isSupportsTls13() && parsed.isSupportsSecp256r1() && parsed.isSupportsX25519());
	}

	@Test
	void writesAndParsesClientKeyExchanges() throws Exception {
		Secp256r1Curve curve = new Secp256r1Curve();
		ECPoint point = curve.generateKeyPair().getPublicPoint();
		// Parsing an ECDH key exchange needs the curve to rebuild the point.
		ClientKeyExchange parsed = new ClientKeyExchange(body(new ClientKeyExchange(point, null, null)), curve);
		assertArrayEquals(point.getEncoded(), parsed.getEcdhPublicPoint().getEncoded());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair rsa = generator.generateKeyPair();
		RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
		// The 48-byte premaster is 2 version bytes followed by these 46 random bytes, as the
		// assertions after decryption check; under a 2048-bit key it encrypts to 256 bytes.
		byte[] random = new byte[46];
		Arrays.fill(random, (byte) 0x2e);
		ClientKeyExchange written = new ClientKeyExchange(random,
				new RsaPublicKey(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray()), 3);
		parsed = new ClientKeyExchange(body(written), null);
		assertEquals(256, parsed.getEncryptedPreMaster().length);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		byte[] premaster = cipher.doFinal(parsed.getEncryptedPreMaster());
		assertEquals(48, premaster.length);
		assertArrayEquals(written.getPreMasterSecret(), premaster);
		assertArrayEquals(random, Arrays.copyOfRange(premaster, 2, 48));
	}

	@Test
	void refusesHellosAndKeysAgainstTheRules() throws Exception {
		// The first byte counts the compression methods, here one null method. The extensions are
		// raw type/length/body bytes: 43 is supported_versions listing 0x0304, 45 is
		// psk_key_exchange_modes, 41 is pre_shared_key and 16 is ALPN.
		byte[] nullCompression = {1, 0};
		byte[] tls13 = {0, 43, 0, 3, 2, 3, 4};
		byte[] pskModes = {0, 45, 0, 2, 1, 1};
		// one identity: ticket AA, age 0; one binder: BB
		byte[] psk = {0, 41, 0, 13, 0, 7, 0, 1, (byte) 0xaa, 0, 0, 0, 0, 0, 2, 1, (byte) 0xbb};
		byte[] alpn = {0, 16, 0, 5, 0, 3, 2, 'h', '2'};

		ClientHello hello = new ClientHello(hello(nullCompression, tls13, pskModes, psk));
		assertArrayEquals(new byte[] {(byte) 0xaa}, hello.getPskIdentities().get(0).getTicket());
		assertArrayEquals(new byte[] {(byte) 0xbb}, hello.getPskIdentities().get(0).getBinder());
		byte[] valid = hello(nullCompression, tls13, alpn);
		new ClientHello(valid);
		// Dropping one trailing byte or cutting to 30 bytes leaves lengths that overrun the data.
		assertThrows(TlsException.class, () -> new ClientHello(Arrays.copyOf(valid, valid.length - 1)));
		assertThrows(TlsException.class, () -> new ClientHello(Arrays.copyOf(valid, 30)));
		// pre_shared_key must be the last extension and needs psk_key_exchange_modes alongside it.
		assertThrows(TlsException.class, () -> new ClientHello(hello(nullCompression, tls13, pskModes, psk, alpn)));
		assertThrows(TlsException.class, () -> new ClientHello(hello(nullCompression, tls13, psk)));

		// A non-null compression method passes without TLS 1.3 but is refused once
		// supported_versions offers TLS 1.3. The same applies to a list of two methods, which
		// fails with alert 47.
		new ClientHello(hello(new byte[] {1, 1}));
		assertThrows(TlsException.class, () -> new ClientHello(hello(new byte[] {1, 1}, tls13)));
		assertEquals(47, assertThrows(TlsException.class, () -> new ClientHello(hello(new byte[] {2, 0, 1}, tls13))).getAlert());

		// The first two bytes form a length prefix: 0x1fa0 = 8096 matches the 8098 - 2 bytes that
		// follow, whereas 0x1fa1 = 8097 overruns them and is refused.
		byte[] key = new byte[8098];
		key[0] = 0x1f;
		key[1] = (byte) 0xa0;
		assertEquals(8096, new ClientKeyExchange(key, null).getEncryptedPreMaster().length);
		key[1] = (byte) 0xa1;
		assertThrows(TlsException.class, () -> new ClientKeyExchange(key, null));
	}
}
