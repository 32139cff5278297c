import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

public class TitledContainer extends ImageTextItem {
   private SelectionList callback;
   private Item item;

   public TitledContainer(String label, String text) {
      super(label, text);
      this.setLayout(FringMidlet.getTextItemLayout());
      this.setFont(Font.getDefaultFont());
   }

   public TitledContainer(String label, String text, SelectionList callback, Item item) {
      this(label, text);
      this.callback = callback;
      this.item = item;
   }

   /**
    * Moves display focus to the wrapped item, if any, and returns false, so focus never stays on
    * this entry. With the two-argument constructor, callback and item stay null.
    */
   protected boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
      if(this.item != null) {
         FringMidlet.display.setCurrentItem(this.item);
      }
      // a traversal without a direction selects this entry
      if(this.callback != null && direction == 0) {
         this.callback.selectItem(this);
      }

      return false;
   }

   protected void refreshSize() {
      this.layoutContent(FringMidlet.getItemWidth());
   }
}
