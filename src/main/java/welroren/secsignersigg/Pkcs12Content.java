package welroren.secsignersigg;

import java.io.IOException;

/**
 A PKCS#7 (CMS) ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
 content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
*/
public class Pkcs12Content
{
  private Oid contentType;
  private Asn1Object content;

  public Pkcs12Content(Asn1Sequence contentInfo)
  {
    contentType = (Oid)contentInfo.get(0);
    // The content is OPTIONAL; when it is absent the field stays null and getContentData fails.
    if (contentInfo.size() > 1)
      content = ((Asn1TaggedObject)contentInfo.get(1)).getObject();
  }

  public Oid getContentType()
  {
    return contentType;
  }

  /**
   @return The content: an Asn1OctetString for data, an EncryptedContent for encryptedData,
   else the value as it was read; null if there is none.
  */
  public Asn1Object getContentObject()
  {
    // Each call wraps the sequence in a new EncryptedContent.
    if (contentType.matches(Oid.PKCS7_ENCRYPTED_DATA))
      return new EncryptedContent((Asn1Sequence)content);
    return content;
  }

  /**
   @return The octets of an OCTET STRING content, such as that of data.
  */
  public byte[] getContentData() throws IOException
  {
    return ((Asn1Primitive)content).getOctets();
  }
}
