/*
 * Forwards the library's messages to the JDK logger named welroren: trace goes out at FINER, debug
 * at FINE, warn and warning at WARNING, and error at SEVERE.
 */
package welroren.secsignersigg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through the JDK's logging.
 */
public class Log
{
  private static final Logger logger = Logger.getLogger("welroren");

  public static void trace(String message)
  {
    logger.finer(message);
  }

  public static void debug(String message)
  {
    logger.fine(message);
  }

  public static void info(String message)
  {
    logger.info(message);
  }

  public static void warning(String message)
  {
    logger.warning(message);
  }

  public static void warn(String message)
  {
    warning(message);
  }

  public static void error(String message)
  {
    logger.severe(message);
  }

  public static void exception(Throwable t)
  {
    // An exception is logged at FINE with its stack trace, so it shows only when debug-level
    // logging is enabled; its toString becomes the message.
    logger.log(Level.FINE, String.valueOf(t), t);
  }
}
