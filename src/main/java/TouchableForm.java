/**
 * An item whose pointer press, release and drag go to ScrollController's beginDrag, onDrag and
 * endDrag, with keyboard traversal always refused. activate registers it with RepaintScheduler,
 * and scrollToTop passes it the current time. Its ItemSource methods read from the TabbedForm
 * currently on the display, so that displayable must be a TabbedForm or the casts throw
 * ClassCastException. setBounds refreshes that form's focus and, when it has no tabs, selects the
 * tab at the listener's index in its container.
 */
public class TouchableForm extends ImageTextItem implements ItemSource {

	static private final String defaultTitle = null;
	public ItemLine listener;

	public TouchableForm(String title, String style, ItemLine listener) {
		super(title, style);
		this.listener = listener;
	}

	protected void refreshSize() {
		super.refreshSize();
	}

	protected int getMinContentWidth() {
		return super.getMinContentWidth();
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] reveal) {
		return false;
	}

	protected void pointerPressed(int x, int y) {
		ScrollController.beginDrag(x, y, getMinContentHeight(), this);
	}

	protected final void pointerReleased(int x, int y) {
		ScrollController.onDrag(x, y);
	}

	protected void pointerDragged(int x, int y) {
		ScrollController.endDrag(x, y);
	}

	public void activate() {
		RepaintScheduler.getInstance().setItem(this);
	}

	public int scrollRowUp() {
		return ((TabbedForm) FringMidlet.display.getCurrent()).getCurrentScreen().scrollRowUp();
	}

	public int scrollRowDown() {
		return ((TabbedForm) FringMidlet.display.getCurrent()).getCurrentScreen().scrollRowDown();
	}

	public void setBounds(int index, int value) {
		TabbedForm form = (TabbedForm) FringMidlet.display.getCurrent();
		form.refreshFocus();
		if (form.getCurrentTab() == 0) {
			form.onTabChanged(listener.form.indexOf(listener));
		}
	}

	public void scrollToTop() {
		RepaintScheduler.getInstance().updateTime(System.currentTimeMillis(), this);
	}

	public void setPosition(int x, int y) {
		((FocusCustomItem) ((TabbedForm) FringMidlet.display.getCurrent()).getFocusItem()).setPosition(x, y);
	}

}
