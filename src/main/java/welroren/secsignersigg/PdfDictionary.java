package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 ***************************************************************************************
 * A PDF dictionary object. A stream is a dictionary with data.
 ***************************************************************************************
 */
public class PdfDictionary extends PdfObject
{
  private final PdfDocument document;
  /**
   * Keys keep the order in which they were first put. Putting a key again replaces its value but
   * keeps its place.
   */
  private final LinkedHashMap<String,PdfObject> entries = new LinkedHashMap<String,PdfObject>();

  // set by the parser: the object number and, for a stream, the file data and its start
  int objectNumber;
  byte[] source;
  int streamStart;

  /**
   * Creates an empty dictionary.
   * @param document the document whose objects references point to.
   */
  public PdfDictionary(PdfDocument document)
  {
    this.document = document;
  }

  /**
   * Returns the value of the given key or null.
   */
  public PdfObject get(String key)
  {
    return entries.get(key);
  }

  /**
   * Returns the value of the given key, following a reference through the document.
   */
  public PdfObject getResolved(String key)
  {
    PdfObject obj = entries.get(key);
    if (obj instanceof PdfReference) {
      // Only one reference is followed. An unknown object number gives null, the same as a missing
      // key.
      obj = document.getObject(((PdfReference)obj).getObjectNumber());
    }
    return obj;
  }

  /**
   * Sets the value of the given key.
   */
  public void put(String key, PdfObject value)
  {
    entries.put(key, value);
  }

  /**
   * Returns the keys, without their leading slash.
   */
  public Iterator<String> keys()
  {
    return entries.keySet().iterator();
  }

  /**
   * Returns the object number of this dictionary, or 0 when it is no indirect object.
   */
  public int getObjectNumber()
  {
    return objectNumber;
  }

  /**
   *************************************************************************************
   * Returns the decoded data of this stream, or null when this is no stream.
   * @return the data, inflated when its Filter is FlateDecode.
   * @throws ParseException when the data cannot be decoded.
   *************************************************************************************
   */
  public byte[] getStreamData()
  throws ParseException
  {
    if (source == null) {
      return null;
    }
    // Length may be given by reference. Exactly Length bytes from streamStart are copied, so
    // Length must fit inside source.
    int length = ((PdfNumber)getResolved("Length")).intValue();
    byte[] data = new byte[length];
    System.arraycopy(source, streamStart, data, 0, length);

    PdfObject filter = getResolved("Filter");
    // A single filter given as a one-element array is treated like the bare name.
    if (filter instanceof PdfArray && ((PdfArray)filter).size() == 1) {
      filter = ((PdfArray)filter).get(0);
    }
    if (filter == null) {
      return data;
    }
    if (!filter.nameEquals("FlateDecode")) {
      throw new ParseException("Unsupported stream filter in object "+objectNumber+": "+filter, 0);
    }
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    try {
      while (!inflater.finished()) {
        int count = inflater.inflate(buffer);
        // Zero output while more input or a dictionary is needed means the data ended early. The
        // bytes inflated so far are returned.
        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          break;
        }
        out.write(buffer, 0, count);
      }
    }
    catch(DataFormatException e) {
      throw new ParseException("Cannot inflate stream of object "+objectNumber+": "+e.getMessage(), 0);
    }
    finally {
      // end frees the native zlib memory, also when inflating fails.
      inflater.end();
    }
    return out.toByteArray();
  }
}
