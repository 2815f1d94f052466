/*
 * Holds RSASSA-PSS parameters: the hash algorithm and salt length. They are either given directly
 * or parsed from a sequence of context-tagged elements, and the parsed form is checked against a
 * fixed set of supported choices. The encoding is rebuilt from the fields each time it is needed,
 * and values equal to the defaults are left out. The constructor enforces that the MGF1 hash
 * equals the main hash, so the encoder can write the main hash for both.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class PssParameters extends Asn1Object implements Encodable
{
  private Oid hashAlgorithm;
  /**
   * Set only when parsing; when true, the hash AlgorithmIdentifier is re-encoded with an ASN.1
   * NULL parameter, whatever the parsed parameter was.
   */
  private boolean paramsPresent = false; // true if the hash algorithm identifier has parameters
  /**
   * Records that the MGF1 parameters had a second, NULL element, so re-encoding adds that NULL
   * again.
   */
  private boolean mgfParamsNull = false;
  private int saltLength = 20;

  /**
   * Both flags stay false here, so the encoding carries no NULL parameters.
   */
  public PssParameters(Oid hashAlgorithm, int saltLength)
  {
    this.hashAlgorithm = hashAlgorithm;
    this.saltLength = saltLength;
  }
  public PssParameters(Asn1Sequence pssParams,
                       Oid expectedHashAlgorithm)
                       throws ParseException
  {
    // preselects the default values
    hashAlgorithm = new Oid(Oid.PSS_DEFAULT_HASH);
    Oid mgfOid = new Oid(Oid.MGF1);
    Oid mgf1HashAlgOid = new Oid(Oid.PSS_DEFAULT_HASH);
    int trailerField = 1;

    // Any element that is not an Asn1TaggedObject fails with a ClassCastException rather than a
    // ParseException.
    for (int i=0; i < pssParams.size(); i++)
    {
      Asn1TaggedObject tagged =  (Asn1TaggedObject) pssParams.get(i);
      int tag = tagged.getTag();
      Asn1Object obj = tagged.getObject();

      switch (tag)
      {
        case 0: // hashAlgorithm
          AlgorithmIdentifier ai = new AlgorithmIdentifier((Asn1Sequence)obj);
          hashAlgorithm = ai.getAlgorithm();
          paramsPresent = (null != ai.getParameters());
          break;
        case 1: // maskGenAlgorithm
          AlgorithmIdentifier  mgf = new AlgorithmIdentifier((Asn1Sequence)obj);
          mgfOid = mgf.getAlgorithm();
          Asn1Sequence mgfParams = (Asn1Sequence)mgf.getParameters();
          // The mask generation parameters are read as a sequence: element 0 is the MGF1 hash OID
          // and an optional element 1 must be NULL.
          int mgfParamsCnt = mgfParams.size();
          switch (mgfParamsCnt)
          {
            case 1:
              break;
            case 2:
              if (!(mgfParams.get(1) instanceof Asn1Null))
                throw new ParseException("The 2nd. PSS mask generation function's parameter needs to be null. " + mgfParams, 0);
              mgfParamsNull = true;
              break;
            default:
              throw new ParseException("The PSS mask generation function needs to have exactly" +
                        " 1 or 2 parameters, not " + mgfParams.size(), 0);
          }
          mgf1HashAlgOid = (Oid)mgfParams.get(0);
          break;
        case 2: // saltLength
          saltLength = ((Asn1Integer)obj).getValue().intValue();
          break;
        case 3: // trailerField
          trailerField = ((Asn1Integer)obj).getValue().intValue();
          break;
        default:
          throw new ParseException("RSASSA-PSS-params contain unknown tag " + tag, 0);
      }
    }

    // A null expected algorithm skips this check.
    if (null != expectedHashAlgorithm && !hashAlgorithm.equals(expectedHashAlgorithm))
      throw new ParseException("The SignerInfo's hash algorithm "
          + expectedHashAlgorithm + " does not match the PSS hash algorithm "
          + hashAlgorithm + ".", 0);

    if (!mgfOid.matches(Oid.MGF1))
      throw new ParseException("The PSS mask generation function " + mgfOid
            + " is not supported. Only MGF1 is supported.", 0);

    // Uses equals, not matches, so the two hash OIDs must compare equal as objects, not just by
    // value.
    if (!mgf1HashAlgOid.equals(hashAlgorithm))
      throw new ParseException("The PSS MGF1 hash algorithm " + mgf1HashAlgOid
        + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);

    if (1 != trailerField)
      throw new ParseException("The PSS trailer is not 1 but " + trailerField, 0);
  }

  public Oid getHashAlgorithm()
  {
    return hashAlgorithm;
  }

  public int getSaltLength()
  {
    return saltLength;
  }

  /**
  @return An encodable value which encodes the RSASSA-PSS-params.
  Values equal to the defaults are omitted.
  */
  private final Asn1Sequence buildSequence()
  {
    Asn1Sequence seq = new Asn1Sequence(true);

    // Example: with the default hash and saltLength 32, only the tag 2 element holding 32 is
    // written.
    if (!hashAlgorithm.matches(Oid.PSS_DEFAULT_HASH))
    {
      AlgorithmIdentifier pssAi = new AlgorithmIdentifier(hashAlgorithm,
        (paramsPresent ? new Asn1Null() : null));
      Asn1TaggedObject pssAiAo = new Asn1TaggedObject(pssAi, 0, false);
      seq.add(pssAiAo);
    }

    // Written under the same condition as the hash element, because the MGF1 hash always equals
    // hashAlgorithm after parsing.
    if (!hashAlgorithm.matches(Oid.PSS_DEFAULT_HASH))
    {
      Asn1Sequence mgf1Params = new Asn1Sequence(true);
      mgf1Params.add(hashAlgorithm);
      if (mgfParamsNull) mgf1Params.add(new Asn1Null());
      AlgorithmIdentifier mgfAi = new AlgorithmIdentifier(new Oid(Oid.MGF1), mgf1Params);
      Asn1TaggedObject mgfAiAo = new Asn1TaggedObject(mgfAi, 1, false);
      seq.add(mgfAiAo);
    }

    // Compared with the literal 20, the field's default, not with any value taken from the parsed
    // input.
    if (20 != saltLength)
    {
      Asn1TaggedObject saltLengthAo =  new Asn1TaggedObject(
                   new Asn1Integer(BigInteger.valueOf(saltLength)), 2, false);
      seq.add(saltLengthAo);
    }

    // the trailerField is always omitted

    return seq;
  }

  /**
   * Each Encodable method calls buildSequence again, so later results reflect the current field
   * values.
   */
  @Override
  public byte[] getEncoded()
  {
    return buildSequence().getEncoded();
  }

  @Override
  public void encode(OutputStream os) throws IOException
  {
    buildSequence().encode(os);
  }

  @Override
  public long getEncodedLength()
  {
    return buildSequence().getEncodedLength();
  }

  @Override
  public long getValueLength()
  {
    return buildSequence().getValueLength();
  }

  @Override
  public String prettyPrint(String prefix, boolean indentFirstLine) throws ParseException
  {
    return buildSequence().prettyPrint(prefix, indentFirstLine);
  }
}
