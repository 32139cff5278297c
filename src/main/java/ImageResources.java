/*
 * Loads PNG icons by symbolic name and caches one image per entry of the name table. It also
 * builds padded icons by resampling an image and pasting it onto the TRANSPARENCY background.
 * getIcon maps a few names onto others and returns null for GPRS, WIFI and THREE_G, and also for
 * EDGE and BT, which map onto them. It builds a resource path from the name plus a suffix from the
 * midlet class, and falls back to a second suffix if loading fails. scaleIcon relies on getIcon
 * for the background and copies the midlet's offset and size values into static fields on every
 * call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageResources {

    /**
     * Reassigned from getIcon on every scaleIcon call.
     */
    private static Image transparencyImage;
    public final static String[] iconNames = {"ONLINE", "OFFLINE", "NA", "FRING_CALL", "AWAY", "DND", "TYPING",  
    "ONLINE_CHAT","OFFLINE_CHAT","NA_CHAT","FRING_CALL_CHAT","AWAY_CHAT",                                         
    "ONLINE_SMALL", "OFFLINE_SMALL", "NA_SMALL", "FRING_CALL_SMALL", "AWAY_SMALL", "THREE_G", "WIFI", "BT", "EDGE", "GPRS", "HOME", 
    "MOBILE", "WORK", "FAX", "OTHER", "GREEN_FRING", "MSN MESSENGER", "GOOGLE TALK", "SKYPE", "ICQ", "AIM", "YAHOO", "TWITTER", "CHAT_YELLOW", "LIST_BLACK", "LIST_WHITE", "CHAT_BLACK", "CHAT_WHITE", "SPLASH", "ABOUT_FRING", "MINI_LOGO","SANDGLASS1","SANDGLASS2","SANDGLASS3","SANDGLASS4","TRANSPARENCY"};
    /**
     * Parallel to iconNames: slot i holds the image loaded for iconNames[i], and iconPaths[i]
     * holds the resource path it came from, so a changed suffix can be detected.
     */
    private static Image[] iconCache = new Image[iconNames.length];
    private static Image[] extraImages = new Image[50];
    private static String[] iconPaths = new String[iconNames.length];
    private static String[] extraNames = new String[extraImages.length];
    private static int originX = 0;
    private static int originY = 0;
    private static int imageHeight = 0;
    private static int imageWidth = 0;
    private static int iconSize = 0;

    /**
     * Name matching ignores case, but the path keeps the caller's spelling, so "online" is loaded
     * as "/online" plus the suffix plus ".png". Returns null for a null or unknown name, for the
     * filtered network names, or when loading fails.
     */
    public static Image getIcon(String iconName) {
        if (iconName == null) {
            return (Image) null;
        }
        // These rewrites feed the filters below, so EDGE and BT end up returning null just like
        // GPRS and WIFI.
        if (iconName.toUpperCase().equals("EDGE")) {
            iconName = "GPRS";
        } 
        if (iconName.toUpperCase().equals("BT")) {
            iconName = "WIFI";
       }
       if (iconName.toUpperCase().equals("DND")) {
            iconName = "NA";
        }
        if (iconName.toUpperCase().equals("DND_SMALL")) {
            iconName = "NA_SMALL";
        }
        if (iconName.toUpperCase().equals("GPRS") || iconName.toUpperCase().equals("WIFI")) {
            return (Image) null;
        }     
        if (iconName.toUpperCase().equals("THREE_G")) {
            return (Image) null;
        } 
        
        for (int i = 0; i < iconNames.length; ++i) {
            if (iconName.toUpperCase().equals(iconNames[i])) {
                String path = "/" + iconName + FringMidlet.getImageSuffix(iconName) +".png";
                //check if we got the right image in cache
                if (!path.equals(iconPaths[i])) {
                   iconCache[i]=null;
                   iconPaths[i]=null;
                }
                //check if we have it cached
                if (null != iconCache[i]) {
                    return iconCache[i];
                }

                try {
                    try {
                        iconCache[i] = Image.createImage(path);
                        iconPaths[i] = path;
                    } catch(OutOfMemoryError ome) {
                        System.out.println("ImageResource:getImage: Error creating image: '" + path  + "', ex: " + ome + ", " + ome.getMessage());
                        ome.printStackTrace();
                        return (Image) null;
                    } catch(Exception ee) {
                        //recover by loading the image with the fallback suffix
                        String path2 = "/" + iconName + FringMidlet.getFontSuffix() + ".png";
                        // When the fallback loads, the slot records path2, which differs from the
                        // primary path, so the next call drops the entry and tries the primary
                        // path again.
                        iconCache[i] = Image.createImage(path2);
                        iconPaths[i] = path2;
                    }
                } catch (IOException ioe) {
                    return (Image) null;
                } catch (Exception e) {
                    return (Image) null;
                }

                return iconCache[i];
            }
        }
        return (Image) null;
    }
    
    /**
     * Precondition: the TRANSPARENCY image must load and hold at least imageWidth*imageHeight
     * pixels, and the iconSize square placed at (originX, originY) must fit inside that grid;
     * otherwise array indexing or createRGBImage throws. Alpha processing is on, so transparency
     * from both the background and the icon is kept.
     */
    public static Image scaleIcon(Image icon) {
        Image newImage = (Image) null;

        originX = FringMidlet.getIconOffsetX();
        originY = FringMidlet.getIconOffsetY();
        imageHeight = FringMidlet.getIconImageHeight();
        imageWidth = FringMidlet.getIconImageWidth();
        iconSize = FringMidlet.getIconSize();

        Image image = icon;
        int[] inPixels = new int[image.getWidth()*image.getHeight()];
        image.getRGB(inPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The icon is resampled to an iconSize square whatever the source's aspect ratio.
        int[] outPixels = resamplePixels(inPixels, image.getWidth(), image.getHeight(), iconSize, iconSize);
        //create background image
        transparencyImage = getIcon("TRANSPARENCY");
        int[] transpPixels = new int[transparencyImage.getWidth()*transparencyImage.getHeight()];
        transparencyImage.getRGB(transpPixels, 0, transparencyImage.getWidth(), 0, 0, transparencyImage.getWidth(), transparencyImage.getHeight());
        //add icon to it
        for (int y=originY; y<originY + iconSize; y++) {
            for (int x=originX; x<originX+iconSize; x++) {
                // Rows are addressed with imageWidth as the stride, not the background image's own
                // width, so the two are assumed equal.
                transpPixels[y*imageWidth+x] = outPixels[(y-originY)*iconSize + (x-originX)];
            }
        }
        newImage=Image.createRGBImage(transpPixels, imageWidth , imageHeight, true);

        return newImage;
    }

    /**
     * Nearest-neighbour scaling: each output pixel copies the source pixel at the integer-scaled
     * position. For example, shrinking a width of 32 to 16 maps x=5 to inX=5*32/16=10, and
     * enlarging 10 to 20 maps x=7 to 70/20=3. A zero target size yields an empty array without any
     * division by zero.
     */
    private static int[] resamplePixels(int[] inPixels, int origWidth, int origHeight, int targetWidth, int targetHeight) {
        int[] outPixels = new int[targetWidth * targetHeight];
        int inY, inX;
        
        for (int y = 0; y < targetHeight; y++) {
            inY = ( y * origHeight) / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                inX = (x * origWidth) / targetWidth;
                outPixels[(y * targetWidth) + x] = inPixels[(inY * origWidth) + inX];
            }
        }

        return outPixels;
    }
}
