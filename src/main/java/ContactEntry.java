/** One instant message, as the wire carries it */
public class ContactEntry {

	/** The status code that goes in front of the peer */
	public String code;

	/** The user the message comes from or goes to */
	public String peer;

	/** The message text */
	public String text;

	/**
	 * The id that acknowledges an incoming message. This class sets no format and no default
	 * other than null.
	 */
	public String id;

	/**
	 * Defaults to 0; no flag values are defined here.
	 */
	public int flags;
}
