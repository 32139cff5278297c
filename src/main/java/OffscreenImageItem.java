/*
 * Shows the tab bar as an image item backed by one offscreen image. The constructor sizes that
 * buffer from the screen width and the owner's focus state, and gives the buffer's Graphics to
 * nothing else. onEnter first refreshes the owner's average color, which TabBarPainter reads to
 * choose icons, and then repaints the buffer and sets it again as the item's image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class OffscreenImageItem extends ImageItem implements LifecycleCallback
{
private Image buffer;
private Graphics graphics;
private final TabBar2 owner;

protected OffscreenImageItem(TabBar2 owner)
    {
    super(null, null, Item.LAYOUT_LEFT, null);
    this.owner = owner;
    this.buffer = Image.createImage(getWidth(), getHeight());
    this.graphics = buffer.getGraphics();
    this.graphics.setClip(0, 0, getWidth(), getHeight());
    this.setImage(buffer);
    this.tabBar = new TabBarPainter(owner);
    }

private TabBarPainter tabBar;

protected int getHeight()
    {
    return owner.focused ? 1 : FringMidlet.getScreenWidth();
    }

protected int getWidth()
    {
    return FringMidlet.getScreenWidth();
    }

protected void paintTabs(Graphics g, int w, int h)
    {
    // Paints across the full screen width and ignores the width argument w.
    int fullWidth = FringMidlet.getScreenWidth();
    tabBar.paint(g, fullWidth, h);
    setImage(buffer);
    }

public void onLeave() { }

public void onEnter()
    {
    owner.updateAverageColor();
    paintTabs(this.graphics, buffer.getWidth(), buffer.getHeight());
    this.setImage(buffer);
    }

}
