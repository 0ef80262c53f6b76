/*
 * Checks chests, the save point and continuing a saved game through Game's input and reflection
 * helpers. Small helpers sum the bag, find a chest sprite by kind, open the chest to the right of
 * the start and save into a chosen slot. The tests then read chest states, stored records and the
 * fields restored after a restart from the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Chests, the save point, and continuing a saved game. */
public class SaveTest {

    private static int itemTotal() throws Exception {
        int total = 0;
        // Sums every entry of itemStock. A rise in this total is how the chest's reward is
        // detected.
        for (byte count : (byte[]) Game.field(Game.player(), "itemStock")) {
            total += count;
        }
        return total;
    }

    private static Object chest(int kind) throws Exception {
        for (Object sprite : (Vector<?>) Game.get("GameCanvas.sprites")) {
            // Sprites are matched by class name and the kind field. The first match is returned,
            // and null is returned when the current map has no such chest.
            if (sprite.getClass().getName().equals("TreasureBox") && ((Number) Game.field(sprite, "kind")).intValue() == kind) {
                return sprite;
            }
        }
        return null;
    }

    private static void openChest() throws Exception {
        int before = itemTotal();
        // Walks right until TreasureBox.busy is true, which holds while the reward list is shown.
        Game.walk(Game.RIGHT, "the reward list", () -> (Boolean) Game.get("TreasureBox.busy"));
        assertTrue(itemTotal() > before);
        assertNotNull(Game.field(Game.canvas(), "avatar"));
        // FIRE closes the reward list, and busy must be false again afterwards.
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get("TreasureBox.busy"));
    }

    /** Walks into the save point below the start and saves into the slot. */
    private static void saveInto(int slot) throws Exception {
        Game.teleport(8, 8, 1);
        // The save point first shows a line that must be dismissed; only then does the save
        // question open.
        Game.walk(Game.DOWN, "the first-visit line", Game::textShown);
        Game.press(Game.FIRE);
        Game.waitFor("the save question", Game::dialogOpen);
        Game.press(Game.FIRE);
        assertEquals(30, Game.screen());
        // The cursor starts on slot 1, so slot n takes n-1 DOWNs; for example, slot 2 takes one.
        for (int i = 1; i < slot; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        // promptState 3 is waited for before the last FIRE closes the saved prompt and returns to
        // the map.
        Game.waitFor("the saved prompt", () -> Game.intOf(Game.canvas(), "promptState") == 3);
        Game.press(Game.FIRE);
    }

    @Test
    public void chestsOpenAndStayOpenButTheGoldenOneNeedsItsOffer() throws Exception {
        Game.newGame();
        openChest();
        // Entry [1][0] of the static states reads 2 after opening. The same 2 is read from the
        // chest sprite rebuilt after leaving to map 3 and walking back.
        assertEquals(2, ((byte[][]) Game.get("TreasureBox.states"))[1][0]);
        Game.teleport(11, 1, 0);
        Game.walk(Game.UP, "map 3", () -> Game.map() == 3);
        Game.walk(Game.DOWN, "map 1", () -> Game.map() == 1);
        assertEquals(2, Game.intOf(chest(0), "state"));
        // The golden chest asks for its SMS offer, which the billing stand-in leaves unpaid.
        Game.teleport(19, 9, 3);
        Game.walk(Game.RIGHT, "the offer", Game::dialogOpen);
        // subState2 is 1 while the golden chest's offer is open. Accepting with SmsShop.paid false
        // ends on the failure notice.
        assertEquals(1, Game.intOf(Game.canvas(), "subState2"));
        Game.press(Game.FIRE);
        Game.waitFor("the failure notice", () -> Game.dialogOpen() && !(Boolean) Game.field(Game.canvas(), "purchasing"));
        Game.press(Game.FIRE);
        // After the failed offer the golden chest stays at state 0 and the scene's register 10
        // holds 1.
        assertEquals(0, Game.intOf(chest(1), "state"));
        assertEquals(1, ((int[]) Game.field(Game.scene(), "registers"))[10]);
    }

    @Test
    public void theSavePointSavesIntoTheChosenSlot() throws Exception {
        Game.newGame();
        saveInto(2);
        byte[] map = (byte[]) Game.call("GameUtils", "loadRecord", "map", 2);
        // Slot 2's map record is 24 bytes long, and byte 3 equals 1, the number of the map where
        // the save was made.
        assertEquals(24, map.length);
        assertEquals(1, map[3]);
        // Slot 3 was never written, so its hero record is either absent or empty.
        byte[] empty = (byte[]) Game.call("GameUtils", "loadRecord", "hero", 3);
        assertTrue(empty == null || empty.length == 0);
        assertEquals(3, Game.screen());
    }

    @Test
    public void continuingRestoresTheSavedGameAndRefusesAnEmptySlot() throws Exception {
        Game.newGame();
        openChest();
        saveInto(2);
        // The bag is copied after the chest and the save, so it can be compared with what loading
        // restores.
        byte[] items = ((byte[]) Game.field(Game.player(), "itemStock")).clone();
        // Moving away before restarting makes the tile check after loading meaningful.
        Game.teleport(15, 1, 1);
        // start(true) goes back to the title, where DOWN then FIRE opens the slot screen.
        Game.start(true);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(30, Game.screen());
        // The first UP lands on an empty slot, whose notice leaves the slot screen up. The second
        // UP reaches the saved slot.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the empty slot's notice", Game::dialogOpen);
        Game.press(Game.FIRE);
        assertEquals(30, Game.screen());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the saved map", () -> Game.screen() == 3);
        assertEquals(1, Game.map());
        // (8,9) is the save point tile, one row below where saveInto teleported.
        assertArrayEquals(new int[] { 8, 9 }, Game.tile());
        assertArrayEquals(items, (byte[]) Game.field(Game.player(), "itemStock"));
        assertEquals(2, Game.intOf(chest(0), "state"));
    }
}
