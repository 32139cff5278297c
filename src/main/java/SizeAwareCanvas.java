/*
 * Canvas that paints nothing and passes every size change on to the midlet's screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SizeAwareCanvas extends Canvas
{
    protected void paint(Graphics g)
    {
    }

    protected void sizeChanged(int w, int h)
    {
       super.sizeChanged(w, h);
       FringMidlet.setScreenSize(w, h);
    }

}
