/*
 * Drives battles in the running game through Game's reflection helpers and key presses. Some tests
 * reach a fight from the map: toMap2 walks onto map 2 until its Monster sprite is placed, and
 * touchMonster steps into it until screen 36 appears. Others open one directly with the canvas's
 * startFight. Every test reads the fight through battle(), and menuReady gates each round of key
 * presses on the menu taking input again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Map monsters and battles: encounters, the battle menu, victory and defeat. */
public class BattleTest {

    /**
     * The canvas's current panel stands for the fight in progress; before a fight it may be null,
     * which menuReady checks first.
     */
    private static Object battle() throws Exception {
        return Game.field(Game.canvas(), "currentPanel");
    }

    /** Waits until the battle's main menu takes keys again. */
    private static void menuReady() throws Exception {
        Game.waitFor("the battle menu", () -> {
            Object battle = battle();
            // All three must hold at once: menuState 0, actionCounter caught up with actionDelay,
            // and no dialog open.
            return battle != null && ((Number) Game.field(battle, "menuState")).intValue() == 0
                    && Game.intOf(battle, "actionCounter") >= Game.intOf(battle, "actionDelay") && !Game.dialogOpen();
        });
    }

    private static Object monster() throws Exception {
        // Returns the first sprite whose class is Monster, or null while none is placed.
        for (Object sprite : (Vector<?>) Game.get("GameCanvas.sprites")) {
            if (sprite.getClass().getName().equals("Monster")) {
                return sprite;
            }
        }
        return null;
    }

    private static void toMap2() throws Exception {
        Game.newGame();
        Game.teleport(2, 11, 2);
        Game.walk(Game.LEFT, "map 2", () -> Game.map() == 2);
        // The map id is set as its loading begins, before its monsters are placed.
        Game.waitFor("map 2's monster", () -> monster() != null);
    }

    /** Steps into the roaming monster from the tile on its right until its fight starts. */
    private static void touchMonster(Object monster) throws Exception {
        Game.waitFor("the battle", () -> {
            if (Game.screen() == 36) {
                return true;
            }
            // Dividing pixel positions by 24 gives the tile, and one column to the right lets LEFT
            // step into the monster: worldX 240 puts the hero on column 11. Each try holds LEFT
            // for 300 ms, then teleports again in case the monster moved.
            Game.teleport(Game.intOf(monster, "worldX") / 24 + 1, Game.intOf(monster, "worldY") / 24, 2);
            return Game.holdUntil(Game.LEFT, 300, () -> Game.screen() == 36);
        });
    }

    @Test
    public void mapMonstersChaseTheHeroAndWalkHome() throws Exception {
        toMap2();
        Object monster = monster();
        int spawnX = Game.intOf(monster, "spawnX");
        // While the player is in a shop no fight starts, so the chase can be watched.
        Game.setField(Game.canvas(), "inShop", true);
        // Tile 10,6 is close enough that the monster starts chasing, shown as state 1 with
        // waypoints set.
        Game.teleport(10, 6, 2);
        Game.waitFor("the chase", () -> Game.field(monster, "waypoints") != null && Game.intOf(monster, "state") == 1);
        // From tile 13,12 the monster goes home: state 0 and within 20 pixels of spawnX.
        Game.teleport(13, 12, 2);
        Game.waitFor("the way home", () -> Game.intOf(monster, "state") == 0
                && Math.abs(Game.intOf(monster, "worldX") - spawnX) <= 20);
    }

    @Test
    public void aChasePathStepsOverEveryCellToItsNextWaypoint() throws Exception {
        toMap2();
        Object monster = monster();
        // Far from the monster, so it stays off screen and its own update leaves its moves alone.
        Game.teleport(2, 11, 2);
        int col = (Integer) Game.call(monster, "getCellX"), row = (Integer) Game.call(monster, "getCellY");
        // Each waypoint packs the row into the high 16 bits and the column into the low ones, and
        // the second lies two columns right. With stepsPerMove 4, the two cells give eight pending
        // moves, all code 3.
        Game.setField(monster, "waypoints", new int[] { (row << 16) + col, (row << 16) + col + 2 });
        Game.call(monster, "update2");
        int[] moves = new int[2 * Game.intOf(monster, "stepsPerMove")];
        Arrays.fill(moves, 3);
        assertArrayEquals(moves, (int[]) Game.field(monster, "pendingMoves"));
    }

