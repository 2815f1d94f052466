package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class ArchiveTimeStampV3Attribute extends Asn1Attribute
{
  private ArchiveTimeStamp archiveTimeStamp;
  /**
   * -1 means unset. The constructor always overwrites it.
   */
  private int index = -1;

  /** The archiveTimeStampSet (1 element attrSetAsSequence contains one value).
  */
  public ArchiveTimeStampV3Attribute(Asn1Sequence archiveTimeStampSet, int index)
  throws ParseException
  {
    // The superclass is built first because Java requires it, so the count check can only follow.
    super(new Oid(Oid.ARCHIVE_TIMESTAMP_V3), archiveTimeStampSet);
    // Exactly one value is allowed. An empty set or several values are rejected.
    if (archiveTimeStampSet.size() != 1)
    {
      Log.debug("archiveTimeStampSet = " + archiveTimeStampSet);
      throw new ParseException("ArchiveTimeStampV3 attribute shall have only one value.", 0);
    }
    this.index = index;
    try
    {
      archiveTimeStamp = new ArchiveTimeStamp
        ((Asn1Sequence)archiveTimeStampSet.get(0));
    }
    catch(IOException x)
    {
      // IOException is rethrown as ParseException, so callers handle a single exception type.
      Log.exception(x);
      throw new ParseException("IOException in ArchiveTimeStampV3 attribute: " +
        x.getMessage(), 0);
    }
  }

  /**
  @return The archiveTimeStamp which was included in the attribute's value set.
  */
  public ArchiveTimeStamp getArchiveTimeStamp()
  {
    return archiveTimeStamp;
  }

  /** The zero-based index of      data.content.signerInfos.unsignedAttrs.index
  */
  public int getIndex()
  {
    return index;
  }

  /**
  @param prefix A string prefix to all lines is being written.
  @param indentFirstLine If the indentation should be written before the text or not.
  @return A string representing the attribute.
  */
  @Override
  public String prettyPrint(String prefix, boolean indentFirstLine)
           throws ParseException
  {
    String innerPrefix = prefix + "    ";
    StringBuffer s = new StringBuffer();
    if (indentFirstLine) s.append(prefix);
    s.append("{\n");
    // The attribute type is printed first, then the time-stamp, each on its own line.
    s.append(getAttributeType().prettyPrint(innerPrefix, true) + '\n');
    s.append(archiveTimeStamp.prettyPrint(innerPrefix, true) + "\n");
    s.append(prefix + "}");
    return (s.toString());
  }
}
