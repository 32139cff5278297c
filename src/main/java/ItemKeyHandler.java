import javax.microedition.lcdui.Item;

/**
 * TransparentItem casts the page's focus item to this to forward keys.
 */
interface ItemKeyHandler extends ChannelData {
   void requestRepaint();

   void onItemKey(Item item, int keyCode, int gameAction);

   void keyReleased(int keyCode);

   void onPointer(int x, int y);

   void attach(LineLayout layout);
}
