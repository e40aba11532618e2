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
        game.setFlag(true);
        hung = new Combatant(1, false);
    }

    @Test
    public void dataLoadsAtStart() {
        assertEquals(31, LevelTable.expTable.length);
        assertEquals(50000, game.data.itemIds[0]);
        assertEquals(9, ItemRegistry.getItem(game.data.itemIds[1]).kind);
        assertEquals("Hùng", hung.name);
        assertEquals(140, hung.getStat(2, 3));
        assertEquals(8, hung.getStat(6, 3));
        for (int c = 0; c < 5; c++) {
            assertTrue(game.achievements.categories[c].length >= 2);
        }
        assertEquals(31, ItemRegistry.getItem(40).kind);
        assertEquals(300, ItemRegistry.getItem(40).effect[1]);
    }

    @Test
    public void blowsHurtAndFell() {
        Combatant slime = new Combatant(100, true);
        int damage = slime.attack(hung);
        assertTrue(damage >= 22);
        assertEquals(30 - damage, slime.getStat(3, 0));
        slime.setStat(3, 0, 1, true);
        assertTrue(slime.applySkill(hung, ItemRegistry.getItem(200)) > 0);
        assertEquals(0, slime.getStat(3, 0));
        assertTrue(slime.dead);
        assertEquals(4, slime.actionState);
        assertEquals(0, slime.applySkill(hung, ItemRegistry.getItem(215)));
        hung.setStat(7, 0, 500, true);
        assertEquals(1, hung.attack(slime));
    }

    @Test
    public void itemsHelpOnlyWhomTheyFit() {
        Item potion = ItemRegistry.getItem(1);
        Item feather = ItemRegistry.getItem(5);
        hung.setStat(3, 0, 100, true);
        hung.useItem(potion);
        assertEquals(140, hung.getStat(3, 0));
        hung.useItem(feather);
        assertFalse(hung.dead);
        hung.setStat(3, 0, 0, true);
        hung.dead = true;
        hung.useItem(potion);
        assertEquals(0, hung.getStat(3, 0));
        hung.useItem(feather);
        assertFalse(hung.dead);
        assertEquals(60, hung.getStat(3, 0));
        hung.setStat(5, 0, 0, true);
        hung.useItem(ItemRegistry.getItem(7));
        assertEquals(hung.getStat(4, 3), hung.getStat(5, 0));
    }

    @Test
    public void equippingMovesStatsAndStock() {
        ItemRegistry.addItem(21, 1);
        hung.equip(ItemRegistry.getItem(21), true);
        assertEquals(21, hung.equipment[0]);
        assertEquals(0, ItemRegistry.getItem(21).count);
        assertEquals(1, ItemRegistry.getItem(20).count);
        assertEquals(18, hung.getStat(6, 3));
        assertEquals(2, hung.getStat(9, 3));
        hung.equip(ItemRegistry.getItem(24), false);
        hung.equipment[1] = 0;
        assertEquals(120, hung.getStat(2, 3));
        assertEquals(120, hung.getStat(3, 0));
        assertEquals(0, hung.getStat(7, 3));
        assertEquals(1, ItemRegistry.getItem(24).count);
    }

    @Test
    public void levelsStopAtTheCap() {
        hung.setStat(0, 0, 9, true);
        hung.setStat(1, 0, 5000, true);
        int atk = hung.getStat(6, 0);
        // The battle's loop: it ends because a refusal holds the experience under the next level.
        while (hung.getStat(1, 0) >= LevelTable.expTable[hung.getStat(0, 0)]) {
            game.game.tryLevelUp(hung, hung.getStat(1, 0) - LevelTable.expTable[hung.getStat(0, 0)]);
        }
        assertEquals(10, hung.getStat(0, 0));
        assertEquals(LevelTable.expTable[10] - 1, hung.getStat(1, 0));
        assertEquals(atk + 3, hung.getStat(6, 0));
        assertEquals(158, hung.getStat(2, 3));
        game.game.levelIndex = 1;
        assertTrue(game.game.tryLevelUp(hung, 0));
    }

    @Test
    public void stacksHoldNinetyNine() {
        ItemRegistry.addItem(1, 150);
        assertEquals(99, ItemRegistry.getItem(1).count);
        assertTrue(ItemRegistry.isFull(1, 99, false));
        ItemRegistry.addItem(1, -200);
        assertEquals(0, ItemRegistry.getItem(1).count);
    }

    @Test
    public void achievementsCompleteAndScore() {
        game.game.party.addElement(hung);
        game.game.gold = 1000;
        game.achievements.record(game.game);
        assertEquals(1, game.achievements.completed[3]);
        assertEquals(1, game.achievements.completed[10]);
        assertEquals(20, game.game.achievementPoints);
        assertEquals(0, game.achievements.progress[0]);
        assertEquals(1, game.achievements.progress[5]);
    }
}
