/*
 * Answers font questions for PDF text: whether a name is one of the standard 14 fonts, the width
 * of a char code, the glyph name of a code in one of three base encodings, the Unicode text of a
 * glyph name, and the font families AWT can see. All tables are built once in the static
 * initializer from space-separated strings. Widths are parsed into float tables, glyph names are
 * spread into 256-slot arrays indexed by PdfFont's encoding type, and Unicode text is derived by
 * decoding each named code through the JDK's windows-1252 and x-MacRoman charsets. After that the
 * tables are only read, by lookups that return -1 or null for anything outside them.
 */
package welroren.secsignersigg;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 ***************************************************************************************
 * The standard 14 fonts of PDF with their character widths, the glyph names of the
 * standard encodings and their Unicode chars, and the font families of this computer.
 * <p>
 * The widths are those of the published AFM font metrics, in thousandths of text space,
 * for the codes 32 to 255 of WinAnsiEncoding, and of the built-in encoding for Symbol and
 * ZapfDingbats; 0 stands for a code without glyph.
 ***************************************************************************************
 */
public class StandardFonts
{
  /**
   * The lookup is exact and case-sensitive, so a name such as helvetica or Arial is not standard;
   * getWidth relies on this before it looks at prefixes.
   */
  private static final HashSet<String> STANDARD_FONTS = new HashSet<String>(Arrays.asList(
    "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
    "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
    "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Symbol", "ZapfDingbats"));

