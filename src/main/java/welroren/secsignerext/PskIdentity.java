package welroren.secsignerext;

/**
 * A pre-shared key identity offered in a TLS 1.3 client hello: its ticket and its binder.
 */
public class PskIdentity {

	private final byte[] ticket;
	private final byte[] binder;

	/**
	 * Both arrays are kept by reference, so later changes by the caller show through the getters.
	 */
	public PskIdentity(byte[] ticket, byte[] binder) {

		this.ticket = ticket;
		this.binder = binder;
	}

	public byte[] getTicket() {

		return ticket;
	}

	public byte[] getBinder() {

		return binder;
	}
}
