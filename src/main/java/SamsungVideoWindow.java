public class SamsungVideoWindow extends DisplayLayout {
  private final FringMidlet midlet;

  protected SamsungVideoWindow(FringMidlet midlet) {
    super(midlet);
    this.midlet = midlet;
    this.basePath = "file:///Video/";
    this.horizontalPadding = 2;
    this.itemLayout = 16641;
    this.textItemLayout = 16897;
    this.focusItemLayout = 17152;
    this.cursorY = 16384;
    this.backgroundMode = 0 != 0;
    this.focusOnForeground = 1 != 0;
    this.spacerHeight = 1;
    this.spacerWidth = 1;
    this.keepFocus = 1 != 0;
    this.releaseKeyMode = 0 != 0;
    this.touchEnabled = 1 != 0;
    this.touchMode = 1 != 0;
    this.hidden = 1 != 0;
    this.modal = 1 != 0;
    this.inputDefaultEnabled = 1 != 0;
    this.threadStartAllowed = 0 != 0;
    this.skipUnlabelledNumbers = 0 != 0;
    this.unlabelledAsOther = 1 != 0;
    this.nameFromParts = 0 != 0;
    this.vibrationLength = -10;
    this.searchAllowed = 1 != 0;
    this.keyForwardingEnabled = 1 != 0;
    this.vibrate = 0 != 0;
    this.optionsEnabled = 0 != 0;
    this.itemLabel = null;
    this.httpPreferred = 0 != 0;
    this.userAgentRequired = 0 != 0;
    this.loading = 1 != 0;
  }

  protected boolean setResolution(int width, int height) {
    if (height == this.screenWidth && width == this.screenHeight) {
      return 0 != 0;
    }
    super.setResolution(width, height);
    return 1 != 0;
  }

  protected String getName() {
    return "Samsung";
  }
}
