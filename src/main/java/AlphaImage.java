/*
 * Holds one block image loaded by id and draws all of it at a point with the stored transform.
 * release drops the image and reloadImage fetches it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a block image with a fixed transform.
 */
public final class AlphaImage {
    private Image image;
    private int imageId;
    private byte transform;

    public AlphaImage(int imageId, int transform) {
        this.imageId = imageId;
        this.transform = (byte) transform;
        image = TileMap.loadBlockImage(this.imageId);
    }

    public final void draw(Graphics graphics, int x, int y) {
        // An id of zero or below draws nothing, even when an image was loaded.
        if (imageId <= 0) return;
        if (image != null)
            GameUtils.drawImageRegion(graphics, image, x, y, 0, 0, image.getWidth(), image.getHeight(), transform);
    }

    public final void reloadImage() {
        image = TileMap.loadBlockImage(imageId);
    }

    public final void release() {
        image = null;
    }
}
