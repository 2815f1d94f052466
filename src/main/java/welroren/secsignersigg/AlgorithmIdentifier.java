package welroren.secsignersigg;

/**
 AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
*/
public class AlgorithmIdentifier extends Asn1Sequence
{
  public AlgorithmIdentifier(Asn1Sequence seq)
  {
    super(true);
    // Copies the parsed elements without checking their count. getAlgorithm expects element 0 to
    // be an Oid.
    for (int i = 0; i < seq.size(); i++)
      add(seq.get(i));
  }

  /**
   @param parameters The parameters, or null to leave them out.
  */
  public AlgorithmIdentifier(Oid algorithm, Asn1Object parameters)
  {
    super(true);
    add(algorithm);
    // Missing parameters are left out rather than encoded as NULL, so getParameters then returns
    // null.
    if (null != parameters)
      add(parameters);
  }

  public Oid getAlgorithm()
  {
    return (Oid)get(0);
  }

  /**
   @return The parameters, or null if there are none.
  */
  public Asn1Object getParameters()
  {
    return (size() > 1) ? get(1) : null;
  }
}
