import javax.microedition.lcdui.Displayable;

/**
 * Receives notifications about changed list items.
 */
public interface ServiceListener {
    /**
     * Reports the item index, its new boolean state and the screen that holds it.
     */
    void itemChanged(int index, boolean state, Displayable displayable);
}
