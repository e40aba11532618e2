/*
 * Checks Combatant rules directly, with no menus involved. setUp calls Phone.start for fresh
 * record stores and a cleared ItemRegistry, then builds hung as Combatant(1, false). The tests
 * cover damage and death from attack and applySkill, and item use on a fallen member. They also
 * cover what clearing an equipment slot leaves in the stats and the bag, and how achievements are
 * completed and scored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private GameContext game;
    private Combatant hung;

    @Before
    public void setUp() throws Exception {
        game = Phone.start();
        hung = new Combatant(1, false);
    }

    @Test
    public void blowsHurtAndFell() {
        Combatant slime = new Combatant(100, true);
        // The value attack returns matches the drop in the caller's stat 3 from 30, and it is at
        // least 22.
        int damage = slime.attack(hung);
        assertTrue(damage >= 22);
        assertEquals(30 - damage, slime.getStat(3, 0));
        // At 1 point, skill 200 brings stat 3 to 0, sets dead and puts actionState at 4; skill 215
        // then returns 0.
        slime.setStat(3, 0, 1, true);
        assertTrue(slime.applySkill(hung, ItemRegistry.getItem(200)) > 0);
        assertEquals(0, slime.getStat(3, 0));
        assertTrue(slime.dead);
        assertEquals(4, slime.actionState);
        assertEquals(0, slime.applySkill(hung, ItemRegistry.getItem(215)));
        // With hung's stat 7 at 500, hung's attack on the slime returns 1.
        hung.setStat(7, 0, 500, true);
        assertEquals(1, hung.attack(slime));
    }

    @Test
    public void onlyTheFeatherHelpsTheFallen() {
        hung.setStat(3, 0, 0, true);
        hung.dead = true;
        // Item 1 leaves a fallen member at 0; item 5 clears dead and sets stat 3 to 60.
        hung.useItem(ItemRegistry.getItem(1));
        assertEquals(0, hung.getStat(3, 0));
        hung.useItem(ItemRegistry.getItem(5));
        assertFalse(hung.dead);
        assertEquals(60, hung.getStat(3, 0));
    }

    @Test
    public void takingOffReturnsTheItemAndItsStats() {
        hung.equip(ItemRegistry.getItem(24), false);
        // Clearing slot 1 by hand: the column-3 stats then read 120, 120 and 0, and item 24's
        // count is 1.
        hung.equipment[1] = 0;
        assertEquals(120, hung.getStat(2, 3));
        assertEquals(120, hung.getStat(3, 0));
        assertEquals(0, hung.getStat(7, 3));
        assertEquals(1, ItemRegistry.getItem(24).count);
    }

    @Test
    public void achievementsCompleteAndScore() {
        game.game.party.addElement(hung);
        game.game.gold = 1000;
        // One record with one member and 1000 gold completes entries 3 and 10, worth 20 points in
        // all.
        game.achievements.record(game.game);
        assertEquals(1, game.achievements.completed[3]);
        assertEquals(1, game.achievements.completed[10]);
        assertEquals(20, game.game.achievementPoints);
        assertEquals(0, game.achievements.progress[0]);
        assertEquals(1, game.achievements.progress[5]);
    }
}
