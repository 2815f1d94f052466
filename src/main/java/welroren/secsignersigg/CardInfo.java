package welroren.secsignersigg;

/**
 A card inserted in a Connector, as the Connector reported it.
*/
public class CardInfo
{
  private ConnectorServiceClient client;
  private String cardHandle;
  private String cardType;
  private String iccsn;
  private String ctId;
  private String slotId;
  private String cardHolderName;

  /**
   * The values are stored as given. The connector client passes null for iccsn, ctId, slotId or
   * cardHolderName when the Connector left them out.
   */
  public CardInfo(ConnectorServiceClient client, String cardHandle, String cardType,
                  String iccsn, String ctId, String slotId, String cardHolderName)
  {
    this.client = client;
    this.cardHandle = cardHandle;
    this.cardType = cardType;
    this.iccsn = iccsn;
    this.ctId = ctId;
    this.slotId = slotId;
    this.cardHolderName = cardHolderName;
  }

  /** The client of the Connector that reported the card. */
  public ConnectorServiceClient getClient() { return client; }
  /**
   * The handle is only meaningful to the Connector behind getClient().
   */
  public String getCardHandle() { return cardHandle; }
  /** HBA... or SM-B. */
  public String getCardType() { return cardType; }
  /**
   * This can be null when the Connector reported no Iccsn.
   */
  public String getIccsn() { return iccsn; }
  /** The card terminal's ID, or null. */
  public String getCtId() { return ctId; }
  /** The slot in the card terminal, or null. */
  public String getSlotId() { return slotId; }
  /**
   * This can be null when the Connector reported no CardHolderName.
   */
  public String getCardHolderName() { return cardHolderName; }
}
