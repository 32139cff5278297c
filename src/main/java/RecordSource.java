/**
 * A packet body: parse reads it from the wire string and returns the chars it used, toBytes
 * writes it back.
 */
public abstract class RecordSource {

	public abstract byte[] toBytes();

	public abstract int parse(String data);

}
