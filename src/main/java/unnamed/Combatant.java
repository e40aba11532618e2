package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy, read from /data/combatants.txt. Stats are kept as stats[index][kind]:
 * kind 0 is the current or base value, kind 3 the maximum (HP 2, MP 4) or the equipment bonus
 * (6-9). Index 0 level, 1 experience (the reward for an enemy), 3 HP, 5 MP, 11 gold reward.
 */
public final class Combatant {
    public int id;
    public String name;
    public String spriteName;
    public boolean isEnemy;
    public boolean dead;
    public boolean ready;
    public int actionState;
    public short[] skills;
    public int skillIndex;
    public int[] drops;
    public short[] equipment = new short[5];
    public int job;
    public int centerX;
    public int centerY;
    public SpriteAnim anim;
    final int[][] stats = new int[12][4];
    private int x;
    private int y;

    public Combatant(int id, boolean isEnemy) {
        this.id = id;
        this.isEnemy = isEnemy;
        CombatantData.fill(this);
    }

    public int getStat(int index, int kind) {
        return stats[index][kind];
    }

    /**
     * Adds value to the stat, or sets it when absolute; HP and MP stay within 0 and their maximum.
     */
    public void setStat(int index, int kind, int value, boolean absolute) {
        stats[index][kind] = absolute ? value : stats[index][kind] + value;
        if (index == 3 || index == 5) {
            stats[index][0] = Math.max(0, Math.min(stats[index][0], stats[index - 1][3]));
        }
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        centerX = x;
        centerY = y - 24;
    }

    public void setAction(int action) {
        actionState = action;
        if (anim != null) {
            anim.setFrame(action);
        }
    }

    public void paint(Graphics g) {
        if (anim != null) {
            anim.draw(g, x, y);
        }
    }

    /**
     * Draws the action's animation one tick on; true once it has played through.
     */
    public boolean drawAnim(Graphics g) {
        paint(g);
        return anim == null || anim.isFinished();
    }

    /**
     * One level more, keeping remainingExp as the experience, with the stats grown.
     */
    void levelUp(int remainingExp) {
        stats[0][0]++;
        stats[1][0] = remainingExp;
    }

    void write(java.io.DataOutputStream out) throws java.io.IOException {
        out.writeInt(id);
    }

    static Combatant read(java.io.DataInputStream in) throws java.io.IOException {
        return new Combatant(in.readInt(), false);
    }

    public int attack(Combatant attacker) {
        return 0;
    }

    public int applySkill(Combatant caster, Item skill) {
        return 0;
    }

    public void useItem(Item item) {
    }

    public void equip(Item item, boolean on) {
    }
}
