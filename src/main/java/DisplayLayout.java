import javax.microedition.lcdui.Font;

/**
 * Base for screens: holds layout metrics with defaults for the smallest layout, which
 * setResolution adjusts per screen width, plus the device IMEI found at construction.
 */
public abstract class DisplayLayout {
   protected boolean visible;
   protected int scrollOffset;
   protected String basePath;
   /**
    * Position in imeiProperties of the property that supplied imei, or -1 when no property did.
    */
   private int imeiIndex;
   protected String imei;
   protected int padding;
   protected String title;
   protected boolean muted;
   protected int backColor;
   protected int foreColor;
   protected int cursorX;
   protected int highlightColor;
   protected int cursorY;
   protected boolean wrapText;
   protected boolean showBorder;
   protected boolean animating;
   protected int selectedIndex;
   protected int itemCount;
   protected boolean repaintNeeded;
   protected boolean loading;
   protected boolean pressed;
   protected boolean dragging;
   protected boolean keyLocked;
   protected boolean fullScreen;
   protected boolean autoScroll;
   protected boolean focused;
   protected boolean hidden;
   protected boolean closed;
   protected boolean modal;
   protected boolean dirty;
   protected boolean scrollable;
   protected boolean clipped;
   protected boolean italic;
   protected boolean rounded;
   protected boolean selecting;
   protected boolean editable;
   protected int maxItems;
   protected boolean busy;
   protected boolean locked;
   protected int pageIndex;
   protected int pageCount;
   protected int touchX;
   protected int touchY;
   protected int lastKey;
   protected int activeItem;
   protected int listOffset;
   protected Font smallFont;
   protected Font customFont;
   protected Font normalFont;
   protected Font boldFont;
   protected Font titleFont;
   protected int normalFontHeight;
   protected int titleFontHeight;
   protected int itemWidth;
   protected int margin;
   protected int gap;
   protected int borderWidth;
   protected int innerPadding;
   protected int iconSize;
   protected int cornerRadius;
   protected int rowHeight;
   protected boolean sortable;
   protected int mode;
   protected int style;
   protected int spacing;
   protected int level;
   protected int depth;
   protected int columns;
   protected int iconOffsetX;
   protected int iconOffsetY;
   protected int textOffsetY;
   protected int barHeight;
   protected int textSize;
   protected int maxWidth;
   protected int screenWidth;
   protected int screenHeight;
   protected int scrollStep;
   protected boolean showHints;
   protected boolean showTimer;
   protected boolean vibrate;
   protected boolean blink;
   protected boolean confirm;
   protected String message;
   protected boolean redraw;
   protected boolean paused;
   protected boolean ready;
   protected int frame;
   protected byte separator;
   protected byte mark;
   protected boolean exiting;
   protected int selectedTab;
   protected boolean firstRun;
   protected int scale;
   protected int tickCount;
   protected int pressCount;
   protected int releaseCount;
   protected int repeatCount;
   /**
    * Property names tried in array order; the first one the device answers wins.
    */
   private final String[] imeiProperties;
   private final FringMidlet midlet;


   /**
    * After construction imei is never null: a device property, the SDK value or the fixed
    * fallback.
    */
   protected DisplayLayout(FringMidlet midlet) {
      this.midlet = midlet;
      this.visible = true;
      this.scrollOffset = 0;
      this.basePath = "file:///c:/other/";
      this.imeiIndex = -1;
      this.imei = null;
      this.padding = 8;
      this.title = LocaleStrings.getString(26);
      this.muted = false;
      this.backColor = 273;
      this.foreColor = 16897;
      this.cursorX = 0;
      this.highlightColor = 1027;
      this.cursorY = 0;
      this.wrapText = false;
      this.showBorder = true;
      this.animating = false;
      this.selectedIndex = 0;
      this.itemCount = 0;
      this.repaintNeeded = true;
      this.loading = false;
      this.pressed = false;
      this.dragging = false;
      this.keyLocked = false;
      this.fullScreen = false;
      this.autoScroll = true;
      this.focused = false;
      this.hidden = false;
      this.closed = false;
      this.modal = false;
      this.dirty = false;
      this.scrollable = true;
      this.clipped = true;
      this.italic = false;
      this.rounded = true;
      this.selecting = false;
      this.editable = false;
      this.maxItems = 5;
      this.busy = false;
      this.locked = false;
      this.pageIndex = 0;
      this.pageCount = 0;
      this.touchX = 0;
      this.touchY = 0;
      this.lastKey = 0;
      this.activeItem = -1;
      this.smallFont = Font.getFont(32, 0, 16);
      this.customFont = null;
      this.normalFont = Font.getFont(32, 0, 16);
      this.boldFont = Font.getFont(32, 1, 16);
      this.titleFont = Font.getFont(32, 1, 16);
      // Row heights add 2 pixels of leading to the font height, e.g. a 14-pixel font gives 16.
      this.normalFontHeight = this.normalFont.getHeight() + 2;
      this.titleFontHeight = this.titleFont.getHeight() + 2;
      this.itemWidth = 90;
      this.margin = 8;
      this.gap = 3;
      this.borderWidth = 4;
      this.innerPadding = 4;
      this.iconSize = 14;
      this.cornerRadius = 5;
      this.rowHeight = 15;
      this.sortable = false;
      this.mode = 0;
      this.style = 1;
      this.spacing = 4;
      this.level = 1;
      this.depth = 3;
      this.columns = 4;
      this.iconOffsetX = 0;
      this.iconOffsetY = 0;
      this.textOffsetY = 13;
      this.barHeight = 20;
      this.textSize = 12;
      this.maxWidth = 130;
      this.screenWidth = 0;
      this.screenHeight = 0;
      this.scrollStep = 10;
      this.showHints = false;
      this.showTimer = false;
      this.vibrate = true;
      this.blink = true;
      this.confirm = true;
      this.message = "";
      this.redraw = true;
      this.paused = true;
      this.ready = false;
      this.frame = 0;
      this.separator = 11;
      this.mark = 0;
      this.exiting = false;
      this.selectedTab = 2;
      this.firstRun = true;
      this.scale = 1;
      this.tickCount = 0;
      this.pressCount = 0;
      this.releaseCount = 0;
      this.repeatCount = 0;
      this.imeiProperties = new String[]{
         "com.sonyericsson.imei",
         "com.siemens.IMEI",
         "phone.imei",
         "com.nokia.IMEI",
         "com.nokia.mid.imei",
         "System.IMEI",
         "com.motorola.IMEI",
         "com.samsung.imei",
         "IMEI"
      };

      // Probe vendor-specific system properties for the device IMEI.
      for(int index = 0; index < this.imeiProperties.length; ++index) {
         String property = System.getProperty(this.imeiProperties[index]);
         if(property != null) {
            this.imeiIndex = index;
            this.imei = property;
            break;
         }
      }

      // Used only when no property answered and the platform string contains "SDK".
      if(this.imei == null && FringMidlet.platform != null && FringMidlet.platform.indexOf("SDK") != -1) {
         this.imei = "123456789011111";
      }

      // Fall back to a fixed IMEI when the device does not expose one.
      if(this.imei == null) {
         this.imei = "999999999999991";
      }

   }

