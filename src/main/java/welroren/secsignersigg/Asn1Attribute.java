package welroren.secsignersigg;

/**
 Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }
*/
public class Asn1Attribute extends Asn1Sequence
{
  public Asn1Attribute(Oid attributeType, Asn1Sequence values)
  {
    super(true);
    // The order is fixed: the type at index 0 and the values at index 1, as getAttributeType
    // expects.
    add(attributeType);
    add(values);
  }

  public Oid getAttributeType()
  {
    return (Oid)get(0);
  }
}
