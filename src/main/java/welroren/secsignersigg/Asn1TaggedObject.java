package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 A context-specific tagged value [tag]. An EXPLICIT tag wraps the whole encoding of its value;
 an IMPLICIT tag replaces the value's identifier.
*/
public class Asn1TaggedObject extends Asn1Object
{
  private Asn1Object object;
  private int tag;
  private boolean implicit;

  /**
   * The tag is OR-ed into the low five bits of the identifier, so only 0 to 30 give an identifier
   * that AsnParser can read back.
   */
  public Asn1TaggedObject(Asn1Object object, int tag, boolean implicit)
  {
    this.object = object;
    this.tag = tag;
    this.implicit = implicit;
  }

  public int getTag()
  {
    return tag;
  }

  /**
   @return The tagged value. For an IMPLICIT tag read by AsnParser it is the OCTET STRING of
   primitive contents, or the SEQUENCE of constructed contents.
  */
  public Asn1Object getObject()
  {
    return object;
  }

  @Override
  public void encode(OutputStream os) throws IOException
  {
    if (!implicit)
    {
      // EXPLICIT: [0] around INTEGER 5 (02 01 05) is encoded as a0 03 02 01 05, with the inner
      // header kept.
      writeHeader(os, 0xa0 | tag, object.getEncodedLength());
      object.encode(os);
      return;
    }
    byte[] inner = object.getEncoded();
    // Only one identifier octet is counted before the inner length field. This matches the
    // single-octet identifiers that AsnParser accepts.
    int headerLength = 1 + lengthOfLength(object.getValueLength());
    // 0x80 is the context-specific class, and the constructed bit 0x20 is taken from the inner
    // identifier. For example, IMPLICIT [1] on a SEQUENCE gives 0xa1, and on an INTEGER gives
    // 0x81. IMPLICIT [0] on INTEGER 5 is encoded as 80 01 05.
    writeHeader(os, 0x80 | (inner[0] & 0x20) | tag, object.getValueLength());
    os.write(Arrays.copyOfRange(inner, headerLength, inner.length));
  }

  @Override
  public long getValueLength()
  {
    // This must agree with encode: IMPLICIT drops the inner header, while EXPLICIT keeps it inside
    // the value.
    return implicit ? object.getValueLength() : object.getEncodedLength();
  }

  @Override
  public String prettyPrint(String prefix, boolean indentFirstLine)
                throws ParseException
  {
    String head = (indentFirstLine ? prefix : "") + "[" + tag + "] ";
    // An IMPLICIT value is printed on the same line after the tag. An EXPLICIT value is nested in
    // braces.
    if (implicit)
      return head + "IMPLICIT " + object.prettyPrint(prefix, false);
    return head + "{\n" + object.prettyPrint(prefix + "    ", true) + "\n" + prefix + "}";
  }
}
