package welroren.secsignersigg;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 ***************************************************************************************
 * A Font defined in a PDF file.
 * <p>
 * Given a font dictionary, this class returns glyph shapes. It delegates to the
 * embedded font data or falls back to an AWT font if no embedded font is available.
 ***************************************************************************************
 */

public class PdfFont implements FontSource
{
  // constants
  /**
   * Font type, see {@link #getFontType()}.
   */
  static final int FONT_TYPE_TRUETYPE    = 2;
  static final int FONT_TYPE_TRUETYPE_OTF = 8;
  static final int FONT_TYPE_TYPE0       = 0;
  static final int FONT_TYPE_TYPE1       = 1;
  static final int FONT_TYPE_TYPE1C      = 6;
  static final int FONT_TYPE_CID0C_OTF   = 7;
  static final int FONT_TYPE_TYPE3       = 3;
  static final int FONT_TYPE_CID0        = 4;
  static final int FONT_TYPE_CID2        = 5;

  /**
   * Encoding type, see {@link #getEncodingType()}.
   */
  static final int ENC_TYPE_MAC_BASE     = 0;
  static final int ENC_TYPE_WINANSI_BASE = 2;
  static final int ENC_TYPE_IDENTITY_H   = 7;

  /**
   * Internal data.
   */
  private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

  private String fullFontName = null;
  private String baseFontName = null;
  private int    fontType = FONT_TYPE_TRUETYPE;
  private int    encodingType;
  private String[] glyphNames;

  // cached glyph shapes by code
  private HashMap<Integer,Shape> glyphShapes = null;

  // Type3 char procedures: glyph name to content stream data
  private HashMap<String,byte[]> charProcs;

  // CMap: CID to unicode string
  private String[] unicodeStrings;


  /**
   * parsed version of the ToUnicode resource entry
   */   
  private ToUnicodeMap toUnicodeMap;
  
  // CMap: CID to char code
  private int[] cidValues;
  
  private boolean symbolic;

  private float defaultWidth = 1.0f;
  private float missingWidth = -1;

  private PdfDictionary fontDict;
  private PdfDictionary encodingDict;
  private PdfDictionary fontDescriptor;

  private float[] fontMatrix = new float[] { 1/1000f, 0, 0, 1/1000f, 0, 0 };

  private float[] widths;

  private EmbeddedFont embeddedFont;

  /**
   * The font, which is the best substitute in this computer for this PDF font.
   */
  private Font awtFont;                          // the used AWT font
  private boolean fromFallback;
  private byte[] cidToGidMap;

  protected HashMap<Integer,Area> glyphAreas;
  protected HashMap<Integer,Area> fallbackAreas;


  /**
   *************************************************************************************
   * Creates a font using the default AWT font.
   *************************************************************************************
   */
  PdfFont()
  {
    baseFontName = "Lucida Sans";
    loadAwtFont(baseFontName,1);

    glyphAreas = new HashMap<Integer, Area>(256);
    fallbackAreas = new HashMap<Integer, Area>(256);
  }


  /**
   *************************************************************************************
   * Creates a new font for parsing the given font dictionary.
   * @param theDocument the parsed PDF document.
   * @param fontDictionary the dictionary defining the font.
   * 
   *************************************************************************************
   */
  public PdfFont(PdfDocument theDocument, PdfDictionary fontDictionary)
  throws ParseException
  {
    this();
    this.fontDict = fontDictionary;

    parseFontDictionary(theDocument);
    loadCharProcs();
    loadWidths(theDocument);

    try {
      // A bad ToUnicode map is only logged. The font stays usable and falls back to the other
      // mappings in getUnicodeChar.
      loadToUnicode(theDocument);
    }
    catch(Exception e) {
      Log.debug("Cannot parse unicode map of font "+baseFontName+" from dictionary object "+fontDictionary.getObjectNumber());
      Log.exception(e);
    }
  }


