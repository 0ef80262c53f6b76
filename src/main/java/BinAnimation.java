/*
 * Parses a .bin animation resource once, in the constructor, into three levels: Animation entries
 * hold Frame parts, and each part holds SpriteFrame sprites that point back to this object and to
 * an image. Images come through a static cache shared by every instance, so each file under
 * /imgAct/ is loaded once. After construction, callers pick an Animation by index to start it,
 * paint it, fetch it or ask whether it has finished.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a .bin animation: a table of image entries (a source rectangle and a UTF-8 file name each), then
 * frames made of parts, each part a list of sprites that refer to an image entry by index.
 */
public final class BinAnimation {
	
	public Animation[] frames;
	/**
	 * Keyed by the bare file name from the .bin table, not the /imgAct/ path; shown code only adds
	 * entries, never removes them.
	 */
	public static Hashtable imageCache = new Hashtable();
	public String path;
	/**
	 * One packed long per image entry, in table order; it is stored here without being decoded.
	 */
	public long[] rects;
	
	public BinAnimation(String path) {
		this.path = path;
		// The suffix is added only when .bin appears nowhere in the path, so "/other/baoxiang0"
		// becomes "/other/baoxiang0.bin".
		if (this.path.indexOf(".bin") == -1)
			this.path += ".bin";
		
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(this.path));
			// Entry, animation, part and sprite counts are each one unsigned byte (0 to 255),
			// while each name length is a full int.
			int rectCount = dis.readUnsignedByte();
			rects = new long[rectCount];
			String[] imageFiles = new String[rectCount];
			for (int t = 0; t < rectCount; t++) {
				rects[t] = dis.readLong();
				byte[] buff = new byte[dis.readInt()];
				dis.readFully(buff);
				imageFiles[t] = new String(buff, "UTF-8");
			}
			
			int frameCount = dis.readUnsignedByte();
			frames = new Animation[frameCount];
			for (int f = 0; f < frameCount; f++) {
				frames[f] = new Animation();
				int partCount = dis.readUnsignedByte();
				frames[f].frames = new Frame[partCount];
				for (int p = 0; p < partCount; p++) {
					frames[f].frames[p] = new Frame();
					frames[f].frames[p].delay = dis.readShort();
					frames[f].frames[p].bounds = dis.readLong();
					int spriteCount = dis.readUnsignedByte();
					frames[f].frames[p].parts = new SpriteFrame[spriteCount];
					for (int s = 0; s < spriteCount; s++) {
						// Must be below rectCount. Otherwise indexing imageFiles throws an
						// unchecked exception, which the IOException handler does not catch.
						int rectIndex = dis.readUnsignedByte();
						frames[f].frames[p].parts[s] = new SpriteFrame();
						frames[f].frames[p].parts[s].rectIndex = rectIndex;
						frames[f].frames[p].parts[s].offsetX = dis.readShort();
						frames[f].frames[p].parts[s].offsetY = dis.readShort();
						frames[f].frames[p].parts[s].transform = dis.readByte();
						frames[f].frames[p].parts[s].sprite = this;
						frames[f].frames[p].parts[s].image = loadImage(imageFiles[rectIndex]);
					}
				}
			}
		} catch (IOException e) {
			// A read error keeps whatever was built so far; frames stays null if it fails before
			// the animation count.
			e.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static Image loadImage(String path) {
		Image image = null;
		if (imageCache.containsKey(path)) {
			image = (Image)imageCache.get(path);
		} else {
			image = GameUtils.loadImage("/imgAct/" + path);
			imageCache.put(path, image);
		}
		return image;
	}
	
	public final void setFrame(int index, int loops) {
		// Out-of-range indices are ignored here and in paintFrame; getFrame returns null and
		// isFrameDone reports true for them.
		if (index < 0 || index > frames.length - 1) {
			return;
        }
        frames[index].start(loops);
    }
	
	public final void paintFrame(int index, Graphics gc, int screenX, int screenY) {
		if (index < 0 || index > frames.length - 1) {
			return;
        }
        frames[index].draw(gc, screenX, screenY);
    }
	
	public final Animation getFrame(int index) {
        if (index < 0 || index > frames.length - 1) {
			return null;
        }
        return frames[index];
    }
    
	public final boolean isFrameDone(int index) {
        if (index < 0 || index > frames.length - 1) {
			return true;
        }
        return frames[index].isFinished();
    }
	
}
