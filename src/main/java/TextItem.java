/*
 * Draws one string in bold, centred, over a background fill, in an area three rows high and as
 * wide as the content. On its first traversal it takes focus and reports the whole viewport as
 * visible. The next traversal returns false, so focus moves on. traverseOut clears the flag so the
 * item can take focus again.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextItem extends CustomItem {
   private String text = null;
   private boolean pressed = false;

   public TextItem() {
      super("");
   }

   public void setText(String text) {
      this.text = text;
   }

   public int getMinContentHeight() {
      return FringMidlet.getRowHeight() * 3;
   }

   public int getMinContentWidth() {
      return FringMidlet.getContentWidth();
   }

   public int getPrefContentHeight(int width) {
      return this.getMinContentHeight();
   }

   public int getPrefContentWidth(int height) {
      return this.getMinContentWidth();
   }

   protected void paint(Graphics graphics, int width, int height) {
      Font font = FringMidlet.getBoldFont();
      graphics.setFont(font);
      graphics.setColor(UiManager.getInstance().getBackgroundColor());
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(UiManager.getInstance().getForegroundColor());
      // Centres the text; for example, width 240 and text width 100 give x = 70. Text wider than
      // the item gives a negative x.
      int x = (width - font.stringWidth(this.text)) / 2;
      // The top of the text is one font height down, so it sits in the second line of the
      // three-row area.
      graphics.drawString(this.text, x, font.getHeight(), Graphics.TOP | Graphics.LEFT);
   }

   protected boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
      // pressed tells the first traversal into the item apart from later ones.
      if(!this.pressed) {
         this.pressed = true;
         visibleRect[0] = 0;
         visibleRect[1] = 0;
         visibleRect[2] = viewportWidth;
         visibleRect[3] = viewportHeight;
         return true;
      } else {
         return false;
      }
   }

   protected void traverseOut() {
      this.pressed = false;
   }
}
