package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Builds small PDF files in memory with PdfBuilder, parses them as PdfDocument and checks what
 * PdfFont reads from their font dictionaries: names, font types, encodings, widths, Unicode
 * mappings, CID-to-GID maps and glyph outlines. Objects are written plainly, as streams, or packed
 * into a compressed object stream, and one stream length is an indirect reference, so the font
 * code is reached through each way an object can be stored. The first test reads DejaVuSans.ttf
 * from /usr/share/fonts and needs that file on the machine.
 */
class PdfFontTest {

  /** Writes a PDF file of numbered objects; a stream's data follows its dictionary. */
  private static final class PdfBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    PdfBuilder() {
      text("%PDF-1.7\n");
    }

    PdfBuilder obj(int number, String body) {
      return text(number + " 0 obj\n" + body + "\nendobj\n");
    }

    PdfBuilder stream(int number, String dict, byte[] data) {
      // The data begins right after "stream" and CRLF, and /Length must count exactly the bytes
      // written here, not the newline before endstream.
      text(number + " 0 obj <<" + dict + ">> stream\r\n");
      out.writeBytes(data);
      return text("\nendstream endobj\n");
    }

    /** An object stream holding the given objects, as pairs of number and body. */
    PdfBuilder objStm(int number, Object... objects) throws IOException {
      StringBuilder head = new StringBuilder();
      StringBuilder body = new StringBuilder();
      for (int i = 0; i < objects.length; i += 2) {
        // The header pairs each object number with the offset of its body within the body part;
        // bodies of 10 and 20 characters give "1 0 2 11 " because each body is followed by a
        // newline.
        head.append(objects[i]).append(' ').append(body.length()).append(' ');
        body.append(objects[i + 1]).append('\n');
      }
      // /First is head.length() in characters, which equals bytes only because ISO-8859-1 writes
      // one byte per character.
      byte[] data = deflate((head.toString() + body).getBytes(ISO_8859_1));
      return stream(number, "/Type /ObjStm /N " + objects.length / 2 + " /First " + head.length()
          + " /Filter /FlateDecode /Length " + data.length, data);
    }

    PdfBuilder text(String s) {
      out.writeBytes(s.getBytes(ISO_8859_1));
      return this;
    }

