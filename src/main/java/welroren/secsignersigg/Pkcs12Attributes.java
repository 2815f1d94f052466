package welroren.secsignersigg;

import java.util.ArrayList;

/**
 The attributes of a PKCS#12 safe bag: SET OF Attribute.
*/
public class Pkcs12Attributes
{
  private ArrayList<Asn1Attribute> attributes = new ArrayList<Asn1Attribute>();

  public Pkcs12Attributes(Asn1Sequence attributeSet)
  {
    // Each element is an Attribute, SEQUENCE { type OID, values SET }; both casts throw on any
    // other shape.
    for (int i = 0; i < attributeSet.size(); i++)
    {
      Asn1Sequence attribute = (Asn1Sequence)attributeSet.get(i);
      attributes.add(new Asn1Attribute((Oid)attribute.get(0), (Asn1Sequence)attribute.get(1)));
    }
  }
}
