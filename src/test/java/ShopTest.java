/*
 * Tests drive the game by key taps and frame runs, then check the menu, shop and smith dialogs
 * through the static Game.dialog together with the hero's stats, inventory and Game.gold. Each
 * test starts from CombatTest.play(), and talkTo reaches a dialog by placing the hero, stepping
 * once, tapping fire twice and running two frames. select moves the cursor down until the wanted
 * option is selected and then confirms it, so tests can pick options by index.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The menu, the shop and the smith, opened by their keys and scripts.
 */
public class ShopTest {
    /**
     * The spot at 340,210 opens a dialog whose first two options lead to shops, and the spot at
     * 480,210 opens the smith.
     */
    static Game talkTo(int x, int y) {
        Game game = CombatTest.play();
        CombatTest.place(Actor.hero, x, y);
        game.step();
        Emu.tap(game, Canvas.FIRE);
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        return game;
    }

    /**
     * This loops until selected equals index, so an index the cursor can never reach keeps tapping
     * forever.
     */
    static void select(Game game, int index) {
        while (Game.dialog.selected != index) {
            Emu.tap(game, Canvas.DOWN);
        }
        Emu.tap(game, Canvas.FIRE);
    }

    @Test
    public void menuUsesEquipsAndShowsStatsAndQuests() {
        Game game = CombatTest.play();
        Actor hero = Actor.hero;
        Emu.tap(game, Canvas.KEY_NUM0);
        assertEquals(Dialog.MENU, Game.dialog.kind);
        assertEquals(5, Game.dialog.options.length);
        // Taking 50 off stats[2] leaves room for the item in slot 0 to act, after which stats[2]
        // matches stats[4] and the slot holds 9.
        hero.stats[2] -= 50;
        select(game, 0);
        assertEquals(hero.stats[4], hero.stats[2]);
        assertEquals(9, hero.inventory.itemAt(0).count);
        int attack = hero.stats[0];
        // Selecting slot 2 twice toggles its equipped state: the first pick lowers stats[0], and
        // the second restores it.
        select(game, 2);
        assertTrue(hero.stats[0] < attack);
        assertFalse(hero.inventory.itemAt(2).equipped);
        select(game, 2);
        assertEquals(attack, hero.stats[0]);
        // RIGHT pages through the menu to a page that shows the attack value, then to a page with
        // no options.
        Emu.tap(game, Canvas.RIGHT);
        assertTrue(Game.dialog.options[2].indexOf(String.valueOf(attack)) > 0);
        Emu.tap(game, Canvas.RIGHT);
        assertEquals(0, Game.dialog.options.length);
        Emu.draw(game);
        Emu.tap(game, Canvas.KEY_NUM0);
        assertNull(Game.dialog);
        // Script command 71 opens the same menu.
        ScriptTest.runScript(game, new short[][] {ScriptTest.c(new int[] {71})}, 1);
        assertEquals(Dialog.MENU, Game.dialog.kind);
    }

    @Test
    public void theMenuByTheMerchantTakesFireAndKeepsMaterials() {
        Game game = CombatTest.play();
        Actor hero = Actor.hero;
        CombatTest.place(hero, 340, 210);
        game.step();
        Emu.tap(game, Canvas.KEY_NUM0);
        // When the menu is open beside the merchant, fire acts on the menu rather than starting
        // talk, so the item is still used.
        hero.stats[2] -= 50;
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        assertEquals(Dialog.MENU, Game.dialog.kind);
        assertEquals(9, hero.inventory.itemAt(0).count);
        hero.giveItem(48, 1);
        Game.dialog.refreshMenu();
        // After one of item 48 is selected, its count is still 1, so the material is not consumed.
        select(game, hero.findItemSlot(48));
        assertEquals(1, hero.inventory.itemAt(hero.findItemSlot(48)).count);
    }

    @Test
    public void theShopSellsForGold() {
        Game game = talkTo(340, 210);
        Actor hero = Actor.hero;
        select(game, 0);
        Emu.run(game, 2);
        assertEquals(Dialog.SHOP, Game.dialog.kind);
        assertEquals(6, Game.dialog.goods.length);
        select(game, 2);
        assertEquals(-1, hero.findItemSlot(1));
        Game.gold = 500;
        // Buying item 1 takes gold from 500 to 200, a price of 300.
        Emu.tap(game, Canvas.FIRE);
        assertEquals(200, Game.gold);
        assertTrue(hero.findItemSlot(1) >= 0);
        Emu.draw(game);
        Emu.tap(game, Canvas.KEY_NUM0);
        Emu.run(game, 2);
        // After the shop closes, text 15 follows.
        assertEquals(Game.texts[15], Game.dialog.lines[0]);
    }

    @Test
    public void theWholeShopListsEveryPricedItem() {
        Game game = talkTo(340, 210);
        select(game, 1);
        Emu.run(game, 2);
        assertEquals(Dialog.SHOP, Game.dialog.kind);
        // The second option lists 7 goods, one more than the 6 from the first.
        assertEquals(7, Game.dialog.goods.length);
    }

    @Test
    public void theSmithCraftsFromMaterials() {
        Game game = talkTo(480, 210);
        Actor hero = Actor.hero;
        assertEquals(Dialog.SMITH, Game.dialog.kind);
        assertEquals(3, Game.dialog.goods[0].id);
        // This fire, with no materials, crafts nothing. After items 48 and 49 are given, one craft
        // leaves one of 48 and none of 49.
        Emu.tap(game, Canvas.FIRE);
        assertEquals(-1, hero.findItemSlot(3));
        hero.giveItem(48, 2);
        hero.giveItem(49, 1);
        Emu.tap(game, Canvas.FIRE);
        assertTrue(hero.findItemSlot(3) >= 0);
        assertEquals(1, hero.inventory.itemAt(hero.findItemSlot(48)).count);
        assertEquals(-1, hero.findItemSlot(49));
        Emu.draw(game);
    }
}