    PdfDocument parse() throws ParseException {
      // The file ends with a bare trailer and no cross-reference table or startxref, so parsing
      // relies on PdfDocument finding the numbered objects without one.
      return new PdfDocument(text("trailer << /Size 20 >>\n%%EOF\n").out.toByteArray());
    }
  }

  private static byte[] deflate(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
      z.write(data);
    }
    return out.toByteArray();
  }

  private static PdfFont font(PdfDocument doc, int number) throws ParseException {
    return new PdfFont(doc, (PdfDictionary) doc.getObject(number));
  }

  @Test
  void readsStandardAndEmbeddedFontsOfAPdf() throws Exception {
    // The font program is deflated because object 6 declares /FlateDecode; its /Length is the
    // indirect object 8, which holds the compressed size.
    byte[] ttf = deflate(Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
    // Code 0x24 maps to A, 0x25 and 0x26 to B and C by counting up from 0x42, and 0x44 and 0x45 by
    // array to Ä and to the two-character string fi.
    String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
        + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
        + "1 beginbfchar\n<0024> <0041>\nendbfchar\n"
        + "2 beginbfrange\n<0025> <0026> <0042>\n<0044> <0045> [<00C4> <00660069>]\nendbfrange\n"
        + "endcmap CMapName currentdict /CMap defineresource pop end end\n";
    PdfDocument doc = new PdfBuilder()
        .objStm(9,
            1, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding 2 0 R >>",
            2, "<< /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [128 /Adieresis] >>",
            4, "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans /CIDToGIDMap /Identity"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
                + " /FontDescriptor 5 0 R /DW 1000 /W [36 [684 686] 40 41 632] >>",
            5, "<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 /ItalicAngle 0 /FontFile2 6 0 R >>")
        .obj(3, "<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H"
            + " /DescendantFonts [4 0 R] /ToUnicode 7 0 R >>")
        .stream(6, "/Length 8 0 R /Filter /FlateDecode", ttf)
        .stream(7, "/Length " + cmap.length(), cmap.getBytes(ISO_8859_1))
        .obj(8, String.valueOf(ttf.length))
        .parse();

    PdfFont helvetica = font(doc, 1);
    assertEquals("Helvetica", helvetica.getBaseFontName());
    assertTrue(helvetica.isBuiltInFont());
    assertFalse(helvetica.isEmbedded());
    assertEquals(PdfFont.ENC_TYPE_WINANSI_BASE, helvetica.getEncodingType());
    // Helvetica gives no widths in the file, so these are its standard metrics, 667 and 944
    // thousandths of the em, divided by 1000.
    assertEquals(0.667f, helvetica.getWidth('A'));
    assertEquals(0.944f, helvetica.getWidth('W'));
    // Differences names code 128; the other codes keep their WinAnsi names
    assertEquals("A", helvetica.getGlyphName('A'));
    // 128 gets Ä from the Differences entry Adieresis, and 0x99 is the trademark sign in
    // WinAnsiEncoding.
    assertEquals("\u00c4A\u2122", helvetica.getUnicodeChar(128) + helvetica.getUnicodeChar('A')
        + helvetica.getUnicodeChar(0x99));
    // Nothing is embedded, so the outline must come from elsewhere, which isFallback reports after
    // the call.
    Area fallback = helvetica.getGlyph('A', 12);
    assertTrue(helvetica.isFallback());
    assertFalse(fallback.isEmpty());

    // glyph 36 of DejaVu Sans is A
    PdfFont dejaVu = font(doc, 3);
    assertEquals(PdfFont.FONT_TYPE_CID2, dejaVu.getFontType());
    assertEquals("DejaVuSans", dejaVu.getBaseFontName());
    assertTrue(dejaVu.isEmbedded() && dejaVu.isCidFont() && dejaVu.isIdentityEncoding());
    // The W array gives CIDs 36 and 37 the widths 684 and 686 and the range 40 to 41 one width of
    // 632; CID 50 is in neither, so DW 1000 applies, each divided by 1000.
    assertEquals(0.684f, dejaVu.getWidth(36));
    assertEquals(0.686f, dejaVu.getWidth(37));
    assertEquals(0.632f, dejaVu.getWidth(41));
    assertEquals(1.0f, dejaVu.getWidth(50));
    StringBuilder text = new StringBuilder();
    for (int cid : new int[] { 0x24, 0x25, 0x26, 0x44, 0x45 }) {
      text.append(dejaVu.getUnicodeChar(cid));
    }
    assertEquals("ABC\u00c4fi", text.toString());
    Area embedded = dejaVu.getGlyph(36, 12);
    assertFalse(dejaVu.isFallback());
    assertFalse(embedded.isEmpty());
  }

  @Test
  void readsNamesCodeMapsAndType3Widths() throws Exception {
    String cidRange = "1 begincidrange\n<20> <22> [<41> <42> <43>]\nendcidrange\n";
    PdfDocument doc = new PdfBuilder()
        .obj(10, "<< /Type /Font /Subtype /Type0 /BaseFont /ABCDEF+Name /Encoding 11 0 R /DescendantFonts [12 0 R] >>")
        .stream(11, "/Type /CMap /Differences [40 /x] /Length " + cidRange.length(), cidRange.getBytes(ISO_8859_1))
        .obj(12, "<< /Type /Font /Subtype /CIDFontType2 /FontDescriptor 13 0 R /CIDToGIDMap 14 0 R >>")
        .obj(13, "<< /Type /FontDescriptor /Flags 4 /ItalicAngle 0 >>")
        .stream(14, "/Length 4", new byte[] { 0, 0, 0, 36 })
        .obj(15, "<< /Type /Font /Subtype /Type3 /Name /T3 /FontMatrix [0.01 0 0 0.01 0 0]"
            + " /FirstChar 65 /LastChar 66 /Widths [50 70] >>")
        .obj(17, "<< /Type /Font /Subtype /Type3 /FontDescriptor 13 0 R /FontMatrix [0.01 0 0 0.01 0 0]"
            + " /FirstChar 65 /LastChar 66 /Widths [50 70] >>")
        .obj(16, "<< /Type /Font /Subtype /Type1 /BaseFont /Foo+Bar >>")
        .parse();

    PdfFont cid = font(doc, 10);
    // A subset tag of six capitals and a plus sign is dropped from the base name, while Foo+ on
    // object 16 is kept.
    assertEquals("Name", cid.getBaseFontName());
    assertEquals("ABCDEF+Name", cid.getFullFontName());
    assertEquals("Foo+Bar", font(doc, 16).getBaseFontName());
    // each code of a bracketed cidrange has its own value, also beside Differences names
    assertEquals("ABC", cid.getUnicodeChar(0x20) + cid.getUnicodeChar(0x21) + cid.getUnicodeChar(0x22));
    // Object 14 holds two big-endian bytes per CID: CID 0 maps to 0 and CID 1 to 0x0024 = 36; CID
    // 2 lies past the four bytes and gives -1.
    assertEquals(36, cid.mapCidToGid(1));
    assertEquals(-1, cid.mapCidToGid(2));

    PdfFont type3 = font(doc, 15);
    assertEquals(PdfFont.FONT_TYPE_TYPE3, type3.getFontType());
    assertEquals("T3", type3.getBaseFontName());
    // Type 3 widths are scaled by the FontMatrix: 50 × 0.01 = 0.5 and 70 × 0.01 = 0.7; font 17 has
    // no /Name but the same matrix and widths.
    assertEquals(0.5f, type3.getWidth(65));
    assertEquals(0.7f, type3.getWidth(66));
    assertEquals(0.5f, font(doc, 17).getWidth(65));
  }

  @Test
  void rejectsAnUnknownSubtype() throws Exception {
    // Only the Subtype Type9 is unknown here; the FontDescriptor is a direct dictionary rather
    // than a reference.
    PdfDocument doc = new PdfBuilder()
        .obj(1, "<< /Type /Font /Subtype /Type9 /BaseFont /X /FontDescriptor << /ItalicAngle 0 >> >>").parse();
    assertThrows(ParseException.class, () -> font(doc, 1));
  }
}
