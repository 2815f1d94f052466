/*
 * Drives ConnectorServiceClient end to end against ConnectorStandIn HTTPS servers on free ports,
 * each stopped in a finally block so a failed assertion leaves no server running. config builds a
 * ConnectorConfig that pins the server's own TLS certificate, and connect builds the client from
 * it. The tests check card listing, certificate reading, both signature schemes and PIN
 * verification. They also check that a wrong pinned certificate, wrong Basic credentials, a
 * missing client certificate, an ERROR status and a service directory without CardService each
 * make the client fail.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import connector.ConnectorStandIn;

/** Runs the client against the stand-in connector of stubs/connector. */
class ConnectorServiceClientTest {

  /**
   * Builds a card argument such as HBA=/…/signer.p12:secret; ConnectorStandIn splits it at the
   * first '=' and the last ':', so colons inside the resolved path do no harm.
   */
  private static String cards(String type, String file) throws Exception {
    return type + "=" + Paths.get(ConnectorServiceClientTest.class.getResource(file).toURI()) + ":secret";
  }

  private static ConnectorConfig config(ConnectorStandIn standIn) throws Exception {
    ConnectorConfig config = new ConnectorConfig();
    config.setConnectorUrl("https://localhost:" + standIn.getPort());
    config.setMandantId("m1");
    config.setWorkplaceId("w1");
    config.setClientSystemId("cs1");
    config.setUserId("u1");
    config.setAllowedTlsCertificate(standIn.getCertificate());
    return config;
  }

  private static ConnectorServiceClient connect(ConnectorConfig config) throws Exception {
    return new ConnectorServiceClient(config, new HttpContext(), 10000, 10000);
  }

  @Test
  void readsCardsCertificatesSignaturesAndPins() throws Exception {
    ConnectorStandIn standIn = new ConnectorStandIn("0", cards("HBA", "signer.p12"), cards("SM-B", "auth.p12"));
    try {
      ConnectorServiceClient client = connect(config(standIn));
      CardInfo[] cards = client.getAllCards();
      assertEquals(2, cards.length);
      assertEquals("HBA", cards[0].getCardType());
      assertEquals("Test nonrep", cards[0].getCardHolderName());
      assertEquals("SM-B", cards[1].getCardType());

      String handle = cards[1].getCardHandle();
      // ConnectorStandIn ignores the requested references and returns the whole chain of the
      // card's key entry, end-entity certificate first, so certificates[0] carries the card's
      // public key.
      byte[][] certificates = client.readCardCertificates(handle, new String[] {"C.AUT"});
      assertEquals(2, certificates.length);
      PublicKey key = CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(certificates[0])).getPublicKey();

      byte[] message = "challenge".getBytes(StandardCharsets.UTF_8);
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
      Signature pkcs1 = Signature.getInstance("SHA256withRSA");
      pkcs1.initVerify(key);
      pkcs1.update(message);
      byte[] digestInfo = Pkcs1Util.encodeDigestInfo(hash, DigestFactory.getInstance(new Oid(Oid.DIGEST_SHA256)));
      // ConnectorStandIn signs these DigestInfo bytes raw with NONEwithRSA, which gives the same
      // value as SHA256withRSA over the message, so the JDK verifier accepts it.
      assertTrue(pkcs1.verify(client.externalAuthenticate(handle, digestInfo, false)));
      Signature pss = Signature.getInstance("RSASSA-PSS");
      pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
      pss.initVerify(key);
      pss.update(message);
      // With PSS only the bare hash is sent; the parameters set above (SHA-256, MGF1 with SHA-256,
      // 32-byte salt, trailer 1) are the ones signPss in ConnectorStandIn uses.
      assertTrue(pss.verify(client.externalAuthenticate(handle, hash, true)));

      // ConnectorStandIn answers every VerifyPin for a known handle with OK, so this only checks
      // that the call completes without an exception.
      client.verifyPin(handle, "PIN.SMC");
    }
    finally {
      standIn.stop();
    }
  }

  @Test
  void refusesWrongCertificatesFaultsErrorsAndMissingServices() throws Exception {
    ConnectorStandIn standIn = new ConnectorStandIn("0", cards("SM-B", "auth.p12"));
    ConnectorStandIn incomplete = new ConnectorStandIn("0", "--omit", "CardService");
    try {
      ConnectorConfig config = config(standIn);
      ConnectorServiceClient client = connect(config);
      String handle = client.getAllCards()[0].getCardHandle();
      assertThrows(ParseException.class, () -> client.externalAuthenticate(handle, new byte[200], false));
      // This server holds only card-1, so card-9 gets Status ERROR, which the client must report
      // as ParseException.
      assertThrows(ParseException.class, () -> client.verifyPin("card-9", "PIN.SMC"));

      // Pins a card certificate instead of the server's, so building a new client must fail the
      // TLS handshake with IOException.
      config.setAllowedTlsCertificate(client.readCardCertificates(handle, null)[0]);
      assertThrows(IOException.class, () -> connect(config));
      // The second server has no cards and leaves CardService out of connector.sds, which must
      // make building a client fail with ParseException.
      assertThrows(ParseException.class, () -> connect(config(incomplete)));
    }
    finally {
      standIn.stop();
      incomplete.stop();
    }
  }

  @Test
  void sendsBasicAuthenticationAndClientCertificates() throws Exception {
    ConnectorStandIn standIn = new ConnectorStandIn("0", cards("SM-B", "auth.p12"), "--basic", "u1:1234", "--client-auth");
    try {
      ConnectorConfig config = config(standIn);
      config.setAuthUser("u1");
      config.setAuthPin("1234");
      // The server demands a client certificate and none is configured yet, so the handshake fails
      // even though the Basic credentials are right.
      assertThrows(IOException.class, () -> connect(config));

      config.setTlsPrivateKey(Pkcs12StoreTest.resource("auth.p12"));
      config.setTlsPrivateKeyPassword("secret");
      assertEquals(1, connect(config).getAllCards().length);
      // A wrong PIN changes the Authorization header, and ConnectorStandIn then answers every
      // request, connector.sds included, with 401.
      config.setAuthPin("wrong");
      assertThrows(IOException.class, () -> connect(config));
    }
    finally {
      standIn.stop();
    }
  }
}
