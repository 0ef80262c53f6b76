/*
 * Loads a map resource into tile grids, a per-cell byte grid, sprites and placed objects, then
 * renders the scrolling background through a wrap-around off-screen buffer. loadMap parses
 * /map/<id>.map, hands decoration sprites to CellSprite and objects to placeObject or the marker
 * list, and ends in initView, which sizes and clears the buffer and has clampAndRefresh paint the
 * whole view into it. Each frame, paintMap draws only newly exposed tiles into buffer slots taken
 * modulo its size and copies the view out, drawMap draws the overlay layer straight to the screen,
 * and followPlayer eases the scroll toward the player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Block images keyed by Integer id, filled by loadBlockImage and emptied on each loadMap
     * through clearMapData.
     */
    public static Hashtable imageCache;
    /**
     * Pixel size of one map tile, which is also the size of one buffer slot.
     */
    public int tileSize;
    /**
     * Pixels per tileIds cell. With tileSize 32 and tileScale 8, cellSize is 4, and a 10-column
     * map 320 pixels wide has 40 cellCols.
     */
    public int tileScale;
    public int cellSize;
    public int scrollX;
    public int scrollY;
    public int mapPxWidth;
    public int mapPxHeight;
    /**
     * tileLeft, tileTop, tileRight and tileBottom are the inclusive tile range already painted in
     * the buffer; paintMap compares the new visible range against them to find exposed strips.
     */
    private int tileLeft;
    private int tileTop;
    public int mapRows;
    public int mapCols;
    public int cellCols;
    public int cellRows;
    /**
     * Base layer, indexed [row][col], painted into the buffer; overlayCells is drawn straight to
     * the screen by drawMap each frame.
     */
    public AlphaImage[][] cells;
    public AlphaImage[][] overlayCells;
    public byte[][] tileIds;
    /**
     * Pixel distance from a screen edge that followPlayer steers the player toward.
     */
    public int scrollMargin;
    public int mapId;
    public String mapName;
    /**
     * One tile larger than the view in each direction; tiles go into slots at their index modulo
     * the slot count, so the buffer wraps as the map scrolls.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * The 240-pixel screen width rounded up to whole tiles; viewHeight does the same for 320.
     */
    private int viewWidth;
    public int viewHeight;
    public int spawnX;
    public int spawnY;
    public byte zoneType;
    /**
     * Counts treasure boxes while loadMap places objects and is reset to 0 at the end of the load.
     */
    public byte nextObjectIndex;
    public int tileRight;
    public int tileBottom;

    public TileMap() {
        this.scrollMargin = 60;
        this.mapName = "NoName";
    }

    /**
     * Writes six ints: map id, scrollX, scrollY, player tile X and Y, and facing, which is the
     * order restoreMapState reads them in. The player's tile uses the current tileSize, so a map
     * must already be loaded.
     */
    public final void saveMapState(final int slot) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(this.mapId);
        dataOutputStream.writeInt(this.scrollX);
        dataOutputStream.writeInt(this.scrollY);
        dataOutputStream.writeInt(GameCanvas.player.getTileX());
        dataOutputStream.writeInt(GameCanvas.player.getTileY());
        dataOutputStream.writeInt(GameCanvas.player.facing);
        GameUtils.saveRecord(byteArrayOutputStream.toByteArray(), "map", slot);
    }

    /**
     * Throws when the slot holds no record. Nothing is applied here. The six values are handed to
     * GameCanvas.savedMapState as shorts, so each keeps only its low 16 bits.
     */
    public static void restoreMapState(final int slot) throws Exception {
        final byte[] loadRecord;
        if ((loadRecord = GameUtils.loadRecord("map", slot)) == null) {
            throw new Exception();
        }
        final DataInputStream dataInputStream;
        final int savedMapId = (dataInputStream = new DataInputStream(new ByteArrayInputStream(loadRecord))).readInt();
        final int savedScrollX = dataInputStream.readInt();
        final int savedScrollY = dataInputStream.readInt();
        GameCanvas.instance.savedMapState = new short[] { (short) savedMapId, (short) savedScrollX, (short) savedScrollY, (short)dataInputStream.readInt(), (short)dataInputStream.readInt(), (short)dataInputStream.readInt() };
    }

    public final void initView() {
        this.scrollY = 0;
        this.scrollX = 0;
        // Screens 36 and 37 start at spawnX and spawnY; any other screen starts at the origin.
        // clampAndRefresh then pulls these values back into the map.
        if (GameCanvas.currentScreen == 36 || GameCanvas.currentScreen == 37) {
            this.scrollX = this.spawnX;
            this.scrollY = this.spawnY;
        }
        // With tileSize 32, 240 % 32 is 16, so viewWidth becomes 7*32+32 = 256, while 320 divides
        // evenly and stays; the buffer is then 288 by 352.
        if (240 % this.tileSize == 0) {
            this.viewWidth = 240;
        }
        else {
            this.viewWidth = 240 / this.tileSize * this.tileSize + this.tileSize;
        }
        if (320 % this.tileSize == 0) {
            this.viewHeight = 320;
        }
        else {
            this.viewHeight = 320 / this.tileSize * this.tileSize + this.tileSize;
        }
        // The buffer is created on the first call and reused for later maps of the same tile size.
        if (this.buffer == null || this.buffer.getWidth() != this.viewWidth + this.tileSize
                || this.buffer.getHeight() != this.viewHeight + this.tileSize) {
            this.buffer = Image.createImage(this.viewWidth + this.tileSize, this.viewHeight + this.tileSize);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        // Cleared to black before the full repaint, so slots the new map does not cover keep
        // nothing from the previous map.
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        GameCanvas.instance.loadProgress = 16;
        // Needs the buffer made above, since it paints straight into bufferGraphics.
        this.clampAndRefresh();
    }

    private void clearMapData() {
        this.cells = null;
        this.overlayCells = null;
        this.tileIds = null;
        // Only this class's block cache is emptied; CellSprite keeps its own images across maps.
        TileMap.imageCache.clear();
    }

    public final void loadMap(final int mapId) {
        this.mapId = mapId;
        this.clearMapData();
        GameCanvas.instance.loadProgress = 7;
        try {
            final DataInputStream dataInputStream;
            // The file holds, in order: a skipped short, the name, the sizes, the zone byte, the
            // cell grid, objects, sprites and the tileIds grid. Every read must follow this order.
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/map/").append(mapId).append(".map").toString()));
            dataInputStream.readShort();
            // The name is a short length followed by that many UTF-8 bytes.
            final byte[] nameBytes = new byte[dataInputStream.readShort()];
            for (int i = 0; i < nameBytes.length; ++i) {
                nameBytes[i] = dataInputStream.readByte();
            }
            this.mapName = new String(nameBytes, "UTF-8");
            System.out.println(this.mapName);
            GameCanvas.instance.loadProgress = 8;
            this.mapCols = dataInputStream.readShort();
            this.mapRows = dataInputStream.readShort();
            // Two bytes each are stored for tileSize and tileScale; the second of each pair is the
            // value kept.
            this.tileSize = dataInputStream.readByte();
            this.tileSize = dataInputStream.readByte();
            this.tileScale = dataInputStream.readByte();
            this.tileScale = dataInputStream.readByte();
            // Integer division: tileSize 24 with tileScale 8 gives 3.
            this.cellSize = this.tileSize / this.tileScale;
            this.zoneType = dataInputStream.readByte();
            this.cells = new AlphaImage[this.mapRows][this.mapCols];
            this.overlayCells = new AlphaImage[this.mapRows][this.mapCols];
            GameCanvas.instance.loadProgress = 9;
            // Cells are stored column by column while the arrays are [row][col]. Each cell takes 8
            // bytes: a short image id, a transform byte and a skipped byte, once for the base and
            // once for the overlay.
            for (int j = 0; j < this.mapCols; ++j) {
                for (int k = 0; k < this.mapRows; ++k) {
                    final short baseImageId = dataInputStream.readShort();
                    final byte baseTransform = dataInputStream.readByte();
                    dataInputStream.readByte();
                    this.cells[k][j] = new AlphaImage(baseImageId, baseTransform);
                    final short overlayImageId = dataInputStream.readShort();
                    final byte overlayTransform = dataInputStream.readByte();
                    dataInputStream.readByte();
                    this.overlayCells[k][j] = new AlphaImage(overlayImageId, overlayTransform);
                }
            }
            GameCanvas.instance.loadProgress = 10;
            // tileIds has one entry per tileScale pixels, so a 20 by 15 map of 16-pixel tiles with
            // tileScale 4 gives 320 by 240 pixels and 80 by 60 cells.
            this.mapPxWidth = this.mapCols * this.tileSize;
            this.mapPxHeight = this.mapRows * this.tileSize;
            this.cellCols = this.mapPxWidth / this.tileScale;
            this.cellRows = this.mapPxHeight / this.tileScale;
            this.tileIds = new byte[this.cellRows][this.cellCols];
            // Each object is three shorts, id, x and y. They are held in an array and placed only
            // after the rest of the file has been read.
            final int[][] objects = new int[dataInputStream.readShort()][3];
            final Vector vector = new Vector<int[]>();
            for (int l = 0; l < objects.length; ++l) {
                final short objectId = dataInputStream.readShort();
                final short objectX = dataInputStream.readShort();
                final short objectY = dataInputStream.readShort();
                objects[l][0] = objectId;
                objects[l][1] = objectX;
                objects[l][2] = objectY;
            }
            GameCanvas.instance.loadProgress = 11;
            // Each sprite record is 13 bytes. The loop index i goes to addSprite as the sprite's
            // index.
            for (short spriteCount = dataInputStream.readShort(), i = 0; i < spriteCount; ++i) {
                final short spriteId = dataInputStream.readShort();
                final byte transform = dataInputStream.readByte();
                byte layer = dataInputStream.readByte();
                final byte unusedByte = dataInputStream.readByte();
                final short spriteX = dataInputStream.readShort();
                final short spriteY = dataInputStream.readShort();
                final short unusedShort = dataInputStream.readShort();
                final short extra = dataInputStream.readShort();
                // The listed ids have their layer forced to 1 and fall through to default, so they
                // land in the effect list; id 74 stored on layer 0 becomes layer 1. Id 142 adds an
                // NPC instead of a sprite.
                switch (spriteId) {
                    case 0:
                    case 1:
                    case 74:
                    case 79:
                    case 80:
                    case 88:
                    case 206:
                    case 207: {
                        layer = 1;
                    }
                    default: {
                        CellSprite.addSprite(spriteId, spriteX, spriteY, transform, layer, unusedByte, i, unusedShort, extra);
                        break;
                    }
                    case 142: {
                        GameCanvas.instance.addNpc(1, "\u53e4\u7434", spriteX, spriteY, 0, "0");
                        break;
                    }
                }
            }
            GameCanvas.instance.loadProgress = 12;
            // Stored column by column again, one byte per cell, cellCols times cellRows bytes in
            // all.
            for (int col = 0; col < this.cellCols; ++col) {
                for (int row = 0; row < this.cellRows; ++row) {
                    this.tileIds[row][col] = dataInputStream.readByte();
                }
            }
            GameCanvas.instance.loadProgress = 13;
            dataInputStream.close();
            for (int i = 0; i < objects.length; ++i) {
                // Ids 123 to 126 become marker entries of type 0 to 3; for example, id 125 at (40,
                // 64) yields {2, 40, 64}. All other ids go through placeObject.
                if (objects[i][0] >= 123 && objects[i][0] <= 126) {
                    addMarker(vector, objects[i][0], objects[i][1], objects[i][2]);
                }
                else {
                    this.placeObject(objects[i][0], objects[i][1], objects[i][2]);
                }
            }
            // markerData is replaced on each load by an array sized exactly to the markers found.
            GameCanvas.instance.markerData = new int[vector.size()][];
            vector.copyInto(GameCanvas.instance.markerData);
            // One state byte per treasure box counted by placeObject. An array from an earlier
            // load of this map is kept as it is.
            if (TreasureBox.states[this.mapId] == null) {
                TreasureBox.states[this.mapId] = new byte[this.nextObjectIndex];
            }
            this.nextObjectIndex = 0;
            GameCanvas.instance.loadProgress = 14;
        }
        catch (Exception ex) {
            // Any read or parse error, such as a truncated file, is printed, and loading still
            // goes on to initView with whatever was read so far.
            ex.printStackTrace();
        }
        GameCanvas.instance.loadProgress = 15;
        this.initView();
    }

    private static void addMarker(final Vector vector, final int type, final int x, final int y) {
        // Shifts the object id down by 123 so marker types start at 0.
        vector.addElement(new int[] { type - 123, x, y });
    }

    /**
     * n2 and n3 are pixel positions. The two shop keepers are placed by tile coordinates (tileX, tileY),
     * every other object by pixels. Ids 60 and 61 take consecutive box numbers from
     * nextObjectIndex. Ids not listed are ignored.
     */
    private void placeObject(final int id, final int n2, final int n3) {
        // Division truncates, so pixel 70 with tileSize 32 gives tile 2.
        final int tileX = n2 / this.tileSize;
        final int tileY = n3 / this.tileSize;
        switch (id) {
            case 0: {
                GameCanvas.instance.addEffect(10, 12, n2, n3);
                break;
            }
            case 120: {
                GameCanvas.sprites.addElement(new SavePoint(n2, n3));
                break;
            }
            case 122: {
                GameCanvas.instance.addEffect(91, 92, n2, n3);
                break;
            }
            case 60: {
                // Kind 0 here and 1 for id 61. The index is the box's slot in TreasureBox.states
                // for this map, whose size loadMap takes from the final count.
                GameCanvas.sprites.addElement(new TreasureBox(n2, n3, 0, this.mapId, this.nextObjectIndex));
                ++this.nextObjectIndex;
                break;
            }
            case 61: {
                GameCanvas.sprites.addElement(new TreasureBox(n2, n3, 1, this.mapId, this.nextObjectIndex));
                ++this.nextObjectIndex;
                break;
            }
            case 121: {
                // The monster index is looked up by name and passed with -1 as the second effect
                // argument.
                final int index = Monster.indexOf("\u77ff\u5de5\u6028\u7075");
                GameCanvas.instance.addEffect(index, -1, n2, n3);
                break;
            }
            case 116: {
                GameCanvas.instance.addNpc(0, "\u9053\u5177\u5e97\u8001\u677f", tileX, tileY, 0, "0");
                break;
            }
            case 115: {
                GameCanvas.instance.addNpc(0, "\u88c5\u5907\u5e97\u8001\u677f", tileX, tileY, 0, "0");
                break;
            }
            case 63: {
                GameCanvas.instance.addNpc(1, "\u7bdd\u706b", n2, n3, 0, "0");
                break;
            }
            // From here on, each id maps to a fixed pair of effect arguments placed at the pixel
            // position.
            case 74: {
                GameCanvas.instance.addEffect(1, 3, n2, n3);
                break;
            }
            case 75: {
                GameCanvas.instance.addEffect(5, 6, n2, n3);
                break;
            }
            case 76: {
                GameCanvas.instance.addEffect(8, 9, n2, n3);
                break;
            }
            case 77: {
                GameCanvas.instance.addEffect(14, 15, n2, n3);
                break;
            }
            case 78: {
                GameCanvas.instance.addEffect(17, 18, n2, n3);
                break;
            }
            case 79: {
                GameCanvas.instance.addEffect(18, 19, n2, n3);
                break;
            }
            case 80: {
                GameCanvas.instance.addEffect(21, 23, n2, n3);
                break;
            }
            case 81: {
                GameCanvas.instance.addEffect(26, 27, n2, n3);
                break;
            }
            case 82: {
                GameCanvas.instance.addEffect(27, 28, n2, n3);
                break;
            }
            case 83: {
                GameCanvas.instance.addEffect(31, 32, n2, n3);
                break;
            }
            case 84: {
                GameCanvas.instance.addEffect(33, 34, n2, n3);
                break;
            }
            case 85: {
                GameCanvas.instance.addEffect(34, 35, n2, n3);
                break;
            }
            case 86: {
                GameCanvas.instance.addEffect(35, 36, n2, n3);
                break;
            }
            case 87: {
                GameCanvas.instance.addEffect(38, 39, n2, n3);
                break;
            }
            case 88: {
                GameCanvas.instance.addEffect(41, 42, n2, n3);
                break;
            }
            case 89: {
                GameCanvas.instance.addEffect(42, 43, n2, n3);
                break;
            }
            case 90: {
                GameCanvas.instance.addEffect(44, 46, n2, n3);
                break;
            }
            case 91: {
                GameCanvas.instance.addEffect(45, 47, n2, n3);
                break;
            }
            case 92: {
                GameCanvas.instance.addEffect(49, 50, n2, n3);
                break;
            }
            case 93: {
                GameCanvas.instance.addEffect(50, 51, n2, n3);
                break;
            }
            case 94: {
                GameCanvas.instance.addEffect(52, 53, n2, n3);
                break;
            }
            case 95: {
                GameCanvas.instance.addEffect(56, 57, n2, n3);
                break;
            }
            case 96: {
                GameCanvas.instance.addEffect(58, 59, n2, n3);
                break;
            }
            case 97: {
                GameCanvas.instance.addEffect(59, 60, n2, n3);
                break;
            }
            case 98: {
                GameCanvas.instance.addEffect(61, 62, n2, n3);
                break;
            }
            case 99: {
                GameCanvas.instance.addEffect(62, 63, n2, n3);
                break;
            }
            case 100: {
                GameCanvas.instance.addEffect(65, 66, n2, n3);
                break;
            }
            case 101: {
                GameCanvas.instance.addEffect(66, 67, n2, n3);
                break;
            }
            case 102: {
                GameCanvas.instance.addEffect(67, 68, n2, n3);
                break;
            }
            case 103: {
                GameCanvas.instance.addEffect(69, 70, n2, n3);
                break;
            }
            case 104: {
                GameCanvas.instance.addEffect(70, 71, n2, n3);
                break;
            }
            case 105: {
                GameCanvas.instance.addEffect(74, 76, n2, n3);
                break;
            }
            case 106: {
                GameCanvas.instance.addEffect(75, 77, n2, n3);
                break;
            }
            case 107: {
                GameCanvas.instance.addEffect(76, 78, n2, n3);
                break;
            }
            case 108: {
                GameCanvas.instance.addEffect(78, 80, n2, n3);
                break;
            }
            case 109: {
                GameCanvas.instance.addEffect(82, 83, n2, n3);
                break;
            }
            case 110: {
                GameCanvas.instance.addEffect(84, 85, n2, n3);
                break;
            }
            case 111: {
                GameCanvas.instance.addEffect(86, 87, n2, n3);
                break;
            }
            case 112: {
                GameCanvas.instance.addEffect(87, 88, n2, n3);
                break;
            }
            case 113: {
                GameCanvas.instance.addEffect(88, 89, n2, n3);
                break;
            }
        }
    }

    public static Image loadBlockImage(final int imageId) {
        // Ids of 0 or below mean an empty cell and yield null without touching the cache.
        if (imageId <= 0) {
            return null;
        }
        Image image = null;
        final Integer key;
        if (TileMap.imageCache.containsKey(key = new Integer(imageId))) {
            image = (Image) TileMap.imageCache.get(key);
        }
        else {
            try {
                image = Image.createImage(new StringBuffer("/mapblock/").append(imageId).toString());
                TileMap.imageCache.put(key, image);
            }
            catch (Exception ex) {
                // A failed load is printed and returns null without being cached, so each later
                // call for that id tries the resource again.
                System.out.println("mapblock");
            }
        }
        return image;
    }

    public final void drawMap(final Graphics graphics) {
        // Clamps the lower bound first, then the upper, so on a map narrower than 240 pixels
        // scrollX ends at mapPxWidth - 240, which is negative: a width of 200 gives -40.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollX > this.mapPxWidth - 240) {
            this.scrollX = this.mapPxWidth - 240;
        }
        if (this.scrollY > this.mapPxHeight - 320) {
            this.scrollY = this.mapPxHeight - 320;
        }
        // Overlay tiles go straight to the target at screen coordinates, not into the buffer. With
        // scrollY 50, tileSize 32 and viewHeight 320, rows 1 to 11 are drawn, capped at mapRows.
        for (int i = this.scrollY / this.tileSize, rowEnd = i + this.viewHeight / this.tileSize + 1, j = i; j < rowEnd && j < this.mapRows; ++j) {
            for (int k = this.scrollX / this.tileSize, colEnd = k + this.viewWidth / this.tileSize + 1, l = k; l < colEnd && l < this.mapCols; ++l) {
                this.overlayCells[j][l].draw(graphics, l * this.tileSize - this.scrollX, j * this.tileSize - this.scrollY);
            }
        }
    }

    public final synchronized void paintMap(final Graphics graphics) {
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollX > this.mapPxWidth - 240) {
            this.scrollX = this.mapPxWidth - 240;
        }
        if (this.scrollY > this.mapPxHeight - 320) {
            this.scrollY = this.mapPxHeight - 320;
        }
        // Inclusive visible range. With scrollX 50, tileSize 32 and viewWidth 256, left is 1 and
        // right is 306/32 = 9, which is nine columns and exactly fills the nine slot columns of a
        // 288-pixel buffer, so no two visible tiles share a slot.
        int top = this.scrollY / this.tileSize;
        int left = this.scrollX / this.tileSize;
        int bottom = (this.scrollY + this.viewHeight) / this.tileSize;
        int right = (this.scrollX + this.viewWidth) / this.tileSize;
        // Only the newly exposed strip is drawn: moving right from range 0..8 to 1..9 paints
        // column 9 into slot 9 % 9 = 0, over the old column 0. One direction is handled per axis
        // per call.
        if (left != this.tileLeft || right != this.tileRight) {
            if (right > this.tileRight) {
                this.drawCellRange(this.tileRight + 1, top, right, bottom);
            }
            else if (left < this.tileLeft) {
                this.drawCellRange(left, top, this.tileLeft - 1, bottom);
            }
            this.tileLeft = left;
            this.tileRight = right;
        }
        if (top != this.tileTop || bottom != this.tileBottom) {
            if (bottom > this.tileBottom) {
                // Both strips use the new range on the other axis, so a diagonal move repaints the
                // corner tile twice rather than missing it.
                this.drawCellRange(left, this.tileBottom + 1, right, bottom);
            }
            else if (top < this.tileTop) {
                this.drawCellRange(left, top, right, this.tileTop - 1);
            }
            this.tileTop = top;
            this.tileBottom = bottom;
        }
        // the buffer wraps around, so the view is copied in up to four pieces
        final int width = this.buffer.getWidth();
        final int height = this.buffer.getHeight();
        // With a 288-pixel buffer, scrollX 50 and viewWidth 256, startX is 50 and endX is 306 %
        // 288 = 18, so the row wraps and is copied as 238 pixels from x 50 and 18 from x 0, which
        // meet at screen x 238.
        final int startX = this.scrollX % width;
        final int startY = this.scrollY % height;
        final int endX = (this.scrollX + this.viewWidth) % width;
        final int endY = (this.scrollY + this.viewHeight) % height;
        final boolean noWrapX = startX <= endX;
        final boolean noWrapY = startY <= endY;
        if (noWrapX && noWrapY) {
            this.blitRegion(graphics, startX, startY, this.viewWidth, this.viewHeight, 0, 0);
            return;
        }
        if (noWrapY) {
            final int bufferWidth = width - startX;
            this.blitRegion(graphics, startX, startY, bufferWidth, this.viewHeight, 0, 0);
            this.blitRegion(graphics, 0, startY, endX, this.viewHeight, bufferWidth, 0);
            return;
        }
        if (noWrapX) {
            final int bufferHeight = height - startY;
            this.blitRegion(graphics, startX, startY, this.viewWidth, bufferHeight, 0, 0);
            this.blitRegion(graphics, startX, 0, this.viewWidth, endY, 0, bufferHeight);
            return;
        }
        // Both axes wrap, so the four pieces go to the top-left, top-right, bottom-left and
        // bottom-right of the screen.
        final int bufferWidth = width - startX;
        final int bufferHeight = height - startY;
        this.blitRegion(graphics, startX, startY, bufferWidth, bufferHeight, 0, 0);
        this.blitRegion(graphics, 0, startY, endX, bufferHeight, bufferWidth, 0);
        this.blitRegion(graphics, startX, 0, bufferWidth, endY, 0, bufferHeight);
        this.blitRegion(graphics, 0, 0, endX, endY, bufferWidth, bufferHeight);
    }

    /**
     * Copies the buffer rectangle at (srcX, srcY), width by height, to (x, y) by clipping to the
     * target and offsetting the whole image. The clip stays set afterwards.
     */
    private void blitRegion(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int x, final int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(this.buffer, x - srcX, y - srcY, 0);
    }

    public final void followPlayer() {
        // While the camera follows an NPC, the scroll is left alone.
        if (GameCanvas.cameraFollowsNpc) {
            return;
        }
        // Each facing moves one axis by a quarter of the remaining gap per call, using >> 2, which
        // binds looser than the subtraction. Facing 1 with worldY 400, scrollMargin 60 and scrollY
        // 300 aims at 340 and steps to 310. A gap under 4 moves nothing. No clamping happens here;
        // the paint calls clamp later.
        switch (GameCanvas.player.facing) {
            case 0: {
                // Facing 0 decreases scrollY toward worldY - 260, leaving the player scrollMargin
                // pixels above the bottom edge; facing 1 keeps the player scrollMargin pixels
                // below the top edge.
                if (this.scrollY > GameCanvas.player.worldY - (320 - this.scrollMargin)) {
                    this.scrollY -= this.scrollY - (GameCanvas.player.worldY - (320 - this.scrollMargin)) >> 2;
                    return;
                }
                break;
            }
            case 1: {
                if (this.scrollY < GameCanvas.player.worldY - this.scrollMargin) {
                    this.scrollY += GameCanvas.player.worldY - this.scrollMargin - this.scrollY >> 2;
                    return;
                }
                break;
            }
            case 2: {
                if (this.scrollX > GameCanvas.player.worldX - (240 - this.scrollMargin)) {
                    this.scrollX -= this.scrollX - (GameCanvas.player.worldX - (240 - this.scrollMargin)) >> 2;
                    return;
                }
                break;
            }
            case 3: {
                if (this.scrollX < GameCanvas.player.worldX - this.scrollMargin) {
                    this.scrollX += GameCanvas.player.worldX - this.scrollMargin - this.scrollX >> 2;
                    break;
                }
                break;
            }
        }
    }

    private void clampAndRefresh() {
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        if (this.scrollX > this.mapPxWidth - 240) {
            this.scrollX = this.mapPxWidth - 240;
        }
        if (this.scrollY > this.mapPxHeight - 320) {
            this.scrollY = this.mapPxHeight - 320;
        }
        // Marks the whole view as painted and then paints it, so the next paintMap draws only
        // strips exposed after this.
        this.tileLeft = this.scrollX / this.tileSize;
        this.tileTop = this.scrollY / this.tileSize;
        this.tileRight = (this.scrollX + this.viewWidth) / this.tileSize;
        this.tileBottom = (this.scrollY + this.viewHeight) / this.tileSize;
        GameCanvas.instance.loadProgress = 17;
        this.drawCellRange(this.tileLeft, this.tileTop, this.tileRight, this.tileBottom);
        GameCanvas.instance.loadProgress = 18;
    }

    /**
     * Draws highlightImage into the buffer slot of tile (tileX, tileY). It stays there until
     * drawCellRange redraws that slot.
     */
    public final void drawTileAt(final int tileX, final int tileY) {
        // Uses the same slot mapping as drawCellRange: with 9 slot columns, tileX 10 lands in slot
        // 1, which is pixel x 32 when tileSize is 32.
        final int slotCols = this.buffer.getWidth() / this.tileSize;
        final int slotRows = this.buffer.getHeight() / this.tileSize;
        final int offsetX = 0;
        final int offsetY = 0;
        final int x = tileX % slotCols * this.tileSize + offsetX;
        final int y = tileY % slotRows * this.tileSize + offsetY;
        this.bufferGraphics.drawImage(GameCanvas.instance.highlightImage, x, y, 0);
    }

    private void drawCellRange(final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        final int slotCols = this.buffer.getWidth() / this.tileSize;
        final int slotRows = this.buffer.getHeight() / this.tileSize;
        final int offsetX = 0;
        final int offsetY = 0;
        // Bounds are inclusive and stop at the map's last row and column, so ranges past the edge
        // are cut off.
        for (int i = firstRow; i <= lastRow; ++i) {
            if (i >= this.mapRows) {
                break;
            }
            for (int j = firstCol; j <= lastCol; ++j) {
                if (j >= this.mapCols) {
                    break;
                }
                // Each tile goes to its slot, which is its index modulo the slot count times
                // tileSize; row 12 with 11 slot rows lands at y 32 for tileSize 32.
                this.cells[i][j].draw(this.bufferGraphics, j % slotCols * this.tileSize + offsetX, i % slotRows * this.tileSize + offsetY);
            }
        }
    }

    static {
        TileMap.imageCache = new Hashtable();
    }
}
