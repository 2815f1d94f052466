package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 The base of all ASN.1 values, written in DER.
*/
public abstract class Asn1Object
{
  /**
   Writes the DER encoding: identifier, length and contents octets.
  */
  public abstract void encode(OutputStream os) throws IOException;

  /**
   @return The number of the contents octets.
  */
  public abstract long getValueLength();

  /**
   @param prefix The prefix of every line.
   @param indentFirstLine If the prefix is written before the first line too.
   @return A readable multi-line form of the value.
  */
  public abstract String prettyPrint(String prefix, boolean indentFirstLine)
                         throws ParseException;

  /**
   @return The DER encoding.
  */
  public byte[] getEncoded() throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    encode(bos);
    return bos.toByteArray();
  }

  /**
   @return The number of octets of the DER encoding.
  */
  public long getEncodedLength()
  {
    long len = getValueLength();
    // Assumes one identifier octet. For 300 contents octets: 1 + 3 + 300 = 304.
    return 1 + lengthOfLength(len) + len;
  }

  @Override
  public String toString()
  {
    try
    {
      return prettyPrint("", false);
    }
    catch(ParseException e)
    {
      return getClass().getName() + ": " + e.getMessage();
    }
  }

  /**
   Writes the identifier and the length octets.
  */
  static void writeHeader(OutputStream os, int identifier, long length)
                    throws IOException
  {
    // Writes only the low 8 bits, so the identifier must fit in one octet.
    os.write(identifier);
    // Short form: a single octet holds lengths 0 to 127.
    if (length < 0x80)
    {
      os.write((int)length);
      return;
    }
    // lengthOfLength also counts the initial octet. For 300, n is 2, giving 82 01 2C.
    int n = lengthOfLength(length) - 1;
    os.write(0x80 | n);
    // The length octets are written most significant first.
    for (int i = n - 1; i >= 0; i--)
      os.write((int)(length >> (8 * i)) & 0xff);
  }

  /**
   @return The number of the length octets for the given contents length.
  */
  static int lengthOfLength(long length)
  {
    // Lengths from 0x80 up add one octet per significant byte: 0x80 gives 2, 300 gives 3.
    int n = 1;
    if (length >= 0x80)
      for (long l = length; l > 0; l >>= 8)
        n++;
    return n;
  }
}