   /**
    * Height comes before width. Returns false and changes nothing when the size is unchanged.
    * Otherwise it returns true, even for widths no case handles.
    */
   protected boolean setResolution(int height, int width) {
      if(width == this.screenWidth && height == this.screenHeight) {
         return false;
      } else {
         this.screenWidth = width;
         this.screenHeight = height;
         // Fields a case does not assign keep their current value, not the constructor default.
         // Going from 220 to 160 keeps the 220 sizes, since case 160 only resets spacing.
         switch(this.screenWidth) {
         case 160:
            this.spacing = 4;
            break;
         case 220:
            this.itemWidth = 124;
            this.margin = 10;
            this.borderWidth = 6;
            this.innerPadding = 10;
            this.iconSize = 17;
            this.rowHeight = 20;
            this.iconOffsetX = 2;
            this.iconOffsetY = 2;
            this.textOffsetY = 17;
            this.textSize = 13;
            this.maxWidth = 150;
            break;
         case 240:
            this.itemWidth = 120;
            this.margin = 12;
            this.gap = 4;
            this.borderWidth = 8;
            this.innerPadding = 10;
            this.iconSize = 21;
            this.rowHeight = 35;
            this.columns = 5;
            this.iconOffsetX = 3;
            this.iconOffsetY = 2;
            this.textOffsetY = 20;
            this.barHeight = 22;
            this.textSize = 15;
            // Depends on screenHeight being assigned above. At 240x320, maxWidth becomes 320.
            this.maxWidth = this.screenHeight;
            break;
         case 320:
            this.itemWidth = 160;
            this.margin = 12;
            this.gap = 4;
            this.borderWidth = 8;
            this.innerPadding = 10;
            this.iconSize = 21;
            this.rowHeight = 26;
            this.columns = 5;
            this.iconOffsetX = 3;
            this.iconOffsetY = 2;
            this.textOffsetY = 20;
            this.barHeight = 22;
            this.textSize = 15;
            this.maxWidth = 220;
            break;
         // 540 and 650 share sizes. Every field not listed here keeps its current value.
         case 540:
         case 650:
            this.gap = 10;
            this.borderWidth = 15;
            this.innerPadding = 30;
            this.rowHeight = 40;
         }

         return true;
      }
   }

   protected abstract String getName();

   /**
    * The name argument is not used. Widths 220 and 240 get "" and fall back to the base images.
    */
   protected String getImageSuffix(String name) {
      String suffix = "";
      switch(this.screenWidth) {
      case 160:
         suffix = "_160";
         break;
      case 320:
         suffix = "_320";
         break;
      case 540:
      case 650:
         suffix = "_540";
      }

      return suffix;
   }

   /**
    * Width 220 shares the 160 fonts. 240 and larger, and unknown widths, get "".
    */
   protected String getFontSuffix() {
      String suffix = "";
      switch(this.screenWidth) {
      case 160:
         suffix = "_160";
         break;
      case 220:
         suffix = "_160";
         break;
      case 240:
         suffix = "";
         break;
      case 320:
         suffix = "";
         break;
      case 540:
      case 650:
         suffix = "";
      }

      return suffix;
   }

   /**
    * Unlike getImageSuffix, 240 has its own icons here and 220 gets "".
    */
   protected String getIconSuffix() {
      String suffix = "";
      switch(this.screenWidth) {
      case 160:
         suffix = "_160";
         break;
      case 240:
         suffix = "_240";
         break;
      case 320:
         suffix = "_320";
         break;
      case 540:
      case 650:
         suffix = "_540";
      }

      return suffix;
   }

   protected boolean isResolution320() {
      return this.screenWidth == 320;
   }

   protected Font getSmallFont() {
      return this.smallFont;
   }

}
