/*
 * Checks the map world of a new game through Game's reflection helpers: the starting tile, party
 * and items, walking into walls with the camera following, exits between maps, and the sprites,
 * decorations and effects a map loads and then frees on leaving. Each test starts with
 * Game.newGame, so none relies on state left by another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The map world: a new game, walking, exits between maps, and the map's objects. */
public class MapTest {

    @Test
    public void newGamePutsLiuBangOnTheFirstMap() throws Exception {
        Game.newGame();
        assertEquals(1, Game.map());
        assertArrayEquals(new int[] { 8, 7 }, Game.tile());
        assertEquals(1, Game.intOf(Game.player(), "facing"));
        // The first party slot holds hero 0, 刘邦, and the other two hold 99.
        assertArrayEquals(new byte[] { 0, 99, 99 }, (byte[]) Game.field(Game.player(), "partySlots"));
        assertEquals(5, Game.count("补血丸"));
        assertEquals(3, Game.count("续命丸"));
    }

    @Test
    public void heroWalksStopsAtWallsAndTheCameraFollows() throws Exception {
        Game.newGame();
        Object camera = Game.get("GameCanvas.camera");
        Game.hold(Game.UP, 1500);
        // Row 0 of column 8 is wall, so the hero stops on row 1.
        assertArrayEquals(new int[] { 8, 1 }, Game.tile());
        // Near the left edge the camera stays at scrollX 0, and it passes 200 only once the hero
        // walks to column 16.
        assertEquals(0, Game.intOf(camera, "scrollX"));
        Game.walk(Game.RIGHT, "column 16", () -> Game.tile()[0] == 16);
        Game.waitFor("the camera to follow", () -> Game.intOf(camera, "scrollX") > 200);
    }

    @Test
    public void exitsLeadToTheNamedMapAndBack() throws Exception {
        Game.newGame();
        // Tile 11,1 facing 0 sits under map 1's way up to map 3, which lands on 10,17; walking
        // back down returns to 11,1.
        Game.teleport(11, 1, 0);
        Game.walk(Game.UP, "map 3", () -> Game.map() == 3);
        assertArrayEquals(new int[] { 10, 17 }, Game.tile());
        assertEquals(0, Game.intOf(Game.player(), "facing"));
        Game.walk(Game.DOWN, "map 1", () -> Game.map() == 1);
        assertArrayEquals(new int[] { 11, 1 }, Game.tile());
        // Map 15 is entered from several maps and leads back to the door it was entered by.
        Game.teleport(15, 4, 0);
        Game.walk(Game.UP, "map 15", () -> Game.map() == 15);
        Game.walk(Game.DOWN, "map 1", () -> Game.map() == 1);
        // The walk began on 15,4, so coming back from map 15 puts the hero one row above it, on
        // 15,3, facing 1.
        assertArrayEquals(new int[] { 15, 3 }, Game.tile());
        assertEquals(1, Game.intOf(Game.player(), "facing"));
        // Map 10's way down lands among map 9's tiles up to map 10, which only a walk up takes.
        Game.call(Game.canvas(), "queueEvent", 10, 1, 8, 4, 13, 0);
        // After the queued event, walking down must reach map 9 and then keep walking on it to row
        // 6.
        Game.walk(Game.DOWN, "map 9", () -> Game.map() == 9);
        Game.walk(Game.DOWN, "the hero to walk on down map 9", () -> Game.map() == 9 && Game.tile()[1] == 6);
    }

    @Test
    public void mapObjectsAreAnimatedDrawnAndUnloadedOnLeaving() throws Exception {
        Game.newGame();
        Vector<?> sprites = (Vector<?>) Game.get("GameCanvas.sprites");
        Object savePoint = null;
        int npcs = 0;
        for (Object sprite : sprites) {
            if (sprite.getClass().getName().equals("SavePoint")) {
                savePoint = sprite;
            }
            npcs += sprite.getClass().getName().equals("Npc") ? 1 : 0;
        }
        // Map 1 places six Npc sprites, and actorCount agrees.
        assertEquals(6, npcs);
        assertEquals(6, Game.get("GameCanvas.actorCount"));
        Object animation = Game.field(savePoint, "animation");
        Object[] actions = (Object[]) Game.field(animation, "frames");
        // The save point's first animation action is already playing when the map is shown.
        assertTrue((Boolean) Game.field(actions[0], "playing"));
        Object decoration = ((Vector<?>) Game.field(Game.canvas(), "decorations")).get(0);
        Object effect = ((Vector<?>) Game.field(Game.canvas(), "effects")).get(0);
        Object camera = Game.get("GameCanvas.camera");
        // A decoration is drawn at its worldX minus the camera's scrollX.
        assertEquals(Game.intOf(decoration, "worldX") - Game.intOf(camera, "scrollX"), Game.intOf(decoration, "screenX"));
        assertNotNull(Game.field(effect, "image"));
        assertEquals(1, ((Object[]) Game.field(Game.canvas(), "markers")).length);
        Game.teleport(11, 1, 0);
        Game.walk(Game.UP, "map 3", () -> Game.map() == 3);
        // Leaving for map 3 drops the save point's animation and the decoration's image, and
        // empties the decorations list.
        assertNull(Game.field(savePoint, "animation"));
        assertNull(Game.field(decoration, "image"));
        assertTrue(((Vector<?>) Game.field(Game.canvas(), "decorations")).isEmpty());
    }
}
