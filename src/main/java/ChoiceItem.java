import javax.microedition.lcdui.Image;

/**
 * Holds item properties of an FringChoice item.
 */
class ChoiceItem {
    public String text;
    public Image  icon;
    /**
     * Starts false; only the text and icon are set by the constructor.
     */
    public boolean selected;

    public ChoiceItem(String text, Image icon) {
        this.text = text;
        this.icon = icon;
    }

    public String toString() {
        return "FringChoice: Str=" + text + ", flag=" + selected + ", img="
                + icon;
    }
}
