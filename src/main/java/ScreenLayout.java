/*
 * Supplies the layout profile for a touch screen. The constructor presets the base window's
 * layout, behaviour and colour fields. setResolution picks fonts, normalizes some reported sizes
 * and, when the size differs from the stored one, hands it to the base class and applies per-width
 * offsets and sizes. getImageSuffix then chooses, by the same screenWidth, which
 * resolution-specific image set to load.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

public final class ScreenLayout extends SamsungVideoWindow
{
    private final FringMidlet midlet;

    protected ScreenLayout(FringMidlet midlet)
    {
        super(midlet);
        this.midlet = midlet;

        // Line heights are the font heights plus 2 pixels. The 320 and 650 cases of setResolution
        // overwrite them with fixed values.
        normalFontHeight = normalFont.getHeight() + 2;
        titleFontHeight = titleFont.getHeight() + 2;

        // The image base path comes from the photos-directory system property, which is null when
        // the device does not define it.
        basePath = System.getProperty("fileconn.dir.photos");
        horizontalPadding = 2;

        itemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT;
        textItemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
        focusItemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT;
        cursorY = 16384;

        backgroundMode = false;
        focusOnForeground = true;
        spacerHeight = 1;
        spacerWidth = 1;
        keepFocus = true;
        releaseKeyMode = false;
        touchEnabled = true;
        touchMode = true;
        hidden= true;
        closed = true;
        modal = true;
        inputDefaultEnabled = true;
        threadStartAllowed = true;
        skipUnlabelledNumbers = false;
        unlabelledAsOther = true;
        nameFromParts = false;
        vibrationLength = 0;
        searchAllowed = true;
        keyForwardingEnabled = true;
        vibrate = false;
        optionsEnabled = false;
        itemLabel = null;
        httpPreferred = false;
        userAgentRequired = false;
        exiting = true;
        platformFlag = 0xE;
        clearOnRemove = true;
        loading = true;
        outgoingColor = 0x646464;
        incomingColor = 0x464646;
        releaseCount = 0x464646;
        scrollbarWidth = 2;
    }

    protected boolean setResolution(int width, int height)
    {
        // Fonts are reassigned on every call, including calls that find the size unchanged and
        // return false.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        customFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // Sizes close to 240 wide are laid out as a full 240x320 screen; for example, a reported
        // 233x300 or 240x262 both become 240x320.
        if (width == 240 || width == 233 || height == 262 || height == 242)
        {
            width = 240;
            height = 320;
        }

        // A 652-pixel height is handled as 650.
        if (height == 652) height = 650;

        // Only a size that differs in this comparison (height against screenWidth, width against
        // screenHeight) goes to the base class. Otherwise false tells the caller nothing changed,
        // and no offsets are touched.
        if (height != screenWidth || width != screenHeight)
        {
            super.setResolution(width, height);
        }
        else
        {
            return false;
        }

        // Each case sets only the fields it lists; everything else keeps its value from the
        // constructor or from an earlier call. Widths without a case change none of them.
        switch (screenWidth)
        {

            case 540:
                verticalOffset = -1;
                textOffsetX = 5;
                imageOffset = 6;
                topOffset = 3;
                bottomOffset = 0;
                rowHeight = 30;
                edgeOffset = -5;
                itemWidth = 320;

                boolean bPrefer320Images = false;

                firstRun = bPrefer320Images;
                break;


            case 320:

                normalFontHeight = 29;
                titleFontHeight = normalFontHeight;
                verticalOffset = -1;
                textOffsetX = -1;
                topOffset = -6;
                itemWidth = 218;
                iconSize = 25;
                imageOffset = -5;
                maxWidth = 230;
                clearOnRemove = true;
                break;


            case 650:

                normalFontHeight = 75;
                titleFontHeight = normalFontHeight;
                iconSize = normalFontHeight - 10;
                verticalOffset = 0;
                textOffsetX = 12;
                imageOffset = -10;
                topOffset = -1;
                bottomOffset = 0;
                rowHeight = 30;
                edgeOffset = -5;
                itemWidth = 590;
                pageCount = 10;
                indicatorOffset = 20;
                // The margin is 40% of the icon size: iconSize is 75 - 10 = 65, and 65 × 0.40
                // gives 26.
                margin = (int)(iconSize * 0.40);

                firstRun = false;
                break;


            case 480:

                textOffsetX = 2;
                imageOffset = 0;
                topOffset = 0;
                bottomOffset = 0;
                rowHeight = 35;
                edgeOffset = -5;

                firstRun = false;
                break;


            case 240:

                textOffsetX = 2;
                imageOffset = 0;
                topOffset = 0;
                bottomOffset = 0;
                rowHeight = 35;
                edgeOffset = -5;
                break;


            case 220:
                cornerRadius = 10;
                break;


            case 160:

                verticalOffset = -1;
                imageOffset = 14;
                topOffset = 1;
                bottomOffset = 0;
                itemWidth = 75;
                style = -1;
                break;
        }
        return true;
    }


    protected String getName()
    {
        return "Samsung-Touch";
    }

    protected Font getSmallFont()
    {
        return smallFont;
    }

    protected String getImageSuffix(String imageID)
    {
        String extra = "";

        // Screens 650 and 540 wide share the _540 set. Screens 240 wide use _240 for the splash,
        // no suffix for the mini logo, and the _320 set for everything else. Unlisted widths get
        // no suffix.
        switch (screenWidth)
        {
            case 320:
                extra = "_320";
                break;

            case 650:

            case 540:
                extra = "_540";
                break;

            case 240:

                if (imageID.equalsIgnoreCase("SPLASH"))
                {
                    extra = "_240";
                }

                else if (imageID.equalsIgnoreCase("MINI_LOGO"))
                {
                    extra = "";
                }
                else
                {
                    extra = "_320";
                }
                break;

            case 160:
                extra = "_160";
                break;

            default:
                extra = "";
                break;
        }

        return extra;
    }
}