    @Test
    public void theScriptedDuelDrawsItsOneHeroWithAPartyOfTwo() throws Exception {
        Game.newGame();
        Game.call(Game.player(), "setPartyMember", "樊哙", 0);
        Game.call(Game.canvas(), "startFight", 0, null, null);
        // Menu state 12 is the skill list, where the one hero must show 降魔天火 at level 5 even with
        // 樊哙 in the party.
        Game.waitFor("the skill list", () -> Game.intOf(battle(), "menuState") == 12);
        String shown = Game.shown();
        assertTrue(shown, shown.contains("降魔天火(5级)"));
    }

    @Test
    public void touchingAMonsterStartsItsFight() throws Exception {
        toMap2();
        touchMonster(monster());
        Object[] monsters = (Object[]) Game.field(battle(), "monsters");
        assertTrue(monsters.length >= 1 && monsters.length <= 3);
        for (Object fighter : monsters) {
            assertTrue(Game.intOf(fighter, "slot") <= 2);
        }
        assertNotNull(Game.field(battle(), "encounter"));
    }

    @Test
    public void theHeroAttacksUsesAPotionAndCastsMagic() throws Exception {
        Game.newGame();
        Game.call(Game.canvas(), "startFight", 2, new int[] { 5 }, null);
        Object enemy = ((Object[]) Game.field(battle(), "monsters"))[0];
        Object hero = ((Object[]) Game.field(battle(), "heroes"))[0];
        menuReady();
        // Two confirms from the menu's first entry land a hit, seen as the enemy's hp falling
        // below 40.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the hit", () -> Game.intOf(enemy, "hp") < 40);
        menuReady();
        int hp = Game.intOf(hero, "hp");
        // Two RIGHT presses and a confirm open screen 17; two more confirms use one 补血丸, leaving 4
        // of the new game's 5.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(17, Game.screen());
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(4, Game.count("补血丸"));
        assertTrue(Game.intOf(hero, "hp") > hp);
        menuReady();
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the spell to win", () -> Game.screen() == 37);
        // The winning spell costs 10 of the mp a fresh hero starts with at its maximum, stats slot
        // 5.
        assertEquals(Game.stats(0)[5] - 10, Game.intOf(hero, "mp"));
    }

    @Test
    public void aWonFightShowsItsResultsAndReturnsToTheMap() throws Exception {
        toMap2();
        Object monster = monster();
        touchMonster(monster);
        // Taken before the fight, to check that the map tile comes back and money never drops.
        int[] tile = Game.tile();
        int money = Game.money();
        for (int i = 0; i < 300 && Game.screen() != 37; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitFor("the results", () -> Game.field(battle(), "resultLines") != null);
        String lines = Arrays.toString((String[]) Game.field(battle(), "resultLines"));
        assertTrue(lines, lines.contains("战斗胜利") && lines.contains("获得经验") && lines.contains("获得金钱"));
        // The win must raise 刘邦 a level, which by expForLevel takes 180 experience for level 2.
        assertTrue(lines, lines.contains("刘邦升至") && lines.contains("学会 回魂大法(1级)"));
        Game.press(Game.FIRE);
        Game.waitFor("the map", () -> Game.screen() == 3);
        assertArrayEquals(tile, Game.tile());
        assertFalse(((Vector<?>) Game.get("GameCanvas.sprites")).contains(monster));
        assertTrue(Game.money() >= money);
        assertTrue(Game.stats(0)[0] >= 2);
    }

    @Test
    public void aLostFightPassesTheReviveOfferAndEndsAtTheTitle() throws Exception {
        Game.newGame();
        // Stats slot 2 is current life; at 1 the fight is lost and the revive offer opens.
        Game.stats(0)[2] = 1;
        Game.call(Game.canvas(), "startFight", 2, new int[] { 3 }, null);
        menuReady();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the revive offer", Game::dialogOpen);
        // Value 27 marks the revive offer; SOFT_RIGHT declines it for screen 38, and a confirm
        // there returns to the title, screen 1.
        assertEquals(27, Game.intOf(Game.canvas(), "subState2"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(38, Game.screen());
        Game.press(Game.FIRE);
        assertEquals(1, Game.screen());
    }
}
