/*
 * Wraps a DER certificate: the constructor parses it once with the JDK's X.509 factory and keeps
 * both the bytes and the parsed certificate, which the other methods read. Extension values are
 * unwrapped with AsnParser.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import javax.security.auth.x500.X500Principal;

/**
 An X.509 certificate, parsed by the JDK.
*/
public class CertificateInfo
{
  private byte[] encoded;
  private X509Certificate certificate;

  public CertificateInfo(byte[] encoded) throws ParseException
  {
    this.encoded = encoded;
    try
    {
      certificate = (X509Certificate)CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoded));
    }
    catch(CertificateException e)
    {
      // Any parse failure becomes a ParseException at offset 0, so callers handle one exception
      // type.
      throw new ParseException("Cannot parse the X.509 certificate: " + e.getMessage(), 0);
    }
  }

  public X500Principal getSubject()
  {
    return certificate.getSubjectX500Principal();
  }

  public X500Principal getIssuer()
  {
    return certificate.getIssuerX500Principal();
  }

  public PublicKey getPublicKey()
  {
    return certificate.getPublicKey();
  }

  /**
   @return The DER encoding.
  */
  public byte[] getEncoded()
  {
    // The array passed to the constructor, not a copy.
    return encoded;
  }

  /**
   @return The extensions of the given type, or null if the certificate has none.
  */
  public CertificateExtension[] getExtensions(Oid type) throws IOException, ParseException
  {
    // The JDK returns the extension value still wrapped in an OCTET STRING, so parsing it once
    // yields the extnValue octets.
    byte[] extension = certificate.getExtensionValue(type.toString());
    if (null == extension)
      return null;
    byte[] value = ((Asn1OctetString)AsnParser.parse(extension)).getOctets();
    // At most one extension comes back; the key usage OID gets the subclass that decodes its bits.
    return new CertificateExtension[] {
      type.matches(Oid.KEY_USAGE) ? new KeyUsageExtension(value) : new CertificateExtension(value) };
  }

  @Override
  public String toString()
  {
    return "X.509 certificate of " + getSubject() + ", issued by " + getIssuer()
      + ", serial number " + certificate.getSerialNumber().toString(16)
      + ", valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter();
  }
}