  // widths of Helvetica, Helvetica-Bold (also for the oblique styles), Times-Roman,
  // Times-Bold, Times-Italic, Times-BoldItalic, Symbol and ZapfDingbats
  private static final String[] WIDTHS = {
    "278 278 355 556 556 889 667 191 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 " +
    "556 556 278 278 584 584 584 556 1015 667 667 722 722 667 611 778 722 278 500 667 556 833 722 778 " +
    "667 778 722 667 611 722 667 944 667 667 611 278 278 278 469 556 333 556 556 500 556 556 278 556 " +
    "556 222 222 500 222 833 556 556 556 556 333 500 278 556 500 722 500 500 500 334 260 334 584 0 " +
    "556 0 222 556 333 1000 556 556 333 1000 667 333 1000 0 611 0 0 222 222 333 333 350 556 1000 333 " +
    "1000 500 333 944 0 500 667 278 333 556 556 556 556 260 556 333 737 370 556 584 333 737 333 400 " +
    "584 333 333 333 556 537 278 333 333 365 556 834 834 834 611 667 667 667 667 667 667 1000 722 667 " +
    "667 667 667 278 278 278 278 722 722 778 778 778 778 778 584 778 722 722 722 722 667 667 611 556 " +
    "556 556 556 556 556 889 500 556 556 556 556 278 278 278 278 556 556 556 556 556 556 556 584 611 " +
    "556 556 556 556 500 556 500",
    "278 333 474 556 556 889 722 238 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 " +
    "556 556 333 333 584 584 584 611 975 722 722 722 722 667 611 778 722 278 556 722 611 833 722 778 " +
    "667 778 722 667 611 722 667 944 667 667 611 333 278 333 584 556 333 556 611 556 611 556 333 611 " +
    "611 278 278 556 278 889 611 611 611 611 389 556 333 611 556 778 556 556 500 389 280 389 584 0 " +
    "556 0 278 556 500 1000 556 556 333 1000 667 333 1000 0 611 0 0 278 278 500 500 350 556 1000 333 " +
    "1000 556 333 944 0 500 667 278 333 556 556 556 556 280 556 333 737 370 556 584 333 737 333 400 " +
    "584 333 333 333 611 556 278 333 333 365 556 834 834 834 611 722 722 722 722 722 722 1000 722 667 " +
    "667 667 667 278 278 278 278 722 722 778 778 778 778 778 584 778 722 722 722 722 667 667 611 556 " +
    "556 556 556 556 556 889 556 556 556 556 556 278 278 278 278 611 611 611 611 611 611 611 584 611 " +
    "611 611 611 611 556 611 556",
    "250 333 408 500 500 833 778 180 333 333 500 564 250 333 250 278 500 500 500 500 500 500 500 500 " +
    "500 500 278 278 564 564 564 444 921 722 667 667 722 611 556 722 722 333 389 722 611 889 722 722 " +
    "556 722 667 556 611 722 722 944 722 722 611 333 278 333 469 500 333 444 500 444 500 444 333 500 " +
    "500 278 278 500 278 778 500 500 500 500 333 389 278 500 500 722 500 500 444 480 200 480 541 0 " +
    "500 0 333 500 444 1000 500 500 333 1000 556 333 889 0 611 0 0 333 333 444 444 350 500 1000 333 " +
    "980 389 333 722 0 444 722 250 333 500 500 500 500 200 500 333 760 276 500 564 333 760 333 400 " +
    "564 300 300 333 500 453 250 333 300 310 500 750 750 750 444 722 722 722 722 722 722 889 667 611 " +
    "611 611 611 333 333 333 333 722 722 722 722 722 722 722 564 722 722 722 722 722 722 556 500 444 " +
    "444 444 444 444 444 667 444 444 444 444 444 278 278 278 278 500 500 500 500 500 500 500 564 500 " +
    "500 500 500 500 500 500 500",
    "250 333 555 500 500 1000 833 278 333 333 500 570 250 333 250 278 500 500 500 500 500 500 500 500 " +
    "500 500 333 333 570 570 570 500 930 722 667 722 722 667 611 778 778 389 500 778 667 944 722 778 " +
    "611 778 722 556 667 722 722 1000 722 722 667 333 278 333 581 500 333 500 556 444 556 444 333 500 " +
    "556 278 333 556 278 833 556 500 556 556 444 389 333 556 500 722 500 500 444 394 220 394 520 0 " +
    "500 0 333 500 500 1000 500 500 333 1000 556 333 1000 0 667 0 0 333 333 500 500 350 500 1000 333 " +
    "1000 389 333 722 0 444 722 250 333 500 500 500 500 220 500 333 747 300 500 570 333 747 333 400 " +
    "570 300 300 333 556 540 250 333 300 330 500 750 750 750 500 722 722 722 722 722 722 1000 722 667 " +
    "667 667 667 389 389 389 389 722 722 778 778 778 778 778 570 778 722 722 722 722 722 611 556 500 " +
    "500 500 500 500 500 722 444 444 444 444 444 278 278 278 278 500 556 500 500 500 500 500 570 500 " +
    "556 556 556 556 500 556 500",
    "250 333 420 500 500 833 778 214 333 333 500 675 250 333 250 278 500 500 500 500 500 500 500 500 " +
    "500 500 333 333 675 675 675 500 920 611 611 667 722 611 611 722 722 333 444 667 556 833 667 722 " +
    "611 722 611 500 556 722 611 833 611 556 556 389 278 389 422 500 333 500 500 444 500 444 278 500 " +
    "500 278 278 444 278 722 500 500 500 500 389 389 278 500 444 667 444 444 389 400 275 400 541 0 " +
    "500 0 333 500 556 889 500 500 333 1000 500 333 944 0 556 0 0 333 333 556 556 350 500 889 333 980 " +
    "389 333 667 0 389 556 250 389 500 500 500 500 275 500 333 760 276 500 675 333 760 333 400 675 " +
    "300 300 333 500 523 250 333 300 310 500 750 750 750 500 611 611 611 611 611 611 889 667 611 611 " +
    "611 611 333 333 333 333 722 667 722 722 722 722 722 675 722 722 722 722 722 556 611 500 500 500 " +
    "500 500 500 500 667 444 444 444 444 444 278 278 278 278 500 500 500 500 500 500 500 675 500 500 " +
    "500 500 500 444 500 444",
    "250 389 555 500 500 833 778 278 333 333 500 570 250 333 250 278 500 500 500 500 500 500 500 500 " +
    "500 500 333 333 570 570 570 500 832 667 667 667 722 667 667 722 778 389 500 667 611 889 722 722 " +
    "611 722 667 556 611 722 667 889 667 611 611 333 278 333 570 500 333 500 500 444 500 444 333 500 " +
    "556 278 278 500 278 778 556 500 500 500 389 389 278 556 444 667 500 444 389 348 220 348 570 0 " +
    "500 0 333 500 500 1000 500 500 333 1000 556 333 944 0 611 0 0 333 333 500 500 350 500 1000 333 " +
    "1000 389 333 722 0 389 611 250 389 500 500 500 500 220 500 333 747 266 500 606 333 747 333 400 " +
    "570 300 300 333 576 500 250 333 300 300 500 750 750 750 500 667 667 667 667 667 667 944 667 667 " +
    "667 667 667 389 389 389 389 722 722 722 722 722 722 722 570 722 722 722 722 722 611 611 500 500 " +
    "500 500 500 500 500 722 444 444 444 444 444 278 278 278 278 500 556 500 500 500 500 500 570 500 " +
    "556 556 556 556 444 500 444",
    "250 333 713 500 549 833 778 439 333 333 500 549 250 549 250 278 500 500 500 500 500 500 500 500 " +
    "500 500 278 278 549 549 549 444 549 722 667 722 612 611 763 603 722 333 631 722 686 889 722 722 " +
    "768 741 556 592 611 690 439 768 645 795 611 333 863 333 658 500 500 631 549 549 494 439 521 411 " +
    "603 329 603 549 549 576 521 549 549 521 549 603 439 576 713 686 493 686 494 480 200 480 549 0 0 " +
    "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 750 620 247 549 167 713 500 753 " +
    "753 753 753 1042 987 603 987 603 400 549 411 549 549 713 494 460 549 549 549 549 1000 603 1000 " +
    "658 823 686 795 987 768 768 823 768 768 713 713 713 713 713 713 713 768 713 790 790 890 823 549 " +
    "250 713 603 603 1042 987 603 987 603 494 329 790 790 786 713 384 384 384 384 384 384 494 494 494 " +
    "494 0 329 274 686 686 686 384 384 384 384 384 384 494 494 494",
    "278 974 961 974 980 719 789 790 791 690 960 939 549 855 911 933 911 945 974 755 846 762 761 571 " +
    "677 763 760 759 754 494 552 537 577 692 786 788 788 790 793 794 816 823 789 841 823 833 816 831 " +
    "923 744 723 749 790 792 695 776 768 792 759 707 708 682 701 826 815 789 789 707 687 696 689 786 " +
    "787 713 791 785 791 873 761 762 762 759 759 892 892 788 784 438 138 277 415 392 392 668 668 0 " +
    "390 390 317 317 276 276 509 509 410 410 234 234 334 334 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 " +
    "732 544 544 910 667 760 760 776 595 694 626 788 788 788 788 788 788 788 788 788 788 788 788 788 " +
    "788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 788 " +
    "788 788 788 894 838 1016 458 748 924 748 918 927 928 928 834 873 828 924 924 917 930 931 463 883 " +
    "836 836 867 867 696 696 874 0 874 760 946 771 865 771 888 967 888 831 873 927 970 918"
  };

