/*
 * Holds one animation part: a delay, packed bounds, and sprites drawn in array order at one screen
 * position.
 */
import javax.microedition.lcdui.Graphics;

public final class Frame {
	
    public SpriteFrame[] parts;
    public int delay;
    public long bounds;
	
	public final void drawParts(Graphics gc, int screenX, int screenY) {
		for (int i = 0; i < parts.length; i++) {
            parts[i].draw(gc, screenX, screenY);
        }
    }
	
}
