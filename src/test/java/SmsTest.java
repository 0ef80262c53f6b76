/*
 * Drives the SMS shop, opened with SOFT_RIGHT from the map or through the battle menu. Each
 * purchase's result comes from SmsShop.paid, which stays false unless a test sets it. An unpaid
 * purchase ends in 购买失败 with money still at 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS shop and its offers, paid through the billing stand-in. */
public class SmsTest {

    private static boolean[] flags() throws Exception {
        // flags is a static array on GameCanvas; index 1 is set by the double-experience offer.
        return (boolean[]) Game.get("GameCanvas.flags");
    }

    /** Answers yes to the open offer and waits for the stand-in's answer. */
    private static void buyOffer() throws Exception {
        // The first FIRE opens the offer's question and the second answers yes. The wait ends once
        // purchasing clears and the result dialog is up.
        Game.press(Game.FIRE);
        assertTrue(Game.dialogOpen());
        Game.press(Game.FIRE);
        Game.waitFor("the purchase to end", () -> Game.dialogOpen() && !(Boolean) Game.field(Game.canvas(), "purchasing"));
    }

    @Test
    public void anOfferDeclinedReturnsToTheShop() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(32, Game.screen());
        assertTrue(Game.shown().contains("短信商城"));
        Game.press(Game.FIRE);
        assertTrue(Game.shown().contains("购买50000银两？"));
        // SOFT_RIGHT declines the question and keeps screen 32. A second SOFT_RIGHT leaves for the
        // map screen 3.
        Game.press(Game.SOFT_RIGHT);
        assertFalse(Game.dialogOpen());
        assertEquals(32, Game.screen());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.screen());
    }

    @Test
    public void anUnpaidPurchaseFailsAndGrantsNothing() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        buyOffer();
        assertTrue(Game.shown().contains("购买失败"));
        Game.press(Game.FIRE);
        assertEquals(32, Game.screen());
        assertEquals(50, Game.money());
    }

    @Test
    public void theBattleMenuOpensTheShopOverTheBattle() throws Exception {
        Game.newGame();
        Game.call(Game.canvas(), "startFight", 2, new int[] { 5 }, null);
        // The battle menu takes keys only once the current panel's actionCounter reaches its
        // actionDelay.
        Game.waitFor("the battle menu", () -> Game.intOf(Game.field(Game.canvas(), "currentPanel"), "actionCounter")
                >= Game.intOf(Game.field(Game.canvas(), "currentPanel"), "actionDelay"));
        // LEFT then FIRE picks the battle menu's shop entry, which opens screen 32 over the fight.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(32, Game.screen());
        buyOffer();
        Game.press(Game.FIRE);
        assertEquals(50, Game.money());
        Game.press(Game.SOFT_RIGHT);
        // Leaving this shop returns to screen 36, the battle, not the map.
        assertEquals(36, Game.screen());
    }

    @Test
    public void aPaidRewardIsGrantedAndReadBackAtStart() throws Exception {
        Game.newGame();
        // paid is reset in finally, so a failed assert cannot leave later tests with paid
        // purchases.
        Game.set("SmsShop.paid", true);
        try {
            Game.press(Game.SOFT_RIGHT);
            // Two DOWNs reach the third offer.
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            buyOffer();
            assertTrue(Game.shown().contains("双倍经验已开启"));
            assertTrue(flags()[1]);
            // The flag is cleared in memory so that only reading it back on restart can set it
            // again. Index 2 must stay false.
            flags()[1] = false;
        } finally {
            Game.set("SmsShop.paid", false);
        }
        Game.start(true);
        assertTrue(flags()[1]);
        assertFalse(flags()[2]);
    }
}
