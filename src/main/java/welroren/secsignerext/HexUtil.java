package welroren.secsignerext;

/**
 * Writes bytes in hex.
 */
public class HexUtil {

	/**
	 * @param data bytes to write.
	 * @return two upper-case hex digits per byte.
	 */
	public static String toHex(byte[] data) {
		// Two digits per byte, for example 0x0A gives "0A" and -1 gives "FF".
		StringBuilder builder = new StringBuilder(2 * data.length);
		for (byte b : data) {
			// The mask drops the sign bits that shifting a negative byte brings in.
			builder.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
			builder.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return builder.toString();
	}
}
