package welroren.secsignersigg;

/**
 The response to an HTTP request: body, content type and the server's TLS certificates.
*/
public class HttpResponse
{
  private byte[] body;
  private String contentType;
  private CertificateInfo[] certificates;

  public HttpResponse(byte[] body, String contentType, CertificateInfo[] certificates)
  {
    this.body = body;
    this.contentType = contentType;
    this.certificates = certificates;
  }

  public byte[] getBody()
  {
    return body;
  }

  /**
   @return The charset of the content type, or null if it names none.
  */
  public String getEncoding()
  {
    int idx = (null == contentType) ? -1 : contentType.toLowerCase().indexOf("charset=");
    // For example, text/xml; Charset="UTF-8"; x=1 gives UTF-8. The search ignores case, 8 skips
    // the text charset=, and quotes and spaces are removed.
    return (idx < 0) ? null : contentType.substring(idx + 8).split(";")[0].replace("\"", "").trim();
  }

  /**
   @return The server's certificate chain, or null for a connection without TLS.
  */
  public CertificateInfo[] getCertificates()
  {
    return certificates;
  }
}
