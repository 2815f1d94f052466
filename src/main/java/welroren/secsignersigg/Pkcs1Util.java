package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Random;

import welroren.secsignerext.HexUtil;

public class Pkcs1Util
{
  /**
   * Public and mutable; every type 2 padding draws from whatever instance is here.
   */
  public static Random random = new SecureRandom();

  /**
   Pad a byte array as specified in PKCS#1 to encrypt or sign.
   @param data An array with size (modSize-5) at most
   @param modSize The keysize
   @param blockType 0x01:= sign, 0x02:= encrypt
   @return The padded array, with size modSize
  */
  public static byte[] padPkcs1(byte[] data, int modSize,
                         byte blockType)
                       throws ConnectorConfigException
    {
    // Layout is 0x00 || blockType || PS || 0x00 || data; both zero bytes come from the zero-filled
    // array.
    int dl = data.length;
    byte[] padded = new byte[modSize];
    padded[1] = blockType;

    // determine size of padding string.
    // must be at least 2 octets, so data + padding fill the modulus size
    int padLen = modSize - 3 - dl;  // length of padding string (PS)
    // For modSize 128 and 35 data bytes, padLen is 90 and data starts at index 93, after the
    // separator at 92.
    if (padLen < 2)
    	throw new ConnectorConfigException( "Cannot pad: " + padLen );

    // set padding string
    switch (blockType)
    {
      case 0x01:
      {
        for(int i = 0; i < padLen; i++)
        {
          padded[2+i] = (byte)0xFF;
        }
        break;
      }
      case 0x02:
      {
        byte[] PS = new byte[padLen];
        random.nextBytes(PS);
        for(int i = 0; i < padLen ; i++)
        {
          // A zero in PS would be read as the separator when unpadding, so each one is redrawn
          // until nonzero.
          while (PS[i] == 0)
          {
            PS[i] = (byte)(random.nextInt() & 0x0FF);
          }
        }
        System.arraycopy(PS,0,padded,2,padLen);
    	  break;
    	}
      default:
        // An unknown block type throws IllegalArgumentException, not ConnectorConfigException.
        throw new IllegalArgumentException("There is no PKCS#1 block type " + blockType);
    }

    // now fill the data at the end
    System.arraycopy(data, 0, padded, modSize - dl, dl);

    return padded;
  }

  /**
   Take an array of bytes and build the PKCS#1-defined DigestInfo for the algorithm Oid.DIGEST_SHA1.
   @param digest The value that was hashed previously
   @return The DER encoded DigestInfo
  */
  public static byte[] encodeDigestInfo(byte[] digest)
                       throws java.io.IOException
  {
    return buildDigestInfo(digest, Oid.DIGEST_SHA1);
  }

  /**
   Take an array of bytes and build the PKCS#1-defined DigestInfo for the algorithm Oid.DIGEST_RIPEMD160.
   @param digest the value to be wrapped in the DigestInfo
   @return the encoded value
  */
  public static byte[] encodeDigestInfoAlt(byte[] digest)
                                    throws java.io.IOException
  {
    return buildDigestInfo(digest, Oid.DIGEST_RIPEMD160);
  }

  /**
   Take an array of bytes and build the DigestInfo for the algorithm of the given digest.
   @param digest The value that was hashed previously
   @return The DER encoded DigestInfo
  */
  public static byte[] encodeDigestInfo(byte[] digest, Digest digestFactory)
		   		       throws java.io.IOException
  {
    // DigestInfo ::= DigestAlgid, Digest
    // DigestAlgid ::= seqence( OID, params )
    // Digest ::= OCTET STRING
    return buildDigestInfo(digest, digestFactory.getAlgorithmOid().getEncoded());
  }

  /**
  @return The DER encoded DigestInfo with an ASN.1 NULL as algorithm parameter.
  */
  private static byte[] buildDigestInfo(byte[] digest, byte[] algorithmOid)
  {
    // Builds SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING digest }.
    Asn1Sequence digestInfo = new Asn1Sequence( true );
    Asn1Sequence algid = new Asn1Sequence( true );
    digestInfo.add(algid);
    algid.add(new Oid(algorithmOid));
    algid.add(new Asn1Null());
    Asn1OctetString octStr = new Asn1OctetString(digest);
    digestInfo.add(octStr);
    return digestInfo.getDerEncoding();
  }

