package welroren.secsignersigg;

/**
 Thrown for a private key of an algorithm that is not supported.
*/
public class UnsupportedKeyException extends Exception
{
  /**
   * The message goes unchanged to Exception.
   */
  public UnsupportedKeyException(String message)
  {
    super(message);
  }
}
