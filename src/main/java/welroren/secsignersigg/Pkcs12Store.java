package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;

/**
 Reads certificates and private keys from a PKCS#12 PFX structure.
*/
public class Pkcs12Store
{
  private CertificateInfo[] chainPrimary; // containing the private key's cert and chain
  private CertificateInfo[] chainSecondary; // containing the private key's cert and chain
  private CertificateInfo[] chainTertiary; // containing the private key's cert and chain
  private PrivateKey primaryKey;
  private PrivateKey secondaryKey;
  private PrivateKey tertiaryKey;

  /**
   @param stream the input data stream
   @param passphrase the password you need to open the PFX
   @throws IOException If the data could not be read
   @throws ParseException If something in the ASN.1 data could not be parsed
   @throws UnsupportedKeyException If a found keyBag is not supported.
   */
  public Pkcs12Store(InputStream stream, String passphrase)
                     throws ConnectorConfigException,
                            IOException,
                            ParseException,
                            UnsupportedKeyException
  {
    // Encoded once, as BMPString plus two zero bytes, and reused for every encrypted bag.
    byte[] passData = encodePassword(passphrase);

    // The whole file with even nested structures is a PFX structure
    Asn1Sequence pfx = (Asn1Sequence) AsnParser.parse(stream);
    // The version of PFX is 3
    Asn1Integer version = (Asn1Integer) pfx.get(0);

    // Only PFX version 3 is read.
    if (3 != version.getValue().intValue())
      throw new ConnectorConfigException("PKCS#12 PFX version " + version + " not supported.");

    Pkcs12Content authSafe = new Pkcs12Content((Asn1Sequence) pfx.get(1));
    // The authSafe must be of type data; its octets hold the AuthenticatedSafe, a SEQUENCE of
    // ContentInfos.
    if (!authSafe.getContentType().matches(Oid.PKCS7_DATA))
      throw new ConnectorConfigException("PKCS#12 authSafe content type "
        + authSafe.getContentType() + " not supported.");
    Asn1Sequence asn1SequenceAuthSafes =
      (Asn1Sequence) AsnParser.parse(authSafe.getContentData());

    LinkedList<CertificateInfo> certBags = new LinkedList<CertificateInfo>();
    LinkedList<PrivateKey> keyBags = new LinkedList<PrivateKey>();

    for (int i = 0; i < asn1SequenceAuthSafes.size(); i++)
    {
      Asn1Sequence asnSequence = (Asn1Sequence) asn1SequenceAuthSafes.get(i);

      Pkcs12Content safeContentInfo = new Pkcs12Content(asnSequence);

      Asn1Object safeContents = safeContentInfo.getContentObject();

      // encryptedData is decrypted with the password and its plaintext parsed as SafeContents;
      // data carries SafeContents directly.
      if (safeContents instanceof EncryptedContent)
      {
        byte[] data = ((EncryptedContent) safeContents).decrypt(passData);

        // now we again have content info
        Asn1Sequence safeBags =
          (Asn1Sequence) AsnParser.parse(data);
        collectSafeBags(safeBags, passData, certBags, keyBags);
      }
      else if (safeContents instanceof Asn1OctetString)
      {
        Asn1Sequence safeBags =
          (Asn1Sequence)
            AsnParser.parse(((Asn1OctetString)safeContents).getOctets());
        collectSafeBags(safeBags, passData, certBags, keyBags);
      }
      else
      {
        // Any other ContentInfo type, such as envelopedData, aborts the whole load.
        throw new ConnectorConfigException("PKCS#12 " + "safeContType " + safeContentInfo.getContentType());
      }
    }

    // now select primary/secondary/tertiary certificate...
    CertificateInfo primaryCert = null;
    CertificateInfo secondaryCert = null;
    CertificateInfo tertiaryCert = null;
    for (CertificateInfo cInfo : certBags)
    {
      // Returns null when the certificate has no key usage extension; all flags then stay false.
      CertificateExtension[] exts = cInfo.getExtensions(new Oid(Oid.KEY_USAGE));

      boolean digitalSignature = false;
      boolean nonRepudiation = false;
      boolean dataEncipherment = false;
      boolean keyAgreement = false;

      // we take the union of the usage flags of all key usage extensions
      if (null != exts)
      {
        for (int j = 0; j < exts.length; j++)
        {
          digitalSignature |= ((KeyUsageExtension) exts[j]).isDigitalSignature();
          nonRepudiation |= ((KeyUsageExtension) exts[j]).isNonRepudiation();
          dataEncipherment |= ((KeyUsageExtension) exts[j]).isDataEncipherment();
          keyAgreement |= ((KeyUsageExtension) exts[j]).isKeyAgreement();
        }
      }

      // Self-issued certificates count as CA and are never picked in this loop.
      boolean isCA = cInfo.getSubject().equals(cInfo.getIssuer());
      // Certificates with keyAgreement are skipped. Later matches replace earlier ones, so with
      // several candidates the last in bag order wins, except that nonRepudiation alone only fills
      // an empty primary slot.
      if (!keyAgreement && !isCA)
      {
        if (digitalSignature || (primaryCert == null && nonRepudiation)) primaryCert = cInfo;
        if (nonRepudiation) secondaryCert = cInfo;
        if (dataEncipherment) tertiaryCert = cInfo;
      }
    }
    // Fallbacks: primary becomes the first certificate, then secondary takes primary and tertiary
    // takes secondary, so one certificate can fill all three roles.
    if (certBags.size() > 0)
    {
      if (null == primaryCert) primaryCert = certBags.get(0);
      if (null == secondaryCert) secondaryCert = primaryCert;
      if (null == tertiaryCert) tertiaryCert = secondaryCert;
    }

    LinkedList<CertificateInfo> primaryChain = new LinkedList<CertificateInfo>();
    LinkedList<CertificateInfo> secondaryChain = new LinkedList<CertificateInfo>();
    LinkedList<CertificateInfo> tertiaryChain = new LinkedList<CertificateInfo>();
    // generate the array of additional certificates (chain)
    for (CertificateInfo cInfo : certBags)
    {
      // Compared by identity. Each chain gets every certificate not selected for any role, in bag
      // order, after its own selected certificate.
      if (cInfo != primaryCert && cInfo != secondaryCert && cInfo != tertiaryCert){
        secondaryChain.add(cInfo);
        primaryChain.add(cInfo);
        tertiaryChain.add(cInfo);
      }
    }
    primaryChain.add(0, primaryCert);
    secondaryChain.add(0, secondaryCert);
    tertiaryChain.add(0, tertiaryCert);
    chainPrimary = primaryChain.toArray(new CertificateInfo[primaryChain.size()]);
    chainSecondary = secondaryChain.toArray(new CertificateInfo[secondaryChain.size()]);
    chainTertiary = tertiaryChain.toArray(new CertificateInfo[tertiaryChain.size()]);

    // and the associated key...
    for (PrivateKey pk : keyBags)
    {
      // One key can serve several roles; when several keys match a certificate, the last one wins.
      if (pk.belongsTo(primaryCert)) this.primaryKey = pk;
      if (pk.belongsTo(secondaryCert)) this.secondaryKey = pk;
      if (pk.belongsTo(tertiaryCert)) this.tertiaryKey = pk;
    }
  }

