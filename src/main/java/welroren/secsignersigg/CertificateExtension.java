package welroren.secsignersigg;

/**
 An extension of an X.509 certificate.
*/
public class CertificateExtension
{
  /** The DER encoding of the extension's value. */
  protected byte[] value;

  public CertificateExtension(byte[] value)
  {
    // The array is kept as given, not copied. Subclasses interpret it.
    this.value = value;
  }
}
