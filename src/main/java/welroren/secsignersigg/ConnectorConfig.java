package welroren.secsignersigg;

/**
 The settings for calling a Connector.
*/
public class ConnectorConfig
{
  /**
   * The setters do no checking. ConnectorServiceClient rejects a null URL, mandant, workplace,
   * client system or user ID when it is constructed.
   */
  private String connectorUrl;
  private String mandantId;
  private String workplaceId;
  private String clientSystemId;
  private String userId;
  private String authUser;
  private String authPin;
  private byte[] allowedTlsCertificate;
  private byte[] tlsPrivateKey;
  private String tlsPrivateKeyPassword;

  /** The Connector's base URL, e.g. https://connector:443/. */
  public String getConnectorUrl() { return connectorUrl; }
  public void setConnectorUrl(String connectorUrl) { this.connectorUrl = connectorUrl; }

  public String getMandantId() { return mandantId; }
  public void setMandantId(String mandantId) { this.mandantId = mandantId; }

  public String getWorkplaceId() { return workplaceId; }
  public void setWorkplaceId(String workplaceId) { this.workplaceId = workplaceId; }

  public String getClientSystemId() { return clientSystemId; }
  public void setClientSystemId(String clientSystemId) { this.clientSystemId = clientSystemId; }

  public String getUserId() { return userId; }
  public void setUserId(String userId) { this.userId = userId; }

  /** The user of the SOAP Basic authentication. */
  public String getAuthUser() { return authUser; }
  /**
   * This is used only together with a non-null PIN. Without a PIN no Authorization header is sent
   * at all.
   */
  public void setAuthUser(String authUser) { this.authUser = authUser; }

  /** The PIN of the SOAP Basic authentication, or null for none. */
  public String getAuthPin() { return authPin; }
  public void setAuthPin(String authPin) { this.authPin = authPin; }

  /** The DER encoded TLS certificate the Connector must present, or null for any. */
  public byte[] getAllowedTlsCertificate() { return allowedTlsCertificate; }
  public void setAllowedTlsCertificate(byte[] allowedTlsCertificate) { this.allowedTlsCertificate = allowedTlsCertificate; }

  /** The PKCS#12 file of the TLS client authentication key, or null for none. */
  public byte[] getTlsPrivateKey() { return tlsPrivateKey; }
  /**
   * When this is set, the password below must also be set, or ConnectorServiceClient fails. A
   * password without a key is ignored.
   */
  public void setTlsPrivateKey(byte[] tlsPrivateKey) { this.tlsPrivateKey = tlsPrivateKey; }

  public String getTlsPrivateKeyPassword() { return tlsPrivateKeyPassword; }
  /**
   * The password is kept as a String.
   */
  public void setTlsPrivateKeyPassword(String tlsPrivateKeyPassword) { this.tlsPrivateKeyPassword = tlsPrivateKeyPassword; }
}