  /**
   Collects the certificates and private keys of the given safe bags.
   @throws UnsupportedKeyException If a found keyBag is not supported.
  */
  private final void collectSafeBags(Asn1Sequence safeBags,
                                     byte[] passData,
                                     LinkedList<CertificateInfo> certBags,
                                     LinkedList<PrivateKey> keyBags)
  throws ParseException,
         IOException,
         ParseException,
         ConnectorConfigException,
         UnsupportedKeyException
  {
    // Each SafeBag is SEQUENCE { bagId OID, [0] EXPLICIT bagValue, bagAttributes OPTIONAL }.
    for (int j = 0; j < safeBags.size(); j++)
    {
      Asn1Sequence safeBag = (Asn1Sequence) safeBags.get(j);

      Oid safeBagType = (Oid) safeBag.get(0);
      Asn1Object safeBagValue = ((Asn1TaggedObject) safeBag.get(1)).getObject();

      // Attributes are parsed only to check their structure; a malformed set throws.
      if (safeBag.size() > 2)
      {
        // the bag attributes are parsed, but not used
        new Pkcs12Attributes((Asn1Sequence) safeBag.get(2));
      }

      if (safeBagType.matches(Oid.CERT_BAG))
      {
        Asn1Sequence certBag=(Asn1Sequence)safeBagValue;
        Oid certType = (Oid) certBag.get(0);
        // Only X.509 certificates are accepted; any other certType aborts the load.
        if (!certType.matches(Oid.X509_CERTIFICATE))
          throw new ConnectorConfigException("Unknown certType " + certType);
        Asn1OctetString certOstr = (Asn1OctetString)
          ((Asn1TaggedObject)certBag.get(1)).getObject();
        certBags.add(new CertificateInfo(certOstr.getOctets()));
      }
      else if (safeBagType.matches(Oid.SHROUDED_KEY_BAG))
      {
        // The shrouded key is decrypted with the same password data as the safe contents.
        PrivateKey privKey = Pkcs8Reader.toPrivateKey(
          Pkcs8Reader.decryptKeyBag((Asn1Sequence)safeBagValue, passData));
        keyBags.add(privKey);
      }
      else
      {
        // Every other bag type, including an unencrypted keyBag, is logged and skipped, so it
        // yields no certificate or key.
        Log.info("Ignored the PKCS#12 safeBagType " + safeBagType);
      }
    }
  }

