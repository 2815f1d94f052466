package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import welroren.cryptolib.SoftKey;
import welroren.secsignerext.XmlElementNode;
import welroren.secsignerext.XmlNodeList;
import welroren.secsignerext.XmlParser;
import welroren.secsignerext.XmlTextNode;

/**
* Provides access to the web services of a Connector.
*/
public class ConnectorServiceClient
{
  /**
  * The URL of the connector.
  */
  private String connectorUrl;
  
  /**
  * The mandant ID to use for calling the connector.
  */
  private String mandantId;
  
  /**
  * The workplace ID to use for calling the connector.
  */
  private String workplaceId;
  
  /**
  * The client system ID to use for calling the connector.
  */
  private String clientSystemId;
  
  /**
  * The User ID to use for calling the connector.
  */
  private String userId;

  /**
  * The SOAP authentication user.
  */
  private String authUser;
  
  /**
  * The SOAP authentication pin.
  */
  private String authPin;
  
  /**
  * The TLS certificate that the connector must authenticate using in an SSL
  * handshake, or <code>null</code> if any certificate can be used.
  */
  private byte[] allowedTlsCertificate;
  
  /**
  * The HTTP context object.
  */
  private HttpContext httpContext;

  /**
  * The connection timeout.
  */
  private int connectTimeout;
  
  /**
  * The read timeout.
  */
  private int readTimeout;

  /**
  * The URL of the Event Service.
  */
  private String eventServiceUrl;
  
  /**
  * The URL of the Certificate Service.
  */
  private String certificateServiceUrl;
  
  /**
  * The URL of the Card Service.
  */
  private String cardServiceUrl;
  
  /**
  * The URL of the Auth Signature Service.
  */
  private String authSignatureServiceUrl;
  
  
  /**
  * Creates a new {@link ConnectorServiceClient} object.
  *
  * @param config the connector configuration.
  *
  * @param httpContext the HTTP context object.
  *
  * @param connectTimeout the connection timeout.
  *
  * @param readTimeout the read timeout.
  */
  public ConnectorServiceClient(ConnectorConfig config, HttpContext
                                httpContext, int connectTimeout,
                                int readTimeout) throws IOException,
                                ParseException, ConnectorConfigException
  {
    // Read the connector configuration.
    connectorUrl = config.getConnectorUrl();
    if (null == connectorUrl)
      throw new NullPointerException("Connector URL must not be null.");
    if (!connectorUrl.endsWith("/")) connectorUrl += "/";

    mandantId = config.getMandantId();
    if (null == mandantId)
      throw new NullPointerException("Connector MandantId must not be null.");

    workplaceId = config.getWorkplaceId();
    if (null == workplaceId)
      throw new NullPointerException("Connector WorkplaceId must not be null.");

    clientSystemId = config.getClientSystemId();
    if (null == clientSystemId)
      throw new NullPointerException("Connector ClientSystemId must not be null.");

    userId = config.getUserId();
    if (null == userId)
      throw new NullPointerException("Connector UserId must not be null.");

    authUser = config.getAuthUser();
    authPin = config.getAuthPin();

    // Configure the HTTP client.
    this.httpContext = httpContext;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;

    // Configure the verification of TLS certificates of the connector.
    this.allowedTlsCertificate = config.getAllowedTlsCertificate();

    // Configure the TLS client authentication.
    byte[] tlsPrivKey = config.getTlsPrivateKey();
    String tlsPrivKeyPwd = config.getTlsPrivateKeyPassword();
    // A private key without a password is rejected, but a password without a key is ignored and no
    // client authentication option is added.
    if (null != tlsPrivKey)
    {
      if (null == tlsPrivKeyPwd)
        throw new NullPointerException("A connector TLS client authentication private key was configured, but no decryption password for it was configured.");
      
      SoftKey tlsKey = null;
      try
      {
        // The key is loaded without its password here; the password is handed to SoftKeyReader
        // below, so a wrong password is not detected by this step.
        tlsKey = new SoftKey(tlsPrivKey,null);
      }
      catch(Exception e)
      {
        throw new IOException("Connector TLS client authentication private key not readable: "+e.getMessage());
      }
      // The option is added to the caller's HttpContext object itself, so every other user of the
      // same context also presents this client key.
      httpContext.addOption(new ClientAuthOption(new SoftKeyReader(tlsKey,tlsPrivKeyPwd)));
    }

    // Read the connector service directory, in order to obtain the URLs of
    // the connector services.
    readServiceDirectory();
  }


