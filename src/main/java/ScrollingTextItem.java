/**
 * The header row of a form list. Unlike its parent it wraps no other item, so traversal passes
 * through it.
 */
class ScrollingTextItem extends TitledContainer {

	ScrollingTextItem(TitledForm owner, String label, String text) {
		super(label, text);
	}

	protected boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
		return false;
	}
}
