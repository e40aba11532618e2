/*
 * Opens the in-game menu, scene 1, of a new game on a chosen tab and checks equipping, item use,
 * skill upgrades and saving followed by a second launch. openTab first adds the requested items to
 * ItemRegistry, so each tab's list includes them. It then moves right tab-1 times and enters the
 * tab with LEFT_SOFT. Each test then works on hung, party member 0, and checks its stats, the item
 * counts and the gold.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    private static void press(GameContext game, int action) {
        // Soft keys are negative codes (-6, -7) and go through as they are; game actions are
        // mapped with getKeyCode.
        Phone.press(game, action < 0 ? action : Phone.key(game, action));
    }

    /** A new game with the in-game menu opened on tab, entered. */
    private static GameContext openTab(int tab, int... extraItems) throws Exception {
        GameContext game = Phone.newGame();
        for (int i = 0; i < extraItems.length; i++) {
            ItemRegistry.addItem(extraItems[i], 1);
        }
        game.game.switchTo(1);
        // Tab 1 needs no move; tab 2 needs one RIGHT, and so on.
        for (int i = 1; i < tab; i++) {
            press(game, Canvas.RIGHT);
        }
        press(game, Phone.LEFT_SOFT);
        return game;
    }

    private static void closeBox(GameContext game) {
        // Asserting before closing makes the test fail when an expected message box did not
        // appear.
        assertFalse(game.game.dialog.isDone());
        press(game, Phone.LEFT_SOFT);
    }

    private static Combatant hung(GameContext game) {
        return (Combatant) game.game.party.elementAt(0);
    }

    @Test
    public void equipChecksJobAndLevelThenChangesTheStat() throws Exception {
        GameContext game = openTab(2, 21, 22);
        // The first two items chosen each bring up a refusal box, and stat 6 column 3 stays at 8.
        press(game, Phone.LEFT_SOFT);
        press(game, Canvas.DOWN);
        press(game, Phone.LEFT_SOFT);
        closeBox(game);
        press(game, Canvas.DOWN);
        press(game, Phone.LEFT_SOFT);
        closeBox(game);
        assertEquals(8, hung(game).getStat(6, 3));
        // With stat 0 raised to 5, the first item, 21, equips on the next try and raises stat 6
        // column 3 from 8 to 18.
        hung(game).setStat(0, 0, 5, true);
        press(game, Canvas.UP);
        press(game, Phone.LEFT_SOFT);
        assertEquals(21, hung(game).equipment[0]);
        assertEquals(18, hung(game).getStat(6, 3));
        // Item 20 is left with a count of 1 after the change.
        assertEquals(1, ItemRegistry.getItem(20).count);
    }

    @Test
    public void potionHealsAndIsRefusedAtFullHealth() throws Exception {
        GameContext game = openTab(3, 1);
        press(game, Phone.LEFT_SOFT);
        int potions = ItemRegistry.getItem(1).count;
        // The first use comes at full health, so a box opens and the count stays the same.
        press(game, Phone.LEFT_SOFT);
        closeBox(game);
        assertEquals(potions, ItemRegistry.getItem(1).count);
        // From 10, one potion brings stat 3 to 60 and uses up one potion.
        hung(game).setStat(3, 0, 10, true);
        press(game, Phone.LEFT_SOFT);
        assertEquals(60, hung(game).getStat(3, 0));
        assertEquals(potions - 1, ItemRegistry.getItem(1).count);
    }

    @Test
    public void skillUpgradeNeedsGold() throws Exception {
        GameContext game = openTab(4, 1);
        hung(game).setStat(0, 0, 5, true);
        game.game.gold = 100;
        // The first entry gives a box; the second, chosen after DOWN, also gives a box, while gold
        // stays 100 and skills[0] stays 200.
        press(game, Phone.LEFT_SOFT);
        press(game, Phone.LEFT_SOFT);
        closeBox(game);
        press(game, Canvas.DOWN);
        press(game, Phone.LEFT_SOFT);
        Phone.ticks(game, 2);
        closeBox(game);
        assertEquals(100, game.game.gold);
        assertEquals(200, hung(game).skills[0]);
        // With 500 gold the upgrade costs all 500 and moves skills[0] from 200 to 201.
        game.game.gold = 500;
        press(game, Phone.LEFT_SOFT);
        assertEquals(0, game.game.gold);
        assertEquals(201, hung(game).skills[0]);
    }

    @Test
    public void saveInTheMenuAndContinueFromTheTitle() throws Exception {
        GameContext game = openTab(6, 2);
        hung(game).setStat(3, 0, 33, true);
        hung(game).levelUp(7);
        hung(game).skills[0] = 201;
        hung(game).equipment[2] = 26;
        game.game.gold = 777;
        ItemRegistry.addItem(2, 5);
        int potions = ItemRegistry.getItem(2).count;
        // saveData holds the map position: index 1 is the column and index 2 is the row, so the
        // player comes back at tile 7,6.
        game.player.saveData = new int[] {0, 7, 6};
        press(game, Phone.LEFT_SOFT);
        closeBox(game);

        // restart keeps the in-memory record stores and clears ItemRegistry, so the potion count
        // checked below must come from the save.
        GameContext again = Phone.restart();
        // RIGHT moves the title cursor to its second entry; the presses and ticks load the save
        // and reach the map.
        press(again, Canvas.RIGHT);
        press(again, Phone.LEFT_SOFT);
        press(again, Phone.LEFT_SOFT);
        Phone.ticks(again, 3);
        assertSame(again.screens.map, again.screens.current);
        assertEquals(777, again.game.gold);
        Combatant back = (Combatant) again.game.party.elementAt(0);
        assertEquals(33, back.getStat(3, 0));
        assertEquals(2, back.getStat(0, 0));
        assertEquals(7, back.getStat(1, 0));
        assertEquals(201, back.skills[0]);
        assertEquals(26, back.equipment[2]);
        assertEquals(potions, ItemRegistry.getItem(2).count);
        SceneSprite player = again.screens.map.findActor(0);
        assertEquals(7 * 24, player.x);
        assertEquals(6 * 24, player.y);
        assertTrue(again.game.dialog.isDone());
    }
}
