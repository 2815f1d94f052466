/*
 * Parses and serializes a TLS ClientHello handshake body. The byte-array constructor walks the
 * fixed fields and then each extension in turn. From them it records which named groups and
 * signature schemes are offered, whether TLS 1.3 is supported, the key shares, the server name,
 * ALPN names, renegotiation data, and PSK identities paired with their binders. Every read is
 * bounds-checked through checkRange, which throws TlsException on malformed input. The other
 * constructor takes values directly, and write emits them with a fixed set of extensions.
 * pskOffset is set while parsing, forces pre_shared_key to be the last extension, and is exposed
 * through getPskOffset.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignersigg.Log;

class ClientHello extends TlsMessage {

	/**
	 * Parsing stores the full two-byte version, while write emits 0x03 and then only the low byte
	 * of this value.
	 */
	private int version;
	private int[] cipherSuites;
	/**
	 * Null when the received session id length is zero; write then emits a single zero length byte
	 * instead.
	 */
	private byte[] sessionId;
	/**
	 * When parsing, the first host-name entry wins and later ones are only logged. On write, null
	 * leaves out the server name extension.
	 */
	private String serverName;
	private byte[] random;
	private byte[][] alpnProtocols;
	private byte[] renegotiationInfo;

	// advertised in signature algorithms extension
	private boolean supportsRsaPkcs1Sha256 = false;
	/**
	 * Set only from scheme 0x0203 in the signature algorithms list.
	 */
	private boolean supportsEcdsaSha1 = false;

	/**
	 * Each group flag is set only when code 0x0017, 0x001d or 0x001e appears in the supported
	 * groups extension; other codes are ignored.
	 */
	private boolean supportsSecp256r1 = false;
	private boolean supportsX25519 = false;
	private boolean supportsX448 = false;

	/**
	 * Set by the first constructor, or while parsing when 0x0304 appears in supported_versions. It
	 * makes write add the versions and PSK-mode extensions, and it makes parsing demand a single
	 * null compression method while tolerating trailing bytes.
	 */
	private boolean supportsTls13 = false;
	
	/**
	 * Set from mode bytes 0 and 1 of the PSK key exchange modes extension; any other mode byte is
	 * ignored.
	 */
	private boolean supportsPskKeyExchange = false;
	private boolean supportsPskDheKeyExchange = false;
	
	/**
	 * Filled from key_share entries while parsing; a later entry for the same group replaces an
	 * earlier one. On write, any non-null share adds a key_share entry.
	 */
	private ECPoint secp256r1Share;
	private byte[] x25519Share;
	private byte[] x448Share;

	/**
	 * Stays -1 until a pre_shared_key extension is parsed; it then holds the index, within the
	 * parsed body, of the two-byte binders list length.
	 */
	private int pskOffset = -1;
	/**
	 * One entry per offered ticket, in offered order, each paired with the binder at the same
	 * position.
	 */
	private ArrayList<PskIdentity> pskIdentities = new ArrayList<PskIdentity>();

	public int getPskOffset() {
		// The parsed body starts after the 4-byte handshake header, so 4 is added. For example, a
		// binders length field at index 300 of the body gives 304.
		return pskOffset < 0 ? -1 : pskOffset + 4; // add offset of headers
	}
	
	/**
	 * Builds an outgoing hello with no parsing. The advertised-support flags other than TLS 1.3
	 * keep their false defaults, and null shares or a null server name simply leave those parts
	 * out of write.
	 */
	public ClientHello(int v, boolean tls13, byte[] rand, byte[] id, int[] suites, ECPoint secp256r1Share, byte[] x25519share, byte[] x448share, String serverName) {
		version = v;
		supportsTls13 = tls13;
		random = rand;
		sessionId = id;
		cipherSuites = suites;
		this.secp256r1Share = secp256r1Share;
		x25519Share = x25519share;
		x448Share = x448share;
		this.serverName = serverName;
	}

	/**
	 * Input starts at the client version, without the 4-byte handshake header that getPskOffset
	 * compensates for.
	 */
	public ClientHello(byte[] bytes) throws TlsException {

		// 35 bytes are needed: 2 for the version, 32 for the random and 1 for the session id
		// length.
		checkRange(bytes, 0, 35, bytes.length);
		version = TlsMessage.decodeUint16(bytes);
		random = new byte[32];
		System.arraycopy(bytes, 2, random, 0, 32);

		int sessionLen = bytes[34] & 0xff;
		// Covers the session id plus the two-byte cipher suite length that follows it.
		checkRange(bytes, 35, sessionLen + 2, bytes.length);
		if(0 != sessionLen) {

			sessionId = new byte[sessionLen];
			System.arraycopy(bytes, 35, sessionId, 0, sessionId.length);
		}
		int cipherSuiteLen = (((bytes[35 + sessionLen] & 0xff) << 8) | (bytes[36 + sessionLen] & 0xff));
		int offset = 37 + sessionLen + cipherSuiteLen;
		// The extra byte covers the compression methods length. An odd suite length loses its last
		// byte to the division below.
		checkRange(bytes, 37 + sessionLen, cipherSuiteLen + 1, bytes.length);

		// For example, cipherSuiteLen 6 yields three suites read from byte pairs.
		cipherSuites = new int[cipherSuiteLen / 2];
		for(int j = 0; j < cipherSuites.length; j++) {

			cipherSuites[j] = (((bytes[37 + sessionLen + (j<<1)] & 0xff) << 8) | (bytes[38 + sessionLen + (j<<1)] & 0xff));
		}
		// Kept so the TLS 1.3 check at the end can read the first compression method.
		int compressionOffset = offset;
		int compressionLen = bytes[offset] & 0xff;
		checkRange(bytes, offset + 1, compressionLen, bytes.length);
		offset += compressionLen + 1;

		// The extensions block is optional; a hello that ends right after the compression methods
		// skips the loop.
		if(bytes.length > offset) {

			checkRange(bytes, offset, 2, bytes.length);
			int extensionsSize = (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
			offset += 2;

			// The loop runs on the declared extensions size. Bytes beyond that size are left for
			// the trailing-bytes check after the loop.
			while(extensionsSize > 0) {
				
				// pskOffset becomes positive only after pre_shared_key is parsed, so any extension
				// that follows it is rejected.
				if(pskOffset > 0) {
					throw new TlsException("Received a TLS 1.3 client hello having another extension after pre_shared_key. Hello=" + HexUtil.toHex(bytes));
				}

				checkRange(bytes, offset, 4, bytes.length);
				int extensionType = (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
				int extensionLen = (((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff));
				// extensionEnd bounds every inner field of this extension, so entry lengths cannot
				// run into the next extension.
				int extensionEnd = offset + 4 + extensionLen;
				checkRange(bytes, offset + 4, extensionLen, bytes.length);
				switch(extensionType) {

					case 0:
						// Server name extension: a body of 5 bytes or fewer is skipped. Each entry
						// is a 1-byte type, a 2-byte length and the name.
						if(extensionLen > 5) {

							int serverNamesListLen = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));

							int serverNameOffset = 0;
							while(serverNameOffset < serverNamesListLen) {

								checkRange(bytes, offset + 6 + serverNameOffset, 1, extensionEnd);
								byte serverNameType = bytes[offset + 6 + serverNameOffset];

								switch(serverNameType) {

									case 0:
										checkRange(bytes, offset + 7 + serverNameOffset, 2, extensionEnd);
										int serverNameLen = (((bytes[offset + 7 + serverNameOffset] & 0xff) << 8) | (bytes[offset + 8 + serverNameOffset] & 0xff));
										checkRange(bytes, offset + 9 + serverNameOffset, serverNameLen, extensionEnd);
										byte[] nameBytes = new byte[serverNameLen];
										System.arraycopy(bytes, offset + 9 + serverNameOffset, nameBytes, 0, nameBytes.length);

										try {
											String dnsName = new String(nameBytes, "UTF-8");
											if(null != serverName) {

												Log.warn("TLS client hello contains more than one DNS name. Ignoring " + dnsName);	
											}
											else {
												serverName = dnsName;	
											}
										}
										catch(Exception ex) {
											throw new TlsException(ex.toString());
										}
										// Advances past type and length (3 bytes) plus the name.
										// For example, a 5-byte name in a list of length 8 moves
										// the offset from 0 to 8 and ends the loop.
										serverNameOffset += serverNameLen + 3;
										break;

									default:
										// Only name type 0 is accepted; any other type fails the
										// whole hello.
										throw new TlsException("Unknown name type " + serverNameType +". Hello=" + HexUtil.toHex(bytes));
								}
							}
						}
						break;

					case 5:
						Log.info("TLS client requests an OCSP response for the server's cerificate. Ignored.");
						break;

					case 10:
					{
						// Supported groups: a 2-byte list length, then 2 bytes per group.
						checkRange(bytes, offset + 4, 2, extensionEnd);
						int supportedGroupsLength = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));

						int groupPos = 0;
						while(groupPos < supportedGroupsLength) {

							checkRange(bytes, offset + 6 + groupPos, 2, extensionEnd);

							int namedGroup = (((bytes[offset + 6 + groupPos] & 0xff) << 8) | (bytes[offset + 7 + groupPos] & 0xff));
							groupPos += 2;

							if(namedGroup == 0x0017) {
								supportsSecp256r1 = true;
							}
							else if(namedGroup == 0x001d) {
								supportsX25519 = true;
							}
							else if(namedGroup == 0x001e) {
								supportsX448 = true;
							}
						}
						break;
					}

					case 16:
						// ALPN: bodies of 2 bytes or fewer are skipped. Each name has a 1-byte
						// length prefix.
						if(extensionLen > 2) {

							ArrayList protocolNames = new ArrayList();
							int alpnListSize = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));

							int nameOffset = 0;
							while(nameOffset < alpnListSize) {
								checkRange(bytes, offset + 6 + nameOffset, 1, extensionEnd);
								int nameLength = bytes[offset + 6 + nameOffset] & 0xff;
								checkRange(bytes, offset + 7 + nameOffset, nameLength, extensionEnd);

								byte[] name = new byte[nameLength];
								System.arraycopy(bytes, offset + 7 + nameOffset, name, 0, name.length);
								protocolNames.add(name);

								try {
									// The decode result is discarded and only used to log a
									// warning; the raw bytes are kept whatever the outcome.
									new String(name, "UTF-8");
								}
								catch(Exception e) {
									Log.warn(
										"Could not interprete the indicated application level protocol " +
										"name " + HexUtil.toHex(name) + " in the received client hello " +
										"as UTF-8: " + e.getMessage()
									);
								}
								nameOffset += 1 + nameLength;
							}
							// Names keep the order in which the client listed them.
							alpnProtocols = (byte[][])protocolNames.toArray(new byte[protocolNames.size()][]);
						}
						break;

					case 13:
					{
						// Signature algorithms: 2 bytes per scheme, of which only 0x0203 and
						// 0x0401 are recorded.
						checkRange(bytes, offset + 4, 2, extensionEnd);
						int signatureAlgorithmsLength = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));

						int sigAlgPos = 0;
						while(sigAlgPos < signatureAlgorithmsLength) {

							checkRange(bytes, offset + 6 + sigAlgPos, 2, extensionEnd);

							int signatureScheme = (((bytes[offset + 6 + sigAlgPos] & 0xff) << 8) | (bytes[offset + 7 + sigAlgPos] & 0xff));
							sigAlgPos += 2;
							
							if(signatureScheme == 0x0203) {
								supportsEcdsaSha1 = true;
							}
							if(signatureScheme == 0x0401) {
								supportsRsaPkcs1Sha256 = true;
							}
						}
						break;
					}
						
					case 28:
						checkRange(bytes, offset + 4, 2, extensionEnd);
						int maxRecordLength = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));
						break;

					case 43:
						checkRange(bytes, offset + 4, 1, extensionEnd);
						// Supported versions uses a 1-byte length in bytes and 2 bytes per
						// version; an odd trailing byte is ignored.
						int supportedVersionsLength = (bytes[offset + 4] & 0xff);
						checkRange(bytes, offset + 5, supportedVersionsLength, extensionEnd);
						for(int i = 0; i < supportedVersionsLength/2; i++) {
							
							int supportedVersion = (((bytes[offset + 5 + 2*i] & 0xff) << 8) | (bytes[offset + 6 + 2*i] & 0xff));
							if(supportedVersion == 0x0304) {
								// TLS 1.3
								supportsTls13 = true;
							}
						}
						break;
						
					case 45:
						checkRange(bytes, offset + 4, 1, extensionEnd);
						int modesLength = (bytes[offset + 4] & 0xff);
						checkRange(bytes, offset + 5, modesLength, extensionEnd);
						// Each mode is a single byte counted by the 1-byte length.
						for(int i = 0; i < modesLength; i++) {
							
							switch((bytes[offset + 5 + i] & 0xff)) {
								
								case 0:

									supportsPskKeyExchange = true;
									break;
									
								case 1:
									
									supportsPskDheKeyExchange = true;
									break;
							}
						}
						break;
						

					case 41:
						// pre_shared_key holds a 2-byte identities length, then identities, then a
						// 2-byte binders length and the binders.
						checkRange(bytes, offset + 4, 2, extensionEnd);
						int pskIdentitiesLength = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));
						checkRange(bytes, offset + 6, pskIdentitiesLength, extensionEnd);
						int cursor = 0;

						ArrayList<byte[]> pskIdentitiesList = new ArrayList<byte[]>();
						while(cursor < pskIdentitiesLength) {
							
							checkRange(bytes, offset + 6 + cursor, 2, extensionEnd);
							int ticketLength = (((bytes[offset + 6 + cursor] & 0xff) << 8) | (bytes[offset + 7 + cursor] & 0xff));
							// The +4 covers the 4-byte age that follows each ticket; that age is
							// read but never stored.
							checkRange(bytes, offset + 8 + cursor, ticketLength + 4, extensionEnd);
							
							byte[] ticket = new byte[ticketLength];
							System.arraycopy(bytes, offset + 8 + cursor, ticket, 0, ticket.length);
							
							long obfuscatedTicketAge = (((long)bytes[offset + 8 + cursor + ticketLength] & 0xff) << 24) | 
													   (((long)bytes[offset + 9 + cursor + ticketLength] & 0xff) << 16) | 
													   (((long)bytes[offset + 10 + cursor + ticketLength] & 0xff) << 8) | 
													   (((long)bytes[offset + 11 + cursor + ticketLength] & 0xff));

							// Each identity takes 2 length bytes, the ticket and 4 age bytes. For
							// example, a 32-byte ticket advances the cursor by 38.
							cursor += 2 + ticketLength + 4;
							pskIdentitiesList.add(ticket);
						}

						// Identities end here, so this is where the binders list length sits.
						pskOffset = offset + 6 + pskIdentitiesLength;

						checkRange(bytes, pskOffset, 2, extensionEnd);
						int bindersLength = (((bytes[pskOffset] & 0xff) << 8) | (bytes[pskOffset + 1] & 0xff));
						cursor = 0;

						ArrayList<byte[]> binders = new ArrayList<byte[]>();
						while(cursor < bindersLength) {

							checkRange(bytes, pskOffset + 2 + cursor, 1, extensionEnd);
							// Each binder has a 1-byte length prefix.
							int binderLength = (bytes[pskOffset + 2 + cursor] & 0xff);
							checkRange(bytes, pskOffset + 3 + cursor, binderLength, extensionEnd);
							byte[] binder = new byte[binderLength];
							System.arraycopy(bytes, pskOffset + 3 + cursor, binder, 0, binder.length);
							
							cursor += 1 + binder.length;
							binders.add(binder);
						}
						
						// Identities and binders are paired by index, so their counts must match.
						if(binders.size() != pskIdentitiesList.size()) {
							throw new TlsException("Received TLS 1.3 pre_shared_key with " + pskIdentitiesList.size() + " offered tickets but " +
									binders.size() + " binders.");
						}
						
						for(int i = 0; i < pskIdentitiesList.size(); i++) {
							
							pskIdentities.add(new PskIdentity(pskIdentitiesList.get(i), binders.get(i)));
						}
						
						break;
						
					case 51:
						// key_share: bodies of 2 bytes or fewer are skipped. Each entry holds a
						// 2-byte group, a 2-byte key length and the key.
						if(extensionLen > 2) {
							int clientShareListSize = (((bytes[offset + 4] & 0xff) << 8) | (bytes[offset + 5] & 0xff));

							int clientSharePos = 0;
							while(clientSharePos < clientShareListSize) {

								checkRange(bytes, offset + 6 + clientSharePos, 4, extensionEnd);
								int namedGroup = (((bytes[offset + 6 + clientSharePos] & 0xff) << 8) | (bytes[offset + 7 + clientSharePos] & 0xff));
								
								int keyLen = (((bytes[offset + 8 + clientSharePos] & 0xff) << 8) | (bytes[offset + 9 + clientSharePos] & 0xff));
								checkRange(bytes, offset + 10 + clientSharePos, keyLen, extensionEnd);
														
								byte[] kexBytes = new byte[keyLen];
								System.arraycopy(bytes, offset + 10 + clientSharePos, kexBytes, 0, kexBytes.length);
																
								// For example, a 32-byte key advances the position by 36.
								clientSharePos += 4 + kexBytes.length;
								
								if(namedGroup == 0x0017) {
									// recognize secp256r1
									try {
										// A secp256r1 share is decoded into a curve point here, so
										// a bad encoding fails parsing; x25519 and x448 shares are
										// stored as raw bytes, and other groups are skipped.
										secp256r1Share = new ECPoint(new Secp256r1Curve(), kexBytes);
									}
									catch(Exception e) {
										throw new TlsException("Received TLS server key exchange message contains ECDH for secp256r1 parameters which cannot be parsed: " + e.getMessage());
									}									
								}
								else if(namedGroup == 0x001d) {
									// x25519
									x25519Share = kexBytes;									
								}
								else if(namedGroup == 0x001e) {
									// X448
									x448Share = kexBytes;									
								}
							}
						}
						break;
						
					case 0xff01:
						checkRange(bytes, offset + 4, 1, extensionEnd);
						// renegotiation_info: a 1-byte length, then the data, copied as is.
						int renegotiationInfoLength = (bytes[offset + 4] & 0xff);
						checkRange(bytes, offset + 5, renegotiationInfoLength, extensionEnd);
						renegotiationInfo = new byte[renegotiationInfoLength];
						System.arraycopy(bytes, offset + 5, renegotiationInfo, 0, renegotiationInfo.length);
						Log.info("Securely renegotiated TLS connection: " + HexUtil.toHex(renegotiationInfo));
						break;
					default:
						break;
				}

				// Moves past the 4-byte extension header and body whether or not the type was
				// recognised; unknown types fall through the default case.
				offset += 4 + extensionLen;
				extensionsSize -= 4 + extensionLen;
			}
		}
		
		// Bytes after the extensions are rejected only when TLS 1.3 support was not found;
		// otherwise they are tolerated.
		if(!supportsTls13 && bytes.length > offset) {
			throw new TlsException(
				"The received TLS client hello contains " + (bytes.length - offset) + " extra bytes after " +
				"the extensions. Hello=" + HexUtil.toHex(bytes)
			);
		}
		
		// TLS 1.3 requires a PSK key exchange mode
		if(pskOffset > 0 && !supportsPskKeyExchange && !supportsPskDheKeyExchange) {
			throw new TlsException(
					"The received TLS client hello contains a pre_shared_key without a psk_key_exchange_modes extension. Hello=" + 
					HexUtil.toHex(bytes)
			);
		}

		// With TLS 1.3 the compression list must be exactly one byte, and that byte must be 0.
		if(supportsTls13) {
			// TLS 1.3 clients should send a compression byte of 0
			if(1 != compressionLen) {
				throw new TlsException(
						47,
						"TLS compression method length must be 1, not " + compressionLen + " according to TLS 1.3. Hello=" + 
						HexUtil.toHex(bytes)
				);			
			}
			if(0 != (bytes[compressionOffset + 1] & 0xff)) {
				throw new TlsException(
						"TLS compression method must be 0, not " + compressionLen + " according to TLS 1.3. Hello=" + 
						HexUtil.toHex(bytes));
			}
		}
	}

	@Override
	public void write(OutputStream stream) throws IOException, TlsException {

		// Handshake type byte; a 3-byte length follows once all parts are sized.
		stream.write(0x01);

		int cipherSuitesLen = cipherSuites.length << 1;
		// 37 counts 2 version bytes, 32 random bytes, the session id length byte and the 2-byte
		// cipher suite length. The extra 2 are the compression length and its single method.
		int totalLen = 37 + cipherSuitesLen + 2;
		
		int extensionsLength = 0;

		byte[] supportedVersionsExtension = null;
		byte[] tls13pskExtension = null;
		if(supportsTls13) {
			// Extension 43, data length 9, list length 8, then four two-byte versions, TLS 1.3
			// first.
			supportedVersionsExtension = new byte[] {
				0x00, 0x2b, 
				0x00, 0x09, 
				0x08, // list size of supported versions
				0x03, 0x04, // TLS 1.3
				0x03, 0x03, // TLS 1.2
				0x03, 0x02, // TLS 1.1
				0x03, 0x01  // TLS 1.0
			};
			extensionsLength += supportedVersionsExtension.length;
			
			// Extension 45, data length 2, list length 1, and mode 1.
			tls13pskExtension = new byte[] {
				0x00, 0x2d,
				0x00, 0x02,
				0x01, 
				0x01,       // PSK with DHE
			};
			extensionsLength += tls13pskExtension.length;
		}

		byte[] serverNameIndicationExtension = null;
		if(serverName != null) {

			// Entry size is 1 type byte plus 2 length bytes plus the UTF-8 name. For example, an
			// 11-byte name gives 14, an extension data length of 16 and 20 bytes in all.
			int snLength = 3;
			byte[] namebytes = serverName.getBytes("UTF-8");

			snLength += namebytes.length;

			ByteArrayOutputStream sniStream = new ByteArrayOutputStream();
			sniStream.write(0);
			sniStream.write(0);
			// Extension data length is the entry plus its 2-byte list length.
			sniStream.write((snLength + 2 >> 8) & 0xFF);
			sniStream.write((snLength + 2) & 0xFF);

			sniStream.write((snLength >> 8) & 0xFF);
			sniStream.write(snLength & 0xFF);
			sniStream.write(0);
			sniStream.write((namebytes.length >> 8) & 0xFF);

			sniStream.write(namebytes.length & 0xFF);

			sniStream.write(namebytes);
			serverNameIndicationExtension = sniStream.toByteArray();
			extensionsLength += serverNameIndicationExtension.length;
		}

		// By default only group 23 (secp256r1) is advertised. When either the x25519 or the x448
		// share is set, groups 29, 30 and 23 are all listed.
		byte[] supportedGroupsExtension = new byte[] {0, 10, 0, 4, 0, 2, 0, 23};;
		if(null != x25519Share || null != x448Share) {
			supportedGroupsExtension = new byte[] {0, 10, 0, 8, 0, 6, 0, 29, 0, 30, 0, 23};
		}		
		extensionsLength += supportedGroupsExtension.length;

		// The signature schemes list is fixed and the same on every call.
		byte[] signatureAlgorithmsExtension = buildSignatureAlgorithmsExtension();
		extensionsLength += signatureAlgorithmsExtension.length;

		byte[] keyShareExtension = null;
		// Entries are written in the order x25519, x448, secp256r1, each with a 2-byte group and a
		// 2-byte length.
		if(null != secp256r1Share || null != x25519Share || null != x448Share) {
			
			ByteArrayOutputStream extensionPayloadStream = new ByteArrayOutputStream();
			
			if(null != x25519Share) {

				int keyShareLen = x25519Share.length;

				extensionPayloadStream.write(encodeUint16(29));
				extensionPayloadStream.write((keyShareLen >> 8) & 0xFF);
				extensionPayloadStream.write(keyShareLen & 0xFF);
				extensionPayloadStream.write(x25519Share);
			}

			if(null != x448Share) {

				int keyShareLen = x448Share.length;

				extensionPayloadStream.write(encodeUint16(30));
				extensionPayloadStream.write((keyShareLen >> 8) & 0xFF);
				extensionPayloadStream.write(keyShareLen & 0xFF);
				extensionPayloadStream.write(x448Share);
			}		

			if(null != secp256r1Share) {
			
				byte[] ecdhParamEntry = secp256r1Share.getEncoded();
				
				int keyShareLen = ecdhParamEntry.length;

				extensionPayloadStream.write(encodeUint16(23));
				extensionPayloadStream.write((keyShareLen >> 8) & 0xFF);
				extensionPayloadStream.write(keyShareLen & 0xFF);
				extensionPayloadStream.write(ecdhParamEntry);
			}
			
			ByteArrayOutputStream keyShareExtensionStream = new ByteArrayOutputStream();
			keyShareExtensionStream.write(0);
			keyShareExtensionStream.write(51);
			
			byte[] extensionPayload = extensionPayloadStream.toByteArray();
			int payloadLen = extensionPayload.length;
			
			// Extension data is the entry list plus its own 2-byte length prefix.
			keyShareExtensionStream.write(((payloadLen + 2) >> 8) & 0xFF);
			keyShareExtensionStream.write((payloadLen + 2) & 0xFF);
			keyShareExtensionStream.write((payloadLen >> 8) & 0xFF);
			keyShareExtensionStream.write(payloadLen & 0xFF);
			
			keyShareExtensionStream.write(extensionPayload);

			keyShareExtension = keyShareExtensionStream.toByteArray();
			extensionsLength += keyShareExtension.length;
		}

		byte[] extensionsBytes = null;

		// The extra 2 counts the extensions length prefix written just below.
		totalLen += (extensionsLength + 2);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Extensions are emitted in a fixed order: versions, PSK modes, server name, groups,
		// signature algorithms, key share.
		bos.write((extensionsLength >> 8) & 0xFF);
		bos.write(extensionsLength & 0xFF);

		if(null != supportedVersionsExtension) {
			bos.write(supportedVersionsExtension); 
		}

		if(null != tls13pskExtension) {
			bos.write(tls13pskExtension);
		}

		if(serverNameIndicationExtension != null) {
			bos.write(serverNameIndicationExtension);
		}

		bos.write(supportedGroupsExtension);

		bos.write(signatureAlgorithmsExtension);

		if(null != keyShareExtension) {
			bos.write(keyShareExtension);
		}
		extensionsBytes = bos.toByteArray();

		if(sessionId != null) {
			// The session id length byte is already in the 37; only its content is added here.
			totalLen += sessionId.length;
		}
		// Big-endian 3-byte handshake length.
		stream.write((totalLen >> 16) & 0xFF);
		stream.write((totalLen >> 8) & 0xFF);
		stream.write(totalLen & 0xFF);

		// Version
		stream.write(0x03);
		// OutputStream.write keeps only the low 8 bits of version.
		stream.write(version);

		// Random
		if(null != random && random.length == 32) {

			// Reached only when the random is exactly 32 bytes; any other length goes to the throw
			// in the else branch.
			stream.write(random);

			if(null == sessionId) {

				// An absent session id is written as length 0.
				stream.write(0x00);
			}
			else {
				stream.write(sessionId.length);
				stream.write(sessionId);
			}  
			stream.write((cipherSuitesLen >> 8) & 0xFF);
			stream.write(cipherSuitesLen & 0xFF);

			// Equal to the array length, since cipherSuitesLen is twice it.
			int len = cipherSuitesLen / 2;
			for(int i=0; i<len; i++) {

				stream.write((cipherSuites[i] >> 8) & 0xFF);
				stream.write(cipherSuites[i] & 0xFF);
			}

			// Compression
			stream.write(0x01);
			// One compression method, with value 0.
			stream.write(0x00);

			if(extensionsBytes != null) {
				stream.write(extensionsBytes);
			}
		}
		else {
			// Thrown after the type, length and version bytes have already gone to the stream.
			throw new TlsException("TLS client hello random must be 32 bytes.");
		}
	}

	public byte[] getRandom() {

		return random;
	}

	public int[] getCipherSuites() {

		return cipherSuites;
	}

	public byte[] getSessionId() {

		return sessionId;
	}

	public int getVersion() {

		return version;
	}

	public String getServerName() {

		return serverName;
	}

	public byte[][] getAlpnProtocols() {

		return alpnProtocols;
	}

	public byte[] getRenegotiationInfo() {

		return renegotiationInfo;
	}
	
	public boolean isSupportsRsaPkcs1Sha256() {
		return supportsRsaPkcs1Sha256;
	}

	public boolean isSupportsSecp256r1() {
		return supportsSecp256r1;
	}
	
	public boolean isSupportsX25519() {
		return supportsX25519;
	}

	public boolean isSupportsX448() {
		return supportsX448;
	}
	
	public boolean isSupportsTls13() {
		return supportsTls13;
	}
	
	public ECPoint getSecp256r1Share() {
		return secp256r1Share;
	}

	public byte[] getX25519Share() {
		return x25519Share;
	}

	public byte[] getX448Share() {
		return x448Share;
	}

	public List<PskIdentity> getPskIdentities() {
		// Entries are in offered order; each holds a ticket and the binder at the same index.
		return pskIdentities;
	}




	/**
	 * Fails when the range [offset, offset + length) is negative or goes past end, or when end
	 * itself exceeds the array. Callers pass the extension end to bound fields inside one
	 * extension.
	 */
	private static void checkRange(byte[] bytes, int offset, int length, int end) throws TlsException {

		if(offset < 0 || length < 0 || end > bytes.length || offset + length > end) {
			throw new TlsException("Malformed TLS client hello. Hello=" + HexUtil.toHex(bytes));
		}
	}

	/**
	 * Big-endian; only the low 16 bits of u are kept.
	 */
	public static byte[] encodeUint16(int u) {

		byte[] b = new byte[2];

		b[0] = (byte)((u >> 8) & 0xFF);
		b[1] = (byte)(u & 0xFF);

		return b;
	}

	/**
	 * Maps a TLS named-group code to its curve or group name, falling back to "<unknown N>" for
	 * codes not listed.
	 */
	static String namedGroupName(int tlsNamedGroup) {
		switch(tlsNamedGroup) {
		
			case 0x01:
				return "sect163k1";
			case 0x02:
				return "sect163r1";
			case 0x03:
				return "sect163r2";
			case 0x04:
				return "sect193r1";
			case 0x05:
				return "sect193r2";
			case 0x06:
				return "sect233k1";
			case 0x07:
				return "sect233r1";
			case 0x08:
				return "sect239k1";
			case 0x09:
				return "sect283k1";
			case 0x0a:
				return "sect283r1";
			case 0x0b:
				return "sect409k1";
			case 0x0c:
				return "sect409r1";
			case 0x0d:
				return "sect571k1";
			case 0x0e:
				return "sect571r1";
			
			case 0x0f:
				return "secp160k1";
			case 0x10:
				return "secp160r1";
			case 0x11:
				return "secp160r2";
			case 0x12:
				return "secp192k1";
			case 0x13:
				return "secp192r1";
			case 0x14:
				return "secp224k1";
			case 0x15:
				return "secp224r1";
			case 0x16:
				return "secp256k1";
			case 0x17:
				return "secp256r1";
			case 0x18:
				return "secp384r1";
			case 0x19:
				return "secp521r1";
			
			case 0x100:
				return "ffdhe2048";
			case 0x101:
				return "ffdhe3072";
			case 0x102:
				return "ffdhe4096";
			case 0x103:
				return "ffdhe6144";
			case 0x104:
				return "ffdhe8192";

			case 0xff01:
				return "arbitrary prime";
			case 0xff02:
				return "arbitrary characteristic-2";
			
			case 0x001d:
				return "x25519";
			case 0x001e:
				return "x448";
				
			default:
				return "<unknown " + tlsNamedGroup + ">";
		}
	}
	
	/**
	 * Builds the complete signature algorithms extension, including the type and both length
	 * fields, from 16 fixed two-byte schemes.
	 */
	public static byte[] buildSignatureAlgorithmsExtension() throws IOException {

		byte[] sha256rsa = encodeUint16(0x0401);
		int sha256rsaLen = sha256rsa.length;

		byte[] sha256ecdsa = encodeUint16(0x0403);
		int sha256ecdsaLen = sha256ecdsa.length;

		byte[] sha384rsa = encodeUint16(0x0501);
		int sha384rsaLen = sha384rsa.length;

		byte[] sha384ecdsa = encodeUint16(0x0503);
		int sha384ecdsaLen = sha384ecdsa.length;

		byte[] sha512rsa = encodeUint16(0x0601);
		int sha512rsaLen = sha512rsa.length;

		byte[] sha512ecdsa = encodeUint16(0x0603);
		int sha512ecdsaLen = sha512ecdsa.length;

		byte[] rsa_pss_rsae_sha256 = encodeUint16(0x0804);
		int rsa_pss_rsae_sha256Len = rsa_pss_rsae_sha256.length;

		byte[] rsa_pss_rsae_sha384 = encodeUint16(0x0805);
		int rsa_pss_rsae_sha384Len = rsa_pss_rsae_sha384.length;
		
		byte[] rsa_pss_rsae_sha512 = encodeUint16(0x0806);
		int rsa_pss_rsae_sha512Len = rsa_pss_rsae_sha512.length;

		byte[] ed25519 = encodeUint16(0x0807);
		int ed25519Len = ed25519.length;

		byte[] ed448 = encodeUint16(0x0808);
		int ed448Len = ed448.length;

		byte[] rsa_pss_pss_sha256 = encodeUint16(0x0809);
		int rsa_pss_pss_sha256Len = rsa_pss_pss_sha256.length;

		byte[] rsa_pss_pss_sha384 = encodeUint16(0x080a);
		int rsa_pss_pss_sha384Len = rsa_pss_pss_sha384.length;
		
		byte[] rsa_pss_pss_sha512 = encodeUint16(0x080b);
		int rsa_pss_pss_sha512Len = rsa_pss_pss_sha512.length;
		
		byte[] sha1rsa = encodeUint16(0x0201);
		int sha1rsaLen = sha1rsa.length;

		byte[] sha1ecdsa = encodeUint16(0x0203);
		int sha1ecdsaLen = sha1ecdsa.length;
		
		ByteArrayOutputStream extStream = new ByteArrayOutputStream();

		// Always 32, because there are 16 schemes of 2 bytes each.
		int lenAll = sha512ecdsaLen + sha512rsaLen + sha384ecdsaLen + sha384rsaLen + sha256ecdsaLen + sha256rsaLen + sha1ecdsaLen + sha1rsaLen + rsa_pss_rsae_sha256Len + rsa_pss_rsae_sha384Len + rsa_pss_rsae_sha512Len + ed25519Len + ed448Len + rsa_pss_pss_sha256Len + rsa_pss_pss_sha384Len + rsa_pss_pss_sha512Len;

		extStream.write(0);
		extStream.write(13);
		// Extension data is 34 bytes: the list plus its 2-byte length. The returned array is 38
		// bytes.
		extStream.write(((lenAll + 2) >> 8) & 0xFF);
		extStream.write((lenAll + 2) & 0xFF);
		extStream.write((lenAll >> 8) & 0xFF);

		extStream.write(lenAll & 0xFF);

		// signature scheme ids
		extStream.write(sha256rsa); 
		extStream.write(sha384rsa); 
		extStream.write(sha512rsa); 
		
		extStream.write(sha256ecdsa); 
		extStream.write(sha384ecdsa); 
		extStream.write(sha512ecdsa); 
		
		extStream.write(rsa_pss_rsae_sha256); 
		extStream.write(rsa_pss_rsae_sha384); 
		extStream.write(rsa_pss_rsae_sha512);

		extStream.write(ed25519);
		extStream.write(ed448);
		
		extStream.write(rsa_pss_pss_sha256); 
		extStream.write(rsa_pss_pss_sha384);
		extStream.write(rsa_pss_pss_sha512);

		// The SHA-1 schemes come last, after all the SHA-2, PSS and EdDSA schemes.
		extStream.write(sha1rsa); 
		extStream.write(sha1ecdsa); 
		
		return extStream.toByteArray();				
	}
}
