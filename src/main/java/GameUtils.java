/*
 * Gathers static helpers used across the game: wrapping and splitting text, loading PNG images and
 * a UTF string resource, saving and loading byte records in a record store, clipped and outlined
 * drawing, random integers, reading length-prefixed strings and testing rectangle overlap. The
 * only state is one shared Random. The record helpers open and close the store on each call, and
 * the two region-drawing helpers put the caller's clip back after changing it.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏工具类
public final class GameUtils {

    /**
     * One generator backs both nextPositiveRandom and randomInRange, so they draw from the same
     * sequence.
     */
    private static Random random = new Random();

    // 文本自动换行，'|'可强制换行
    public static String[] wrapText(Font font, String text, int maxWidth) {
        String[] result = null;
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        int w = maxWidth;
        // Each character either fits on the current line or ends it. A '|', or a character that
        // would push the line past w, flushes the buffer, and any character other than '|' then
        // starts the next line. The last buffer is always added, so empty text gives one empty
        // line and "ab|cd" gives "ab" and "cd".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (font.stringWidth(String.valueOf(buf.toString()) + c) > w
                    || c == '|') {
                lines.addElement(buf.toString());
                buf.delete(0, buf.toString().length());
                w = maxWidth;
                if (text.charAt(i) != '|') {
                    buf.append(c);
                }
            } else {
                // Each uppercase letter raises the allowed width of the current line by the width
                // of "M". The allowance goes back to maxWidth at every break.
                if (c >= 'A' && c <= 'Z') {
                    w += font.stringWidth("M");
                }
                buf.append(c);
            }
        }
        lines.addElement(buf.toString());
        result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 按指定分隔符分割字符串，返回分割后的字符串数组
    public static String[] splitString(String input, char separator) {
        String[] result = null;
        Vector vec = new Vector();
        StringBuffer buf = new StringBuffer();
        // Every separator closes the current piece, even an empty one, and the last piece is
        // always added. So "a,,b" split on ',' gives "a", "", "b", and an empty input gives one
        // empty string.
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == separator) {
                vec.addElement(buf.toString());
                buf.delete(0, buf.toString().length());
                if (input.charAt(i) != separator) {
                    buf.append(input.charAt(i));
                }
            } else {
                buf.append(input.charAt(i));
            }
        }
        vec.addElement(buf.toString());
        result = new String[vec.size()];
        vec.copyInto(result);
        return result;
    }

    // 加载图片资源文件
    // 默认为png结尾
    // 如不含".png"则自动添加
    public static Image loadImage(String fileName) {
        Image img = null;
        try {
            // A name without ".png" gets the suffix added. Any load failure is swallowed and null
            // is returned.
            if (fileName.indexOf(".png") == -1) {
                fileName = String.valueOf(fileName) + ".png";
            }
            // createImage is static, so calling it through the null variable still reaches the
            // class method.
            img = img.createImage(fileName);
        } catch (Exception e) {
        }
        return img;
    }

    // 保存记录
    public static void saveRecord(byte[] data, String recordName,
            int recordId) {
        RecordStore rs = null;
        try {
            // The store is created when missing. A store with no records is first given three
            // empty records, so record IDs 1 to 3 exist before setRecord writes into one.
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() == 0) {
                byte[] empty = new byte[0];
                for (int i = 0; i < 3; i++) {
                    rs.addRecord(empty, 0, empty.length);
                }
            }
            // An ID with no record makes setRecord throw; the exception is printed and the data is
            // not stored.
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The store is closed on every path, including after a failure.
            closeStore(rs);
        }
    }

    // 加载记录
    public static byte[] loadRecord(String recordName, int recordId) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            // The store is not created here, so a missing store or record lands in the catch and
            // null is returned.
            rs = RecordStore.openRecordStore(recordName, false);
            data = rs.getRecord(recordId);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return data;
    }

    /**
     * Closing errors are ignored, and a null store left by a failed open is skipped.
     */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the text four times in strokeColor, shifted one pixel left, right, up and down, then
     * once in textColor on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x,
            int y, int anchor, int strokeColor, int textColor) {
        // 画描边
        g.setColor(strokeColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // 画文字
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the width by height region at (left, top) of the image with the given transform at
     * (dx, dy). The drawing is clipped to that area, and the caller's clip is restored afterwards.
     */
    public static void drawImageRegion(Graphics g, Image image, int dx, int dy,
            int left, int top, int width, int height, int type) {
        // 变换值超出范围时不做变换
        if (type > 7) {
            type = 0;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // In MIDP's Sprite numbering, transforms 4 to 7 all rotate by 90 or 270 degrees. The drawn
        // area is then height wide and width tall, so the clip swaps the two.
        if (type < 4) {
            g.setClip(dx, dy, width, height);
        } else {
            g.setClip(dx, dy, height, width);
        }
        // An anchor of 0 is taken as top-left, so (dx, dy) is the corner of the drawn area.
        g.drawRegion(image, left, top, width, height, type,
                dx, dy, 0);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Shows the width by height region at (left, top) of the whole image at (x, y). The image is
     * shifted by -left and -top, and the clip hides everything outside the region before the old
     * clip is restored.
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y,
            int left, int top, int width, int height) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(image, x - left, y - top, 0);
        g.setClip(cx, cy, cw, ch);
    }

    public static int nextPositiveRandom() {
        // Shifting left and then unsigned right clears the sign bit, so results lie in 0 to
        // Integer.MAX_VALUE. For example, -1 becomes 2147483647.
        return (random.nextInt() << 1) >>> 1;
    }

    public static int randomInRange(int min, int max) {
        // Returns a value from min to max inclusive. With min 3 and max 5 it takes the value mod 3
        // and adds 3, giving 3, 4 or 5; equal bounds always give min.
        return nextPositiveRandom() % (max - min + 1) + min;
    }

    public static String readString(DataInputStream dis) throws Exception {
        // The format is an unsigned 16-bit character count followed by that many two-byte
        // big-endian chars. This differs from readUTF's byte length and modified UTF-8.
        int length = dis.readUnsignedShort();
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append(dis.readChar());
        }
        return sb.toString();
    }

    /**
     * 判断两个矩形区域是否重叠。 这里使用区域中心点与宽、高的1/2之和比较。
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        // Touching edges count as overlap because the test uses <=. For example, x1 0 and x2 10
        // with both widths 10 give centres 5 and 15, a distance of 10 and a limit of 10, so they
        // overlap on x. Halving truncates, so odd sizes lose half a pixel.
        x1 += (w1 >> 1);
        y1 += (h1 >> 1);
        x2 += (w2 >> 1);
        y2 += (h2 >> 1);
        return Math.abs(x1 - x2) <= ((w1 + w2) >> 1)
                && Math.abs(y1 - y2) <= ((h1 + h2) >> 1);
    }

    public static String readUtfResource(String resourceName) {
        String retStr = null;
        try {
            // The resource holds one readUTF string: a two-byte length, then modified UTF-8. Any
            // failure is printed and null is returned.
            DataInputStream dis = new DataInputStream("".getClass()
                    .getResourceAsStream(resourceName));
            retStr = dis.readUTF();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }
}
