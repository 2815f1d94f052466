package welroren.secsignersigg;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 ***************************************************************************************
 * A font program embedded in a PDF file, read through AWT: TrueType (FontFile2) and
 * OpenType (FontFile3 of Subtype OpenType).
 ***************************************************************************************
 */
public class EmbeddedFont
{
  /**
   * Identity transform, with anti-aliasing and fractional metrics, so outlines keep their
   * fractional coordinates.
   */
  private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

  /**
   * The glyph names defined by the font program by code, or null. TrueType programs are
   * read without names.
   */
  String[] glyphNames;

  private Font font;
  private final int fontType;
  private final boolean cidFont;

  private EmbeddedFont(Font font, int fontType, boolean cidFont)
  {
    this.font = font;
    this.fontType = fontType;
    this.cidFont = cidFont;
  }

  /**
   *************************************************************************************
   * Reads an embedded font program.
   * @param pdfFont the PDF font embedding the program.
   * @param fontType the font type (PdfFont.FONT_TYPE_...).
   * @param encodingFound whether the font dictionary defines its own encoding.
   * @param encodingType the encoding type of the PDF font.
   * @param symbolic whether the font descriptor flags the font as symbolic.
   * @param fontFileKey the key of the font program: FontFile, FontFile2 or FontFile3.
   * @param data the decoded font program.
   * @return the font.
   * @throws IOException when the program is of another kind.
   * @throws FontFormatException when AWT cannot read the program.
   *************************************************************************************
   */
  public static EmbeddedFont create(PdfFont pdfFont, int fontType, boolean encodingFound, int encodingType,
                                    boolean symbolic, String fontFileKey, byte[] data)
  throws IOException, FontFormatException
  {
    // Only FontFile2 programs or programs of the OpenType TrueType type pass; any other key or
    // type throws.
    if (!fontFileKey.equals("FontFile2") && fontType != PdfFont.FONT_TYPE_TRUETYPE_OTF) {
      throw new IOException("Unsupported font program in "+fontFileKey+" of type "+PdfFont.getFontTypeName(fontType));
    }
    // AWT reads TrueType and OpenType programs alike with TRUETYPE_FONT. The created font has size
    // 1, so getGlyph's outlines are at size 1.
    Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
    // codes of CID fonts and of Identity encodings address glyphs by index
    boolean cidFont = fontType == PdfFont.FONT_TYPE_CID0 || fontType == PdfFont.FONT_TYPE_CID0C_OTF
      || fontType == PdfFont.FONT_TYPE_CID2 || encodingType == PdfFont.ENC_TYPE_IDENTITY_H;
    return new EmbeddedFont(font, fontType, cidFont);
  }

  /**
   *************************************************************************************
   * Returns the outline of a glyph at font size 1. A CID font takes the glyph by index,
   * other fonts take the glyph of the Unicode text.
   * @param gid the glyph index.
   * @param charString the Unicode text of the code.
   * @param glyphName the glyph name of the code.
   * @param hasGlyphNames whether the PDF font defines glyph names.
   * @return the outline, or null when the font has no such glyph.
   *************************************************************************************
   */
  public Area getGlyph(int gid, String charString, String glyphName, boolean hasGlyphNames)
  {
    GlyphVector vector;
    if (cidFont) {
      // Indices outside the font's glyph count give null, the same as a missing glyph.
      if (gid < 0 || gid >= font.getNumGlyphs()) {
        return null;
      }
      vector = font.createGlyphVector(fontRenderContext, new int[] { gid });
    }
    else {
      // canDisplayUpTo returns -1 only when every character has a glyph. A string with any
      // character the font lacks gives null, not a partial outline.
      if (charString == null || font.canDisplayUpTo(charString) != -1) {
        return null;
      }
      vector = font.createGlyphVector(fontRenderContext, charString);
    }
    // For a string of several characters, all glyphs merge into one shape.
    return new Area(vector.getOutline());
  }

  /**
   * Checks whether the glyphs are addressed by index.
   */
  public boolean isCidFont()
  {
    return cidFont;
  }

  /**
   * Returns the font name of the program.
   */
  public String getFontName()
  {
    return font.getFontName();
  }

  /**
   * Returns the font type (PdfFont.FONT_TYPE_...).
   */
  public int getFontType()
  {
    return fontType;
  }

  /**
   * Frees the font.
   */
  public void release()
  {
    // After release, getGlyph and getFontName throw NullPointerException.
    font = null;
  }
}
