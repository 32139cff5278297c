/*
 * Supplies screen subclasses with layout metrics, fonts, flags and a device IMEI. The constructor
 * first gives every field a default, then tries a list of system property names for an IMEI and
 * keeps the first non-null value, falling back to fixed strings. setResolution must run with the
 * real screen size before the suffix getters give size-specific results, because they all switch
 * on screenHeight, which starts at 0 and so maps to empty suffixes. Subclasses supply getName and
 * read the protected fields directly.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

/**
 * Base for screens: holds layout metrics with defaults for the smallest layout, which
 * setResolution adjusts per screen height, plus the device IMEI found at construction.
 */
public abstract class DisplayLayout {
   protected boolean tabBarUsed;
   protected int scrollOffset;
   protected String basePath;
   /**
    * Stays -1 unless a property supplies the IMEI; then it is that property's index in
    * imeiProperties.
    */
   private int imeiIndex;
   protected String imei;
   protected int horizontalPadding;
   protected String fieldLabel;
   protected boolean autoStartSupported;
   protected int itemLayout;
   protected int textItemLayout;
   protected int focusItemLayout;
   protected int imageLayout;
   protected int cursorY;
   protected boolean compactMode;
   protected boolean backgroundMode;
   protected boolean focusOnForeground;
   protected int spacerHeight;
   protected int spacerWidth;
   protected boolean itemCommandsEnabled;
   protected boolean loading;
   protected boolean rtlReversalEnabled;
   protected boolean fullKeyboard;
   protected boolean keepFocus;
   protected boolean touchEnabled;
   protected boolean releaseKeyMode;
   protected boolean touchMode;
   protected boolean hidden;
   protected boolean closed;
   protected boolean modal;
   protected boolean inputDefaultEnabled;
   protected boolean threadStartAllowed;
   protected boolean skipUnlabelledNumbers;
   protected boolean unlabelledAsOther;
   protected boolean nameFromParts;
   protected boolean clearOnRemove;
   protected boolean shortItemHeights;
   protected int vibrationLength;
   protected boolean fitTextWidth;
   protected boolean fixedTextWidth;
   protected int verticalOffset;
   protected int pageCount;
   protected int textOffsetX;
   protected int imageOffset;
   protected int topOffset;
   protected int bottomOffset;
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
   protected boolean locked;
   protected int mode;
   protected int style;
   protected int spacing;
   protected int defaultLayout;
   protected int mainCommandType;
   protected int columns;
   protected int iconOffsetX;
   protected int iconOffsetY;
   protected int textOffsetY;
   protected int tabBarHeight;
   protected int textSize;
   protected int maxWidth;
   protected int screenHeight;
   protected int screenWidth;
   protected int scrollbarWidth;
   protected boolean searchAllowed;
   protected boolean keyForwardingEnabled;
   protected boolean vibrate;
   protected boolean optionsEnabled;
   protected boolean refocusAfterSend;
   protected String itemLabel;
   protected boolean httpPreferred;
   protected boolean paused;
   protected boolean userAgentRequired;
   protected int edgeOffset;
   protected byte platformFlag;
   protected byte mark;
   protected boolean exiting;
   protected int selectedTab;
   protected boolean firstRun;
   protected int scale;
   protected int outgoingColor;
   protected int incomingColor;
   protected int releaseCount;
   protected int indicatorOffset;
   /**
    * Tried in array order, so an earlier name wins when a device answers to several.
    */
   private final String[] imeiProperties;
   private final FringMidlet midlet;


