/*
 * Draws one sprite piece by unpacking its source rectangle from the owning animation's rects
 * table. It copies that region with this frame's transform at the given point plus the frame
 * offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
   public int transform;
   public Image image;
   public int offsetX;
   public int offsetY;
   public int rectIndex;
   public BinAnimation sprite;

   public final void draw(Graphics graphics, int x, int y) {
      // The source rectangle is packed into one long as four 16-bit values.
      short srcX = (short)((this.sprite.rects[this.rectIndex] & -281474976710656L) >> 48);
      short srcY = (short)((this.sprite.rects[this.rectIndex] & 281470681743360L) >> 32);
      short srcWidth = (short)((this.sprite.rects[this.rectIndex] & 4294901760L) >> 16);
      short srcHeight = (short)((this.sprite.rects[this.rectIndex] & 65535L) >> 0);
      GameUtils.drawImageRegion(graphics, this.image, x + this.offsetX, y + this.offsetY, srcX, srcY, srcWidth, srcHeight, this.transform);
   }
}
