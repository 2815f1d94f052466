/*
 * Decodes one DER value per call: an identifier octet, a definite length and exactly that many
 * content octets, from which a typed object is built. Constructed contents are decoded by calling
 * parse again on a stream over them, so the length limit passed down keeps each child inside its
 * parent.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 Reads DER encoded ASN.1 values.
*/
public class AsnParser
{
  /**
   Reads one value from the stream, and nothing after it.
  */
  public static Asn1Object parse(InputStream is) throws IOException, ParseException
  {
    return parse(is, Integer.MAX_VALUE);
  }

  /**
   Reads one value from the stream, whose encoding must not be longer than the given length.
  */
  public static Asn1Object parse(InputStream is, int length)
                           throws IOException, ParseException
  {
    DataInputStream in = new DataInputStream(is);
    int identifier = in.readUnsignedByte();
    if ((identifier & 0x1f) == 0x1f)
      throw new ParseException("ASN.1 tag numbers above 30 are not supported.", 0);
    int len = in.readUnsignedByte();
    int headerLength = 2;
    // Short form covers 0 to 127 octets; long form takes one to four length octets, e.g. 0x82 0x01
    // 0x00 gives n = 2, len = 256 and a 4-octet header, while 0x80, the indefinite form, is
    // rejected.
    if (len > 0x80 && len <= 0x84)
    {
      int n = len & 0x7f;
      headerLength += n;
      len = 0;
      for (int i = 0; i < n; i++)
        len = (len << 8) | in.readUnsignedByte();
    }
    else if (len >= 0x80)
      throw new ParseException("Unsupported ASN.1 length octet " + len + ".", 0);
    // Four length octets can set the sign bit, which len < 0 catches.
    if (len < 0 || len > length - headerLength)
      throw new ParseException("ASN.1 value of " + len + " octets exceeds its " + length + " octets.", 0);
    byte[] contents = new byte[len];
    in.readFully(contents);

    if ((identifier & 0x20) != 0)
    {
      Asn1Sequence seq = new Asn1Sequence(identifier != 0x31);
      ByteArrayInputStream bis = new ByteArrayInputStream(contents);
      // Each child is limited to what is left of the contents, so a child claiming more fails the
      // length check.
      while (bis.available() > 0)
        seq.add(parse(bis, bis.available()));
      if (identifier == 0x30 || identifier == 0x31)
        return seq;
      if ((identifier & 0xc0) != 0x80)
        throw new ParseException("Unsupported constructed ASN.1 tag " + identifier + ".", 0);
      // a single value is taken as EXPLICIT, several as the IMPLICIT contents of a constructed type
      if (seq.size() == 1)
        return new Asn1TaggedObject(seq.get(0), identifier & 0x1f, false);
      return new Asn1TaggedObject(seq, identifier & 0x1f, true);
    }
    switch (identifier)
    {
      case 0x02:
        return new Asn1Integer(contents);
      case 0x03:
        return new Asn1BitString(contents);
      case 0x04:
        return new Asn1OctetString(contents);
      case 0x05:
        return new Asn1Null();
      case 0x06:
        // Oid is built from the full DER encoding, so the header is written back in front of the
        // contents.
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        Asn1Object.writeHeader(der, identifier, len);
        der.write(contents);
        return new Oid(der.toByteArray());
      default:
        // A primitive context-specific tag is read as IMPLICIT over an OCTET STRING, since the
        // underlying type is not known here.
        if ((identifier & 0xc0) == 0x80)
          return new Asn1TaggedObject(new Asn1OctetString(contents), identifier & 0x1f, true);
        return new Asn1Primitive(identifier, contents);
    }
  }

  public static Asn1Object parse(byte[] data) throws IOException, ParseException
  {
    return parse(new ByteArrayInputStream(data), data.length);
  }
}
