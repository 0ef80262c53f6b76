/*
 * Checks NPC talks and script commands through Game's helpers: text boxes, NPCs joining the party,
 * walks, story screens, task states, map trigger lines and monster kill counts. Static game arrays
 * are read by reflection, some by reference, so later reads see what the scripts wrote. Most tests
 * talk from a given tile and facing, then answer every box with confirmAll until scriptRunning
 * turns false. The assertions run after the script ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** NPCs and their scripts: talks, script commands, tasks, map-trigger lines and kill counts. */
public class ScriptTest {

    private static int npcFlag(String name) throws Exception {
        // The NPC's index comes from indexOfNpc by name and selects its entry in the static
        // stateFlags array. In these tests the entry reads 1 after a finished talk.
        return ((byte[]) Game.get("Npc.stateFlags"))[(Integer) Game.call("Npc", "indexOfNpc", name)];
    }

    private static Object npc(String name) throws Exception {
        // A live Npc sprite matches when npcNames at its cellId equals the name. Null is returned
        // if the current map does not hold that NPC.
        for (Object sprite : (Vector<?>) Game.get("GameCanvas.sprites")) {
            if (sprite.getClass().getName().equals("Npc")
                    && name.equals(((String[]) Game.get("Npc.npcNames"))[Game.intOf(sprite, "cellId")])) {
                return sprite;
            }
        }
        return null;
    }

    /** A scripted walk up or down ends on its first step into the target row, and goes no further. */
    private static void assertFirstStepInto(int row, Object walker) throws Exception {
        // Row is worldY/24 and moveSpeed is the size of one step.
        int y = Game.intOf(walker, "worldY"), step = Game.intOf(walker, "moveSpeed"), facing = Game.intOf(walker, "facing");
        assertEquals(row, y / 24);
        // Undoing one step must land in the row the walker came from. With facing 0 the step is
        // added, otherwise subtracted. For example, y=212 with step 4 gives 212/24=8, and 216/24=9
        // when facing 0.
        assertEquals(row + (facing == 0 ? 1 : -1), (y + (facing == 0 ? step : -step)) / 24);
    }

    @Test
    public void talkingShowsTheLinesBoxByBox() throws Exception {
        Game.newGame();
        Game.talk(6, 8, 2, Game.LEFT);
        Game.waitFor("the first line", Game::textShown);
        assertEquals("老头", Game.field(Game.canvas(), "speaker"));
        // The scene is halted while the old man's line is shown.
        assertTrue((Boolean) Game.field(Game.scene(), "halted"));
        Game.press(Game.FIRE);
        // The accepted task's text follows in its own box.
        Game.waitFor("the task's box", () -> Game.intOf(Game.canvas(), "promptState") == 3);
        assertFalse(Game.textShown());
        Game.press(Game.FIRE);
        Game.waitFor("the end of the script", () -> !Game.scriptRunning());
        assertEquals(1, npcFlag("老头"));
        // Walking off to column 8 lets the old man's state fall back to 0.
        Game.walk(Game.RIGHT, "the hero to leave", () -> Game.tile()[0] == 8);
        Game.waitFor("the NPC to stop talking", () -> Game.intOf(npc("老头"), "state") == 0);
    }

