package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 Base64 encoding, by the JDK.
*/
public class Base64Util
{
  /**
   @param lineBreaks true to break lines after 76 characters.
  */
  public static byte[] encodeToBytes(byte[] data, boolean lineBreaks)
  {
    // The MIME encoder breaks lines after 76 characters with CRLF. The basic encoder writes a
    // single line.
    return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
  }

  public static String encode(byte[] data)
  {
    return new String(encodeToBytes(data, false), StandardCharsets.US_ASCII);
  }

  /**
   Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
  */
  public static byte[] decode(String text)
  {
    // Because the MIME decoder skips whitespace, Base64 read from XML text may contain line
    // breaks.
    return Base64.getMimeDecoder().decode(text);
  }
}
