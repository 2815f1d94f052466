/*
 * Stand-in for a Connector, the card terminal server that welroren.secsignersigg.ConnectorServiceClient
 * calls. It is no Connector: an HTTPS server (the JDK's HttpsServer, with a key of its own made by
 * keytool at start) that serves the service directory connector.sds and answers the SOAP operations
 * the client calls - GetCards, ReadCardCertificate, ExternalAuthenticate and VerifyPin - from the
 * cards it is given: each key entry of a PKCS#12 file is an inserted card. An unknown card handle
 * gets a Status ERROR, a request it cannot answer a SOAP fault. It can require SOAP Basic
 * authentication and a TLS client certificate (any certificate is accepted).
 *
 * Start:  java stubs/connector/ConnectorStandIn.java PORT TYPE=FILE.p12:PASSWORD ...
 *             [--basic USER:PIN] [--client-auth] [--omit SERVICE]
 * TYPE is the card type, e.g. HBA or SM-B; a request for HBAx lists all HBA... cards.
 */
package connector;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class ConnectorStandIn {

	private static final char[] OWN_PASSWORD = "stand-in".toCharArray();
	private static final String[] SERVICES = {"EventService", "CertificateService", "CardService", "AuthSignatureService"};
	private static final String NAMESPACES = " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\""
			+ " xmlns:CARD=\"http://ws.gematik.de/conn/CardService/v8.1\""
			+ " xmlns:CARDCMN=\"http://ws.gematik.de/conn/CardServiceCommon/v2.0\""
			+ " xmlns:EVT=\"http://ws.gematik.de/conn/EventService/v7.2\""
			+ " xmlns:CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\""
			+ " xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\""
			+ " xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"";

	private static KeyStore ownKey;

	private final List<Card> cards = new ArrayList<>();
	private final Set<String> omitted = new HashSet<>();
	/**
	 * Every card gets this one InsertTime, taken when the object is made, whereas a Connector
	 * reports when each card was inserted.
	 */
	private final String insertTime = Instant.now().toString();
	private final HttpsServer server;
	private String basicAuth;

	private static class Card {
		String handle;
		String type;
		KeyStore.PrivateKeyEntry entry;
	}

	public static void main(String[] args) throws Exception {
		ConnectorStandIn standIn = new ConnectorStandIn(args);
		System.out.println("Connector stand-in at https://localhost:" + standIn.getPort() + "/connector.sds with "
				+ standIn.cards.size() + " cards");
	}

	/**
	 * Starts the stand-in; the arguments are those of the command line, port 0 taking a free port.
	 */
	public ConnectorStandIn(String... args) throws Exception {
		boolean clientAuth = false;
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--basic":
				basicAuth = "Basic " + Base64.getEncoder().encodeToString(args[++i].getBytes(UTF_8));
				break;
			case "--client-auth":
				clientAuth = true;
				break;
			case "--omit":
				omitted.add(args[++i]);
				break;
			default:
				addCards(args[i]);
			}
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(getOwnKey(), OWN_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		boolean needClientAuth = clientAuth;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				parameters.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The stand-in's own TLS certificate, DER encoded. */
	public byte[] getCertificate() throws Exception {
		return getOwnKey().getCertificate("connector").getEncoded();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes the stand-in's TLS key once, with keytool. */
	private static synchronized KeyStore getOwnKey() throws Exception {
		if (ownKey == null) {
			File file = File.createTempFile("connector-stand-in", ".p12");
			file.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "connector", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", new String(OWN_PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			ownKey = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				ownKey.load(in, OWN_PASSWORD);
			}
			file.delete();
		}
		return ownKey;
	}

	/** Inserts the key entries of TYPE=FILE.p12:PASSWORD as cards of that type. */
	private void addCards(String spec) throws Exception {
		int eq = spec.indexOf('=');
		int colon = spec.lastIndexOf(':');
		char[] password = spec.substring(colon + 1).toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(spec.substring(eq + 1, colon))) {
			store.load(in, password);
		}
		for (String alias : java.util.Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				Card card = new Card();
				card.handle = "card-" + (cards.size() + 1);
				card.type = spec.substring(0, eq);
				card.entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
				cards.add(card);
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (basicAuth != null && !basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			if (exchange.getRequestURI().getPath().equals("/connector.sds")) {
				send(exchange, 200, serviceDirectory("https://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			Node operation = body.getFirstChild();
			while (operation.getNodeType() != Node.ELEMENT_NODE) {
				operation = operation.getNextSibling();
			}
			String answer;
			int status = 200;
			try {
				answer = answer((Element) operation);
			}
			catch (Exception e) {
				status = 500;
				answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
						+ "</faultstring></soap:Fault>";
			}
			send(exchange, status, "<soap:Envelope" + NAMESPACES + "><soap:Body>" + answer + "</soap:Body></soap:Envelope>");
		}
		catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		}
		finally {
			exchange.close();
		}
	}

	private String answer(Element operation) throws Exception {
		String name = operation.getLocalName();
		String prefix = name.equals("GetCards") ? "EVT" : name.equals("ReadCardCertificate") ? "CERT"
				: name.equals("ExternalAuthenticate") ? "SIG" : "CARD";
		StringBuilder result = new StringBuilder();
		Card card = null;
		if (!name.equals("GetCards")) {
			String handle = text(operation, "CardHandle");
			for (Card c : cards) {
				if (c.handle.equals(handle)) {
					card = c;
				}
			}
			if (card == null) {
				return response(prefix, name, "ERROR", "Unknown card handle " + escape(handle), "");
			}
		}
		switch (name) {
		case "GetCards":
			String type = text(operation, "CardType");
			result.append("<CARD:Cards>");
			for (Card c : cards) {
				if (c.type.equals(type) || (type.equals("HBAx") && c.type.startsWith("HBA"))) {
					X509Certificate certificate = (X509Certificate) c.entry.getCertificate();
					// Iccsn here is the certificate's serial number in hex, CtId is always CT1 and
					// SlotId is the card's position in the list; a Connector reports the card's
					// own ICCSN and the terminal and slot it sits in.
					result.append("<CARD:Card><CONN:CardHandle>").append(c.handle).append("</CONN:CardHandle>")
						.append("<CARDCMN:CardType>").append(c.type).append("</CARDCMN:CardType>")
						.append("<CARDCMN:Iccsn>").append(certificate.getSerialNumber().toString(16)).append("</CARDCMN:Iccsn>")
						.append("<CARDCMN:CtId>CT1</CARDCMN:CtId><CARDCMN:SlotId>").append(cards.indexOf(c) + 1)
						.append("</CARDCMN:SlotId><CARD:InsertTime>").append(insertTime).append("</CARD:InsertTime>")
						.append("<CARD:CardHolderName>").append(escape(commonName(certificate))).append("</CARD:CardHolderName>")
						.append("<CARD:CertificateExpirationDate>").append(certificate.getNotAfter().toInstant().toString(), 0, 10)
						.append("</CARD:CertificateExpirationDate></CARD:Card>");
				}
			}
			result.append("</CARD:Cards>");
			break;
		case "ReadCardCertificate":
			result.append("<CERT:X509DataInfoList>");
			for (Certificate certificate : card.entry.getCertificateChain()) {
				result.append("<CERT:X509DataInfo><CERT:X509Data><CERT:X509Certificate>")
					.append(Base64.getEncoder().encodeToString(certificate.getEncoded()))
					.append("</CERT:X509Certificate></CERT:X509Data></CERT:X509DataInfo>");
			}
			result.append("</CERT:X509DataInfoList>");
			break;
		case "ExternalAuthenticate":
			byte[] data = Base64.getMimeDecoder().decode(text(operation, "Base64Data"));
			byte[] signature = "RSASSA-PSS".equals(text(operation, "SignatureSchemes"))
					? signPss(data, (RSAPrivateKey) card.entry.getPrivateKey()) : signPkcs1(data, card.entry);
			result.append("<SIG:SignatureObject><dss:Base64Signature Type=\"urn:ietf:rfc:3447\">")
				.append(Base64.getEncoder().encodeToString(signature)).append("</dss:Base64Signature></SIG:SignatureObject>");
			break;
		case "VerifyPin":
			// VerifyPin always answers OK with three tries left and asks for no PIN, whereas a
			// Connector has the PIN entered at the card terminal and reports the card's real
			// result.
			result.append("<CARD:PinResult>OK</CARD:PinResult><CARD:LeftTries>3</CARD:LeftTries>");
			break;
		default:
			throw new IllegalArgumentException("Unknown operation " + name);
		}
		return response(prefix, name, "OK", null, result.toString());
	}

	private static String response(String prefix, String name, String result, String error, String content) {
		return "<" + prefix + ":" + name + "Response><CONN:Status><CONN:Result>" + result + "</CONN:Result>"
				+ (error == null ? "" : "<CONN:Error>" + error + "</CONN:Error>") + "</CONN:Status>" + content
				+ "</" + prefix + ":" + name + "Response>";
	}

	private String serviceDirectory(String base) {
		StringBuilder sds = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ConnectorServices xmlns=\"http://ws.gematik.de/conn/ServiceDirectory/v3.1\">"
				+ "<ProductInformation><ProductTypeInformation><ProductType>Konnektor</ProductType>"
				+ "<ProductTypeVersion>5.0.0</ProductTypeVersion></ProductTypeInformation><ProductIdentification>"
				+ "<ProductVendorID>STANDIN</ProductVendorID><ProductCode>STANDIN</ProductCode><ProductVersion><Local>"
				+ "<HWVersion>1.0.0</HWVersion><FWVersion>1.0.0</FWVersion></Local></ProductVersion></ProductIdentification>"
				+ "<ProductMiscellaneous><ProductVendorName>welroren</ProductVendorName>"
				+ "<ProductName>Connector stand-in</ProductName></ProductMiscellaneous></ProductInformation>"
				+ "<TLSMandatory>true</TLSMandatory><ClientAutMandatory>false</ClientAutMandatory><ServiceInformation>");
		for (String service : SERVICES) {
			if (!omitted.contains(service)) {
				sds.append("<Service Name=\"").append(service).append("\"><Versions><Version Version=\"1.0.0\">")
					.append("<EndpointTLS Location=\"").append(base).append(service).append("\"/></Version></Versions></Service>");
			}
		}
		return sds.append("</ServiceInformation></ConnectorServices>").toString();
	}

	/** RSASSA-PKCS1-v1_5 over the given bytes, as a card pads and signs them. */
	private static byte[] signPkcs1(byte[] data, KeyStore.PrivateKeyEntry entry) throws Exception {
		Signature signer = Signature.getInstance("NONEwithRSA");
		signer.initSign(entry.getPrivateKey());
		signer.update(data);
		return signer.sign();
	}

	/** RSASSA-PSS (SHA-256, MGF1 with SHA-256, 32 bytes of salt) of the given SHA-256 hash. */
	private static byte[] signPss(byte[] mHash, RSAPrivateKey key) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		int emBits = key.getModulus().bitLength() - 1;
		int emLen = (emBits + 7) / 8;
		byte[] salt = new byte[32];
		new SecureRandom().nextBytes(salt);
		sha256.update(new byte[8]);
		sha256.update(mHash);
		byte[] h = sha256.digest(salt);
		byte[] db = new byte[emLen - h.length - 1];
		db[db.length - salt.length - 1] = 1;
		System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
		for (int counter = 0, pos = 0; pos < db.length; counter++) {
			sha256.update(h);
			byte[] mask = sha256.digest(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
			for (int i = 0; i < mask.length && pos < db.length; i++) {
				db[pos++] ^= mask[i];
			}
		}
		db[0] &= 0xff >>> (8 * emLen - emBits);
		byte[] em = new byte[emLen];
		System.arraycopy(db, 0, em, 0, db.length);
		System.arraycopy(h, 0, em, db.length, h.length);
		em[emLen - 1] = (byte) 0xbc;
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return rsa.doFinal(em);
	}

	private static String text(Element parent, String localName) {
		Node node = parent.getElementsByTagNameNS("*", localName).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private static String commonName(X509Certificate certificate) throws Exception {
		return new LdapName(certificate.getSubjectX500Principal().getName()).getRdns().stream()
				.filter(rdn -> rdn.getType().equalsIgnoreCase("CN")).map(rdn -> rdn.getValue().toString())
				.findFirst().orElse("");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
