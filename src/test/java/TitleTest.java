/*
 * Starts at the title screen and checks that the cursor wraps over its three entries. It then
 * chooses the last entry, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TitleTest {

    @Test
    public void titleMenuMovesAndExitEndsTheMidlet() throws Exception {
        Game.start(false);
        Object canvas = Game.canvas();
        Object midlet = Game.midlet();
        assertEquals(0, Game.intOf(canvas, "scrollPos"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.intOf(canvas, "scrollPos"));
        // From 1, two DOWNs wrap to 0 and one UP wraps to 2, so the list holds three entries.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(0, Game.intOf(canvas, "scrollPos"));
        Game.press(Game.UP);
        assertEquals(2, Game.intOf(canvas, "scrollPos"));
        Game.press(Game.FIRE);
        // Ending clears the midlet's canvas field, which the wait polls for.
        Game.waitFor("the MIDlet to end", () -> Game.field(midlet, "canvas") == null);
        assertNull(Game.field(midlet, "canvas"));
    }
}