  /**
   *************************************************************************************
   * Read important font data from the font dictionary.
   * @param doc
   * @throws ParseException
   *************************************************************************************
   */
  private final void parseFontDictionary(PdfDocument doc)
  throws ParseException
  {
    PdfObject obj;
    PdfDictionary fontFileDict;
    String fontFileKey;

    String baseFont = null;
  
    obj = fontDict.get("BaseFont");
    if (obj instanceof PdfReference) {
      obj = doc.getObject(((PdfReference) obj).getObjectNumber());
    }
    
    if (obj == null) {
      // alternate names, e.g. in embedded  font descriptions:
      PdfName fontNameValue = (PdfName)fontDict.get("FontName");
      baseFont = fontNameValue == null ? null : fontNameValue.getName();
    }
    else if (obj instanceof PdfName) {
      baseFont = ((PdfName)obj).getName();
    }
    else {
      baseFont = ((PdfString)obj).getString();
    }

    if (baseFont != null) {
      fullFontName = baseFont;
      int idx = fullFontName.indexOf("+");
      // A name with "+" at index 6 is taken as a subset prefix, such as "ABCDEF+Arial", and is
      // stripped to "Arial". A "+" anywhere else is kept as part of the name.
      if (idx == 6) {
        baseFontName = fullFontName.substring(idx+1);
      }
      else {
        baseFontName = fullFontName;
      }
    }
    else { // font name without BaseFont
      baseFontName = String.valueOf(fontDict.get("Name"));
    }
    if (baseFontName.indexOf("#20") > -1) {
      baseFontName = baseFontName.replaceAll("#20","");
    }

    // default encoding
    encodingType = 1;

    obj = fontDict.getResolved("Encoding");
    if (obj != null) {
      if (obj instanceof PdfName) {
        PdfName encodingName = (PdfName)obj;
        encodingDict = new PdfDictionary(doc);
        encodingDict.put("Name", encodingName);
        String encName = encodingName.getName();
        if (encName != null) {
          if (encName.equals("WinAnsiEncoding")) encodingType = ENC_TYPE_WINANSI_BASE;
          else if (encName.equals("MacRomanEncoding")) encodingType = ENC_TYPE_MAC_BASE;
          else if (encName.equals("Identity-H") || encName.equals("Identity-V")) encodingType = ENC_TYPE_IDENTITY_H;
        }
      }
      else if (obj instanceof PdfDictionary) {
        encodingDict = (PdfDictionary)obj;
        obj = encodingDict.get("BaseEncoding");
        if ((obj != null) && (obj instanceof PdfName)) {
          String baseEnc = ((PdfName)obj).getName();
          if (baseEnc.equals("WinAnsiEncoding")) {
            encodingType = ENC_TYPE_WINANSI_BASE;
          }
          if (baseEnc.equals("MacRomanEncoding")) {
            encodingType = ENC_TYPE_MAC_BASE;
          }
        }
      }
    }

    if (encodingDict != null) {
      // Differences is parsed before the CMap type check. Either, both or neither may apply to the
      // same encoding dictionary.
      if (encodingDict.get("Differences") != null) {
        parseDifferences(doc);
      }

      obj = encodingDict.getResolved("Type");
      if ((obj != null) && obj.nameEquals("CMap")) {
        parseCMap(encodingDict.getStreamData());
      }
    }
    else {
      // no Encoding entry: assume Identity-H when CIDToGIDMap is Identity
      PdfObject cidMap = fontDict.getResolved("CIDToGIDMap");
      // A font without an Encoding entry whose CIDToGIDMap is the name Identity is treated as
      // Identity-H, so CIDs pass straight through as glyph indices.
      if ((cidMap instanceof PdfName) && cidMap.nameEquals("Identity")) {
        Log.warn("Font "+getBaseFontName()+" does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
        encodingDict= new PdfDictionary(doc);
        encodingDict.put("Name", new PdfName("/Identity-H"));
        encodingType = ENC_TYPE_IDENTITY_H;
      }
    }

    // This runs on the top-level dictionary first. Each descendant dictionary below may override
    // fontType and cidToGidMap again, so the last descendant wins.
    parseCidSubtype(fontDict);

    PdfDictionary descendantFont = fontDict;

    PdfObject subObj = fontDict.getResolved("FontDescriptor");
    if (subObj != null) {
      if (subObj instanceof PdfDictionary) {
        fontDescriptor = (PdfDictionary)subObj;
      }
      else {
        throw new ParseException("Unknown object for FontDescriptor: "+subObj.getClass().getName(),0);
      }
    }
    else {
      subObj = fontDict.getResolved("DescendantFonts");
      if (subObj != null) {
        if (subObj instanceof PdfArray) {
          PdfArray descendantsArry = (PdfArray)subObj;
          for(int i=0; i<descendantsArry.size(); i++) {
            PdfObject descEntry = descendantsArry.get(i);
            if (descEntry instanceof PdfReference) {
              descEntry = doc.getObject(((PdfReference)descEntry).getObjectNumber());
            }

            if (descEntry instanceof PdfDictionary) {
              descendantFont = (PdfDictionary)descEntry;
              parseCidSubtype(descendantFont);

              obj = descendantFont.getResolved("FontDescriptor");
              if (obj != null) {
                if (obj instanceof PdfDictionary) {
                  fontDescriptor = (PdfDictionary)obj;
                }
                else {
                  throw new ParseException("Unknown object for FontDescriptor: "+obj.getClass().getName(),0);
                }
              }
            }
          }
        }
        else {
          throw new ParseException("Unknown object for DescendantFonts: "+subObj.getClass().getName(),0);
        }
      }
    }

    // The AWT fallback is loaded before the italic check, because addStyle derives from the
    // current awtFont.
    loadAwtFont(baseFontName,1);

    if (fontDescriptor != null) {
      obj = fontDescriptor.get("Flags");
      if ((obj != null) && (obj instanceof PdfNumber)) {
        int flags = ((PdfNumber)obj).intValue();
        symbolic = false;
        // Bit 3 (0x4) of the descriptor Flags is the symbolic flag. isSymbolic re-reads the same
        // bit from the dictionary.
        if ((flags & 0x0004) == 0x0004) {
          symbolic = true;
        } 
      }

      // a negative italic angle marks an italic font
      obj = fontDescriptor.get("ItalicAngle");
      // ItalicAngle is cast without a null or type check, so a descriptor without it fails here.
      if (((PdfNumber)obj).intValue() < 0) {
        addStyle(Font.ITALIC);
      }
      
      // The subtype comes from the descendant dictionary when one was found, otherwise from the
      // font dictionary itself.
      fontType = parseFontType((PdfName)descendantFont.get("Subtype"));

      fontFileKey = null;
      fontFileDict = null;
      // Only the first present key is used, in the order FontFile, FontFile2, FontFile3.
      if (fontDescriptor.get("FontFile") != null) {
        fontFileKey = "FontFile";
      }
      else if (fontDescriptor.get("FontFile2") != null) {
        fontFileKey = "FontFile2";
      }
      else if (fontDescriptor.get("FontFile3") != null) {
        fontFileKey = "FontFile3";
      }

      obj = fontDescriptor.get("MissingWidth");
      if ((obj != null) && (obj instanceof PdfNumber)) {
        missingWidth = ((PdfNumber)obj).intValue();
      }

      if (fontFileKey != null) {
        obj = fontDescriptor.getResolved(fontFileKey);
        if (obj != null) {
          if (obj instanceof PdfDictionary) {
            fontFileDict = (PdfDictionary)obj;
          }
          else {
            throw new ParseException("Unknown object for "+fontFileKey+": "+obj.getClass().getName(),0);
          }
        }
      }

      if (fontFileDict != null) {
        obj =  fontFileDict.get("Subtype");
        if ((obj != null) && (obj instanceof PdfName)) {
          // A subtype on the font file stream, such as Type1C or OpenType, overrides the type
          // taken from the font dictionary.
          fontType = parseFontType((PdfName)obj);
        }

        try {
          Log.info("Reading embedded definition for: "+getBaseFontName()+" of type "+getFontTypeName(fontType)+" in "+fontFileKey+" of font obj "+fontDict.getObjectNumber());

          // whether the font dictionary defines its own encoding
          boolean encodingFound = fontDict.get("Encoding") != null || fontDict.get("BaseEncoding") != null; 
          embeddedFont = EmbeddedFont.create(this, fontType, encodingFound, encodingType, symbolic, fontFileKey, fontFileDict.getStreamData());
        }
        catch(Exception e) {
          // An unreadable embedded font is logged rather than thrown, and glyphs then come from
          // the AWT fallback.
          Log.error("PDF embedded font could not be read: " + e.getMessage());
          Log.exception(e);
          embeddedFont = null;
        }
      }
    }
    else {
      fontType = detectFontType();
    }

    // A FontMatrix, which Type3 fonts carry with or without a descriptor, replaces the default one.
    obj = fontDict.getResolved("FontMatrix");
    if (obj != null) {
      if (obj instanceof PdfArray) {
        fontMatrix = ((PdfArray)obj).toFloatArray();
      }
      else {
        throw new ParseException("Unknown object for Widths: "+obj.getClass().getName(),0);
      }
    }
  }

  /**
   *************************************************************************************
   * Reads an entry in a CMAP dictionary.
   * @param cmapdata the data of the stream which contains the parsed CMAP encoding.
   *************************************************************************************
   */ 
  private final void parseCMap(byte[] cmapdata)
  {
    boolean isRange = false;
    boolean isChar = false;
    int lowRange = -1;
    int highRange = -1;

    // The tables cover the whole 16-bit code space, so any 4-hex-digit code indexes them directly.
    // Parsing the CMap replaces any earlier tables.
    this.unicodeStrings = new String[0x10000]; // 65536 unicode chars
    this.cidValues = new int[0x10000];

    BufferedReader input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cmapdata)));
    String line;
    while (true) {
      line = null;
      
      try {
        line = input.readLine();
      }
      catch(Exception e) {}

      if (line == null) {
        return;
      }
      
      // The end marker is tested before the data lines, and the begin marker only after them. As a
      // result, neither marker line is ever parsed as data.
      if (line.indexOf("endcidrange") != -1) {
        isRange = false;
      }
      else if (line.indexOf("endcidchar") != -1) {
        isChar = false;
      }
      
      if (isRange || isChar) {
        StringTokenizer tokens = new StringTokenizer(line, " <>[]");

        if (isChar) {
          if (tokens.countTokens() == 2) {
            int charCode = Integer.parseInt(tokens.nextToken(),16);
            // In cidchar lines the second value is read as decimal, while the code is read as
            // hexadecimal.
            int cid = Integer.parseInt(tokens.nextToken());
            if (charCode >= 0 && charCode < this.cidValues.length) {
              this.cidValues[charCode] = cid;
            }
          }
        }
        else {
          boolean unicodeRange = false;
          // A bracketed destination lists one value per code. Otherwise, consecutive codes get
          // consecutive values starting at the given one, so "<20> <22> <41>" maps 0x20 to 'A',
          // 0x21 to 'B' and 0x22 to 'C'.
          if (line.indexOf('[') != -1) {
            unicodeRange = true;
          }
          
          int rangeBegin = Integer.parseInt(tokens.nextToken(), 16);
          int rangeEnd = Integer.parseInt(tokens.nextToken(), 16);
          int valueUTF16 = unicodeRange ? 0 : Integer.parseInt(tokens.nextToken(), 16);

          // The upper end is clamped to the table. Codes above 0xFFFF in a range are dropped.
          int rangeLast = Math.min(rangeEnd, this.unicodeStrings.length - 1);
          for (int c = rangeBegin; c <= rangeLast; ++c) {
            if (unicodeRange) {
              valueUTF16 = Integer.parseInt(tokens.nextToken(), 16);
              if (c >= 0) {
                // A destination is truncated to one UTF-16 char, so values above 0xFFFF lose their
                // high bits.
                this.unicodeStrings[c] = String.valueOf((char)valueUTF16);
              }
            }
            else {
              if (c >= 0) {
                this.unicodeStrings[c] = String.valueOf((char)valueUTF16);
              }
              ++valueUTF16;
            }
          }
        }
      }

      if (line.indexOf("begincidrange") != -1) {
        isRange = true;
      }
      else if (line.indexOf("begincidchar") != -1) {
        isChar = true;
      }
    }
  }

  /**
   *************************************************************************************
   * Sets the CID font type and reads the CIDToGIDMap of a CID font.
   * @param theFont the dictionary of the font.
   * @throws ParseException
   *************************************************************************************
   */ 
  private final void parseCidSubtype(PdfDictionary theFont)
  throws ParseException
  {
    PdfName nameObj = (PdfName)theFont.get("Subtype");
    // The cast comes before the instanceof test, so a non-name Subtype throws ClassCastException
    // instead of being skipped.
    if ((nameObj instanceof PdfName)) {
      String subtypeValue = nameObj.getName();

      if (subtypeValue.startsWith("CIDFont")) {
        if (nameObj.nameEquals("CIDFontType0")) {
          fontType = FONT_TYPE_CID0;
        }
        else {
          fontType = FONT_TYPE_CID2;
          PdfObject cidGidMap = theFont.getResolved("CIDToGIDMap");
          if (cidGidMap != null) {
            if (cidGidMap instanceof PdfName) {
              String mapping = ((PdfName)cidGidMap).getName();
              // The only name accepted is Identity. Any other name aborts the parse, and a stream
              // is read as a raw byte table.
              if (!"Identity".equals(mapping)) {
                throw new ParseException("Name value of CIDToGIDMap is "+mapping,0);
              }
            }
            else {
              this.cidToGidMap = ((PdfDictionary)cidGidMap).getStreamData();
            }
          }
        }
      }
    }
  }

  /**
   *************************************************************************************
   * Maps a font subtype name to the font type.
   * @param fontsubtype the subtype name.
   * @return the font type.
   * @throws ParseException when the subtype is unknown.
   *************************************************************************************
   */ 
  private final int parseFontType(PdfName fontsubtype)
  throws ParseException
  {
    // parseFontType throws on an unknown subtype, so a malformed Subtype aborts construction.
    int type = FONT_TYPE_TYPE1;
    if (fontsubtype.nameEquals("TrueType")) {
      type = FONT_TYPE_TRUETYPE;
    }
    else if (fontsubtype.nameEquals("Type0")) {
      type = FONT_TYPE_TYPE0;
    }
    else if (fontsubtype.nameEquals("Type1") || fontsubtype.nameEquals("MMType1")) {
      type = FONT_TYPE_TYPE1;
    }
    else if (fontsubtype.nameEquals("Type1C")) {
      type = FONT_TYPE_TYPE1C;
    }
    else if (fontsubtype.nameEquals("Type3") || fontsubtype.nameEquals("Type4")) {
      type = FONT_TYPE_TYPE3;
    }
    else if (fontsubtype.nameEquals("CIDFontType0")) {
      type = FONT_TYPE_CID0;
    }
    else if (fontsubtype.nameEquals("CIDFontType0C")) {
      type = FONT_TYPE_CID0C_OTF;
    }
    else if (fontsubtype.nameEquals("CIDFontType2")) {
      type = FONT_TYPE_CID2;
    }
    else if (fontsubtype.nameEquals("OpenType")) {
      type = FONT_TYPE_TRUETYPE_OTF;
    }
    else throw new ParseException("unknown type of font: "+fontsubtype,0);
    return type;
  }

  /**
   *************************************************************************************
   * Returns the name of the given font type.
   * 
   * @param fontType the requested font type (FONT_TYPE_...)
   * @return the name of the given font type
   *************************************************************************************
   */ 
  public static String getFontTypeName(int fontType)
  {
    String result = "Unknown Font: "+fontType;
    if (fontType == FONT_TYPE_TRUETYPE) {
      result = "TrueType";
    }
    else if (fontType == FONT_TYPE_TYPE0) {
      result = "Type0";
    }
    else if (fontType == FONT_TYPE_TYPE1) {
      result = "Type1";
    }
    else if (fontType == FONT_TYPE_TYPE1C) {
      result = "Type1C";
    }
    else if (fontType == FONT_TYPE_TYPE3) {
      result = "Type3";
    }
    else if (fontType == FONT_TYPE_CID0) {
      result = "CIDFontType0";
    }
    else if (fontType == FONT_TYPE_CID0C_OTF) {
      result = "CIDFontType0C";
    }
    else if (fontType == FONT_TYPE_CID2) {
      result = "CIDFontType2";
    }

    return result;
  }

  /**
   *************************************************************************************
   * Checks whether the given font type is an outline font type.
   * @param fontType the installed font type
   * @return true, when is supported.
   *************************************************************************************
   */ 
  public static boolean isOutlineFontType(int fontType)
  {
    return (fontType == FONT_TYPE_TYPE1C ||
            fontType == FONT_TYPE_TRUETYPE ||
            fontType == FONT_TYPE_CID0C_OTF ||
            fontType == FONT_TYPE_CID2);        
  }

  /**
   *************************************************************************************
   * Reads the glyph names of the Differences array of the encoding dictionary.
   * @param doc
   * @throws ParseException
   *************************************************************************************
   */ 
  private final void parseDifferences(PdfDocument doc)
  throws ParseException
  {
    PdfObject obj;
    PdfArray differencesArray;

    obj = encodingDict.get("Differences");
    if (obj instanceof PdfReference) {
      obj = doc.getObject(((PdfReference)obj).getObjectNumber());
    }

    if (obj instanceof PdfArray) {
      differencesArray = (PdfArray)obj;
    }
    else {
      differencesArray = null;
    }

    if (differencesArray != null) {
      glyphNames = new String[256];
      int currentIndex = 0;
      PdfObject entry;
      for(int i=0; i<differencesArray.size(); i++) {
        entry = differencesArray.get(i);
        if (entry instanceof PdfNumber) {
          // A number resets the position, and each following name takes the next code. For
          // example, "[32 /space /a]" sets 32 to space and 33 to a.
          currentIndex = ((PdfNumber)entry).intValue();
        }
        else if (entry instanceof PdfName) {
          // Codes outside 0 to 255 still advance the position but are not stored.
          if (currentIndex >= 0 && currentIndex < glyphNames.length) {
            glyphNames[currentIndex] = ((PdfName)entry).getName();
          }
          currentIndex++;
        }
      }
    }
  }

  /**
   *************************************************************************************
   * Parses the font type 3 specific "CharProcs" and return them as HashMap.
   * @throws ParseException
   *************************************************************************************
   */
  private final void loadCharProcs()
  throws ParseException
  {
    // charProcs relies on fontType already being set by parseFontDictionary, which is why the
    // constructor calls this after it.
    if (fontType != FONT_TYPE_TYPE3) return;

    PdfObject obj = fontDict.getResolved("CharProcs");
    if (obj != null) {
      PdfDictionary cp = (PdfDictionary)obj;
      charProcs = new HashMap<String,byte[]>();
      Iterator<String> iter = cp.keys();
      String key;
      while(iter.hasNext()) {
        // The dictionary keys are used as glyph names. getCharProc resolves them through
        // glyphNames.
        key = iter.next();
        obj = cp.getResolved(key);
        charProcs.put(key,((PdfDictionary)obj).getStreamData());
      }
    }
  }


  /**
   *************************************************************************************
   * Reads the widths defined for each glyph.
   * 
   * @param doc the parsed PDF document.
   * @throws ParseException
   *************************************************************************************
   */
  private final void loadWidths(PdfDocument doc)
  throws ParseException
  {
    // Without FirstChar and LastChar the loop bounds are 1 to 1, so an explicit Widths array fills
    // nothing.
    int firstChar = 1;
    PdfInteger obj = (PdfInteger)fontDict.get("FirstChar");
    if (obj != null) {
      firstChar = obj.intValue();
    }
    int lastChar = 1;
    obj = (PdfInteger)fontDict.get("LastChar");
    if (obj != null) {
      // lastChar is made exclusive here. With FirstChar 32 and LastChar 126, codes 32 to 126 are
      // filled, or fewer if the Widths array is shorter.
      lastChar = obj.intValue()+1;
    }
    PdfArray arry = null;
    PdfObject subObj = fontDict.getResolved("Widths");
    if (subObj != null) {
      if (subObj instanceof PdfArray) {
        arry = (PdfArray)subObj;
      }
      else {
        throw new ParseException("Unknown object for Widths: "+subObj.getClass().getName(),0);
      }
    }
    
    if (arry != null) {
      // explicit Widths array:
      allocateWidths(256);
      float width = 0;
      // For Type3 fonts the width is divided by 1/|matrix[0]|, which keeps its sign. With a matrix
      // of 0.001, a width of 500 becomes 0.5 in text space.
      float matrixScale = Math.abs(1/fontMatrix[0]);
      int code = firstChar;
      int idx = 0;
      while(code < lastChar && idx < arry.size()) {
        width = (float)((PdfNumber)arry.get(idx)).doubleValue();
        if (fontType == FONT_TYPE_TYPE3) {
          width = width/matrixScale;
        }
        else {
          // The Widths array is in glyph space. With the default matrix value 0.001, a width of
          // 600 becomes 0.6.
          width = width*fontMatrix[0];
        }
        if (code >= 0 && code < widths.length) {
          widths[code]= width;
        }
        ++code;
        ++idx;
      }
    }
    else {
      // CID font: widths from the descendant font

      allocateWidths(0x10000); // 65536

      PdfObject desc = fontDict.getResolved("DescendantFonts");
      if (desc != null) {
        if (desc instanceof PdfArray) {
          // DW is optional, default is 1000

          // we assume the first entry only
          PdfObject descEntry = ((PdfArray)desc).get(0);
          if (descEntry instanceof PdfReference) {
            descEntry = doc.getObject(((PdfReference)descEntry).getObjectNumber());
          }
          if (descEntry instanceof PdfDictionary) {
            PdfDictionary fdDict = (PdfDictionary)descEntry;

            PdfObject dwObj = fdDict.getResolved("DW");
            if (null != dwObj) {
              // DW is in thousandths of text space. A DW of 1000 gives a default width of 1.0.
              defaultWidth = ((PdfInteger)dwObj).intValue() / 1000.f;
            }

            // first, all glyphs are of the default width:
            for(int i=0; i<widths.length; ++i) {
              widths[i]= defaultWidth;
            }

            PdfObject wObj = fdDict.getResolved("W");
            if (wObj != null) {
              if (wObj instanceof PdfArray) {
                PdfArray wArry = (PdfArray)wObj;
                int cidIdx = 0;
                int startRangeIdx;
                int endRangeIdx;
                int cnter;
                PdfObject cidWidthsEntry;
                while(cidIdx < wArry.size()) {
                  // The W array alternates a start CID with either an end CID plus one width ("c1
                  // c2 w") or an array of widths ("c [w1 w2 ...]"). Each form consumes its entries
                  // by advancing cidIdx.
                  startRangeIdx = ((PdfInteger)wArry.get(cidIdx++)).intValue();
                  cidWidthsEntry = wArry.get(cidIdx++);
                  if (cidWidthsEntry instanceof PdfInteger) {
                    // range form: first last width
                    endRangeIdx = ((PdfInteger)cidWidthsEntry).intValue();
                    float cidWidth = (float)(((PdfNumber)wArry.get(cidIdx++)).doubleValue() / 1000.0);
                    // The range is clamped to the 65536-entry table, so CIDs outside 0 to 0xFFFF
                    // are ignored rather than indexed.
                    int rangeLast = Math.min(endRangeIdx, widths.length - 1);
                    for(cnter=Math.max(startRangeIdx, 0); cnter<=rangeLast; ++cnter) {
                      widths[cnter]= cidWidth;
                    }
                  }
                  else {
                    // list form: first [w1 w2 ...]
                    PdfArray cidWidthsArry = (PdfArray)cidWidthsEntry;
                    for(cnter=0; cnter<cidWidthsArry.size(); ++cnter) {
                      int pos = startRangeIdx + cnter;
                      if (pos >= 0 && pos < widths.length) {
                        widths[pos]= (float)(((PdfNumber)cidWidthsArry.get(cnter)).doubleValue() / 1000.0);
                      }
                    }
                  }
                }
              }
              else {
                throw new ParseException("wrong type of W in CID dictionary: "+wObj.getClass().getName(),1);
              }
            }
          }
          else {
            throw new ParseException("wrong type of CID dictionary: "+descEntry.getClass().getName(),1);
          }
        }
        else {
          throw new ParseException("wrong type of DescendantFonts: "+desc.getClass().getName(),1);
        }
      }
    }
  }

  /**
   *************************************************************************************
   * Allocates the widths array with all entries set to -1.
   * @param codeCount the count of entities.
   *************************************************************************************
   */ 
  private final void allocateWidths(int codeCount)
  {
    this.widths = new float[codeCount];
    for(int i=0; i<codeCount; ++i) {
      this.widths[i] = -1;
    }
  }

  /**
   *************************************************************************************
   * Reads the content of a ToUnicode stream and creates the map.
   * 
   * @param doc
   *************************************************************************************
   */ 
  private final void loadToUnicode(PdfDocument doc)
  throws ParseException
  {
    PdfObject obj = fontDict.get("ToUnicode");
    if (null == obj) {
      return;
    }
    // A ToUnicode entry given directly rather than by reference is skipped with a warning. A
    // failure to read its stream is skipped silently.
    if (!(obj instanceof PdfReference)) {
      Log.warn("ToUnicode entry of font ignored, since it is no obj ref.");
      return;
    }

    PdfDictionary toUnicodeStream = (PdfDictionary)doc.getObject(((PdfReference)obj).getObjectNumber());

    byte[] content;
    try {
      content = toUnicodeStream.getStreamData();
    }
    catch(Exception e) {
      return;
    }

    toUnicodeMap = new ToUnicodeMap(content);
  }


  /**
   *************************************************************************************
   * Checks whether the font is embedded.
   * @return true, when the font is embedded.
   *************************************************************************************
   */
  public boolean isEmbedded()
  {
    return this.embeddedFont != null;
  }


  public boolean hasCMap()
  {
    return unicodeStrings != null;
  }

  /**
   * Checks whether the font holds a TOUNICODE map.
   * @return true, when the font holds a TOUNICODE map.
   */
  public boolean hasToUnicode()
  {
    return toUnicodeMap != null;
  }


  /**
   *************************************************************************************
   * Returns the font type.
   *************************************************************************************
   */
  public int getFontType()
  {
    return this.fontType;
  }


  /**
   *************************************************************************************
   * Returns the fonts name.
   *************************************************************************************
   */
  public String getBaseFontName()
  {
    return baseFontName;
  }
  

  /**
   *************************************************************************************
   * Returns the fonts name, also when having a subset flag.
   *************************************************************************************
   */
  public String getFullFontName()
  {
    return fullFontName;
  }


    
  /**
   *************************************************************************************
   * Detects the font type from the Subtype entry when no font descriptor is given.
   * @return the detected font type.
   *************************************************************************************
   */ 
  private final int detectFontType()
  {
    int fontType;
    PdfName fontsubtype = (PdfName)fontDict.get("Subtype");
    if (null == fontsubtype) {
      fontType = this.fontType;
    }
    else {
      if (fontsubtype.nameEquals("CIDFontType0")) fontType = FONT_TYPE_CID0;
      else
        if (fontsubtype.nameEquals("Type0")) fontType = FONT_TYPE_TYPE0;
        else
          if (fontsubtype.nameEquals("Type3")) fontType = FONT_TYPE_TYPE3;
          else fontType = this.fontType;
    }

    return fontType;
  }

  /**
   *************************************************************************************
   * Returns the font name, type and embedding state.
   *************************************************************************************
   */
  @Override
  public String toString()
  {
    return this.baseFontName + " (type=" + getFontTypeName(getFontType()) + " emb=" + isEmbedded() + ")";
  }


  /**
   *************************************************************************************
   * Return the used font encoding, for any glyph name access see
   * {@link #getGlyphName(int)}.
   * @return the used font encoding.
   *************************************************************************************
   */
  public int getEncodingType()
  {
    return encodingType;
  }
  
  /**
   *************************************************************************************
   * Sets the font matrix.
   * 
   * @param newFontMatrix the new values.
   *************************************************************************************
   */
  public void setFontMatrix(double[] newFontMatrix)
  {
    // Only a matrix of exactly six entries is accepted. Anything else is ignored and the current
    // matrix stays.
    if ((newFontMatrix == null) || (newFontMatrix.length != fontMatrix.length)) {
      return;
    }
    
    int len = Math.min(newFontMatrix.length,6);
    for(int i=0; i<len; ++i) {
      fontMatrix[i] = (float)newFontMatrix[i];
    }
  }
  
  /**
   *************************************************************************************
   * Returns the requested font matrix entry.
   * @param idx the index of the requested entry.
   * @return the requested font matrix entry.
   *************************************************************************************
   */
  public float getMatrixValue(int idx)
  {
    return fontMatrix[idx];
  }
  

  /**
   *************************************************************************************
   * Checks whether this is a CID font.
   * @return true, when this is a CID font.
   *************************************************************************************
   */
  public boolean isCidFont()
  {
    // The embedded font's own answer takes precedence over the subtype-based type.
    if (embeddedFont != null) {
      return embeddedFont.isCidFont();
    }
    
    return
      fontType == FONT_TYPE_CID0 ||
      fontType == FONT_TYPE_CID0C_OTF ||
      fontType == FONT_TYPE_CID2;
  }
  
  /**
   *************************************************************************************
   * Checks whether the font uses the Identity encoding.
   * @return true, when the Identity encoding is used.
   *************************************************************************************
   */
  public boolean isIdentityEncoding()
  {
    return encodingType == ENC_TYPE_IDENTITY_H;
  }
  

  /**
   *************************************************************************************
   * Checks whether this font is one of the standard fonts.
   *************************************************************************************
   */
  public boolean isBuiltInFont()
  {
    return StandardFonts.isStandardFont(baseFontName);
  }

  /**
   *************************************************************************************
   * Returns the glyph of the given cid value. When no embedded font is found or the
   * embedded font doesn't provide the requested glyph, the substituting AWT font is used.
   * @param cid the code of the glyph.
   * @param fontSize the size of the font in points.
   * @return the glyph shape.
   *************************************************************************************
   */
  public Area getGlyph(int cid, float fontSize)
  {
    fromFallback = false;

    // Embedded glyphs and fallback glyphs are cached separately by CID. fromFallback reports which
    // cache served the last call.
    Area shape = glyphAreas.get(cid);
    if (shape != null) {
      return shape;
    }

    shape = fallbackAreas.get(cid);
    if (shape != null)
    {
      fromFallback = true;
      return shape;
    }

    String charString = getUnicodeChar(cid);
    int gid = mapCidToGid(cid);

    if (embeddedFont != null)
    {
      try 
      {         
        String glyphName = "notdef";
        // CID fonts use the name "notdef" because their glyphs are addressed by index, not by
        // name.
        if (!embeddedFont.isCidFont()) {
          glyphName = getGlyphName(gid);
        }
        // check whether the embedded font contains a corresponding glyph      
        shape = embeddedFont.getGlyph(gid, charString, glyphName, hasGlyphNames());
        if (shape != null)
        {
          glyphAreas.put(cid, shape);
          return shape;
        }
      }
      catch(Exception e) 
      {
        Log.exception(e);
        Log.error("Error creating glyph for: " + embeddedFont.getFontName() +
              " type " + embeddedFont.getFontType() +
              " for character '" + charString + "'");
      }
    }
    
    // if we could not create an embedded font glyph, use the fallback font
    fromFallback = true;
    // The fallback shape is drawn from the Unicode text of the CID, not from the glyph index. A
    // CID with no mapping uses its code as a char, or a space below 32.
    GlyphVector vector = awtFont.createGlyphVector(fontRenderContext, charString);
    if (vector != null)
    {
      Shape glyphShape = null;
      // gets the outline of the char
      glyphShape = vector.getOutline();
      shape = new Area(glyphShape);
      
      // move glyphs extending to the left to x = 0
      double left = glyphShape.getBounds2D().getX();
      // This shifts the outline so that it starts at x = 0 when the AWT glyph extends into
      // negative x.
      if (left < 0) {
        shape.transform(AffineTransform.getTranslateInstance(-left,0));
      }

      fallbackAreas.put(cid, shape);
    }
    else
    {
      shape = new Area();
    }

    return shape;
  }


  /**
   *************************************************************************************
   * 
   * @return true, when the SYMBOLIC flag is set.
   *************************************************************************************
   */
  public boolean isSymbolic()
  {
    return (getFontFlags() & 0x4) == 0x4;
  }
  

  /**
   *************************************************************************************
   * 
   * @return true, when glyph names are defined by the font.
   *************************************************************************************
   */
  public boolean hasGlyphNames()
  {
    return glyphNames != null;
  }
  

  /**
   *************************************************************************************
   * Returns the value of the /Flags entry or 0.
   * @return the value of the /Flags entry or 0.
   *************************************************************************************
   */
  private final int getFontFlags()
  {
    int result = 0;
    PdfDictionary fontDescriptor = getFontDescriptor();
    if (fontDescriptor != null) {
      PdfInteger fontFlags = (PdfInteger)fontDescriptor.get("Flags");
      if (fontFlags != null) {
        result = fontFlags.intValue();
      }
    }
    return result;
  }


  /**
   *************************************************************************************
   * Returns the font dictionary.
   *************************************************************************************
   */
  final PdfDictionary getFontDict()
  {
    return this.fontDict;
  }


  /**
   *************************************************************************************
   * Returns the encoding dictionary.
   *************************************************************************************
   */
  final PdfDictionary getEncodingDict()
  {
    return this.encodingDict;
  }


  /**
   *************************************************************************************
   * Returns the font descriptor.
   *************************************************************************************
   */
  final PdfDictionary getFontDescriptor()
  {
    return this.fontDescriptor;
  }


  /**
   *************************************************************************************
   * Return the width of the requested character. Falls back to the default width of CID
   * fonts, the standard font widths, the MissingWidth entry or a fixed value.
   * @param code the character code.
   * @return the width of the requested character.
   *************************************************************************************
   */
  public float getWidth(int code)
  {
    float n = -1;
    // A negative code is not rejected by this check.
    if ((widths != null) && (code < widths.length)) {
      n = widths[code];
    }
    // A stored width of 0 is treated the same as unset. The standard-font or MissingWidth lookup
    // then replaces it and caches the result in widths.
    if ((n == -1) || (n == 0)) {
      if (isCidFont()) {
        n = defaultWidth;
      }
      else {
        n = StandardFonts.getWidth(baseFontName, getAwtStyle(), code);
        if ((widths != null) && (code < widths.length)) {
          widths[code] = n;
        }
        if (n == -1) {
          if (missingWidth != -1) {
            // MissingWidth is read from the descriptor in glyph space and scaled by the matrix. A
            // value of 250 becomes 0.25.
            n = missingWidth * fontMatrix[0];
            if ((widths != null) && (code < widths.length)) {
              widths[code] = n;
            }
          }
          else {
            // This is the last fixed fallback when neither the standard fonts nor MissingWidth
            // know the code. It is not cached.
            n = .45f;
          }
        }
      }
    }

    return n;
  }


  /**
   *************************************************************************************
   * Maps a given CID value via CIDToGIDMap to a glyph index.
   * @param cid the CID for this font
   * @return the glyph index or -1, when the CID is outside the map.
   *************************************************************************************
   */
  public int mapCidToGid(int cid)
  {
    int result;
    if (null != cidToGidMap) {
      // The check needs both bytes of the pair to exist. A map of 20 bytes covers CIDs 0 to 9, and
      // CID 10 returns -1.
      if (2 * cid + 1 >= cidToGidMap.length) {
        Log.warn("CID "+cid+" is too large for cidToGidMap of "+cidToGidMap.length+" bytes.");
        result = -1;
      }
      else {
        // Each CIDToGIDMap entry is a big-endian 16-bit glyph index stored at byte offset 2*cid.
        // For example, bytes 0x01 0x2C at offsets 20 and 21 map CID 10 to glyph 300.
        result = ((cidToGidMap[2 * cid] & 0xff) << 8) | (cidToGidMap[2 * cid + 1] & 0xff);
      }
    }
    else {
      result = cid;
    }
    return result;
  }
  

  /**
   *************************************************************************************
   *
   * @return the character code for the given CID value.
   *************************************************************************************
   */
  public int mapCidToCharCode(int cid)
  {
    int result = cid;
    if (cidValues != null && cid >= 0 && cid < cidValues.length) {
      result = cidValues[cid];
    }

    return result;
  }
  
  
  /**
   *************************************************************************************
   * Returns the unicode char of the given CID value.
   *
   * @param cid
   * @return the unicode string of the character.
   *************************************************************************************
   */
  public String getUnicodeChar(int cid)
  {
    String result;
    if (isCidFont()) {
      result = lookupToUnicode(cid);
      if (result != null) {
        return result;
      }

      // For CID fonts the order is ToUnicode, then Differences names, then the CMap table. A
      // Differences name is returned as-is, not as Unicode.
      if (glyphNames != null && cid >= 0 && cid < glyphNames.length && glyphNames[cid] != null) {
        return glyphNames[cid];
      }

      if ((unicodeStrings != null) && cid >= 0 && cid < unicodeStrings.length && (unicodeStrings[cid] != null)) {
        return unicodeStrings[cid];
      }
    }
    else {
      String name = getGlyphName(cid);
      if (name != null) {
        String unicode = StandardFonts.glyphNameToUnicode(name);
        if (unicode != null) {
          return unicode;
        }
      }
    }
    
    // Control codes below 32 render as a space instead of an invisible char.
    if (cid < 32) {
      result = " ";
    }
    else {
      result = String.valueOf((char)cid);
    }
    return result;
  }
  
  
  /**
   *************************************************************************************
   * Returns the Type3 char procedure of the glyph at the given position or null.
   *************************************************************************************
   */
  public byte[] getCharProc(int pos)
  {
    byte[] result = null;
    if (glyphNames != null && pos >= 0 && pos < glyphNames.length) {
      if (charProcs != null) {
        result = charProcs.get(glyphNames[pos]);
      }
    }
    return result;
  }
  
  /**
   *************************************************************************************
   * 
   * @return true, when this font has Type3 char procedures.
   *************************************************************************************
   */
  public boolean hasCharProcs()
  {
    return charProcs != null;
  }
  

  /**
   *************************************************************************************
   * Returns the glyph name of a requested CID value. The returned name is either a 
   * single character name like "e" or "adieresis" or a multi-character glyph name, 
   * like "eacutedieresis".
   *
   * @param code the requested CID value.
   * @return the glyph name according to the Adobe Glyph List.
   *************************************************************************************
   */
  public final String getGlyphName(int code)
  {
    String glyphName = null;

    if (glyphNames != null)
    {
      // A negative code with glyphNames set throws ArrayIndexOutOfBoundsException.
      if (code < glyphNames.length) {
        glyphName = glyphNames[code];
      }
    }

    if (glyphName == null) {
      if (isEmbedded()) {
        // check the custom names first
        glyphName = getCustomGlyphName(code);
        if (glyphName == null) {
          glyphName = StandardFonts.getGlyphName(code, encodingType);
        }
      }
    }

    if (glyphName == null) {
      glyphName = StandardFonts.getGlyphName(code, encodingType);
    }

    return glyphName;
  }

  
  /**
   *************************************************************************************
   * Sets the glyph name of the given code, unless one is already set.
   * @param code
   * @param name
   *************************************************************************************
   */
  public final void setGlyphName(int code, String name)
  {
    if (glyphNames == null) {
      // The size follows the font kind: 65536 entries for CID fonts, 256 otherwise. An already set
      // name is never replaced.
      glyphNames = new String[isCidFont() ? 0x10000 : 256];
    }
    if (code >= 0 && code < glyphNames.length && glyphNames[code] == null) {
      glyphNames[code] = name;
    }
  }
  
  
  /**
   *************************************************************************************
   * Caches a font shape.
   * @param code the position or char code to store the shape for.
   * @param shape the calculated shape.
   *************************************************************************************
   */
  public void setGlyphShape(int code, Shape shape)
  {
    if (glyphShapes == null) {
      glyphShapes = new HashMap<Integer,Shape>();
    }
    glyphShapes.put(code, shape);
  }
  

  /**
   *************************************************************************************
   * Returns a cached font shape or null.
   *************************************************************************************
   */
  public Shape getGlyphShape(int code)
  {
    if (glyphShapes == null) {
      return null;
    }
    return glyphShapes.get(code);
  }
  

  /**
   *************************************************************************************
   * Looks the CID up in the ToUnicode map.
   *************************************************************************************
   */
  private final String lookupToUnicode(int cid)
  {
    String result = null;
    if (toUnicodeMap != null) {
      result = toUnicodeMap.lookup(cid);
    }
    return result;
  }

  /**
   *************************************************************************************
   * Selects the AWT font substituting the given PDF font name.
   * @param base the PDF font name.
   * @param size the size of the AWT font.
   *************************************************************************************
   */
  public void loadAwtFont(String base, int size)
  {
    if (base.equals("Helv")) {
      base = "Helvetica";
    }
    else
      if (base.equals("HeBo")) {
        base = "Helvetica-BOLD";
      }
      else
        if (base.equals("ZaDb")) {
          base = "ZapfDingbats";
        }

    // preprocess common fonts
    if (base.startsWith("TimesNewRoman")) {
      // The substring index is the prefix length, so "TimesNewRoman,Bold" becomes "Times New
      // Roman,Bold".
      base = "Times New Roman" + base.substring(13);
    }
    else
      if (base.startsWith("Times-")) {
        base = "Times New Roman" + base.substring(5);
      }
      else
        if (base.startsWith("Courier")) {
          base = "Courier New" + base.substring(7);
        }

    int tmpStyle;

    // A comma takes precedence over a hyphen as the style separator. With neither, offset is -1
    // and the suffix is the whole name.
    int offset = base.indexOf(",");
    if (offset == -1) {
      offset = base.indexOf("-");
    }

    String suffix = base.substring(offset + 1);
    tmpStyle = computeFontStyle(base, suffix);

    String baseName;
    if (offset != -1) {
      baseName = base.substring(0, offset);
    }
    else {
      baseName = base;
    }

    if (baseName.endsWith("MT")) {
      baseName = baseName.substring(0, baseName.length() - 2);
    }
    
    boolean fontInstalled = false;
    String[] fontNames = StandardFonts.getFontNames();
    if (fontNames != null) {
      String lowerBaseName = baseName.toLowerCase();
      for(int i=0; i<fontNames.length; ++i) {
        String fontName = fontNames[i].toLowerCase();
        // When offset is -1 the suffix is the whole name, never null, so a prefix match on the
        // base name never applies.
        if (fontName.equals(lowerBaseName) || (suffix == null && lowerBaseName.startsWith(fontName))) {
          fontInstalled = true;
          break;
        }
      }
    }
    
    // Names unknown to StandardFonts fall back to Lucida Sans, keeping only the style parsed from
    // the name.
    if (!fontInstalled) {
      if (baseName.startsWith("CMBX")) {
        tmpStyle = tmpStyle | Font.BOLD;
      }
      baseName = "Lucida Sans";
    }
    
    awtFont = new Font(baseName, tmpStyle, size);
  }
  

  /**
   *************************************************************************************
   * Adds a style as defined in {@link Font#getStyle()} to the stored font.
   * @param newStyle the new style as defined in {@link Font#getStyle()}
   *************************************************************************************
   */ 
  public void addStyle(int newStyle)
  {
    if (newStyle == Font.BOLD || newStyle == Font.ITALIC) {
      awtFont = awtFont.deriveFont(awtFont.getStyle() | newStyle);
    }
  }
  
  
  /**
   *************************************************************************************
   * Returns the style of the {@link #awtFont}, when an AWT font is used.
   * 
   * @return the style of the {@link #awtFont}, when an AWT font is used.
   *************************************************************************************
   */
  public int getAwtStyle()
  {
    int result = 0;
    if (awtFont == null) {
      result = Font.PLAIN;
    }
    else {
      result = awtFont.getStyle();
    }
    return result;
  }


  /**
   *************************************************************************************
   * Compute the style from the font name
   * @param baseName the postscript name of the font.
   * @param suffix
   * @return the calculated style.
   *************************************************************************************
   */
  private final static int computeFontStyle(String baseName, String suffix)
  {
    suffix = suffix.toLowerCase();
    if (suffix.endsWith("mt")) {
      suffix = suffix.substring(0, suffix.length() - 2);
    }

    int result = Font.PLAIN;
    if (suffix.indexOf("heavy") != -1) {
      result = Font.BOLD;
    }
    else
      if (suffix.indexOf("bold") != -1) {
        result = Font.BOLD;
      }
      else
        if (suffix.indexOf("roman") != -1) {
          result = Font.PLAIN;
        }
    
        // The "bd"/"sb" suffix adds bold only for names containing "Adobe".
        if ((suffix.endsWith("bd") || suffix.endsWith("sb")) && baseName.indexOf("Adobe") > -1) {
          result = result | Font.BOLD;
        }

    if (suffix.indexOf("italic") != -1) {
      // ITALIC is added with +, so the result equals the OR only because no earlier branch sets
      // ITALIC.
      result += Font.ITALIC;
    }
    else
      if (suffix.indexOf("oblique") != -1) {
        result += Font.ITALIC;
      }

    return result;
  }



  /**
   *************************************************************************************
   * Checks whether a fallback font was used, e.g. with {@link #getGlyph(int,float)}.
   * @return TRUE when the fallback font was used.
   *************************************************************************************
   */
  public boolean isFallback()
  {
    return fromFallback;
  }


  /**
   *************************************************************************************
   * Returns a custom glyph name of the installed embedded font or null.
   * @param code
   * @return the glyph positions name or null.
   *************************************************************************************
   */
  public String getCustomGlyphName(int code)
  {
    String result = null;
    if ((embeddedFont != null) && (embeddedFont.glyphNames != null)) {
      // returns null, when no names given, which is not prohibited.
      result = embeddedFont.glyphNames[code];
    }
    return result;
  }
  

  /**
   *************************************************************************************
   * Returns true, when the embedded font can be read.
   * @return true, when the embedded font can be read.
   *************************************************************************************
   */ 
  public boolean hasEmbeddedTypeSupported()
  {
    return embeddedFont != null && isOutlineFontType(embeddedFont.getFontType());
  }


  /**
   *************************************************************************************
   * Reset all internal data.
   *************************************************************************************
   */
  final void release()
  {
    if (this.embeddedFont != null)
    {
      this.embeddedFont.release();
      
    }

    this.fontDict = null;
    this.fontDescriptor = null;
    this.encodingDict = null;

    if (this.charProcs != null)
    {
      this.charProcs.clear();
      this.charProcs = null;
    }

    if (glyphAreas != null)
    {
      // Cached areas are reset before clearing, since callers may still hold references to them.
      for (Iterator it = glyphAreas.values().iterator(); it.hasNext(); )
      {
        Object obj = it.next();
        Area area = (Area)obj;
        area.reset();
      }
      glyphAreas.clear();
    }

    if (fallbackAreas != null)
    {
      for (Iterator it = fallbackAreas.values().iterator(); it.hasNext(); )
      {
        Object obj = it.next();
        Area area = (Area)obj;
        area.reset();
      }
      fallbackAreas.clear();
    }

    this.glyphNames = null;
    this.widths = null;
    this.cidToGidMap = null;
    
    this.toUnicodeMap = null;

    this.fontDict = null;
    this.fontDescriptor = null;
    this.encodingDict = null;
  }
}
