package welroren.secsignersigg;

/**
 Thrown when input or configuration cannot be used as it is.
*/
public class ConnectorConfigException extends Exception
{
  public ConnectorConfigException(String message)
  {
    // This is a checked exception, so callers must catch or declare it.
    super(message);
  }
}
