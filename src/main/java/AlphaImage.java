import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a block image at a fixed alpha.
 */
public final class AlphaImage {
    private Image image;
    private int imageId;
    private byte alpha;

    public AlphaImage(int imageId, int alphaValue) {
        this.imageId = imageId;
        alpha = (byte) alphaValue;
        image = TileMap.loadBlockImage(this.imageId);
    }

    public final void draw(Graphics graphics, int x, int y) {
        // An id of 0 or less draws nothing, and a released image is skipped until reloadImage is
        // called.
        if (imageId <= 0) return;
        if (image != null)
            GameUtils.drawImageRegion(graphics, image, x, y, 0, 0, image.getWidth(), image.getHeight(), alpha);
    }

    public final void reloadImage() {
        image = TileMap.loadBlockImage(imageId);
    }

    public final void release() {
        image = null;
    }
}
