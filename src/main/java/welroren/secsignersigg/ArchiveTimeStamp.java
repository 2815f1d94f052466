package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 An archive time-stamp: a time-stamp token, the CMS ContentInfo of a SignedData whose
 encapsulated content is the TSTInfo.
*/
public class ArchiveTimeStamp
{
  private Asn1Sequence token;
  private Asn1Sequence tstInfo;

  public ArchiveTimeStamp(Asn1Sequence token) throws IOException, ParseException
  {
    Pkcs12Content contentInfo = new Pkcs12Content(token);
    if (!contentInfo.getContentType().matches(Oid.PKCS7_SIGNED_DATA))
      throw new ParseException("The time-stamp token's content type "
        + contentInfo.getContentType() + " is not signedData.", 0);
    // SignedData ::= SEQUENCE { version, digestAlgorithms, encapContentInfo, ... }
    Asn1Sequence signedData = (Asn1Sequence)contentInfo.getContentObject();
    // Index 2 skips version and digestAlgorithms to reach encapContentInfo.
    Pkcs12Content encapContentInfo = new Pkcs12Content((Asn1Sequence)signedData.get(2));
    // The encapsulated content octets are parsed again as DER to obtain the TSTInfo sequence.
    tstInfo = (Asn1Sequence)AsnParser.parse(encapContentInfo.getContentData());
    // Set only after every parsing step has succeeded.
    this.token = token;
  }

  /**
  @param prefix A string prefix to all lines.
  @param indentFirstLine If the prefix is written before the first line too.
  @return The TSTInfo and the whole token.
  */
  public String prettyPrint(String prefix, boolean indentFirstLine) throws ParseException
  {
    String innerPrefix = prefix + "    ";
    return (indentFirstLine ? prefix : "") + "ArchiveTimeStamp {\n"
      + innerPrefix + "TSTInfo " + tstInfo.prettyPrint(innerPrefix, false) + "\n"
      + innerPrefix + "token " + token.prettyPrint(innerPrefix, false) + "\n"
      + prefix + "}";
  }
}
