package welroren.secsignerext;

/**
 * Thrown when a TLS message cannot be built or parsed, optionally with the TLS alert to send.
 */
public class TlsException extends Exception {

	private final int alert;

	public TlsException(String message) {

		// -1 marks that no alert was given, and getAlert returns it unchanged.
		this(-1, message);
	}

	public TlsException(int alert, String message) {

		super(message);
		this.alert = alert;
	}

	/**
	 * @return the TLS alert description, or -1 if none was given.
	 */
	public int getAlert() {

		return alert;
	}
}