  /**
  * Reads the service directory of the connector, in order to obtain the URLs
  * of the connector services.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  private final void readServiceDirectory() throws IOException, ParseException
  {
    // Read the connector's service directory.
    String url = connectorUrl+"connector.sds";
    Map<String,String> reqHeaders = new HashMap<>();

    // Add the SOAP authentication, if configured.
    try
    {
      // The Authorization header is sent only when a PIN is configured; a null authUser then
      // becomes the text "null" in "user:pin". The header carries Basic followed by Base64 of
      // "user:pin", e.g. "u:p" gives "Basic dTpw".
      if (authPin!=null)
      {
        Log.debug("Adding PIN auth to the SOAP request to read the connector's service directory.");
        String credentials = authUser+":"+authPin;
        reqHeaders.put("Authorization","Basic "+new String(Base64Util.encodeToBytes(credentials.getBytes("UTF-8"),false),"UTF-8"));
      }
    }
    catch(UnsupportedEncodingException e0)
    {
      Log.exception(e0);
      throw new IOException("SOAP PIN authentication for the Connector service directory not possible, because UTF-8 is unknown: "+e0);
    }

    HttpResponse response = null;
    try
    {
      response = HttpClient.request(url,"GET",reqHeaders,null,null,false,false,
                            httpContext,connectTimeout,readTimeout,null,false);
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new IOException("Could not read the connector's service directory at '"+url+"': "+e);
    }

    // Verify the connector's TLS certificate.
    checkTlsCertificate(response.getCertificates());

    // Parse the XML service directory file.
    XmlElementNode docElem = null;

    try
    {
      docElem = XmlParser.parse(response.getBody(),response.getEncoding());
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the connector's service directory from '"+url+"': "+e,0);
    }

    // Show the Connector's ProductInformation.
    XmlElementNode productInformationElem = null;
    // ProductInformation as a whole is optional and only produces a warning, but once it is
    // present, each of its nested nodes is required and a missing one aborts the constructor.
    try{productInformationElem = docElem.getChild(null,"ProductInformation");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the ProductInformation node in the Connector service directory from '"+url+"': "+e,0);
    }
    if (null==productInformationElem)
      Log.warning("ProductInformation node not found in the Connector Service Directory");
    else
    {
      XmlElementNode productTypeInformationElem = null;
      try{productTypeInformationElem = productInformationElem.getChild(null,"ProductTypeInformation");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductTypeInformation node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productTypeInformationElem)
        throw new ParseException("ProductTypeInformation node not found in the Connector Service Directory",0);

      XmlElementNode productTypeElem = null;
      try{productTypeElem = productTypeInformationElem.getChild(null,"ProductType");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductType node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productTypeElem)
        throw new ParseException("ProductType node not found in the Connector Service Directory",0);
      String productType = productTypeElem.getTrimmedText();
      
      XmlElementNode productTypeVersionElem = null;
      try{productTypeVersionElem = productTypeInformationElem.getChild(null,"ProductTypeVersion");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductTypeVersion node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productTypeVersionElem)
        throw new ParseException("ProductTypeVersion node not found in the Connector Service Directory",0);
      String productTypeVersion = productTypeVersionElem.getTrimmedText();

      XmlElementNode productIdentificationElem = null;
      try{productIdentificationElem = productInformationElem.getChild(null,"ProductIdentification");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductIdentification node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productIdentificationElem)
        throw new ParseException("ProductIdentification node not found in the Connector Service Directory",0);
      
      XmlElementNode productVendorIDElem = null;
      try{productVendorIDElem = productIdentificationElem.getChild(null,"ProductVendorID");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVendorID node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVendorIDElem)
        throw new ParseException("ProductVendorID node not found in the Connector Service Directory",0);
      String productVendorID = productVendorIDElem.getTrimmedText();
    
      XmlElementNode productCodeElem = null;
      try{productCodeElem = productIdentificationElem.getChild(null,"ProductCode");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductCode node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productCodeElem)
        throw new ParseException("ProductCode node not found in the Connector Service Directory",0);
      String productCode = productCodeElem.getTrimmedText();
      
      XmlElementNode productVersionElem = null;
      try{productVersionElem = productIdentificationElem.getChild(null,"ProductVersion");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVersion node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVersionElem)
        throw new ParseException("ProductVersion node not found in the Connector Service Directory",0);
      
      XmlElementNode productVersionLocalElem = null;
      try{productVersionLocalElem = productVersionElem.getChild(null,"Local");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVersion Local node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVersionLocalElem)
        throw new ParseException("ProductVersion Local node not found in the Connector Service Directory",0);

      XmlElementNode productVersionLocalHWVersionElem = null;
      try{productVersionLocalHWVersionElem = productVersionLocalElem.getChild(null,"HWVersion");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVersion Local HWVersion node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVersionLocalHWVersionElem)
        throw new ParseException("ProductVersion Local HWVersion node not found in the Connector Service Directory",0);
      String hwVersion = productVersionLocalHWVersionElem.getTrimmedText();

      XmlElementNode productVersionLocalFWVersionElem = null;
      try{productVersionLocalFWVersionElem = productVersionLocalElem.getChild(null,"FWVersion");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVersion Local FWVersion node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVersionLocalFWVersionElem)
        throw new ParseException("ProductVersion Local FWVersion node not found in the Connector Service Directory",0);
      String fwVersion = productVersionLocalFWVersionElem.getTrimmedText();
    
      XmlElementNode productMiscellaneousElem = null;
      try{productMiscellaneousElem = productInformationElem.getChild(null,"ProductMiscellaneous");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductMiscellaneous node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productMiscellaneousElem)
        throw new ParseException("ProductMiscellaneous node not found in the Connector Service Directory",0);
    
      XmlElementNode productVendorNameElem=null;
      try{productVendorNameElem=productMiscellaneousElem.getChild(null,"ProductVendorName");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductVendorName node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productVendorNameElem)
        throw new ParseException("ProductVendorName node not found in the Connector Service Directory",0);
      String productVendorName = productVendorNameElem.getTrimmedText();
    
      XmlElementNode productNameElem = null;
      try{productNameElem=productMiscellaneousElem.getChild(null,"ProductName");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the ProductName node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==productNameElem)
        throw new ParseException("ProductName node not found in the Connector Service Directory",0);
      String productName = productNameElem.getTrimmedText();

      Log.debug("Connected to a Connector of type \""+productType+"\", version "+
        productTypeVersion+", vendor ID \""+productVendorID+"\", code \""+
        productCode+"\", HWVersion "+hwVersion+", FWVersion "+fwVersion+
        ", name \""+productName+"\", vendor \""+productVendorName+"\".");
    }
    
    // Read the TLSMandatory flag.
    XmlElementNode tlsMandatoryElem = null;
    // Unlike ProductInformation, TLSMandatory is required; its text is parsed with
    // Boolean.parseBoolean, so any value other than a case-insensitive "true" reads as false. The
    // flag is only logged.
    try{tlsMandatoryElem = docElem.getChild(null,"TLSMandatory");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the TLSMandatory node in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==tlsMandatoryElem)
        throw new ParseException("TLSMandatory node not found in the Connector Service Directory",0);
      boolean isTlsMandatory = Boolean.parseBoolean(tlsMandatoryElem.getTrimmedText());

    // Read the ClientAutMandatory flag.
    XmlElementNode clientAutMandatoryElem = null;
    try{clientAutMandatoryElem = docElem.getChild(null,"ClientAutMandatory");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the ClientAutMandatory node in the Connector service directory from '"+url+"': "+e,0);
    }
    if (null==clientAutMandatoryElem)
      throw new ParseException("ClientAutMandatory node not found in the Connector Service Directory",0);
    // Parsed the same way as TLSMandatory and, like it, only logged; it does not change how
    // requests are sent.
    boolean isClientAutMandatory = Boolean.parseBoolean(clientAutMandatoryElem.getTrimmedText());
    Log.debug("Connector TLSMandatory="+isTlsMandatory+", ClientAutMandatory="+isClientAutMandatory+".");

    // Read the service information.
    XmlElementNode serviceInformationElem = null;
    try{serviceInformationElem = docElem.getChild(null,"ServiceInformation");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the ServiceInformation node in the Connector service directory from '"+url+"': "+e,0);
    }
    if (null==serviceInformationElem)
      throw new ParseException("ServiceInformation node not found in the Connector Service Directory",0);

    // Read all the services declared by the connector.
    XmlElementNode[] serviceElems = serviceInformationElem.getChildren(null,"Service");
    // A null result means that no Service children exist; the loop below relies on this being the
    // only empty case to reject.
    if (null==serviceElems)
      throw new ParseException("No Service node found in the Connector Service Directory",0);
    for(XmlElementNode s: serviceElems) 
    {
      // Read the name of the service.
      String serviceName = s.getAttribute("Name");
      if (null==serviceName)
        throw new ParseException("No service name found in a Service node in the Connector Service Directory",0);

      // Read the versions of the service.
      XmlElementNode versionsElem = null;
      try{versionsElem = s.getChild(null,"Versions");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the Versions node of the service \""+serviceName+"\" in the Connector service directory from '"+url+"': "+e,0);
      }
      if (null==versionsElem)
        throw new ParseException("Versions node not found in the service \""+serviceName+"\" in the Connector Service Directory",0);
      XmlElementNode[] versionElems = versionsElem.getChildren(null,"Version");
      if (null==versionElems)
        throw new ParseException("No Version found in the Versions node of the service \""+serviceName+"\" in the Connector Service Directory",0);
      // A service may list several versions, and each version may overwrite the URL stored for the
      // same service name, so the last Version element in document order wins.
      for(XmlElementNode v: versionElems) 
      {
        // Read the version of the service.
        String serviceVersion = v.getAttribute("Version");
        if (null==serviceVersion)
          throw new ParseException("No version found of the service \""+serviceName+"\",Service node in the Connector Service Directory",0);

        // Read the endpoint of the service.
        XmlElementNode endpointElem = null;
        try{endpointElem = v.getChild(null,"EndpointTLS");}
        catch(ParseException e)
        {
          Log.exception(e);
          throw new ParseException("Could not parse the EndpointTLS node of the service \""+serviceName+"\", version "+serviceVersion+" in the Connector Service Directory: "+e.getMessage(),0);
        }
        if (null==endpointElem)
          throw new ParseException("EndpointTLS node not found of the service \""+serviceName+"\", version "+serviceVersion+" in the Connector Service Directory",0);
        String serviceEndpoint = endpointElem.getAttribute("Location");
        if (null==serviceEndpoint)
          throw new ParseException("No EndpointTLS location found of the service \""+serviceName+"\", version "+serviceVersion+" in the Connector Service Directory",0);
        Log.debug("Connector offers service \""+serviceName+"\" in version "+serviceVersion+" at the TLS endpoint "+serviceEndpoint);

        // Remember the endpoints of the services that we need.
        if ("EventService".equals(serviceName)) eventServiceUrl = serviceEndpoint;
        if ("CertificateService".equals(serviceName)) certificateServiceUrl = serviceEndpoint;
        if ("CardService".equals(serviceName)) cardServiceUrl = serviceEndpoint;
        if ("AuthSignatureService".equals(serviceName)) authSignatureServiceUrl = serviceEndpoint;
      }
    }

    // Did we find all the services that we need?
    if (null==eventServiceUrl)
      throw new ParseException("No EventService TLS endpoint found in the Connector Service Directory from '"+url+"'.",0);
    // All four URLs are required, so the public methods can use them without null checks.
    if (null==certificateServiceUrl)
      throw new ParseException("No CertificateService TLS endpoint found in the Connector Service Directory from '"+url+"'.",0);
    if (null==cardServiceUrl)
      throw new ParseException("No CardService TLS endpoint found in the Connector Service Directory from '"+url+"'.",0);
    if (null==authSignatureServiceUrl)
      throw new ParseException("No AuthSignatureService TLS endpoint found in the Connector Service Directory from '"+url+"'.",0);
  }
  
  
  /**
  * Returns all the HBAs and SM-Bs inserted in the connector.
  *
  * @return an array with the HBAs and SM-Bs inserted in the connector, which
  *         is empty if no HBA, nor SM-B were inserted.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  public CardInfo[] getAllCards() throws IOException, ParseException
  {
    // Both queries use mandantWide=false, so only the cards of this client system are listed. A
    // null result from either query counts as zero cards; the result is never null, and HBAs
    // always come before SM-Bs.
    CardInfo[] hbas = getCardsByType("HBAx",false);
    int nbrOfHbas = (null==hbas)?0:hbas.length;
    CardInfo[] smbs = getCardsByType("SM-B",false);
    int nbrOfSmbs = (null==smbs)?0:smbs.length;
    CardInfo[] cards = new CardInfo[nbrOfHbas+nbrOfSmbs];
    if (nbrOfHbas>0) System.arraycopy(hbas,0,cards,0,nbrOfHbas);
    if (nbrOfSmbs>0) System.arraycopy(smbs,0,cards,nbrOfHbas,nbrOfSmbs);
    return cards;
  }

  
  /**
  * Returns all the cards of a specific type inserted in the connector.
  *
  * @param cardType the card type, either <code>HBAx</code>, or
  *        <code>SM-B</code>.
  *
  * @param mandantWide if <code>true</code>, then the connector returns all
  *        cards usable by all clients of the Mandant, to which the SOAP
  *        authenticated user belongs to; if <code>false</code>, then the
  *        connector returns only the card inserted in the SOAP authenticated
  *        client system.
  *
  * @return an array with the requested cards, or <code>null</code> if no cards
  *         of the specified type were reported by the Connector.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  private final CardInfo[] getCardsByType(String cardType, boolean mandantWide) 
          throws IOException, ParseException
  {
    // Construct the SOAP GetCards request and send it to the connector.
    XmlElementNode getCards = new XmlElementNode("gm-evt","GetCards");
    // The mandant-wide attribute is written as the text "true" or "false".
    getCards.setAttribute("mandant-wide",Boolean.toString(mandantWide));
    XmlElementNode cardTypeElem = new XmlElementNode("gm-srv-comm","CardType");
    cardTypeElem.addText(new XmlTextNode(cardType));
    getCards.addChild(cardTypeElem);
    XmlElementNode response = sendSoapCall(getCards,eventServiceUrl,0);
    
    // Parse the SOAP GetCardsResponse.
    XmlElementNode getCardsResponse = null;
    try{getCardsResponse = response.getChild(null,"GetCardsResponse");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the GetCardsResponse node in the Connector's GetCardsResponse '"+response+"': "+e,0);
    }
    if (null==getCardsResponse)
      throw new ParseException("GetCardsResponse node not found in the Connector's GetCardsResponse '"+response+"'.",0);

   // Parse the cards in the response.
    XmlElementNode cardsElem = null;
    try{cardsElem = getCardsResponse.getChild(null,"Cards");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the Cards node in the Connector's GetCardsResponse '"+response+"': "+e,0);
    }
    if (null==cardsElem)
      throw new ParseException("Cards node not found in the Connector's GetCardsResponse '"+response+"'.",0);
    XmlElementNode[] cards = cardsElem.getChildren(null,"Card");
    // A null result means that the Cards node has no Card children, and null is returned instead
    // of an empty array; getAllCards relies on this.
    if (null==cards)
    {
      Log.debug("No cards found in the Connector's GetCardsResponse.");
      return null;
    }
    CardInfo[] cardInfos = new CardInfo[cards.length];
    for(int i=0; i<cards.length; i++)
    {
      XmlElementNode card = cards[i];
      XmlElementNode cardHandleElem = null;
      try{cardHandleElem = card.getChild(null,"CardHandle");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the CardHandle node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      if (null==cardHandleElem)
        throw new ParseException("CardHandle node not found in the Connector's GetCardsResponse '"+response+"'.",0);
      String cardHandle = cardHandleElem.getTrimmedText();

      XmlElementNode reportedCardTypeElem = null;
      try{reportedCardTypeElem = card.getChild(null,"CardType");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the CardType node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      if (null==reportedCardTypeElem)
        throw new ParseException("CardType node not found in the Connector's GetCardsResponse '"+response+"'.",0);
      String reportedCardType = reportedCardTypeElem.getTrimmedText();

      XmlElementNode iccsnElem = null;
      try{iccsnElem = card.getChild(null,"Iccsn");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the Iccsn node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      // Iccsn, CardHolderName and CertificateExpirationDate may also be absent; they become null
      // and are only traced. The insert time and the expiration date are logged but not passed to
      // CardInfo.
      if (null==iccsnElem) Log.trace("Iccsn node not found in the Connector's GetCardsResponse.");
      String iccsn = (null==iccsnElem)?null:iccsnElem.getTrimmedText();

      XmlElementNode ctIdElem = null;
      try{ctIdElem = card.getChild(null,"CtId");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the CtId node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      // The CtId element is optional.
      String ctId = (null==ctIdElem)?null:ctIdElem.getTrimmedText();

      XmlElementNode slotIdElem = null;
      try{slotIdElem = card.getChild(null,"SlotId");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the SlotId node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      // The SlotId element is optional.
      String slotId = (null==slotIdElem)?null:slotIdElem.getTrimmedText();

      XmlElementNode insertTimeElem = null;
      try{insertTimeElem = card.getChild(null,"InsertTime");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the InsertTime node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      // The InsertTime element is optional.
      String insertTime = (null==insertTimeElem)?null:insertTimeElem.getTrimmedText();

      XmlElementNode cardHolderNameElem = null;
      try{cardHolderNameElem = card.getChild(null,"CardHolderName");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the CardHolderName node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      if (null==cardHolderNameElem)
        Log.trace("CardHolderName node not found in the Connector's GetCardsResponse.");
      String cardHolderName = (cardHolderNameElem==null)?null:
        cardHolderNameElem.getTrimmedText();

      XmlElementNode certExpirElem = null;
      try{certExpirElem = card.getChild(null,"CertificateExpirationDate");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the CertificateExpirationDate node in the Connector's GetCardsResponse '"+response+"'.",0);
      }
      if (null==certExpirElem) Log.trace("CertificateExpirationDate node not found in the Connector's GetCardsResponse.");
      String certExpiration = (null==certExpirElem)?null:certExpirElem.getTrimmedText();

      Log.debug("Card reported by the Connector: cardHandle=\""+cardHandle+"\", cardType=\""+reportedCardType+"\", iccsn=\""+iccsn+"\", ctId=\""+ctId+"\", slotId=\""+slotId+"\", insertTime=\""+insertTime+"\", cardHolderName=\""+cardHolderName+"\", certificateExpirationDate=\""+certExpiration+"\".");
      // The CardInfo keeps a reference to this client.
      cardInfos[i] = new CardInfo(this,cardHandle,reportedCardType,iccsn,ctId,slotId,cardHolderName);
    }

    return cardInfos;
  }


  /**
  * Reads the certificates from an HBA/SM-B.
  *
  * @param cardHandle the handle of the HBA/SM-B.
  *
  * @param certRefs the definitions of the certificates that shall be read
  *        from the card, or <code>null</code>, if all certificates shall be
  *        read.
  *
  * @return an array with the requested certificates.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  public byte[][] readCardCertificates(String cardHandle, String[] certRefs)
           throws IOException, ParseException
  {
    // Construct the SOAP ReadCardCertificate request and send it to the
    // connector.
    XmlElementNode readReq = new XmlElementNode("gm-crt-srv","ReadCardCertificate");
    XmlElementNode cardHandleElem = new XmlElementNode("gm-comm","CardHandle");
    cardHandleElem.addText(new XmlTextNode(cardHandle));
    readReq.addChild(cardHandleElem);
    
    // Without certRefs the CertRefList element is omitted entirely; an empty array still produces
    // an empty CertRefList.
    if (null!=certRefs)
    {
      XmlElementNode certRefList = new XmlElementNode("gm-crt-srv","CertRefList");
      readReq.addChild(certRefList);
      for(String cr: certRefs)
      {
        XmlElementNode certRef = new XmlElementNode("gm-crt-srv","CertRef");
        certRef.addText(new XmlTextNode(cr));
        certRefList.addChild(certRef);
      }
    }
    
    XmlElementNode response = sendSoapCall(readReq,certificateServiceUrl,1);

    // Parse the SOAP ReadCardCertificateResponse.
    XmlElementNode readCertResp = null;
    try{readCertResp = response.getChild(null,"ReadCardCertificateResponse");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the ReadCardCertificateResponse node in the Connector's ReadCardCertificateResponse '"+response+"': "+e,0);
    }
    if (null==readCertResp)
      throw new ParseException("ReadCardCertificateResponse node not found in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
    XmlElementNode x509DataInfoListElem = null;
    try{x509DataInfoListElem = readCertResp.getChild(null,"X509DataInfoList");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the X509DataInfoList node in the Connector's ReadCardCertificateResponse '"+response+"': "+e,0);
    }
    if (null==x509DataInfoListElem)
      throw new ParseException("X509DataInfoList node not found in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
    XmlElementNode[] x509DataInfoElems = x509DataInfoListElem.getChildren(null,"X509DataInfo");
    // At least one certificate is required, so the returned array is never empty.
    if (null==x509DataInfoElems)
      throw new ParseException("No X509DataInfo found in the Connector's ReadCardCertificateResponse.",0);
    ArrayList<byte[]> certs = new ArrayList<byte[]>();
    for(XmlElementNode d : x509DataInfoElems)
    {
      XmlElementNode x509Data = null;
      try{x509Data = d.getChild(null,"X509Data");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the X509Data node in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
      }
      if (null==x509Data)
        throw new ParseException("X509Data node not found in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
      XmlElementNode x509Cert = null;
      try{x509Cert = x509Data.getChild(null,"X509Certificate");}
      catch(ParseException e)
      {
        Log.exception(e);
        throw new ParseException("Could not parse the X509Certificate node in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
      }
      if (null==x509Cert)
        throw new ParseException("X509Certificate node not found in the Connector's ReadCardCertificateResponse '"+response+"'.",0);
      
      // Add the certificate to the result array.
      byte[] cert = Base64Util.decode(x509Cert.getTrimmedText());
      certs.add(cert);
      // Each certificate is parsed only to log its subject, so a certificate that cannot be parsed
      // makes the whole call fail.
      CertificateInfo certInfo = new CertificateInfo(cert);
      Log.debug("Certificate delivered by the Connector for cardHandle=\""+cardHandle+"\" subject="+certInfo.getSubject()+".");
    }
    
    // Return the certificates.
    return certs.toArray(new byte[certs.size()][]);
  }
  
  
  /**
  * Makes a signing operation using the eHealth signature card.
  *
  * @param cardHandle the card handle of the eHealth signature card.
  *
  * @param data the data to be signed.
  *
  * @param usePss if <code>true</code>, then RSA/PSS is used for signing;
  *        if <code>false</code>, then RSA/PKCS#1 v1.5 is used.
  *
  * @return the signature value.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  public byte[] externalAuthenticate(String cardHandle, byte[] data, boolean usePss)
         throws IOException, ParseException
  {
    // Construct and send the SOAP ExternalAuthenticate request to the
    // connector.
    XmlElementNode request = new XmlElementNode("gm-sig-srv","ExternalAuthenticate");
    XmlElementNode cardHandleElem = new XmlElementNode("gm-comm","CardHandle");
    cardHandleElem.addText(new XmlTextNode(cardHandle));
    request.addChild(cardHandleElem);
    
    XmlElementNode optionalInputs = new XmlElementNode("gm-sig-srv","OptionalInputs");
    request.addChild(optionalInputs);
    XmlElementNode sigType = new XmlElementNode("dss","SignatureType");
    optionalInputs.addChild(sigType);
    // The signature type is fixed to RSA; only the padding scheme varies with usePss.
    sigType.addText(new XmlTextNode("urn:ietf:rfc:3447"));
    XmlElementNode sigSchemes = new XmlElementNode("gm-sig-srv","SignatureSchemes");
    optionalInputs.addChild(sigSchemes);
    sigSchemes.addText(new XmlTextNode(usePss?"RSASSA-PSS":"RSASSA-PKCS1-v1_5"));
    
    XmlElementNode binString = new XmlElementNode("gm-sig-srv","BinaryString");
    request.addChild(binString);
    XmlElementNode base64Data = new XmlElementNode("dss","Base64Data");
    binString.addChild(base64Data);
    // The data is sent unchanged as Base64; any hashing or encoding expected by the card must
    // already have been applied by the caller.
    base64Data.addText(new XmlTextNode(Base64Util.encode(data)));
    base64Data.setAttribute("MimeType","application/octet-stream");

    XmlElementNode response = sendSoapCall(request,authSignatureServiceUrl,1);

    // Parse the SOAP ExternalAuthenticateResponse.
    XmlElementNode externalAuthResponse = null;
    try{externalAuthResponse = response.getChild(null,"ExternalAuthenticateResponse");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the ExternalAuthenticateResponse node in the Connector's ExternalAuthenticateResponse '"+response+"': "+e,0);
    }
    if (null==externalAuthResponse)
      throw new ParseException("ExternalAuthenticateResponse node not found in the Connector's ExternalAuthenticateResponse '"+response+"'.",0);
    // Read the signature value from the response.
    XmlElementNode sigObjectElem = null;
    try{sigObjectElem = externalAuthResponse.getChild(null,"SignatureObject");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the SignatureObject node in the Connector's ExternalAuthenticateResponse '"+response+"': "+e,0);
    }
    if (null==sigObjectElem)
      throw new ParseException("SignatureObject node not found in the Connector's ExternalAuthenticateResponse '"+response+"'.",0);
    XmlElementNode base64SigElem = null;
    try{base64SigElem = sigObjectElem.getChild(null,"Base64Signature");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the Base64Signature node in the Connector's ExternalAuthenticateResponse '"+response+"': "+e,0);
    }
    if (null==base64SigElem)
      throw new ParseException("Base64Signature node not found in the Connector's ExternalAuthenticateResponse '"+response+"'.",0);
    
    // Return the signature value.
    return Base64Util.decode(base64SigElem.getTrimmedText());
  }


  /**
  * Makes sure that the PIN is entered in the card reader for the specified
  * eHealth signature card.
  *
  * @param cardHandle the card handle of the eHealth signature card.
  *
  * @param pinType the PIN type.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  public void verifyPin(String cardHandle, String pinType)
              throws IOException, ParseException
  {
    // Construct and send the VerifyPin request to the connector.
    XmlElementNode verifyPin = new XmlElementNode("gm-crd-srv","VerifyPin");
    XmlElementNode cardHandleElem = new XmlElementNode("gm-comm","CardHandle");
    cardHandleElem.addText(new XmlTextNode(cardHandle));
    verifyPin.addChild(cardHandleElem);
    XmlElementNode pinTypeElem = new XmlElementNode("gm-srv-comm","PinTyp");
    pinTypeElem.addText(new XmlTextNode(pinType));
    verifyPin.addChild(pinTypeElem);

    XmlElementNode response = sendSoapCall(verifyPin,cardServiceUrl,0);
    
    // Parse the SOAP VerifyPinResponse.
    XmlElementNode verifyPinResponse = null;
    try{verifyPinResponse = response.getChild(null,"VerifyPinResponse");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the VerifyPinResponse node in the Connector's VerifyPinResponse '"+response+"': "+e,0);
    }
      
    if (null==verifyPinResponse)
      throw new ParseException("VerifyPinResponse node not found in the Connector's VerifyPinResponse '"+response+"'.",0);
    XmlElementNode pinResultElem = null;
    try{pinResultElem = verifyPinResponse.getChild(null,"PinResult");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the PinResult node in the Connector's VerifyPinResponse '"+response+"': "+e,0);
    }
    if (null==pinResultElem)
      throw new ParseException("PinResult node not found in the Connector's VerifyPinResponse '"+response+"'.",0);
    String pinResult = pinResultElem.getTrimmedText();
    XmlElementNode leftTriesElem = null;
    try{leftTriesElem = verifyPinResponse.getChild(null,"LeftTries");}
    catch(ParseException e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the LeftTries node in the Connector's VerifyPinResponse '"+response+"': "+e,0);
    }
    // LeftTries is optional; when absent, "<unknown>" is used only for the messages.
    String leftTries = (null==leftTriesElem)?"<unknown>":leftTriesElem.getTrimmedText();

    Log.debug("PIN verify result \""+pinResult+"\", "+leftTries+" left tries.");
    // Any result other than exactly "OK" is reported as a ParseException, so a rejected PIN cannot
    // be distinguished from a malformed response by the exception type.
    if (!"OK".equals(pinResult))
      throw new ParseException("The Connector reported that the PIN verify failed with result \""+pinResult+"\", "+leftTries+" left tries.",0);
  }


  /**
  * Makes a SOAP call to a connector service, checks the response status, and
  * returns the response body.
  *
  * @param body the content of the SOAP body.
  *
  * @param serviceUrl the TLS URL of the connector service.
  *
  * @param contextIndex the position within the body content at which the
  *        context element is inserted.
  *
  * @return the response body.
  *
  * @throws IOException if a network access to the connector fails.
  *
  * @throws ParseException if the connector's response is not the expected
  *         XML document.
  */
  private final XmlElementNode sendSoapCall(XmlElementNode body, String serviceUrl,
                             int contextIndex) throws IOException, ParseException
  {
    // Add the root SOAP envelope.
    XmlElementNode envelope = new XmlElementNode("soapenv","Envelope");
    // All prefixes used by the request builders are declared on the envelope, so request elements
    // carry no declarations of their own. A new prefix has to be added here too.
    envelope.addNamespace("soapenv","http://schemas.xmlsoap.org/soap/envelope/");
    envelope.addNamespace("gm-evt","http://ws.gematik.de/conn/EventService/v7.2");
    envelope.addNamespace("gm-comm","http://ws.gematik.de/conn/ConnectorCommon/v5.0");
    envelope.addNamespace("gm-ctx","http://ws.gematik.de/conn/ConnectorContext/v2.0");
    envelope.addNamespace("gm-srv-comm","http://ws.gematik.de/conn/CardServiceCommon/v2.0");
    envelope.addNamespace("gm-crd-srv","http://ws.gematik.de/conn/CardService/v8.1");
    envelope.addNamespace("gm-crt-srv","http://ws.gematik.de/conn/CertificateService/v6.0");
    envelope.addNamespace("gm-sig-srv","http://ws.gematik.de/conn/SignatureService/v7.4");
    envelope.addNamespace("dss","urn:oasis:names:tc:dss:1.0:core:schema");
  
    XmlElementNode soapBody = new XmlElementNode("soapenv","Body");
    envelope.addChild(soapBody);
    // Add the SOAP body.
    XmlElementNode context = new XmlElementNode("gm-ctx","Context");
    // Insert the context at the given position of the body content.
    body.insertChild(contextIndex,context);

    XmlElementNode mandant = new XmlElementNode("gm-comm","MandantId");
    mandant.addText(new XmlTextNode(mandantId));
    context.addChild(mandant);
  
    XmlElementNode clientSystem = new XmlElementNode("gm-comm","ClientSystemId");
    clientSystem.addText(new XmlTextNode(clientSystemId));
    context.addChild(clientSystem);
  
    XmlElementNode workplace = new XmlElementNode("gm-comm","WorkplaceId");
    workplace.addText(new XmlTextNode(workplaceId));
    context.addChild(workplace);
  
    XmlElementNode user = new XmlElementNode("gm-comm","UserId");
    user.addText(new XmlTextNode(userId));
    context.addChild(user);
  
    // The body is added after the context has been filled, and the caller's body element is
    // changed in place, so the same request element must not be sent twice or it gets a second
    // context.
    soapBody.addChild(body);


    // Transform the SOAP envelope to XML.
    StringBuffer xmlSb = new StringBuffer();
    xmlSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    try{xmlSb.append(envelope.toXmlString());}
    catch(Exception e)
    {
      Log.exception(e);
      throw new ParseException("Could not encode the SOAP envelope for the Connector: "+e.getMessage(),0);
    }
    String xml = xmlSb.toString();


    // Add the SOAP authentication, if configured.
    Map<String,String> reqHeaders = new HashMap<>();
    try
    {
      if (authPin!=null)
      {
        Log.debug("Adding PIN auth to a SOAP request to the connector.");
        String credentials = authUser+":"+authPin;
        reqHeaders.put("Authorization","Basic "+new String(Base64Util.encodeToBytes(credentials.getBytes("UTF-8"),false),"UTF-8"));
      }
    }
    catch(UnsupportedEncodingException e0)
    {
      Log.exception(e0);
      throw new IOException("SOAP PIN authentication for the Connector not possible, because UTF-8 is unknown: "+e0);
    }


    // Send the SOAP request to the connector.
    Log.trace("Sending a SOAP request to the connector at '"+serviceUrl+"':\n"+xml);
    HttpResponse response = null;
    try
    {
      response = HttpClient.request(serviceUrl,"POST",reqHeaders,
                             xml.getBytes("UTF-8"),"text/xml; charset=utf-8",
                             false,false,httpContext,connectTimeout,readTimeout,
                             null,false);
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new IOException("Could not send a SOAP request to the Connector at '"+serviceUrl+"': "+e);
    }

    // Verify the connector's TLS certificate.
    checkTlsCertificate(response.getCertificates());

    // Parse the response XML.
    XmlElementNode responseSoap = null;
    try
    {
      responseSoap = XmlParser.parse(response.getBody(),response.getEncoding());
    }
    catch(Exception e)
    {
      Log.exception(e);
      throw new ParseException("Could not parse the SOAP response envelope from the Connector at '"+serviceUrl+"': "+e,0);
    }
    Log.trace("Connector's SOAP response:\n"+responseSoap);


    // Parse the SOAP body.
    try
    {
      XmlElementNode responseBody = responseSoap.getChild(null,"Body");
      if (null==responseBody)
        throw new ParseException("Did not find the body node in the SOAP response envelope from the Connector at '"+serviceUrl+"'.",0);
    
      // Did we receive a SOAP fault?
      XmlElementNode fault = responseBody.getChild(null,"Fault");
      if (null!=fault)
      {
        StringBuffer faultInfo = new StringBuffer();
        Integer statusCode = null;

        XmlElementNode faultcode = fault.getChild(null,"faultcode");
        if (null!=faultcode)
        {
          faultInfo.append("faultcode: ");
          faultInfo.append(faultcode.getTrimmedText());
          // Standard faultcodes are qualified names rather than numbers, so they usually fail to
          // parse; the failure is only logged and the code is then left out of the message.
          try{statusCode = new Integer(faultcode.getTrimmedText());}
          catch(NumberFormatException e)
          {
            Log.error("SOAP fault status code from the Connector is no integer: "+faultcode.getTrimmedText());
          }
        }
      
        XmlElementNode faultstring = fault.getChild(null,"faultstring");
        if (null!=faultstring)
        {
          faultInfo.append(", faultstring: ");
          faultInfo.append(faultstring.getTrimmedText());
        }
      
        XmlElementNode detail = fault.getChild(null,"detail");
        if (null!=detail)
        {
          faultInfo.append(", detail: ");
          faultInfo.append(detail);
        }

        // Report the SOAP fault.
        if (null != statusCode)
          throw new ParseException("Received a SOAP fault with status code "+statusCode+" from the Connector at '"+serviceUrl+"': "+faultInfo.toString(),0);
        else
          throw new ParseException("Received a SOAP fault from the Connector at '"+serviceUrl+"': "+faultInfo.toString(),0);
      }

      // We have not received a SOAP fault.
      // There must be only one child node of the SOAP body, which is the
      // response of the Connector service.
      XmlNodeList soapbodyChildren = responseBody.getChildNodes();
      // Whitespace or comment nodes also count as children, so a pretty-printed body could fail
      // this check.
      if (1!=soapbodyChildren.size())
        throw new ParseException("The SOAP body from the Connector does not contain exactly ony child: "+responseBody,0);
      // The Status and Result checks are made against this single child, but the whole Body is
      // returned, which is why callers look up their response element by name inside it.
      XmlElementNode methodResponse = (XmlElementNode)soapbodyChildren.get(0);
    
      // Also parse the Status element, which all SOAP reponses from the
      // Connector should contain.
      XmlElementNode status=null;
      try{status = methodResponse.getChild(null,"Status");}
        catch(ParseException e)
        {
          Log.exception(e);
          throw new ParseException("Could not parse the Status node in the Connector's response '"+responseBody+"': "+e,0);
        }
        if (null==status)
          throw new ParseException("Status node not found in the Connector's response '"+responseBody+"'.",0);
      XmlElementNode error = null;
      try{error = status.getChild(null,"Error");}
        catch(ParseException e)
        {
          Log.exception(e);
          throw new ParseException("Could not parse the Error node in the Connector's response '"+responseBody+"': "+e,0);
        }
        String errorText = (null==error)?null:error.getTrimmedText();

      XmlElementNode resultElem = null;
        try{resultElem = status.getChild(null,"Result");}
        catch(ParseException e)
        {
          Log.exception(e);
          throw new ParseException("Could not parse the Result node in the Connector's response '"+responseBody+"': "+e,0);
        }
        if (null==resultElem)
          throw new ParseException("Result node not found in the Connector's response '"+responseBody+"'.",0);
        String result = resultElem.getTrimmedText();

      // Only "Warning" and "ERROR" are recognized by exact, case-sensitive comparison; any other
      // Result value is accepted like "OK".
      if ("Warning".equals(result))
        Log.warning("The connector's response status is \""+result+
           "\" with an error text \""+errorText+"\".");
      if ("ERROR".equals(result))
        throw new ParseException("The connector's response status is \""+result+
           "\" with an error text \""+errorText+"\".",0);

      // Return the response body.
      return responseBody;
    }
    // Throw a parse exception with some helpful description.
    catch (ParseException e)
    { 
      // Every ParseException raised above, including SOAP faults and an "ERROR" status, is wrapped
      // here once more, so the message nests the original text.
      Log.exception(e);
      throw new ParseException("Could not parse the SOAP response body from the Connector at '"+serviceUrl+"': "+e,0);
    }
  }


