package welroren.cryptolib;

/**
 A software key: the bytes of a PKCS#12 key file.
*/
public class SoftKey
{
  private byte[] keyFile;
  private byte[][] certificates;

  /**
   @param keyFile The PKCS#12 key file.
   @param certificates The DER encoded certificate chain of the key, or null to take the chain
   from the key file.
  */
  public SoftKey(byte[] keyFile, byte[][] certificates)
  {
    // Both arrays are kept by reference and the getters return those same arrays, so later changes
    // by the caller show through.
    this.keyFile = keyFile;
    this.certificates = certificates;
  }

  public byte[] getKeyFile()
  {
    return keyFile;
  }

  public byte[][] getCertificates()
  {
    return certificates;
  }
}
