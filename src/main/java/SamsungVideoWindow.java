public class SamsungVideoWindow extends DisplayLayout {
  private final FringMidlet midlet2;

  protected SamsungVideoWindow(FringMidlet midlet) {
    super(midlet);
    this.midlet2 = midlet;
    this.basePath = "file:///Video/";
    this.padding = 2;
    this.backColor = 16641;
    this.foreColor = 16897;
    this.cursorX = 17152;
    this.cursorY = 16384;
    this.showBorder = 0 != 0;
    this.animating = 1 != 0;
    this.selectedIndex = 1;
    this.itemCount = 1;
    this.keyLocked = 1 != 0;
    this.autoScroll = 0 != 0;
    this.fullScreen = 1 != 0;
    this.focused = 1 != 0;
    this.hidden = 1 != 0;
    this.modal = 1 != 0;
    this.dirty = 1 != 0;
    this.scrollable = 0 != 0;
    this.clipped = 0 != 0;
    this.italic = 1 != 0;
    this.rounded = 0 != 0;
    this.maxItems = -10;
    this.showHints = 1 != 0;
    this.showTimer = 1 != 0;
    this.vibrate = 0 != 0;
    this.blink = 0 != 0;
    this.message = null;
    this.redraw = 0 != 0;
    this.ready = 0 != 0;
    this.loading = 1 != 0;
  }

  protected boolean setResolution(int x, int y) {
    if (y == this.screenHeight && x == this.screenWidth) {
      return 0 != 0;
    }
    super.setResolution(x, y);
    return 1 != 0;
  }

  protected String getName() {
    return "Samsung";
  }
}