  /**
   Decode the given encrypted data using PKCS#1 Block Type 02 decoding.
   @param padded The padded data, starting with 0x00 0x02 or 0x02
   @return The array without the leading block type bytes and without the padded bytes
  */
  public static byte[] unpadPkcs1Encryption(byte[] padded)
                       throws ParseException
  {
    // Accepts input whose leading 0x00 was dropped, for instance by a BigInteger conversion.
    if ((padded[0] == 0 && padded[1] == 2)	// with leading 0x00
	  || padded[0] == 2)			// or only with leading 0x02
    {
      // The search starts at index 2 in both forms; the data begins after the first zero found.
      int i = 2;
      while (padded[i] != 0)
      {
        i++;
      }
      // now i points at 0x00
      byte[] data = new byte[padded.length - i - 1];
      System.arraycopy(padded, i+1, data, 0, padded.length - i - 1);
      return data;
    }
    else
    {
      throw new ParseException(
        "The padded data is not padded using PKCS#1 Block Type 02", 0);
    }
  }

  /**
   Decode the given encrypted and decrypted hash using PKCS#1 padding
   @param digestAlgorithmOid The expected digest algorithm OID, or null to skip the check.
   @return The array containing the bytes of the hash value and nothing else
   (removes all padding, the DigestInfo data structure and checks OID)
  */
  public static byte[] recoverDigest(byte[] padded, Oid digestAlgorithmOid)
                                               throws ParseException
  {
    return recoverDigest(padded, true, digestAlgorithmOid);
  }

  /**
   Decode the given encrypted and decrypted hash using PKCS#1 padding
   @param isDigestInfo If true, the data after the padding is parsed as DigestInfo,
    otherwise it is returned as it is.
   @param digestAlgorithmOid The expected digest algorithm OID, or null to skip the check.
   @return The array containing the bytes of the hash value
  */
  public static byte[] recoverDigest(byte[] padded,
                                     boolean isDigestInfo,
                                     Oid digestAlgorithmOid)
                                          throws ParseException
  {
    return parseDigestPadding(padded, isDigestInfo, digestAlgorithmOid).getDigest();
  }

  /**
   @param isDigestInfo If true, the data after the padding is parsed as DigestInfo,
    otherwise it is returned as it is.
   @param digestAlgorithmOid The expected digest algorithm OID, or null to skip the check.
   @return The recovered padding and extracted Digest.
  */
  public static DecodedDigest parseDigestPadding(byte[] padded,
                                                 boolean isDigestInfo,
                                                 Oid digestAlgorithmOid)
                                                       throws ParseException
  {
    if (null == padded)
      throw new ParseException("pkcs1 paddedhash is null", 0);
    int len = padded.length;
    if (len < 3) throw new ParseException("pkcs1 paddedhash too short " + len, 0);

    if ((padded[0] == 0 && padded[1] == 1)	// with leading 0x00
	 || padded[0] == 1)			// or only with leading 0x01
    {
      // The FF run starts after the block type byte, which is at index 1 or 0.
      int hashIndex = (padded[0] == 0) ? 2 : 1;
      int padStart = hashIndex;
      while (hashIndex < len && padded[hashIndex] ==  (byte)0xFF)
      {
	hashIndex++;
      }
      // At least 8 bytes of 0xFF are required; 00 01 FF×8 00 leaves hashIndex at 11 after the
      // separator.
      if (hashIndex - padStart < 8)
        throw new ParseException("PKCS#1 Block Type 01 padding string too short: " + (hashIndex - padStart), 0);
      // The run must end in 0x00; any other byte or the end of input is rejected.
      if (hashIndex >= len || padded[hashIndex] != 0)
        throw new ParseException("PKCS#1 Block Type 01 padding is not terminated by 0x00", 0);
      hashIndex++; // skips the 0x00 separator

      if (isDigestInfo)
      {
        byte[] digestInfo = new byte[len - hashIndex];
        System.arraycopy(padded, hashIndex, digestInfo, 0, len - hashIndex);
        return parseDigestInfo(digestInfo, digestAlgorithmOid);  // parse and check OID
      }
      else
      {
        byte[] digest = new byte[len - hashIndex];
        System.arraycopy(padded, hashIndex, digest, 0, len - hashIndex);
        return new DecodedDigest(digest, null);
        // Note that here we can neither check the OID nor the Params returned
      }
    }
    else
    {
      throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01", 0);
    }
  }

