package welroren.secsignersigg;

/**
 An HTTP option: the key and certificates for TLS client authentication.
*/
public class ClientAuthOption
{
  private SoftKeyReader keyReader;

  public ClientAuthOption(SoftKeyReader keyReader)
  {
    // The reader is stored as given and handed out unchanged by getKeyReader.
    this.keyReader = keyReader;
  }

  public SoftKeyReader getKeyReader()
  {
    return keyReader;
  }
}
