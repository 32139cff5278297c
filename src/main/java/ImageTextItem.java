import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A CustomItem that draws an optional image followed by one line of text. Setting the text, image
 * or font recomputes the size.
 */
public class ImageTextItem extends CustomItem
{
   Font font = FringMidlet.getNormalFont();

   // the contents of the button
   String text;
   Image  image;

   int contentWidth;
   int contentHeight;
   int imageWidth;
   Vector items = new Vector();

   private int textColor = FringMidlet.getUiManager().
                           getForegroundColor();
   private boolean dividerVisible = false;
   private int backgroundColor = 0x0000000;

   public Font getFont()
   {
      return this.font;
   }

   public void setFont(Font font)
   {
      this.font = font;
      this.refreshSize();
   }

   public String getText()
   {
      return this.text;
   }

   public void setText(String text)
   {
      this.text = text;
      // make sure that the content of the item is relayouted
      // when its contents change
      this.refreshSize();
   }

   public javax.microedition.lcdui.Image getImage()
   {
      return this.image;
   }

   public void setImage(Image image)
   {
      this.image = image;
      // make sure that the content of the item is relayouted
      // when its contents change
      this.refreshSize();
   }
   
   
   public void setBackgroundColor(int color)
   {
      this.backgroundColor = color;
   }

   public void setDividerVisible(boolean visible)
   {
      this.dividerVisible = visible;
   }

   protected void refreshSize()
   {
      // layout the content of the CustomItem
      // to the current size of the CustomItem form
      this.layoutContent( FringMidlet.getContentWidth() );
   }

   protected void layoutContent(int width)
   {
      // determine the content size
      if(image == null)
        imageWidth = 0;
      else
        imageWidth = image.getWidth();
      
      // A null text is a row taken off the form; it measures 0.
      int textWidth = text == null ? 0 : font.stringWidth(text);
      // The content is never narrower than the width passed in. With width 176, text 100, image 16
      // and padding 4 the result is 176. With text 200 it is 220.
      this.contentWidth = Math.max(width,textWidth + imageWidth + FringMidlet.getHorizontalPadding());
      // size of button is constant so no calculation necessary:
      this.contentHeight = FringMidlet.getNormalFontHeight();
      // Invalidating makes the form ask again for the min and preferred sizes.
      this.invalidate();
   }

   public ImageTextItem(String label)
   {
      super(label);
   }

   public ImageTextItem(String label, String buttonText)
   {
      this(label);
      this.setText(buttonText);
   }

   protected int getMinContentHeight()
   {
      return contentHeight;
   }

   protected int getMinContentWidth()
   {
      return contentWidth;
   }

   protected int getPrefContentHeight(int height)
   {
      return getMinContentHeight();
   }

   protected int getPrefContentWidth(int width)
   {
      return getMinContentWidth();
   }

   public int getPreferredHeight()
   {
      return contentHeight;
   }

   public int getPreferredWidth()
   {
      return contentWidth;
   }

   protected void paint(Graphics g, int w, int h)
   {
      // A background of 0 means no fill at all, so black can never be painted as a background.
      if(backgroundColor != 0)
      {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
      }
      
      int x = 0;

      if(image != null)
      {
        // The text starts after the image plus padding. Without an image it starts at 0.
        x = image.getWidth() + FringMidlet.getHorizontalPadding();
        // The image and the text share one y, and it is computed from the default font's height,
        // not from this item's font.
        g.drawImage(image, FringMidlet.getHorizontalPadding(), (h - FringMidlet.getNormalFont().getHeight()) / 2 + FringMidlet
           .getVerticalOffset() 
           , Graphics.LEFT | Graphics.TOP);
      }
      
      g.setFont(font);
      g.setColor(textColor);
      g.drawString(this.text, x
                   , (h - FringMidlet.getNormalFont().getHeight()) / 2 + FringMidlet
                   .getVerticalOffset(), 
                   Graphics.LEFT | Graphics.TOP);
      if (this.dividerVisible)
      {
        g.setColor(70, 70, 70);
        g.drawLine(0, h - 1, w, h - 1);
      }
   }
}
