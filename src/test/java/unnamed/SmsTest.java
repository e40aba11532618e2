/*
 * Tests purchases that go through SmsChannel, whose send returns what setPaidForTest set and sends
 * nothing. When paid, the battle shop's first row adds gold to the 500 a new game holds. When
 * unpaid, the shop adds nothing and leaves a box open. An unpaid revive in a lost battle saves and
 * then ends the game, and an unpaid recovery on the map leaves the party's stat as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SmsTest {
    /** Opens the battle shop and confirms its row 0, the gold bought by SMS. */
    private static GameContext buyGoldInBattle(boolean paid) throws Exception {
        GameContext game = Phone.newGame();
        SmsChannel.setPaidForTest(paid);
        // startBattle takes the command split into tokens, as a script line would give it.
        game.game.startBattle(GameUtils.split("battle 0 0 0 1 102", ' '));
        Phone.frames(game, 2);
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.key(game, Canvas.LEFT));
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.act(game, Phone.LEFT_SOFT);
        return game;
    }

    @Test
    public void paidMessageBuysGoldInTheBattleShop() throws Exception {
        GameContext game = buyGoldInBattle(true);
        // Starting gold is 500, so the paid row adds exactly itemIds[0].
        assertEquals(500 + game.data.itemIds[0], game.game.gold);
        assertEquals(1, game.game.messageLevel);
    }

    @Test
    public void unpaidMessageBuysNothing() throws Exception {
        GameContext game = buyGoldInBattle(false);
        assertEquals(500, game.game.gold);
        assertFalse(game.game.dialog.isDone());
        assertEquals(0, game.game.battleResult);
    }

    @Test
    public void unpaidReviveSavesAndQuits() throws Exception {
        GameContext game = Phone.newGame();
        game.game.startBattle(GameUtils.split("battle 0 1 0 1 102", ' '));
        for (int i = 0; i < 2; i++) {
            ((Combatant) game.game.party.elementAt(i)).setStat(3, 0, 1, true);
        }
        boolean boxShown = false;
        // boxShown records whether a box was pending before each action, so after the loop it
        // shows that the action ending the game closed a message.
        for (int i = 0; i < 60 && !Phone.destroyed; i++) {
            boxShown = game.game.dialog.box.pendingCount > 0;
            Phone.act(game, Phone.LEFT_SOFT);
        }
        assertTrue(Phone.destroyed);
        assertTrue("the game ends when its last message is closed", boxShown);
        // Reloading the slot dates shows that slot 0 was written before the game ended.
        game.game.loadSaveDates();
        assertFalse("Trống".equals(game.game.savedDates[0]));
    }

    @Test
    public void unpaidMapRecoveryLeavesThePartyAsItWas() throws Exception {
        GameContext game = Phone.newGame();
        Combatant member = (Combatant) game.game.party.elementAt(0);
        member.setStat(3, 0, 5, true);
        // RIGHT_SOFT on the map opens a box; DOWN and LEFT_SOFT pick its second entry, which sends
        // an unpaid message.
        Phone.act(game, Phone.RIGHT_SOFT);
        assertFalse(game.game.dialog.isDone());
        Phone.act(game, Phone.key(game, Canvas.DOWN));
        Phone.act(game, Phone.LEFT_SOFT);
        Phone.frames(game, 10);
        assertTrue(game.game.dialog.isDone());
        assertEquals(5, member.getStat(3, 0));
        assertEquals(0, game.screens.map.confirmState);
    }
}
