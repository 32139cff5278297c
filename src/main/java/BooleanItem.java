/**
 * A row item that shows a flag.
 */
interface BooleanItem {
	void setFlag(boolean flag);
}
