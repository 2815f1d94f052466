package welroren.secsignersigg;

import java.util.Arrays;

/**
 Operations on byte arrays.
*/
public class ByteArrayUtil
{
  /**
   @return A new array holding a XOR b, as long as the shorter one.
  */
  public static byte[] xor(byte[] a, byte[] b)
  {
    // Lengths 3 and 5 give a 3-octet result. Octets of the longer array past that length are
    // dropped.
    byte[] result = new byte[Math.min(a.length, b.length)];
    for (int i = 0; i < result.length; i++)
      result[i] = (byte)(a[i] ^ b[i]);
    return result;
  }

  public static boolean areEqual(byte[] a, byte[] b)
  {
    // Two nulls compare equal, while null and an array do not.
    return Arrays.equals(a, b);
  }

  /**
   @return The four big-endian octets of i.
  */
  public static byte[] intToBytes(int i)
  {
    // For example, 258 gives 00 00 01 02, and -1 gives ff ff ff ff.
    return new byte[] {(byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i};
  }
}
