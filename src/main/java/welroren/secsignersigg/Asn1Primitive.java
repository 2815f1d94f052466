/*
 * Keeps one identifier octet and the raw contents octets of a primitive value; encode writes the
 * header and then the contents, and prettyPrint joins a type name to the text from toString.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import welroren.secsignerext.HexUtil;

/**
 A primitive ASN.1 value: its identifier octet and contents octets. Universal types without a
 class of their own are kept as such.
*/
public class Asn1Primitive extends Asn1Object
{
  private int identifier;
  protected byte[] contents;

  public Asn1Primitive(int identifier, byte[] contents)
  {
    this.identifier = identifier;
    this.contents = contents;
  }

  /**
   @return The contents octets.
  */
  public byte[] getOctets() throws IOException
  {
    return contents;
  }

  @Override
  public void encode(OutputStream os) throws IOException
  {
    // The length comes only from the array, so contents must already hold the complete value
    // octets.
    writeHeader(os, identifier, contents.length);
    os.write(contents);
  }

  @Override
  public long getValueLength()
  {
    return contents.length;
  }

  @Override
  public String prettyPrint(String prefix, boolean indentFirstLine)
  {
    String text = toString();
    // An empty text, as for NULL, leaves only the type name with no trailing space.
    return (indentFirstLine ? prefix : "") + getTypeName() + (text.isEmpty() ? "" : " " + text);
  }

  /**
   @return The contents as text for the string and time types, else in hex.
  */
  @Override
  public String toString()
  {
    // UTF8String decodes as UTF-8, BMPString as UTF-16BE, and the other listed string and time
    // tags as ISO-8859-1; everything else shows as upper-case hex.
    switch (identifier)
    {
      case 0x0c:
        return new String(contents, StandardCharsets.UTF_8);
      case 0x1e:
        return new String(contents, StandardCharsets.UTF_16BE);
      case 0x12: case 0x13: case 0x16: case 0x17: case 0x18: case 0x1a:
        return new String(contents, StandardCharsets.ISO_8859_1);
      default:
        return HexUtil.toHex(contents);
    }
  }

  private final String getTypeName()
  {
    switch (identifier)
    {
      case 0x01: return "BOOLEAN";
      case 0x02: return "INTEGER";
      case 0x03: return "BIT STRING";
      case 0x04: return "OCTET STRING";
      case 0x05: return "NULL";
      case 0x06: return "OBJECT IDENTIFIER";
      case 0x0a: return "ENUMERATED";
      case 0x0c: return "UTF8String";
      case 0x13: return "PrintableString";
      case 0x16: return "IA5String";
      case 0x17: return "UTCTime";
      case 0x18: return "GeneralizedTime";
      case 0x1e: return "BMPString";
      // Unnamed identifiers print as their hex octet, so tag 0x12 shows as [tag 12] while its
      // contents still print as text.
      default: return "[tag " + HexUtil.toHex(new byte[] {(byte)identifier}) + "]";
    }
  }
}
