import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * The session state indicator: 1 dialing, 2 in session, 4 incoming, 5 ended, 6 held, each shown
 * as a coloured dot.
 */
class ImageItem2 extends CustomItem {
	private static final int SIZE = 12;
	private int state = 5;

	ImageItem2() {
		super(null);
	}

	void setState(int state) {
		this.state = state;
		repaint();
	}

	protected int getMinContentWidth() {
		return SIZE;
	}

	protected int getMinContentHeight() {
		return SIZE;
	}

	protected int getPrefContentWidth(int height) {
		return SIZE;
	}

	protected int getPrefContentHeight(int width) {
		return SIZE;
	}

	protected void paint(Graphics g, int w, int h) {
		switch (state) {
		case 1:
		case 4:
			g.setColor(0xFFCC00);
			break;
		case 2:
			g.setColor(0x00AA00);
			break;
		case 6:
			g.setColor(0x0066CC);
			break;
		default:
			g.setColor(0x999999);
		}
		g.fillArc(0, 0, SIZE, SIZE, 0, 360);
	}
}
