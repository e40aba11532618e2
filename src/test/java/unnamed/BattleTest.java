/*
 * Drives whole battles through the Phone helper: each test starts a fight from a battle command,
 * sends soft keys and game actions, lets frames run, then checks party stats, gold, item counts,
 * the dialog and which screen is shown. Stats are set directly with setStat to force each outcome
 * before the keys are sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    private static GameContext fight(String enemies) throws Exception {
        GameContext game = Phone.newGame();
        // The enemy list is appended after four fixed fields, then split on spaces.
        game.game.startBattle(GameUtils.split("battle 0 0 0 " + enemies, ' '));
        // Two frames run before any key is sent.
        Phone.frames(game, 2);
        return game;
    }

    private static Combatant member(GameContext game, int i) {
        return (Combatant) game.game.party.elementAt(i);
    }

    private static void action(GameContext game, int gameAction) {
        Phone.act(game, Phone.key(game, gameAction));
    }

    /** The winner's experience crosses the level cap: one level, then it is held under the next. */
    @Test(timeout = 20000)
    public void battleIsWonWithAttacksAndLevelsStopAtTheCap() throws Exception {
        GameContext game = fight("1 100");
        int gold = game.game.gold;
        // Level 9 with 5000 experience; after winning, stat 0 must be 10 and stat 1 exactly one
        // below expTable[10].
        member(game, 0).setStat(0, 0, 9, true);
        member(game, 0).setStat(1, 0, 5000, true);
        Phone.winBattle(game);
        assertSame(game.screens.map, game.screens.current);
        assertEquals(1, game.game.battleResult);
        assertTrue(game.game.gold > gold);
        assertEquals(10, member(game, 0).getStat(0, 0));
        assertEquals(LevelTable.expTable[10] - 1, member(game, 0).getStat(1, 0));
    }

    @Test
    public void alliesActInTurnThenTheEnemy() throws Exception {
        GameContext game = fight("1 102");
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        // Three presses finish member 0's action, so only member 1 is still ready.
        Phone.act(game, Phone.LEFT_SOFT);
        assertFalse(member(game, 0).ready);
        assertTrue(member(game, 1).ready);
        // Stat 3 of both members is summed before the enemy can act.
        int hp = member(game, 0).getStat(3, 0) + member(game, 1).getStat(3, 0);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        // 120 frames let the enemy turn run; the sum must then be lower and both members ready
        // again.
        Phone.frames(game, 120);
        assertTrue(member(game, 0).getStat(3, 0) + member(game, 1).getStat(3, 0) < hp);
        assertTrue(member(game, 0).ready && member(game, 1).ready);
    }

    /** A heal is refused without magic points; cast, its effect's hit frame lands once. */
    @Test
    public void skillNeedsMagicPointsAndItsEffectLandsOnce() throws Exception {
        GameContext game = fight("1 102");
        Combatant hung = member(game, 0);
        hung.skills[0] = 215;
        // Skill 215 in slot 0 with stat 5 at zero, so the cast must be refused.
        hung.setStat(5, 0, 0, true);
        hung.setStat(3, 0, 10, true);
        Phone.act(game, Phone.LEFT_SOFT);
        action(game, Canvas.RIGHT);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        // An open dialog with the member still ready shows the refusal.
        assertFalse(game.game.dialog.isDone());
        assertTrue(hung.ready);
        Phone.act(game, Phone.LEFT_SOFT);
        hung.setStat(5, 0, 20, true);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.frames(game, 40);
        // Stat 3 must equal 10 + 40 + total(8) exactly, showing the heal landed once, and stat 5
        // fall from 20 to 14.
        assertEquals(10 + 40 + hung.total(8), hung.getStat(3, 0));
        assertEquals(14, hung.getStat(5, 0));
        assertFalse(hung.ready);
    }

    @Test
    public void itemUseEndsTheMembersTurn() throws Exception {
        GameContext game = fight("1 102");
        member(game, 0).setStat(3, 0, 10, true);
        // Count of item 1 before use, to check exactly one is spent.
        int potions = ItemRegistry.getItem(1).count;
        Phone.act(game, Phone.LEFT_SOFT);
        action(game, Canvas.DOWN);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        assertEquals(potions - 1, ItemRegistry.getItem(1).count);
        assertTrue(member(game, 0).getStat(3, 0) > 10);
        assertFalse(member(game, 0).ready);
    }

    @Test
    public void shopChecksGoldAndShortGoldGoesToPaidMessage() throws Exception {
        GameContext game = fight("1 102");
        Phone.act(game, Phone.LEFT_SOFT);
        action(game, Canvas.LEFT);
        Phone.act(game, Phone.LEFT_SOFT);
        action(game, Canvas.DOWN);
        Phone.act(game, Phone.LEFT_SOFT);
        Item item = ItemRegistry.getItem(game.data.itemIds[2]);
        int count = item.count;
        // Gold one short of the price: count and gold stay unchanged and a dialog opens.
        game.game.gold = item.price - 1;
        Phone.act(game, Phone.LEFT_SOFT);
        assertEquals(count, item.count);
        assertEquals(item.price - 1, game.game.gold);
        assertFalse(game.game.dialog.isDone());
        Phone.act(game, Phone.LEFT_SOFT);
        game.game.gold = item.price;
        // Exact gold but count 99: the purchase is refused and gold kept.
        item.count = 99;
        Phone.act(game, Phone.LEFT_SOFT);
        assertEquals(99, item.count);
        assertEquals(item.price, game.game.gold);
        assertFalse("Vật phẩm đã đủ!", game.game.dialog.isDone());
        Phone.act(game, Phone.LEFT_SOFT);
        item.count = count;
        // With the count restored, one is bought and gold drops to 0.
        Phone.act(game, Phone.LEFT_SOFT);
        assertEquals(count + 1, item.count);
        assertEquals(0, game.game.gold);
    }

    @Test
    public void defeatEndsAtTheTitle() throws Exception {
        GameContext game = fight("1 102");
        member(game, 0).setStat(3, 0, 1, true);
        member(game, 1).setStat(3, 0, 1, true);
        // At most 60 presses, so the loop ends even if the fight does not.
        for (int i = 0; i < 60 && game.screens.current == game.screens.fight; i++) {
            Phone.act(game, Phone.LEFT_SOFT);
        }
        assertTrue(game.screens.current instanceof MenuScreen);
        assertTrue(GameUtils.gameOver);
        assertEquals(0, game.game.battleResult);
    }

    @Test(timeout = 20000)
    public void enemyTurnWithEveryAllyDownEndsInDefeat() throws Exception {
        GameContext game = fight("1 100");
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        // The third press is sent without Phone.act and one frame runs, so the members can be
        // downed mid-turn.
        game.keyPressed(Phone.LEFT_SOFT);
        Phone.frames(game, 1);
        for (int i = 0; i < 2; i++) {
            // Both members at 0 and dead; the fight must still end at the title screen.
            member(game, i).setStat(3, 0, 0, true);
            member(game, i).dead = true;
        }
        for (int i = 0; i < 60 && game.screens.current == game.screens.fight; i++) {
            Phone.act(game, Phone.LEFT_SOFT);
        }
        assertTrue(game.screens.current instanceof MenuScreen);
    }
}