    @Test
    public void scriptCommandsChangeTheWorld() throws Exception {
        Game.newGame();
        // The sprite is kept beforehand because it leaves the sprites list once he joins.
        Object fankuai = npc("樊哙");
        Game.talk(15, 10, 3, Game.RIGHT);
        Game.waitFor("樊哙's line", Game::textShown);
        Game.press(Game.FIRE);
        Game.waitFor("樊哙 to walk up", () -> Game.intOf(fankuai, "worldY") < 9 * 24);
        Game.waitFor("the popup", Game::dialogOpen);
        assertFirstStepInto(8, fankuai);
        // partySlots reads 0, 2, 99 once he has walked up into row 8 and the popup is open.
        assertArrayEquals(new byte[] { 0, 2, 99 }, (byte[]) Game.field(Game.player(), "partySlots"));
        assertFalse(((Vector<?>) Game.get("GameCanvas.sprites")).contains(fankuai));
        Game.press(Game.FIRE);
        assertEquals(1, npcFlag("樊哙"));

        // The storyteller runs pages, popups, arithmetic, branches, a walk and a story screen.
        Game.talk(6, 11, 1, Game.DOWN);
        Game.waitFor("the picture page", () -> Game.screen() == 5);
        assertNotNull(Game.field(Game.canvas(), "avatar"));
        Game.waitFor("the story screen", () -> {
            Game.confirmAll(1);
            return Game.screen() == 19;
        });
        // The scripted walk leaves the hero at (3,11), exactly one step into row 11.
        assertArrayEquals(new int[] { 3, 11 }, Game.tile());
        assertFirstStepInto(11, Game.player());
        Game.press(Game.FIRE);
        Game.waitFor("the end of the script", () -> !Game.scriptRunning());
        // After the script, scriptValue is 1 and 村姑's image name has become npc2. The effects list
        // is empty and the canvas is active again.
        assertEquals(1, Game.intOf(Game.player(), "scriptValue"));
        assertEquals("npc2", ((String[]) Game.get("Npc.imageNames"))[(Integer) Game.call("Npc", "indexOfNpc", "村姑")]);
        assertTrue(((Vector<?>) Game.field(Game.canvas(), "effects")).isEmpty());
        assertTrue((Boolean) Game.field(Game.canvas(), "active"));
    }

    @Test
    public void aTaskIsAcceptedAndLaterSubmitted() throws Exception {
        Game.newGame();
        // The array is held by reference, so each later read sees the task state the scripts
        // wrote.
        byte[] states = (byte[]) Game.get("TaskManager.taskStates");
        Game.talk(6, 8, 2, Game.LEFT);
        Game.waitFor("the end of the script", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        // Talking to the old man sets task 0 to 1; the talk at (13,6) then adds one 家书.
        assertEquals(1, states[0]);
        Game.talk(13, 6, 0, Game.UP);
        Game.waitFor("the letter", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        assertEquals(1, Game.count("家书"));
        // Back to the old man, who branches on the letter.
        Game.talk(6, 8, 2, Game.LEFT);
        Game.waitFor("the end of the script", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        // The second talk branches on the letter: task 0 becomes 11, the letter is taken and money
        // goes from 50 to 150, a reward of 100.
        assertEquals(11, states[0]);
        assertEquals(0, Game.count("家书"));
        assertEquals(150, Game.money());
    }

    @Test
    public void mapTriggerLinesShowTheSameBox() throws Exception {
        Game.newGame();
        Game.teleport(2, 11, 2);
        Game.walk(Game.LEFT, "map 2", () -> Game.map() == 2);
        ((int[]) Game.field(Game.player(), "counters"))[1] = 4;
        Game.walk(Game.RIGHT, "the line", Game::textShown);
        assertEquals(2, Game.map());
        // The trigger line shows on map 2 with facing 2, in the same text box as talk lines, and
        // FIRE closes it.
        assertEquals(2, Game.intOf(Game.player(), "facing"));
        Game.press(Game.FIRE);
        assertFalse(Game.textShown());
    }

    @Test
    public void monsterKillsCountForTasks() throws Exception {
        Game.newGame();
        Game.teleport(2, 11, 2);
        Game.walk(Game.LEFT, "map 2", () -> Game.map() == 2);
        // killCounts is static and is preset to 5 here. The talk at (11,4) resets entry 0 to 0, so
        // only kills after accepting count.
        byte[] kills = (byte[]) Game.get("Monster.killCounts");
        kills[0] = 5;
        Game.talk(11, 4, 0, Game.UP);
        Game.waitFor("the end of the script", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        assertEquals(0, ((byte[]) Game.get("Monster.killCounts"))[0]);
        // One won fight against monster 0 raises the count to 1, and the next talk sets task 1 to
        // 11.
        Game.call(Game.canvas(), "startFight", 2, new int[] { 0 }, null);
        Game.winFight();
        assertEquals(1, ((byte[]) Game.get("Monster.killCounts"))[0]);
        Game.talk(11, 4, 0, Game.UP);
        Game.waitFor("the end of the script", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        assertEquals(11, ((byte[]) Game.get("TaskManager.taskStates"))[1]);
    }
}
