import javax.microedition.lcdui.Font;

public final class ScreenLayout extends SamsungVideoWindow
{
    private final FringMidlet midlet3;

    protected ScreenLayout(FringMidlet midlet3)
    {
        super(midlet3);
        this.midlet3 = midlet3;

        normalFontHeight = normalFont.getHeight() + 2;
        titleFontHeight = titleFont.getHeight() + 2;

        basePath = System.getProperty("fileconn.dir.photos");
        padding = 2;

        backColor = 16641;
        foreColor = 16897;
        cursorX = 16641;
        cursorY = 16384;

        showBorder = false;
        animating = true;
        selectedIndex = 1;
        itemCount = 1;
        keyLocked = true;
        autoScroll = false;
        fullScreen = true;
        focused = true;
        hidden= true;
        closed = true;
        modal = true;
        dirty = true;
        scrollable = true;
        clipped = false;
        italic = true;
        rounded = false;
        maxItems = 0;
        showHints = true;
        showTimer = true;
        vibrate = false;
        blink = false;
        message = null;
        redraw = false;
        ready = false;
        exiting = true;
        separator = 0xE;
        selecting = true;
        loading = true;
        tickCount = 0x646464;
        pressCount = 0x464646;
        releaseCount = 0x464646;
        scrollStep = 2;
    }

    protected boolean setResolution(int width, int height)
    {
        smallFont = Font.getFont(64, 0, 16);
        customFont = Font.getFont(64, 0, 0);
        normalFont = Font.getFont(32, 0, 16);
        boldFont = Font.getFont(64, 0, 16);
        titleFont = Font.getFont(32, 0, 16);

        if (width == 240 || width == 233 || height == 262 || height == 242)
        {
            width = 240;
            height = 320;
        }

        if (height == 652) height = 650;

        if (height != screenHeight || width != screenWidth)
        {
            super.setResolution(width, height);
        }
        else
        {
            return false;
        }

        switch (screenHeight)
        {

            case 540:
                pageIndex = -1;
                touchX = 5;
                touchY = 6;
                lastKey = 3;
                activeItem = 0;
                rowHeight = 30;
                frame = -5;
                itemWidth = 320;

                boolean bPrefer320Images = false;

                firstRun = bPrefer320Images;
                break;


            case 320:

                normalFontHeight = 29;
                titleFontHeight = normalFontHeight;
                pageIndex = -1;
                touchX = -1;
                lastKey = -6;
                itemWidth = 218;
                iconSize = 25;
                touchY = -5;
                maxWidth = 230;
                selecting = true;
                break;


            case 650:

                normalFontHeight = 75;
                titleFontHeight = normalFontHeight;
                iconSize = normalFontHeight - 10;
                pageIndex = 0;
                touchX = 12;
                touchY = -10;
                lastKey = -1;
                activeItem = 0;
                rowHeight = 30;
                frame = -5;
                itemWidth = 590;
                pageCount = 10;
                repeatCount = 20;
                margin = (int)(iconSize * 0.40);

                firstRun = false;
                break;


            case 480:

                touchX = 2;
                touchY = 0;
                lastKey = 0;
                activeItem = 0;
                rowHeight = 35;
                frame = -5;

                firstRun = false;
                break;


            case 240:

                touchX = 2;
                touchY = 0;
                lastKey = 0;
                activeItem = 0;
                rowHeight = 35;
                frame = -5;
                break;


            case 220:
                cornerRadius = 10;
                break;


            case 160:

                pageIndex = -1;
                touchY = 14;
                lastKey = 1;
                activeItem = 0;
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

        switch (screenHeight)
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