  // glyph names of the codes 32 to 126 in WinAnsiEncoding and MacRomanEncoding
  private static final String ASCII_NAMES =
    "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
    "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
    "semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
    "bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p " +
    "q r s t u v w x y z braceleft bar braceright asciitilde";

  // glyph names of the codes 128 to 255 in MacRomanEncoding, StandardEncoding and
  // WinAnsiEncoding ("." for none)
  private static final String[] HIGH_NAMES = {
    "Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis " +
    "atilde aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex idieresis " +
    "ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger " +
    "degree cent sterling section bullet paragraph germandbls registered copyright trademark acute " +
    "dieresis . AE Oslash . plusminus . . yen mu . . . . . ordfeminine ordmasculine . ae oslash " +
    "questiondown exclamdown logicalnot . florin . . guillemotleft guillemotright ellipsis space " +
    "Agrave Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft quoteright divide " +
    ". ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi fl daggerdbl " +
    "periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis " +
    "Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex . Ograve Uacute Ucircumflex Ugrave " +
    "dotlessi circumflex tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron",
    ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . exclamdown cent sterling " +
    "fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsinglleft " +
    "guilsinglright fi fl . endash dagger daggerdbl periodcentered . paragraph bullet quotesinglbase " +
    "quotedblbase quotedblright guillemotright ellipsis perthousand . questiondown . grave acute " +
    "circumflex tilde macron breve dotaccent dieresis . ring cedilla . hungarumlaut ogonek caron " +
    "emdash . . . . . . . . . . . . . . . . AE . ordfeminine . . . . Lslash Oslash OE ordmasculine . " +
    ". . . . ae . . . dotlessi . . lslash oslash oe germandbls . . . .",
    "Euro . quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand " +
    "Scaron guilsinglleft OE . Zcaron . . quoteleft quoteright quotedblleft quotedblright bullet " +
    "endash emdash tilde trademark scaron guilsinglright oe . zcaron Ydieresis space exclamdown cent " +
    "sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot " +
    "hyphen registered macron degree plusminus twosuperior threesuperior acute mu paragraph " +
    "periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters " +
    "questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute " +
    "Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex " +
    "Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls " +
    "agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis " +
    "igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide " +
    "oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis"
  };

