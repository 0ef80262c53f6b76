/*
 * Turns length-prefixed cell resources into PNG images and wraps each in a static sprite placed on
 * the map. loadImage reads /cell/<id>, undoes the bit inversion of the first 100 bytes, puts the
 * fixed header and trailer around the data, decodes it and caches the Image per id in a static
 * Hashtable shared by all instances. addSprite builds each sprite and files it in the canvas
 * decoration or effect list by its layer. draw turns the bottom-anchored world position into
 * screen space with the camera scroll and skips sprites that are off the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellSprite extends GameSprite {
    /**
     * Keyed by Integer cell id. Only loadImage writes to it and nothing in this class removes
     * entries, so unload drops the instance reference while the decoded image stays cached.
     */
    public static Hashtable imageCache;
    private byte transform;
    private byte layer;
    public Image image;
    public int width;
    public int height;
    public int alpha;
    public short extra;
    public static final byte[] pngHeader;
    public static final byte[] pngTrailer;

    private Image loadImage(final Integer id) {
        final Image createImage;
        Image image;
        if (!CellSprite.imageCache.containsKey(id)) {
            try {
                final DataInputStream dataInputStream;
                final byte[] array = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/cell/").append(id).toString()))).readInt()];
                // the first 100 bytes of the stored data are bit-inverted
                for (int i = 0; i < array.length; ++i) {
                    if (i < 100) {
                        // ~ flips every bit, so a stored 0x0F becomes 0xF0; bytes from index 100
                        // on are copied as read.
                        array[i] = (byte) ~dataInputStream.readByte();
                    }
                    else {
                        array[i] = dataInputStream.readByte();
                    }
                }
                dataInputStream.close();
                // wrap the data with the PNG signature/IHDR start and the IEND trailer
                final byte[] array2 = new byte[CellSprite.pngHeader.length + array.length + CellSprite.pngTrailer.length];
                int n2 = 0;
                for (int j = 0; j < CellSprite.pngHeader.length; ++j) {
                    array2[n2 + j] = CellSprite.pngHeader[j];
                }
                // With the 16-byte header and N data bytes, the data fills indices 16 to 15+N, the
                // 12-byte trailer starts at 16+N, and the total length is N+28.
                int length2 = n2 + CellSprite.pngHeader.length;
                for (int l = 0; l < array.length; ++l) {
                    array2[length2 + l] = array[l];
                }
                int n3 = length2 + array.length;
                for (int n4 = 0; n4 < CellSprite.pngTrailer.length; ++n4) {
                    array2[n3 + n4] = CellSprite.pngTrailer[n4];
                }
                final byte[] array3 = array2;
                image = (createImage = Image.createImage(array3, 0, array3.length));
                // The cache is filled only after a successful decode; on IOException nothing is
                // stored and null is returned, so a later call tries the resource again.
                CellSprite.imageCache.put(id, createImage);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            return image;
        }
        image = (Image) CellSprite.imageCache.get(id);
        return image;
    }

    /**
     * Sprites on layer 0 go to decorations; all others go to effects.
     */
    public static void addSprite(final int id, final int x, final int y, final byte transform, final byte layer, final byte unusedByte, final short index, final short unusedShort, final short extra) {
        final CellSprite cellSprite;
        // The constructor keeps id, position, transform, layer and extra; index and unusedShort
        // are accepted but not stored.
        if ((cellSprite = new CellSprite(new Integer(id), x, y, transform, layer, index, unusedShort, extra)).layer == 0) {
            GameCanvas.instance.decorations.addElement(cellSprite);
        }
        else {
            GameCanvas.instance.effects.addElement(cellSprite);
        }
    }

    private CellSprite(final Integer id, final int worldX, final int y, final byte transform, final byte layer, final short index, final short unusedShort, final short extra) {
        this.cellId = id.intValue();
        this.image = this.loadImage(id);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.worldX = worldX;
        // worldY holds the bottom edge: y 100 with a 32-pixel-tall image gives 132, and draw
        // subtracts height again to get the top.
        this.worldY = y + this.height;
        this.transform = transform;
        this.layer = layer;
        this.extra = extra;
    }

    /**
     * Skipped when wholly outside the 240x320 screen. transform is passed on to drawImageRegion.
     */
    public final void draw(final Graphics graphics) {
        if (this.image != null) {
            this.screenX = this.worldX - GameCanvas.camera.scrollX;
            this.screenY = this.worldY - GameCanvas.camera.scrollY - this.height;
            // A 32-pixel-wide sprite at screenX -32 ends at 0 and is skipped; at -31 its last
            // column shows.
            if (this.screenX + this.width <= 0 || this.screenY + this.height <= 0 || this.screenX >= 240 || this.screenY >= 320) {
                return;
            }
            GameUtils.drawImageRegion(graphics, this.image, this.screenX, this.screenY, 0, 0, this.width, this.height, this.transform);
        }
    }

    public final void update() {
    }

    public final void animate() {
    }

    public final void load() {
        // After unload this hits the cache, so the same Image comes back without reading the
        // resource again.
        this.image = this.loadImage(new Integer(this.cellId));
    }

    public final void unload() {
        this.image = null;
    }

    static {
        CellSprite.imageCache = new Hashtable();
        final byte[] header = new byte[16];
        header[0] = -119;
        header[1] = 80;
        header[2] = 78;
        header[3] = 71;
        header[4] = 13;
        header[5] = 10;
        header[6] = 26;
        header[7] = 10;
        header[11] = 13;
        header[12] = 73;
        header[13] = 72;
        header[14] = 68;
        header[15] = 82;
        pngHeader = header;
        final byte[] trailer = new byte[12];
        trailer[4] = 73;
        trailer[5] = 69;
        trailer[6] = 78;
        trailer[7] = 68;
        trailer[8] = -82;
        trailer[9] = 66;
        trailer[10] = 96;
        trailer[11] = -126;
        pngTrailer = trailer;
    }
}
