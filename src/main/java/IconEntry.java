import javax.microedition.lcdui.Image;

/**
 * Image together with its name.
 */
class IconEntry {
    /**
     * Fields are assigned directly; the constructor sets only the owner.
     */
    String name;
    Image icon;
    private final ListMediaWindow owner;

    IconEntry(ListMediaWindow owner) {
        this.owner = owner;
    }
}