  /**
   * Holds one parsed table per WIDTHS string, at the same index: 0 Helvetica, 1 Helvetica-Bold, 2
   * to 5 the Times styles, 6 Symbol and 7 ZapfDingbats. Entry k is the width of code 32 + k.
   */
  private static final float[][] WIDTH_TABLES = new float[WIDTHS.length][];
  // glyph names by encoding type (PdfFont.ENC_TYPE_MAC_BASE, 1 standard, ENC_TYPE_WINANSI_BASE)
  private static final String[][] GLYPH_NAMES = new String[3][256];
  /**
   * Maps a glyph name to its Unicode text; it is filled only in the static block and is only read
   * afterwards.
   */
  private static final HashMap<String,String> UNICODE = new HashMap<String,String>();

  static {
    for (int i=0; i<WIDTHS.length; ++i) {
      String[] values = WIDTHS[i].split(" ");
      WIDTH_TABLES[i] = new float[values.length];
      for (int k=0; k<values.length; ++k) {
        // Converts thousandths to text space units, so Helvetica's 667 for A (code 65, entry 33)
        // becomes 0.667f. A 0 stays 0 and marks a code without glyph.
        WIDTH_TABLES[i][k] = Integer.parseInt(values[k]) / 1000f;
      }
    }

    // Every encoding shares the ASCII names, copied in order from code 32 upward. Codes below 32
    // stay null in all three arrays.
    String[] ascii = ASCII_NAMES.split(" ");
    for (int enc=0; enc<GLYPH_NAMES.length; ++enc) {
      System.arraycopy(ascii, 0, GLYPH_NAMES[enc], 32, ascii.length);
      String[] high = HIGH_NAMES[enc].split(" ");
      for (int k=0; k<high.length; ++k) {
        // A dot marks a code with no glyph in that encoding, and its slot stays null, so
        // getGlyphName returns null for it.
        if (!high[k].equals(".")) {
          GLYPH_NAMES[enc][128 + k] = high[k];
        }
      }
    }
    // StandardEncoding differs from the shared ASCII names only at these two codes, where it has
    // the curly quotes instead of quotesingle and grave.
    GLYPH_NAMES[1][39] = "quoteright";
    GLYPH_NAMES[1][96] = "quoteleft";

    // The Unicode chars of the names come from the JDK's charsets of the two encodings;
    // StandardEncoding adds only Lslash and lslash.
    int[] encodings = { PdfFont.ENC_TYPE_WINANSI_BASE, PdfFont.ENC_TYPE_MAC_BASE };
    Charset[] charsets = { Charset.forName("windows-1252"), Charset.forName("x-MacRoman") };
    // WinAnsi is read first, and putIfAbsent keeps the first char found for a name. So hyphen and
    // space, which WinAnsi also names at 173 and 160, map to the ASCII chars of codes 45 and 32.
    // Mac only adds names that WinAnsi lacks.
    for (int i=0; i<encodings.length; ++i) {
      for (int code=32; code<256; ++code) {
        String name = GLYPH_NAMES[encodings[i]][code];
        if (name != null) {
          UNICODE.putIfAbsent(name, new String(new byte[] { (byte)code }, charsets[i]));
        }
      }
    }
    // Lslash and lslash exist only in StandardEncoding, which has no JDK charset to decode
    // through, so their chars are set by hand.
    UNICODE.put("Lslash", "\u0141");
    UNICODE.put("lslash", "\u0142");
  }

