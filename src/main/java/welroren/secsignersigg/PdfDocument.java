package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 ***************************************************************************************
 * A parsed PDF file: its indirect objects by object number, those inside object streams
 * included. The file is scanned for "N G obj" headers; no cross-reference table is read.
 * A later object of the same number replaces an earlier one, and the objects of object
 * streams are read last.
 ***************************************************************************************
 */
public class PdfDocument
{
  /**
   * The lookbehind keeps the object number from starting in the middle of a longer digit run. The
   * generation number is matched but not kept, so objects are keyed by number only.
   */
  private static final Pattern OBJ_HEADER = Pattern.compile("(?<![0-9])(\\d+)\\s+\\d+\\s+obj\\b");

  private final HashMap<Integer,PdfObject> objects = new HashMap<Integer,PdfObject>();

  // the data being parsed and the position in it
  private byte[] buf;
  private int pos;

  /**
   *************************************************************************************
   * Parses the objects of a PDF file.
   * @param data the bytes of the PDF file.
   * @throws ParseException when an object cannot be parsed.
   *************************************************************************************
   */
  public PdfDocument(byte[] data)
  throws ParseException
  {
    buf = data;
    // ISO-8859-1 maps every byte to one char, so match offsets are also byte offsets into buf.
    Matcher header = OBJ_HEADER.matcher(new String(data, StandardCharsets.ISO_8859_1));
    while (header.find()) {
      int number = Integer.parseInt(header.group(1));
      pos = header.end();
      PdfObject obj = parseValue();
      if (obj instanceof PdfDictionary) {
        PdfDictionary dict = (PdfDictionary)obj;
        dict.objectNumber = number;
        skipSpace();
        if (startsWith("stream")) {
          // the data starts after the end of line that follows the keyword
          pos += 6;
          // This accepts CR LF, LF or a lone CR after the keyword.
          if (buf[pos] == '\r') pos++;
          if (buf[pos] == '\n') pos++;
          // The dictionary keeps the whole file buffer. getStreamData later copies Length bytes
          // from streamStart.
          dict.source = buf;
          dict.streamStart = pos;
        }
      }
      objects.put(number, obj);
    }

    // The values are copied because readObjectStream adds to objects, and iterating the map itself
    // would throw ConcurrentModificationException. HashMap order is undefined, so when two object
    // streams hold the same number, either may win.
    for (PdfObject obj : new ArrayList<PdfObject>(objects.values())) {
      PdfObject type = obj instanceof PdfDictionary ? ((PdfDictionary)obj).get("Type") : null;
      // Type is read without resolving, so only a direct ObjStm name marks an object stream.
      if (type != null && type.nameEquals("ObjStm")) {
        readObjectStream((PdfDictionary)obj);
      }
    }
  }

  /**
   *************************************************************************************
   * Returns the indirect object of the given number or null.
   *************************************************************************************
   */
  public PdfObject getObject(int objectNumber)
  {
    return objects.get(objectNumber);
  }

  /**
   *************************************************************************************
   * Reads the objects of an object stream: N pairs of object number and offset, the
   * offsets counted from First.
   *************************************************************************************
   */
  private final void readObjectStream(PdfDictionary stream)
  throws ParseException
  {
    int count = ((PdfNumber)stream.getResolved("N")).intValue();
    int first = ((PdfNumber)stream.getResolved("First")).intValue();
    // buf and pos now point into the decoded stream and are not restored. This is why object
    // streams are read only after the header scan.
    buf = stream.getStreamData();
    pos = 0;
    int[] pairs = new int[2 * count];
    for (int i=0; i<pairs.length; ++i) {
      pairs[i] = ((PdfNumber)parseValue()).intValue();
    }
    for (int i=0; i<count; ++i) {
      // Offsets count from First. With First 40, an offset of 12 is parsed at byte 52.
      pos = first + pairs[2 * i + 1];
      PdfObject obj = parseValue();
      if (obj instanceof PdfDictionary) {
        ((PdfDictionary)obj).objectNumber = pairs[2 * i];
      }
      // Objects from object streams replace top-level objects of the same number.
      objects.put(pairs[2 * i], obj);
    }
  }

