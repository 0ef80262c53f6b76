/*
 * Opens the first map's two shops by talking to the keeper above a tile, then checks prices, money
 * and bag counts after each buy or sell. A new game starts with 50 silver, and every sum below
 * starts from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shopkeepers on the first map: buying, selling and leaving. */
public class ShopTest {

    /** Talks to the shopkeeper standing above the tile until the shop opens. */
    private static void enterShop(int col) throws Exception {
        Game.newGame();
        Game.talk(col, 6, 0, Game.UP);
        // Each keeper box is confirmed until screen 14, the shop, appears with inShop set.
        Game.waitFor("the shop", () -> {
            Game.confirmAll(1);
            return Game.screen() == 14;
        });
        assertTrue((Boolean) Game.field(Game.canvas(), "inShop"));
    }

    private static void buy(String name) throws Exception {
        // cursorTo selects the item and one FIRE buys a single unit.
        Game.cursorTo(name);
        Game.press(Game.FIRE);
    }

    @Test
    public void potionsCostTheirPriceUntilTheMoneyIsShort() throws Exception {
        enterShop(18);
        assertTrue(Game.shown().contains("止血草  20"));
        buy("止血草");
        buy("止血草");
        // Two 止血草 at 20 each leave 50-40=10. A third would need 20, so 银两不足 opens and neither
        // money nor count changes.
        assertEquals(10, Game.money());
        assertEquals(2, Game.count("止血草"));
        buy("止血草");
        assertTrue(Game.dialogOpen());
        assertTrue(Game.shown().contains("银两不足"));
        assertEquals(10, Game.money());
        assertEquals(2, Game.count("止血草"));
    }

    @Test
    public void theWeaponShopSellsWeapons() throws Exception {
        enterShop(20);
        buy("桃木剑");
        // The sword takes 30, leaving 20, and one goes to the bag.
        assertEquals(20, Game.money());
        assertEquals(1, Game.count("桃木剑"));
    }

    @Test
    public void sellingPaysHalfThePriceAndLeavingEndsTheScript() throws Exception {
        enterShop(18);
        // SOFT_RIGHT in the buy list leads, after the keeper's box, back to screen 14 for selling.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the selling", () -> {
            Game.confirmAll(1);
            return Game.screen() == 14;
        });
        buy("补血丸");
        // Selling one 补血丸 adds 20 to the 50 and lowers its stock from 5 to 4.
        assertEquals(70, Game.money());
        assertEquals(4, Game.count("补血丸"));
        // A second SOFT_RIGHT leaves to the map screen 3 with inShop false, after which the
        // keeper's script finishes.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Game.screen());
        assertFalse((Boolean) Game.field(Game.canvas(), "inShop"));
        Game.waitFor("the end of the script", () -> !Game.scriptRunning());
    }
}
