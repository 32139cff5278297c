/*
 * Key, repaint, colour and layout callbacks that a focusable list row implements.
 */
import javax.microedition.lcdui.Item;

interface ItemKeyHandler extends ChannelData {
   void requestRepaint();

   void onItemKey(Item item, int keyCode, int gameAction);

   void keyReleased(int keyCode);

   void setColors(int background, int foreground);

   void attach(LineLayout layout);
}
