package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of the TLS handshake messages.
 */
abstract class TlsMessage {

	/**
	 * Writes the message with its handshake header.
	 */
	public abstract void write(OutputStream stream) throws IOException, TlsException;

	/**
	 * @return the first two bytes as a big-endian unsigned number.
	 */
	public static int decodeUint16(byte[] bytes) {

		// bytes must hold at least two entries. For example, {0x01, 0x02} gives 258.
		return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
	}
}
