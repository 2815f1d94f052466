package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 Makes HTTP and HTTPS requests with the JDK's HttpURLConnection.
 A server's TLS certificate is not checked here; the response hands it to the caller.
*/
public class HttpClient
{
  /** Accepts any server certificate; the caller checks the one the response carries. */
  private static final TrustManager[] TRUST_ANY = { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } };

  /**
   @param url The URL to request.
   @param method The HTTP method, e.g. GET or POST.
   @param headers Request headers.
   @param body The request body, or null.
   @param contentType The content type of the body, or null.
   @param followRedirects Whether redirects are followed.
   @param useCaches Whether caches may answer.
   @param context Options of the request; a ClientAuthOption gives a TLS client key.
   @param connectTimeout Milliseconds to wait for the connection, 0 for no limit.
   @param readTimeout Milliseconds to wait for data, 0 for no limit.
   @param proxy The proxy to use, or null for a direct connection.
   @param allowUserInteraction Whether the request may ask the user, e.g. for a password.
   @return The response body, its content type and the server's TLS certificates.
   @throws IOException If the request fails or the server answers with an error and no body.
  */
  public static HttpResponse request(String url, String method, Map<String,String> headers,
                                   byte[] body, String contentType, boolean followRedirects,
                                   boolean useCaches, HttpContext context, int connectTimeout,
                                   int readTimeout, Proxy proxy, boolean allowUserInteraction)
                throws IOException
  {
    // A null proxy becomes NO_PROXY, a direct connection that bypasses the system proxy selector.
    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection(
      (null == proxy) ? Proxy.NO_PROXY : proxy);
    if (conn instanceof HttpsURLConnection)
    {
      HttpsURLConnection https = (HttpsURLConnection)conn;
      // A new TLS context for each request, so the client key comes from this request's context.
      https.setSSLSocketFactory(createSslContext(context).getSocketFactory());
      // the certificate is checked by the caller, and with it the server's identity
      https.setHostnameVerifier((host, session) -> true);
    }
    // Every setting must come before getOutputStream or getResponseCode; once connected, the
    // connection rejects changes.
    conn.setRequestMethod(method);
    conn.setInstanceFollowRedirects(followRedirects);
    conn.setUseCaches(useCaches);
    conn.setAllowUserInteraction(allowUserInteraction);
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
    // The map is applied first, so a non-null contentType replaces any Content-Type header from
    // the map.
    for (Map.Entry<String,String> header : headers.entrySet())
      conn.setRequestProperty(header.getKey(), header.getValue());
    if (null != body)
    {
      if (null != contentType)
        conn.setRequestProperty("Content-Type", contentType);
      conn.setDoOutput(true);
      // Closing the stream completes the body before the response is read.
      try (OutputStream os = conn.getOutputStream())
      {
        os.write(body);
      }
    }

    try
    {
      // Sends the request if it has not been sent. The server certificates are only available
      // after this.
      int status = conn.getResponseCode();
      CertificateInfo[] certificates = null;
      if (conn instanceof HttpsURLConnection)
      {
        Certificate[] chain = ((HttpsURLConnection)conn).getServerCertificates();
        certificates = new CertificateInfo[chain.length];
        for (int i = 0; i < chain.length; i++)
          certificates[i] = new CertificateInfo(chain[i].getEncoded());
      }
      // Error statuses carry their body in the error stream. It is null when the server sent no
      // body, which becomes an IOException.
      InputStream is = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
      if (null == is)
        throw new IOException("HTTP status " + status + " from " + url);
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      try (InputStream in = is)
      {
        // The whole body is held in memory.
        in.transferTo(response);
      }
      return new HttpResponse(response.toByteArray(), conn.getContentType(), certificates);
    }
    catch(GeneralSecurityException | ParseException e)
    {
      // getEncoded throws a GeneralSecurityException and CertificateInfo a ParseException; both
      // are reported as I/O failures.
      throw new IOException("Cannot read the server's TLS certificate: " + e.getMessage());
    }
    finally
    {
      // Runs on every path, errors included, so the connection is always released.
      conn.disconnect();
    }
  }

  /**
   @return A TLS context that presents the client key of the context's ClientAuthOption, if any.
  */
  private static SSLContext createSslContext(HttpContext context) throws IOException
  {
    try
    {
      KeyManager[] keyManagers = null;
      // A null context, or one without ClientAuthOption, gives null key managers, so no client
      // certificate is presented.
      ClientAuthOption clientAuth = (null == context) ? null : context.getOption(ClientAuthOption.class);
      if (null != clientAuth)
      {
        SoftKeyReader key = clientAuth.getKeyReader();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store; entries cannot be set before it.
        keyStore.load(null, null);
        // The empty entry password must match the one given to factory.init.
        keyStore.setKeyEntry("client", key.getPrivateKey(), new char[0], key.getCertificateChain());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, new char[0]);
        keyManagers = factory.getKeyManagers();
      }
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers, TRUST_ANY, null);
      return sslContext;
    }
    catch(GeneralSecurityException e)
    {
      throw new IOException("Cannot set up TLS: " + e.getMessage());
    }
  }
}
