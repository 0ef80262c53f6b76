/*
 * Drives the game menu through Game's key presses and reflection helpers. Each test starts a new
 * game, opens the menu from the map and moves down to a page by its row. It then checks the screen
 * number, the shown text and the fields that page changes: stats arrays, item counts, menu state,
 * volume and the music object. Stats and counts are read back after every action, so the order of
 * presses matters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu: status, items, equipment, magic, tasks, system and the music. */
public class MenuTest {

    /** Opens the menu from the map and the page in its row. */
    private static void openPage(int row) throws Exception {
        // The menu is opened with SOFT_LEFT from the map. The assert stops the test at once if the
        // press landed on another screen.
        Game.press(Game.SOFT_LEFT);
        assertEquals(12, Game.screen());
        // Row 0 is the status page. Each DOWN moves one row, so rows 1 to 5 are the item,
        // equipment, magic, task and system pages as the tests use them.
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void theMenuOpensOnTheMapAndBacksOut() throws Exception {
        Game.newGame();
        // The start tile is kept to prove that opening and leaving the menu does not move the
        // hero.
        int[] tile = Game.tile();
        Game.press(Game.SOFT_LEFT);
        assertEquals(12, Game.screen());
        assertTrue(Game.shown().contains("状态"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.screen());
        assertArrayEquals(tile, Game.tile());
        // Holding DOWN for 300 ms must raise the row, index 1 of tile(). This shows the map takes
        // input again once the menu is closed.
        Game.hold(Game.DOWN, 300);
        assertTrue(Game.tile()[1] > tile[1]);
    }

    @Test
    public void theStatusPageShowsTheMember() throws Exception {
        Game.newGame();
        openPage(0);
        String shown = Game.shown();
        int[] stats = Game.stats(0);
        assertTrue(shown, shown.contains("<刘邦>") && shown.contains("等级:1"));
        // The page text is matched against the live stats array: index 2 and 3 as current and
        // maximum life, index 6 as attack.
        assertTrue(shown, shown.contains("命:" + stats[2] + "/" + stats[3]) && shown.contains("攻:" + stats[6]));
        Game.press(Game.SOFT_RIGHT);
        // SOFT_RIGHT leaves the status page and returns menuState to 0.
        assertEquals(0, Game.intOf(Game.canvas(), "menuState"));
    }

    @Test
    public void aPotionHealsAMemberAndATaskItemStaysInTheBag() throws Exception {
        Game.newGame();
        // The stats array is written in place, so this sets the member's current life to 10
        // directly.
        Game.stats(0)[2] = 10;
        ((byte[]) Game.field(Game.player(), "itemStock"))[Game.item("家书")] = 1;
        openPage(1);
        Game.cursorTo("补血丸");
        assertTrue(Game.shown().contains("补血丸 x5"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // From 10 life one 补血丸 gives 110, a gain of 100, and the stock shown as x5 drops to 4.
        assertEquals(110, Game.stats(0)[2]);
        assertEquals(4, Game.count("补血丸"));
        Game.cursorTo("家书");
        // FIRE on the task item consumes nothing: menuState stays at 2 and the count of 家书 stays
        // 1.
        Game.press(Game.FIRE);
        assertEquals(2, Game.intOf(Game.canvas(), "menuState"));
        assertEquals(1, Game.count("家书"));
    }

    @Test
    public void takingOffAndPuttingOnTheWeaponChangesTheAttack() throws Exception {
        Game.newGame();
        openPage(2);
        assertEquals(13, Game.screen());
        int attack = Game.stats(0)[6];
        // Six DOWNs reach the weapon row of the equipment page, which the text check below
        // confirms.
        for (int i = 0; i < 6; i++) {
            Game.press(Game.DOWN);
        }
        assertTrue(Game.shown().contains("武器: 桃木剑"));
        // Two FIREs take the sword off: attack falls by 10 and the sword returns to the bag. The
        // next two FIREs put it back, restoring attack and emptying the bag of it.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(attack - 10, Game.stats(0)[6]);
        assertEquals(1, Game.count("桃木剑"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(attack, Game.stats(0)[6]);
        assertEquals(0, Game.count("桃木剑"));
    }

    @Test
    public void aLevelUpKeepsTheAgilityOfWornBootsOnce() throws Exception {
        Game.newGame();
        Object liuBang = ((Object[]) Game.field(Game.player(), "units"))[0];
        // addExperience and equip are invoked by reflection on the first entry of the player's
        // units array.
        Game.call(liuBang, "addExperience", 1000);
        Game.call(liuBang, "equip", Game.item("草鞋"));
        // With the boots on, index 12 reads 2.
        assertEquals(2, Game.stats(0)[12]);
        // After a second 1000 experience, index 0 reaches 4 while index 12 stays 2. The level up
        // therefore does not add the boots' agility a second time.
        Game.call(liuBang, "addExperience", 1000);
        assertEquals(4, Game.stats(0)[0]);
        assertEquals(2, Game.stats(0)[12]);
    }

    @Test
    public void theMagicPageListsTheLearnedSpells() throws Exception {
        Game.newGame();
        openPage(3);
        String shown = Game.shown();
        // Only the first name in MagicData.names is required, and 回魂大法 must not appear for 刘邦 at
        // the start.
        assertTrue(shown, shown.contains("<刘邦> 法术") && shown.contains(((String[]) Game.get("MagicData.names"))[0]));
        assertFalse(shown, shown.contains("回魂大法"));
    }

    @Test
    public void theTaskPageShowsActiveAndFinishedTasks() throws Exception {
        Game.newGame();
        // Talking at (6,8) facing left reaches the old man. confirmAll answers each box until the
        // script ends, which accepts the letter task.
        Game.talk(6, 8, 2, Game.LEFT);
        Game.waitFor("the end of the script", () -> {
            Game.confirmAll(1);
            return !Game.scriptRunning();
        });
        openPage(4);
        assertTrue(Game.shown(), Game.shown().contains("已找到家书0封"));
        // submitTask moves the task to the finished side. RIGHT switches the page to it, while the
        // active side now reads 没有任务.
        Game.call("TaskManager", "submitTask", "寻找家书");
        Game.press(Game.RIGHT);
        String shown = Game.shown();
        assertTrue(shown, shown.contains("没有任务") && shown.contains("<第1章>\n  找回老头的家书"));
    }

    @Test
    public void theSystemPageSetsTheVolumeAndOffersTheInstantSave() throws Exception {
        Game.newGame();
        // The music object is kept so the identity check at the end can show the system page never
        // replaced it.
        Object music = Game.field(Game.canvas(), "music");
        openPage(5);
        // Five LEFTs bring the volume to 0 from its start value, and one RIGHT raises it to 1.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(0, Game.intOf(Game.canvas(), "volume"));
        assertTrue(Game.shown().contains("音量 <0>"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.intOf(Game.canvas(), "volume"));
        // DOWN reaches the save entry. FIRE opens the slot screen 30, and FIRE on a slot shows the
        // instant-save offer with offerState 9.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(30, Game.screen());
        Game.press(Game.FIRE);
        assertEquals(9, Game.intOf(Game.canvas(), "offerState"));
        // Declining closes the dialog without writing, so slot 1 has no map record.
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.dialogOpen());
        assertNull(Game.call("GameUtils", "loadRecord", "map", 1));
        assertTrue(music == Game.field(Game.canvas(), "music"));
    }

    @Test
    public void eachMapAndTheBattleHaveTheirMusic() throws Exception {
        Game.newGame();
        Object mapMusic = Game.field(Game.canvas(), "music");
        // startFight is called with 2 and one id, 5. The map's music loses its player and the
        // battle's music gets one, so the two objects differ.
        Game.call(Game.canvas(), "startFight", 2, new int[] { 5 }, null);
        Object fightMusic = Game.field(Game.canvas(), "music");
        assertNotSame(mapMusic, fightMusic);
        assertNull(Game.field(mapMusic, "player"));
        assertTrue(Game.field(fightMusic, "player") != null);
    }
}
