/** Minimal wrapper around a single contact entry record */
public class ContactEntry {

	/** Contact name */
	public String displayName;

	/** Contact number */
	public String number;

	/** Contact type */
	public String type;

	/**
	 * This class sets no format and no default other than null.
	 */
	public String note;

	/**
	 * Defaults to 0; no flag values are defined here.
	 */
	public int flags;
}
