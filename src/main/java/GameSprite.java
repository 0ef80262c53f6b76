/*
 * Abstract base for map objects, holding a pixel world position, a cell id and the last computed
 * screen position. tickFrame throttles animate, and the tile and cell getters divide the position
 * by the camera's tileSize or tileScale.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameSprite {
    public int worldX;
    public int worldY;
    public int cellId;
    public int screenX;
    public int screenY;
    private int frameCounter;

    public abstract void draw(final Graphics graphics);

    public abstract void update();

    public abstract void animate();

    public abstract void unload();

    public abstract void load();

    public final void tickFrame() {
        // Because of the post-increment, animate runs when the counter reads 4, which is every
        // fifth call.
        if (this.frameCounter++ >= 4) {
            this.animate();
            this.frameCounter = 0;
        }
    }

    public final int getTileX() {
        return this.worldX / GameCanvas.camera.tileSize;
    }

    public final int getTileY() {
        return this.worldY / GameCanvas.camera.tileSize;
    }

    public final int getCellX() {
        return this.worldX / GameCanvas.camera.tileScale;
    }

    public final int getCellY() {
        return this.worldY / GameCanvas.camera.tileScale;
    }
}