  /**
  Derives key material as described in PKCS#12, Appendix B.
  @param salt  The first input, repeated first
  @param i  The identifier byte indicating the key's purpose
  @param pwd The second input, repeated after the salt
  @param c The number of iterations the hashing is performed.
  @param sha1 Set to true to apply SHA-1, otherwise MD5
  @param m Desired length of the key.
  @return The derived key.
  */
  public static byte[] deriveKey(
    byte[] salt,
    byte i,
    byte[] pwd,
    int c,
    boolean sha1,
    int m)
  {
    // v is the block size in bytes of both SHA-1 and MD5.
    int v = 64;

    // string D consisting of v copies of the identifier byte
    byte[] D = new byte[v];
    for (int iter = 0; iter < v; iter++) D[iter] = i;

    // S and P: copies of the salt and the password to multiples of v bytes; I = S || P
    byte[] P = repeatToLength(pwd, v);
    byte[] S = repeatToLength(salt, v);
    byte[] I = new byte[P.length + S.length];
    System.arraycopy(S, 0, I, 0, S.length);
    System.arraycopy(P, 0, I, S.length, P.length);

    int u = sha1 ? 20 : 16; // hash output length
    // Number of hash blocks needed: m = 24, u = 20 gives 2 blocks.
    int blockCount = (m - 1) / u + 1;
    // For non-empty S and P this is the number of v-byte blocks in I; 128 bytes give 2.
    int inputBlocks = (P.length - 1) / v + 1 + ((S.length - 1) / v + 1);
    byte[][] A = new byte[blockCount][];
    for (int r = 0; r < blockCount; r++)
    {
      byte[] AW = new byte[D.length + I.length];
      System.arraycopy(D, 0, AW, 0, D.length);
      System.arraycopy(I, 0, AW, D.length, I.length);
      Digest md;
      if (sha1) md = new Sha1Digest();
      else md = new Md5Digest();

      // c rounds of hashing; round 1 hashes D || I, and each later round hashes the previous
      // digest.
      for (int iter = 0; iter < c; iter++)
      {
        md.update(AW);
        AW = md.digest();
        md.reset();
      }
      A[r] = AW;

      // B consists of copies of the hash, truncated to v bytes
      byte[] B = new byte[v];
      int p = 0;
      for (int iter = 0; iter < v; iter++)
      {
        B[iter] = AW[p];
        p++;
        if (p == AW.length) p = 0;
      }

      // each v-byte block I_j becomes (I_j + B + 1) mod 2^(8v)
      for (int j = 0; j < inputBlocks; j++)
      {
        byte[] Ij = new byte[v];
        System.arraycopy(I, j * v, Ij, 0, v);
        // toByteArray may return v + 1 bytes, from a sign byte or a carry; only the low v bytes
        // are kept, giving the sum mod 2^(8v).
        byte[] sum = new BigInteger(1, Ij).add(new BigInteger(1, B)).add(BigInteger.ONE).toByteArray();
        int len = Math.min(sum.length, v);
        System.arraycopy(sum, Math.max(0, sum.length - v), I, j * v + (v - len), len);
      }
    }
    byte[] keyOut = new byte[m];
    int block = 0;
    int pos = 0;
    // Takes the first m bytes of A[0] || A[1] || ...; for m = 24, u = 20, that is all of A[0] and
    // four bytes of A[1].
    for (int iter = 0; iter < m; iter++)
    {
      keyOut[iter] = A[block][pos];
      if (++pos == u)
      {
        pos = 0;
        block++;
      }
    }

    return keyOut;
  }

  /**
   Encodes the password as BMPString followed by two zero bytes.
  */
  private final byte[] encodePassword(String password)
     throws IOException
  {
      BmpString str = new BmpString(password);
      byte[] encoding = str.getOctets();
      // The two trailing zero bytes come from the zero-filled array and form the terminator.
      byte[] padded = new byte[encoding.length + 2];
      System.arraycopy(encoding, 0, padded, 0, encoding.length);
      return padded;
  }

  /**
   @param x the arbitrary data to repeat
   @param u the result length is the smallest multiple of u not shorter than x.
   If x is null or empty, a byte[0] is returned.
  */
  private static byte[] repeatToLength(byte[] x, int u)
  {
    // concatenate copies of x
    if (x==null) x = new byte[0];
    int iMax=0;
    if ((x.length>0))
    {
      // Rounds up to a multiple of u: 6 bytes with u = 64 give 64, and 70 bytes give 128.
      iMax = u*((x.length-1)/u + 1);
    }
    byte[] y = new byte[iMax];
    int j = 0;
    for (int i = 0; i < iMax; i++)
    {
      y[i] = x[j++];
      // The source index wraps, so the last copy of x may be cut short.
      if (j == x.length) j = 0;
    }
    return y;
  }

  public CertificateInfo[] getChainPrimary()
  {
    return this.chainPrimary;
  }

  public CertificateInfo[] getChainSecondary()
  {
    return this.chainSecondary;
  }

  public CertificateInfo[] getChainTertiary()
  {
    return this.chainTertiary;
  }

  public PrivateKey getPrimaryKey()
  {
    return this.primaryKey;
  }

  public PrivateKey getSecondaryKey()
  {
    return this.secondaryKey;
  }

  public PrivateKey getTertiaryKey()
  {
    return this.tertiaryKey;
  }

}