  /**
   *************************************************************************************
   * Checks whether the given name is one of the standard 14 fonts.
   *************************************************************************************
   */
  public static boolean isStandardFont(String name)
  {
    // This is the same exact, case-sensitive match as the set; a null name throws instead of
    // returning false.
    return STANDARD_FONTS.contains(name);
  }

  /**
   *************************************************************************************
   * Returns the width of a code of a standard font.
   * @param baseFontName the font name.
   * @param awtStyle the AWT style (bold, italic) of the font.
   * @param code the char code, in WinAnsiEncoding for the Latin fonts.
   * @return the width in text space units, or -1 when unknown.
   *************************************************************************************
   */
  public static float getWidth(String baseFontName, int awtStyle, int code)
  {
    if (!isStandardFont(baseFontName)) {
      return -1;
    }
    // Every Courier glyph is 600 thousandths wide, so any code gets 0.6, even one without a glyph.
    if (baseFontName.startsWith("Courier")) {
      return 0.6f;
    }
    float[] table;
    if (baseFontName.startsWith("Helvetica")) {
      // Font.BOLD is 1, so plain and italic Helvetica use table 0 and bold styles use table 1. The
      // style comes from awtStyle alone; the name only picks the family.
      table = WIDTH_TABLES[awtStyle & Font.BOLD];
    }
    else if (baseFontName.startsWith("Times")) {
      // Font.BOLD is 1 and Font.ITALIC is 2, so 2 plus the masked style picks table 2 for plain, 3
      // for bold, 4 for italic and 5 for bold italic.
      table = WIDTH_TABLES[2 + (awtStyle & (Font.BOLD | Font.ITALIC))];
    }
    else {
      // The remaining standard names are Symbol and ZapfDingbats, which use tables 6 and 7.
      table = WIDTH_TABLES[baseFontName.equals("Symbol") ? 6 : 7];
    }
    // Codes below 32 or past the table's end count as 0, and 0 is turned into -1, so a missing
    // glyph and an unknown code look the same to the caller.
    float width = (code >= 32 && code - 32 < table.length) ? table[code - 32] : 0;
    return width == 0 ? -1 : width;
  }

  /**
   *************************************************************************************
   * Returns the glyph name of a code in an encoding.
   * @param code the char code.
   * @param encodingType the encoding type of PdfFont.
   * @return the glyph name, or null for none and for other encodings.
   *************************************************************************************
   */
  public static String getGlyphName(int code, int encodingType)
  {
    // An unknown encoding type or a code outside 0 to 255 returns null rather than indexing out of
    // the arrays.
    if (encodingType < 0 || encodingType >= GLYPH_NAMES.length || code < 0 || code > 255) {
      return null;
    }
    return GLYPH_NAMES[encodingType][code];
  }

  /**
   *************************************************************************************
   * Returns the Unicode char of a glyph name of the standard encodings or of a name
   * "uniXXXX", or null.
   *************************************************************************************
   */
  public static String glyphNameToUnicode(String name)
  {
    // A name of uni plus four hex digits gives that single char, for example uni0041 gives A.
    // Longer uni names fall through to the table lookup, and a null name throws.
    if (name.length() == 7 && name.startsWith("uni")) {
      try {
        return String.valueOf((char)Integer.parseInt(name.substring(3), 16));
      }
      catch(NumberFormatException e) {
        // Four chars that are not hex, such as unixyz1, give null instead of an exception.
        return null;
      }
    }
    return UNICODE.get(name);
  }

  /**
   *************************************************************************************
   * Returns the font family names known to AWT on this computer.
   *************************************************************************************
   */
  public static String[] getFontNames()
  {
    // The list comes straight from AWT's local graphics environment on each call; nothing is
    // cached here.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
  }
}