  /**
   @param digestInfo The DER-encoded DigestInfo.
   @param algorithmOid The algorithm ID that should match the DER-encoded algid, or null to skip the check.
   @return The recovered padding and extracted Digest.
  */
  public static DecodedDigest parseDigestInfo(byte[] digestInfo,
                                              Oid algorithmOid)
                                                    throws ParseException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(digestInfo);
    Asn1Sequence seq;
    try
    {
      // Any parse failure becomes a ParseException carrying the input in hex.
      seq = (Asn1Sequence) AsnParser.parse(bais, digestInfo.length);
    }
    catch(Exception e)
    {
      throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01. " +
        "No valid DER encoding found in " + HexUtil.toHex(digestInfo), 0);
    }
    // Trailing bytes after the DER sequence are rejected, so the DigestInfo must fill the rest
    // exactly.
    if (bais.available() > 0)
      throw new ParseException("Found extra bytes after DigestInfo in padding", 0);
    if (seq.size() != 2)
      throw new ParseException("DigestInfo in padding has " + seq.size() + " elements.", 0);

    Oid digestAlgOid = (Oid)((Asn1Sequence)seq.get(0)).get(0);

    // A null expected OID accepts any algorithm; parameters are never checked.
    if (null != algorithmOid && !digestAlgOid.equals(algorithmOid))
      throw new ParseException("Found hash OID " + digestAlgOid + " in decrypted digest," +
              " but expected " + algorithmOid, 0);

    Asn1OctetString digest = (Asn1OctetString) seq.get(1);
    try
    {
      return new DecodedDigest(digest.getOctets(),
        digestAlgOid);
    }
    catch(IOException e)
    {
      return null;
    }
  }

  /**
   Encode PSS data as specified in PKCS#1 v2.1, Section 9.1.1
   @param mHash The message hash, with the digest length of mgf1Digest.
   @param embytes The length of the encoded message in bytes.
   @param salt The salt.
   @return The constructed data stream. The leftmost bit is already zero.
  */
  public static byte[] encodePss(byte[] mHash, Digest mgf1Digest,
                          int embytes, byte[] salt)
                          throws ParseException
  {
    // The same Digest hashes M' and drives MGF1, so both use one algorithm.
    int hlen = mgf1Digest.getDigestLength();

    if (mHash.length != hlen)
      throw new ParseException("PSS mHash length " + mHash.length + " does not match " +
        "the hash algorithm's " + mgf1Digest.getAlgorithmName() + " digest lenght.", 0);

    int slen = salt.length;
    // emLen must be at least hLen + sLen + 2, room for H, the salt, 0x01 and the trailer.
    if (embytes < (hlen + slen + 2))
        throw new ParseException("PSS hash too long to encode", 0);

    // step 5
    byte[] mPrime = new byte[8 + hlen + slen];
    // M' = 8 zero bytes || mHash || salt; the zeros come from array initialisation.
    System.arraycopy(mHash, 0, mPrime, 8, hlen);
    System.arraycopy(salt,  0, mPrime, 8+hlen, slen);

    // step 6
    mgf1Digest.reset();
    mgf1Digest.update(mPrime);
    byte[] H = mgf1Digest.digest();

    // steps 7-8
    byte[] Db = new byte[embytes - hlen - 1]; //DB is all zeros to start
    // DB = PS zeros || 0x01 || salt. With embytes 128 and hLen = sLen = 32, DB is 95 bytes, 0x01
    // is at 62 and the salt fills 63 to 94.
    Db[embytes-slen-hlen-2] = 1;
    System.arraycopy(salt, 0, Db, embytes-slen-hlen-1, slen);
    // steps 9-10
    byte[] maskedDb = ByteArrayUtil.xor(Db, mgf1(mgf1Digest, H, embytes-hlen-1));
    // step 11
    maskedDb[0] = (byte)(maskedDb[0] & 0x7f);
    // step 12
    byte[] ret = new byte[embytes];
    System.arraycopy(maskedDb, 0, ret, 0, (embytes-hlen-1));
    System.arraycopy(H, 0, ret, embytes-hlen-1, hlen);
    // step 12, the trailer 0xbc
    ret[embytes-1] = (byte)0xbc;

    return ret;
  }

  /**
   @param mHash The recovered hash
   @param em The signature
   @param sLen Length of the salt
  */
  public static void verifyPss(Oid mgf1DigestAlgorithm,
                               byte[] mHash, byte[] em, int sLen) throws ParseException
  {
    int hLen = mHash.length;
    int emLBytes = em.length;
    // The bit count comes from em itself, with a floor of 8hLen + 8sLen + 9.
    int modBits = Math.max(new BigInteger(1, em).bitLength(), 8*hLen + 8*sLen + 9);
    // This check also keeps 8 * emLBytes - modBits within 0 to 8 for the mask helper below.
    if (emLBytes < (hLen + sLen + 2))
    {
      throw new ParseException("PSS encoded msg too short for hash.", 0);
    }
    if (em[emLBytes-1] != (byte)0xbc)
    {
      throw new ParseException("PSS encoded msg does not end with BC.", 0);
    }
    // step 5
    byte[] maskedDb = new byte[emLBytes - hLen -1];
    System.arraycopy(em, 0, maskedDb, 0, emLBytes - hLen -1);
    // step 5
    byte[] H = new byte[hLen];
    System.arraycopy(em, emLBytes-hLen-1, H, 0, hLen);
    // step 6
    int mask = getOctetWithLeftmostBitsZero(Math.min(8, 8 * emLBytes - modBits));
    // After inversion, the set bits mark the positions that must be zero.
    mask = mask ^ 0xff; // invert mask, XOR 1111 1111
    if ((maskedDb[0]  & mask) > 0)
      throw new ParseException("PSS maskedDB left most octet has illegal ones.", 0);
    // steps 7-8
    Digest mgf1Digest = DigestFactory.getInstance(mgf1DigestAlgorithm);
    byte[] db = ByteArrayUtil.xor(maskedDb, mgf1(mgf1Digest, H, emLBytes-hLen-1));
    // step 9
    mask = getOctetWithLeftmostBitsZero(Math.min(8, 8 * emLBytes - modBits)); //left bits all zero
    // Clears the same leftmost bits before DB is checked.
    db[0] = (byte)(db[0] & mask);
    // step 10
    for (int i = 0; i < emLBytes-hLen-sLen-2; i++)
    {
      if (db[i] != 0) throw new ParseException("PSS DB does not have value 0 at pos " + i + ": " +
        HexUtil.toHex(db), 0);
    }
    if (db[emLBytes-hLen-sLen-2] != 0x01)
    {
      throw new ParseException("PSS DB does not have value 0x01 at pos " + (emLBytes-hLen-sLen-1) + ": " +
        HexUtil.toHex(db), 0);
    }
    // step 11
    byte[] salt = new byte[sLen];
    // The salt is the last sLen bytes of DB.
    System.arraycopy(db, db.length-sLen, salt, 0, sLen);
    // step 12
    byte[] mPrime = new byte[8 + hLen + sLen];
    System.arraycopy(mHash, 0, mPrime, 8, hLen);
    System.arraycopy(salt, 0, mPrime, 8+hLen, sLen);
    // step 13, hash mPrime
    mgf1Digest.reset();
    mgf1Digest.update(mPrime);
    byte[] hPrime = mgf1Digest.digest();
    // step 14
    if (!ByteArrayUtil.areEqual(H, hPrime))
    {
      throw new ParseException("PSS hash inconsistent.", 0);
    }
  }
  /**
   @param seed The seed
   @param len Desired length of the data to be created.
   @return The mask of the given length
  */
  private static byte[] mgf1(Digest mgf1Digest, byte[] seed, int len)
  {
    // MGF1 (mgfSeed, maskLen)
    int hlen = mgf1Digest.getDigestLength();
    // Block count is rounded up: len 223 with hLen 32 gives 7 blocks, 224 bytes, truncated to 223.
    int l = (len + hlen - 1) / hlen;
    int startpos = 0;
    byte[] mask = new byte[l * hlen];
    for (int i=0; i < l; i++)
    {
      // The block counter i is hashed after the seed for each block.
      byte[] c = ByteArrayUtil.intToBytes(i);
      mgf1Digest.reset();
      mgf1Digest.update(seed);
      mgf1Digest.update(c);
      System.arraycopy(mgf1Digest.digest(), 0, mask, startpos, hlen);
      startpos += hlen;
    }
    byte[] data = new byte[len];
    System.arraycopy(mask, 0, data, 0, len);
    return data;
  }

  /**
     Create a mask with u 0-bits from the left and then 1-bits.
     @param u Between 0 and 8 (inkl.)
     @return The octet as an int
  */
  private static int getOctetWithLeftmostBitsZero(int u)
  {
    // Each value equals 0xff >>> u.
    switch (u)
    {
      case 0: return 0x00ff;
      case 1: return 0x007f;
      case 2: return 0x003f;
      case 3: return 0x001f;
      case 4: return 0x000f;
      case 5: return 0x0007;
      case 6: return 0x0003;
      case 7: return 0x0001;
      case 8: return 0x0000;
      default:
        throw new IllegalArgumentException("getOctetWithLeftmostBitsZero() called with " + u);
    }
  }
}
