/**
 * The body of a page element (FrameParser.codec), parsed from one char per byte.
 */
public abstract class BaseCollection {

	/** Returns the chars consumed. */
	public abstract int parse(String data);
}