   /**
    * The call to LocaleStrings.getString(26) below triggers the locale load if nothing has loaded
    * yet. If that load fails, fieldLabel is the empty string.
    */
   protected DisplayLayout(FringMidlet midlet) {
      this.midlet = midlet;
      this.tabBarUsed = true;
      this.scrollOffset = 0;
      this.basePath = "file:///c:/other/";
      this.imeiIndex = -1;
      this.imei = null;
      this.horizontalPadding = 8;
      this.fieldLabel = LocaleStrings.getString(26);
      this.autoStartSupported = false;
      this.itemLayout = Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_TOP | Item.LAYOUT_LEFT;
      this.textItemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
      this.focusItemLayout = 0;
      this.imageLayout = Item.LAYOUT_SHRINK | Item.LAYOUT_CENTER;
      this.cursorY = 0;
      this.compactMode = false;
      this.backgroundMode = true;
      this.focusOnForeground = false;
      this.spacerHeight = 0;
      this.spacerWidth = 0;
      this.itemCommandsEnabled = true;
      this.loading = false;
      this.rtlReversalEnabled = false;
      this.fullKeyboard = false;
      this.keepFocus = false;
      this.touchEnabled = false;
      this.releaseKeyMode = true;
      this.touchMode = false;
      this.hidden = false;
      this.closed = false;
      this.modal = false;
      this.inputDefaultEnabled = false;
      this.threadStartAllowed = true;
      this.skipUnlabelledNumbers = true;
      this.unlabelledAsOther = false;
      this.nameFromParts = true;
      this.clearOnRemove = false;
      this.shortItemHeights = false;
      this.vibrationLength = 5;
      this.fitTextWidth = false;
      this.fixedTextWidth = false;
      this.verticalOffset = 0;
      this.pageCount = 0;
      this.textOffsetX = 0;
      this.imageOffset = 0;
      this.topOffset = 0;
      // The only metric that starts at -1 rather than a size or zero.
      this.bottomOffset = -1;
      this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      this.customFont = null;
      this.normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      // Both stored heights add 2 pixels to the font's own line height. For example, a 16-pixel
      // font gives 18.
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
      this.locked = false;
      this.mode = 0;
      this.style = 1;
      this.spacing = 4;
      this.defaultLayout = Item.LAYOUT_LEFT;
      this.mainCommandType = 3;
      this.columns = 4;
      this.iconOffsetX = 0;
      this.iconOffsetY = 0;
      this.textOffsetY = 13;
      this.tabBarHeight = 20;
      this.textSize = 12;
      this.maxWidth = 130;
      this.screenHeight = 0;
      this.screenWidth = 0;
      this.scrollbarWidth = 10;
      this.searchAllowed = false;
      this.keyForwardingEnabled = false;
      this.vibrate = true;
      this.optionsEnabled = true;
      this.refocusAfterSend = true;
      this.itemLabel = "";
      this.httpPreferred = true;
      this.paused = true;
      this.userAgentRequired = false;
      this.edgeOffset = 0;
      this.platformFlag = 11;
      this.mark = 0;
      this.exiting = false;
      this.selectedTab = 2;
      this.firstRun = true;
      this.scale = 1;
      this.outgoingColor = 0;
      this.incomingColor = 0;
      this.releaseCount = 0;
      this.indicatorOffset = 0;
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
         // A null result means the device does not define that property, so the loop moves on to
         // the next name.
         String property = System.getProperty(this.imeiProperties[index]);
         if(property != null) {
            this.imeiIndex = index;
            this.imei = property;
            break;
         }
      }

      // Runs only when no property matched. The null check keeps indexOf from being called on a
      // missing platform string.
      if(this.imei == null && FringMidlet.platform != null && FringMidlet.platform.indexOf("SDK") != -1) {
         this.imei = "123456789011111";
      }

      // Fall back to a fixed IMEI when the device does not expose one.
      if(this.imei == null) {
         this.imei = "999999999999991";
      }

   }

   /**
    * Returns false and changes nothing when the size is unchanged. Otherwise it returns true,
    * even for heights no case handles.
    */
   protected boolean setResolution(int width, int height) {
      // Both dimensions must match to skip. A change in width alone still reruns the height switch
      // and returns true.
      if(height == this.screenHeight && width == this.screenWidth) {
         return false;
      } else {
         this.screenHeight = height;
         this.screenWidth = width;
         // Only the fields a case names are written. Every other field keeps whatever value it
         // already had, from the constructor or an earlier call. For example, after 320x240 then
         // 176x160, itemWidth stays 120, because case 160 sets only spacing.
         switch(this.screenHeight) {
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
            this.tabBarHeight = 22;
            this.textSize = 15;
            // Depends on screenWidth being assigned above. At 320x240, maxWidth becomes 320.
            this.maxWidth = this.screenWidth;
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
            this.tabBarHeight = 22;
            this.textSize = 15;
            this.maxWidth = 220;
            break;
         // Both heights share these four values. Fonts, columns and the other metrics are left as
         // they were.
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
    * The name argument is not used. Heights 220 and 240 get "" and fall back to the base images.
    */
   protected String getImageSuffix(String name) {
      String suffix = "";
      switch(this.screenHeight) {
      case 160:
         suffix = "_160";
         break;
      case 320:
         suffix = "_320";
         break;
      case 540:
      case 650:
         // Heights 540 and 650 share one image set.
         suffix = "_540";
      }

      return suffix;
   }

   /**
    * Height 220 shares the 160 fonts. 240 and larger, and unknown heights, get "".
    */
   protected String getFontSuffix() {
      String suffix = "";
      switch(this.screenHeight) {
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
    * Unlike getImageSuffix, 240 gets its own "_240" icons. Height 220 gets "", as do 0 and unknown
    * heights.
    */
   protected String getIconSuffix() {
      String suffix = "";
      switch(this.screenHeight) {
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

   /**
    * Checks the height only, so any width at 320 rows counts.
    */
   protected boolean isResolution320() {
      return this.screenHeight == 320;
   }

   protected Font getSmallFont() {
      return this.smallFont;
   }

}
