/*
 * Holds an image with a tile's x, y and size for a TabBarPainter, read back through accessors.
 */
import javax.microedition.lcdui.Image;

public class TileSpec {
    private int tileX;
    private int tileY;
    private int tileSize;
    private Image image;
    private final  TabBarPainter owner; // synthetic
    /**
     * The placeholder values -1 and null are overwritten at once, so each getter returns exactly
     * the matching constructor argument.
     */
    TileSpec(TabBarPainter _hcp, Image image, int x, int y, int tileSize) {
        this.owner = _hcp;
        this.tileX = -1;
        this.tileY = -1;
        this.tileSize = -1;
        this.image = null;
        this.image = image;
        tileX = x;
        tileY = y;
        this.tileSize = tileSize;
    }

    protected int getTileX() {
        return tileX;
    }

    protected int getTileY() {
        return tileY;
    }

    protected int getTileSize() {
        return tileSize;
    }

    protected Image getImage() {
        return image;
    }
}
