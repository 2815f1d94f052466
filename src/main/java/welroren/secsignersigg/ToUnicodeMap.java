package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 ***************************************************************************************
 * A ToUnicode CMap: the Unicode text of each code, from the bfchar entries
 * "&lt;code&gt; &lt;text&gt;" and the bfrange entries "&lt;low&gt; &lt;high&gt; &lt;text&gt;"
 * (consecutive codes get the text with its last byte counted up) or
 * "&lt;low&gt; &lt;high&gt; [&lt;text&gt; ...]" (one text per code). Texts are UTF-16BE.
 ***************************************************************************************
 */
public class ToUnicodeMap
{
  /**
   * Lazy match, so each begin/end pair is its own section; the backreference makes a bfchar
   * section end only at endbfchar, and DOTALL lets a section span lines.
   */
  private static final Pattern SECTION = Pattern.compile("begin(bfchar|bfrange)(.*?)end\\1", Pattern.DOTALL);
  /**
   * A hex string may hold whitespace. Array text holds no ']', so there is no nesting, and inside
   * it only the hex alternative can match.
   */
  private static final Pattern TOKEN = Pattern.compile("<([0-9A-Fa-f\\s]*)>|\\[([^\\]]*)\\]");

  private final HashMap<Integer,String> map = new HashMap<Integer,String>();

  /**
   *************************************************************************************
   * Parses the CMap.
   * @param cmapData the decoded data of the ToUnicode stream.
   *************************************************************************************
   */
  public ToUnicodeMap(byte[] cmapData)
  {
    // ISO-8859-1 maps every byte to one char, so any byte sequence decodes and the regexes see the
    // bytes unchanged.
    Matcher section = SECTION.matcher(new String(cmapData, StandardCharsets.ISO_8859_1));
    while (section.find()) {
      // each token is a byte[] of a hex string or a List of them for a bracketed array
      List<Object> tokens = new ArrayList<Object>();
      Matcher token = TOKEN.matcher(section.group(2));
      while (token.find()) {
        if (token.group(1) != null) {
          tokens.add(hex(token.group(1)));
        }
        else {
          List<byte[]> values = new ArrayList<byte[]>();
          Matcher value = TOKEN.matcher(token.group(2));
          while (value.find()) {
            values.add(hex(value.group(1)));
          }
          tokens.add(values);
        }
      }

      boolean range = section.group(1).equals("bfrange");
      int step = range ? 3 : 2;
      // A trailing entry with too few tokens is ignored.
      for (int i=0; i+step<=tokens.size(); i+=step) {
        int low = code((byte[])tokens.get(i));
        if (!range) {
          map.put(low, text((byte[])tokens.get(i + 1)));
          continue;
        }
        int high = code((byte[])tokens.get(i + 1));
        Object dest = tokens.get(i + 2);
        if (dest instanceof List) {
          List<?> values = (List<?>)dest;
          // Stops at whichever runs out first, the array or the range.
          for (int k=0; k<values.size() && low + k <= high; ++k) {
            map.put(low + k, text((byte[])values.get(k)));
          }
        }
        else {
          // Cloned because the loop below changes it in place.
          byte[] value = ((byte[])dest).clone();
          for (int c=low; c<=high; ++c) {
            map.put(c, text(value));
            // Only the last byte counts up: codes 0x10..0x12 with <0041> give "A", "B", "C".
            value[value.length - 1]++;
          }
        }
      }
    }
  }

  /**
   *************************************************************************************
   * Returns the Unicode text of the given code or null.
   *************************************************************************************
   */
  public String lookup(int cid)
  {
    return map.get(cid);
  }

  private static byte[] hex(String digits)
  {
    digits = digits.replaceAll("\\s", "");
    // An odd digit count gets a trailing 0 digit, so "ABC" gives the bytes AB C0.
    byte[] result = new byte[(digits.length() + 1) / 2];
    for (int i=0; i<result.length; ++i) {
      result[i] = (byte)Integer.parseInt((digits + "0").substring(2 * i, 2 * i + 2), 16);
    }
    return result;
  }

  private static int code(byte[] bytes)
  {
    // Big-endian: <0102> gives 258. Past four bytes the high bytes shift out.
    int result = 0;
    for (byte b : bytes) {
      result = (result << 8) | (b & 0xff);
    }
    return result;
  }

  private static String text(byte[] bytes)
  {
    return new String(bytes, StandardCharsets.UTF_16BE);
  }
}
