/*
 * Places a marker at the bottom centre of a map tile and paints the shared marker animation there
 * while it lies near the view.
 */
import javax.microedition.lcdui.Graphics;

public final class MapMarker {
   private int screenX;
   private int screenY;

   public MapMarker(int tileX, int tileY) {
      // Example: tileSize 16 and tile (3,4) give (56,80).
      this.screenX = tileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2;
      this.screenY = (tileY + 1) * GameCanvas.camera.tileSize;
   }

   public final void draw(Graphics graphics) {
      int x = this.screenX - GameCanvas.camera.scrollX;
      int y = this.screenY - GameCanvas.camera.scrollY;
      if (x >= -48 && y >= -48 && x <= 288 && y <= 368) {
         GameCanvas.instance.markerAnimation.paintFrame(0, graphics, x, y);
      }

   }
}
