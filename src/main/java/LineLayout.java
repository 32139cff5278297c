import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * The rows of a TabbedForm. The form holds one row item per visible line after the tab selector:
 * the FocusCustomItem on the focused line and an ItemLine on every other. A content window's
 * repaint fills the rows from the top (resetIndex, then addTextLine/addLine per line, then
 * flushLines); moveFocus moves the focus item one line by switching it with its neighbour.
 */
class LineLayout {
	private final TabbedForm form;
	private final Vector lines = new Vector();
	private FocusCustomItem focusItem = null;
	private int focus = 0;
	private int next = 0;

	LineLayout(TabbedForm form) {
		this.form = form;
	}

	/** Creates the rows for as many lines as the first content window shows. */
	void initLines(ContentWindow first) {
		if (focusItem != null) {
			return;
		}
		focusItem = new FocusCustomItem(null, form);
		focusItem.attach(this);
		lines.addElement(focusItem);
		for (int i = 1; i < first.getLineCount(); i++) {
			lines.addElement(new ItemLine(this, FringMidlet.getRowHeight(), true));
		}
	}

	FocusCustomItem getFocusItem() {
		return focusItem;
	}

	void setVisible(boolean visible) {
		if (visible && focusItem != null) {
			focusItem.requestRepaint();
		}
	}

	int resize(ContentWindow client) {
		return focus;
	}

	void resetIndex() {
		next = 0;
	}

	/** Blanks the rows that the last layout left unfilled; returns the focused line. */
	int flushLines() {
		while (next < lines.size()) {
			addTextLine(null, null, " ", null, false, false, 0);
		}
		return focus;
	}

	boolean moveFocus(boolean down) {
		int target = focus + (down ? 1 : -1);
		if (target < 0 || target >= lines.size()) {
			return false;
		}
		ItemLine other = (ItemLine) lines.elementAt(target);
		other.switchWith(focusItem);
		lines.setElementAt(other, focus);
		lines.setElementAt(focusItem, target);
		focus = target;
		return true;
	}

	int getLineCount() {
		return lines.size();
	}

	int getFocusIndex() {
		return focus;
	}

	int addTextLine(Image icon, String lead, String text, String fullText, boolean scroll, boolean flag, int layout) {
		return addLine(icon, lead, text, fullText, null, null, scroll, flag, layout);
	}

	/** Fills the next row; the items that the row adds or removes shift the rows below it. */
	int addLine(Image icon, String title, String text, String detail, Image status, Image extra, boolean selected,
			boolean flag, int layout) {
		if (next >= lines.size()) {
			return 0;
		}
		ChannelData row = (ChannelData) lines.elementAt(next++);
		int delta;
		if (row == focusItem) {
			delta = focusItem.setContentTimed(icon, title, text, detail, status, extra, selected, flag, layout);
		} else {
			delta = ((ItemLine) row).appendContentWithFlags(icon, title, text, detail, status, extra, selected, flag, layout);
		}
		for (int i = next; delta != 0 && i < lines.size(); i++) {
			((ChannelData) lines.elementAt(i)).shiftIndex(delta);
		}
		return delta;
	}

	int appendItem(Item item) {
		return form.append(item);
	}

	void insertItem(int index, Item item) {
		form.insert(index, item);
	}

	void deleteItem(int index) {
		form.delete(index);
	}

	int getItemWidth() {
		return FringMidlet.getContentWidth();
	}

	int getWidth() {
		return form.getWidth();
	}

	int indexOf(ItemLine line) {
		return lines.indexOf(line);
	}
}