  /**
   *************************************************************************************
   * Parses the value at the current position.
   * @return the value, or null for the keyword null.
   *************************************************************************************
   */
  private final PdfObject parseValue()
  throws ParseException
  {
    skipSpace();
    if (pos >= buf.length) {
      throw new ParseException("Unexpected end of PDF data", pos);
    }
    int start = pos;
    char c = (char)(buf[pos] & 0xff);
    // This test must come before the '<' test below, which would otherwise read a dictionary as a
    // hex string.
    if (startsWith("<<")) {
      pos += 2;
      PdfDictionary dict = new PdfDictionary(this);
      while (skipSpace() && !startsWith(">>")) {
        PdfObject key = parseValue();
        if (!(key instanceof PdfName)) {
          throw new ParseException("Name expected as dictionary key", start);
        }
        dict.put(((PdfName)key).getName(), parseValue());
      }
      pos += 2;
      return dict;
    }
    if (c == '[') {
      pos++;
      PdfArray arry = new PdfArray();
      while (skipSpace() && buf[pos] != ']') {
        arry.add(parseValue());
      }
      pos++;
      return arry;
    }
    if (c == '/') {
      pos++;
      skipRegular();
      // The name keeps its leading slash, and any # escapes stay as written.
      return new PdfName(text(start, pos));
    }
    if (c == '(') {
      return new PdfString(parseLiteral());
    }
    if (c == '<') {
      int end = pos;
      while (buf[end] != '>') end++;
      // White space is dropped, and an odd digit count is padded with 0, so <414> gives "A@".
      String hex = text(pos + 1, end).replaceAll("\\s", "");
      pos = end + 1;
      StringBuilder sb = new StringBuilder();
      for (int i=0; i<hex.length(); i+=2) {
        sb.append((char)Integer.parseInt((hex + "0").substring(i, i + 2), 16));
      }
      return new PdfString(sb.toString());
    }

    skipRegular();
    String token = text(start, pos);
    if (token.matches("[+-]?\\d+")) {
      // an integer, or the object number of a reference "N G R"
      int end = pos;
      skipSpace();
      int genStart = pos;
      skipRegular();
      boolean isGen = text(genStart, pos).matches("\\d+");
      skipSpace();
      // R must end at a delimiter or at the end of the data. So "5 0 RG" is not read as a
      // reference, and "3 4" reads only the 3 and rewinds.
      if (isGen && startsWith("R") && (pos + 1 == buf.length || isDelimiter(buf[pos + 1]))) {
        pos++;
        return new PdfReference(Integer.parseInt(token));
      }
      pos = end;
      return new PdfInteger(Integer.parseInt(token));
    }
    // Reals such as "1.", ".5" and "-3.25" match. Exponent forms do not.
    if (token.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
      return new PdfNumber(Double.parseDouble(token));
    }
    if (token.equals("null")) {
      return null;
    }
    if (token.equals("true") || token.equals("false")) {
      // true and false become a plain PdfObject, so their value is not kept.
      return new PdfObject();
    }
    throw new ParseException("Unexpected PDF token '"+token+"'", start);
  }

  /**
   *************************************************************************************
   * Parses a literal string in parentheses with its escapes.
   *************************************************************************************
   */
  private final String parseLiteral()
  {
    StringBuilder sb = new StringBuilder();
    // The opening parenthesis raises depth to 1 and is skipped. Nested pairs are kept, so
    // "(a(b)c)" gives "a(b)c". An escaped parenthesis is appended without changing depth.
    int depth = 0;
    while (true) {
      char c = (char)(buf[pos++] & 0xff);
      if (c == '\\') {
        c = (char)(buf[pos++] & 0xff);
        int esc = "nrtbf".indexOf(c);
        if (esc != -1) {
          c = "\n\r\t\b\f".charAt(esc);
        }
        else if (c >= '0' && c <= '7') {
          int value = c - '0';
          for (int i=0; i<2 && buf[pos] >= '0' && buf[pos] <= '7'; ++i) {
            // Up to three octal digits are read and the value is cut to 8 bits, so "\101" gives
            // 'A'.
            value = value * 8 + buf[pos++] - '0';
          }
          c = (char)(value & 0xff);
        }
      }
      else if (c == '(' && depth++ == 0) {
        continue;
      }
      else if (c == ')' && --depth == 0) {
        return sb.toString();
      }
      sb.append(c);
    }
  }

  /**
   * Skips white space and comments; returns whether data is left.
   */
  private final boolean skipSpace()
  {
    while (pos < buf.length) {
      if (buf[pos] == '%') {
        while (pos < buf.length && buf[pos] != '\n' && buf[pos] != '\r') pos++;
      }
      else if (isSpace(buf[pos])) {
        pos++;
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Skips the regular characters of a token.
   */
  private final void skipRegular()
  {
    while (pos < buf.length && !isDelimiter(buf[pos])) pos++;
  }

  private static boolean isSpace(byte b)
  {
    return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
  }

  private static boolean isDelimiter(byte b)
  {
    // The byte is widened to an int that is negative from 0x80 up and never matches, so such bytes
    // count as regular characters.
    return isSpace(b) || "()<>[]{}/%".indexOf(b) != -1;
  }

  private final boolean startsWith(String keyword)
  {
    return buf.length - pos >= keyword.length() && text(pos, pos + keyword.length()).equals(keyword);
  }

  private final String text(int start, int end)
  {
    return new String(buf, start, end - start, StandardCharsets.ISO_8859_1);
  }
}