  /**
  * Checks, if the connector endpoint for a TLS request uses the same TLS
  * certificate, than that which is allowed by the verification policy.
  *
  * @param certificates the connector response's TLS certificates.
  *
  * @throws IOException if no certificate was received, or if the TLS endpoint
  *         of the connector returns a certificate different than the expected
  *         one.
  */
  private final void checkTlsCertificate(CertificateInfo[] certificates)
          throws IOException
  {
    // Only the first certificate of the received chain, the connector's own, is compared, byte for
    // byte in its encoded form. Without a configured certificate, any certificate is accepted
    // here.
    if ( ((null==certificates)||(certificates.length<1)))
      throw new IOException("Did not receive the Connector's TLS certificate.");

    if (null!=allowedTlsCertificate)
    {
      // When the certificates differ, the configured one is decoded only for logging, but a
      // configured certificate that cannot be parsed still turns into its own IOException.
      if (!ByteArrayUtil.areEqual(allowedTlsCertificate,certificates[0].getEncoded()))
      {
        // Show the allowed TLS certificate of the Connector.
        try{Log.error("Allowed TLS certificate of the connector: "+new CertificateInfo(allowedTlsCertificate));}
        catch(ParseException e)
        {
          throw new IOException("Could not parse the configured allowed TLS certificate of the connector: "+e.getMessage());
        }

        Log.error("Received, different TLS certificate of the connector: "+certificates[0]);
        throw new IOException("The Connector did not authenticate using the expected TLS certificate.");
      }
    }
  }
}
