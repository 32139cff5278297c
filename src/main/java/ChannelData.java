import javax.microedition.lcdui.Image;

//--------------------------------------------------
interface ChannelData
//--------------------------------------------------
{
  int addEntry(Image icon,
                String style,
                String fontColor,
                String title,
                Image front,
                Image back,
                boolean underline,
                boolean bold,
                int menuId);
  int getCount();
  void select(int index);
  boolean isReady();
}
