/**
 * Abstract source of raw bytes and of integer settings looked up by name.
 */
public abstract class RecordSource {

	public abstract byte[] readData();

	public abstract int getSetting(String method);

}
