/*
 * A DisplayLayout configured entirely in its constructor, with a base path for video files, item
 * layouts and many display and input flags. It overrides only setResolution and the name it
 * reports.
 */
import javax.microedition.lcdui.Item;

public class SamsungVideoWindow extends DisplayLayout {
  private final FringMidlet midlet;

  protected SamsungVideoWindow(FringMidlet midlet) {
    super(midlet);
    this.midlet = midlet;
    this.basePath = "file:///Video/";
    this.horizontalPadding = 2;
    this.itemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT;
    this.textItemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
    this.focusItemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE;
    this.cursorY = 16384;
    this.backgroundMode = false;
    this.focusOnForeground = true;
    this.spacerHeight = 1;
    this.spacerWidth = 1;
    this.keepFocus = true;
    this.releaseKeyMode = false;
    this.touchEnabled = true;
    this.touchMode = true;
    this.hidden = true;
    this.modal = true;
    this.inputDefaultEnabled = true;
    this.threadStartAllowed = false;
    this.skipUnlabelledNumbers = false;
    this.unlabelledAsOther = true;
    this.nameFromParts = false;
    this.vibrationLength = -10;
    this.searchAllowed = true;
    this.keyForwardingEnabled = true;
    this.vibrate = false;
    this.optionsEnabled = false;
    this.itemLabel = null;
    this.httpPreferred = false;
    this.userAgentRequired = false;
    this.loading = true;
  }

  /**
   * Ignores a request that matches the current size with width and height swapped. With a 240 by
   * 320 screen, setResolution(320, 240) applies nothing and returns false. Any other size is
   * passed to the superclass and gives true.
   */
  protected boolean setResolution(int width, int height) {
    if (height == this.screenWidth && width == this.screenHeight) {
      return false;
    }
    super.setResolution(width, height);
    return true;
  }

  protected String getName() {
    return "Samsung";
  }
}
