/*
 * Turns a password-protected PKCS#12 software key into JCA objects for TLS client authentication:
 * an RSA private key and an X.509 certificate chain. The constructor does all the work once. It
 * parses the key file into a Pkcs12Store, takes the store's primary RSA key, and builds the chain
 * from the SoftKey's own certificates, or from the store's primary chain when there are none. The
 * getters then return the stored results. Unsupported keys and JCA failures are rethrown as
 * ConnectorConfigException carrying the cause's message.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateKeySpec;
import java.text.ParseException;

import welroren.cryptolib.SoftKey;

/**
 Opens a software key with its password, for TLS client authentication: the key for digital
 signatures and its certificate chain.
*/
public class SoftKeyReader
{
  private java.security.PrivateKey privateKey;
  private X509Certificate[] chain;

  public SoftKeyReader(SoftKey softKey, String password)
         throws IOException, ParseException, ConnectorConfigException
  {
    Pkcs12Store store;
    try
    {
      store = new Pkcs12Store(new ByteArrayInputStream(softKey.getKeyFile()), password);
    }
    catch(UnsupportedKeyException e)
    {
      throw new ConnectorConfigException("Unsupported software key: " + e.getMessage());
    }
    // The store can hold no key that belongs to its certificate; without one there is nothing to
    // authenticate with, so construction stops here.
    if (null == store.getPrimaryKey())
      throw new ConnectorConfigException("The software key file holds no key for its certificate.");
    RsaPrivateKey key = store.getPrimaryKey().getRsaKey();
    byte[][] certificates = softKey.getCertificates();
    // Certificates supplied with the SoftKey take precedence. The store's primary chain is used
    // only when they are null, and it is turned into DER so both sources go through the same
    // CertificateFactory loop below.
    if (null == certificates)
    {
      CertificateInfo[] infos = store.getChainPrimary();
      certificates = new byte[infos.length][];
      for (int i = 0; i < infos.length; i++)
        certificates[i] = infos[i].getEncoded();
    }
    try
    {
      // Only the modulus and the private exponent go into the spec, so the resulting JCA key
      // carries no CRT values.
      privateKey = KeyFactory.getInstance("RSA").generatePrivate(
        new RSAPrivateKeySpec(key.getModulus(), key.getPrivateExponent()));
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      chain = new X509Certificate[certificates.length];
      for (int i = 0; i < certificates.length; i++)
        chain[i] = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(certificates[i]));
    }
    catch(GeneralSecurityException e)
    {
      throw new ConnectorConfigException("Cannot use the software key: " + e.getMessage());
    }
  }

  public java.security.PrivateKey getPrivateKey()
  {
    return privateKey;
  }

  public X509Certificate[] getCertificateChain()
  {
    return chain;
  }
}
