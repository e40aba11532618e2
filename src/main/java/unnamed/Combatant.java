package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy, read from /data/combatants.txt. Stats are kept as stats[index][kind]:
 * index 0 level, 1 experience (the reward for an enemy), 2 maximum HP, 3 HP, 4 maximum MP, 5 MP,
 * 6 attack, 7 defence, 8 magic, 9 speed, 11 gold reward of an enemy. Kind 0 is the current or
 * base value; kind 3 is the maximum for HP (2) and MP (4), equipment included, and the equipment
 * bonus for 6-9, whose value in use is kind 0 plus kind 3.
 */
public final class Combatant {
    public int id;
    public String name;
    public String spriteName;
    public boolean isEnemy;
    public boolean dead;
    public boolean ready;
    public int actionState;
    public short[] skills = new short[0];
    public int skillIndex;
    public int[] drops;
    public short[] equipment = new short[5];
    public int job;
    /** Where floating numbers start: the slot position given to setPos. */
    public int centerX;
    public int centerY;
    /** Actions 0 idle, 1 melee lunge, 2 cast, 3 hurt, 4 dead; frames anchored at bottom centre. */
    public SpriteAnim anim;
    final int[][] stats = new int[12][4];
    /** Gains per level: maximum HP, maximum MP, attack, defence, magic, speed. */
    int[] growth = new int[6];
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
        // The clamp below touches only kind 0, whatever kind was changed.
        stats[index][kind] = absolute ? value : stats[index][kind] + value;
        if (index == 3 || index == 5) {
            // index - 1 is the row of the matching maximum (3 to 2, 5 to 4). With max HP 50 and HP
            // 45, adding 20 gives 50; adding -60 gives 0.
            stats[index][0] = Math.max(0, Math.min(stats[index][0], stats[index - 1][3]));
        }
    }

    /**
     * Value in use of stats 6-9: base plus equipment.
     */
    int total(int index) {
        return stats[index][0] + stats[index][3];
    }

    /**
     * Places the figure with its centre at x, y (the battle layout's slot positions).
     */
    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        centerX = x;
        centerY = y;
    }

    public void setAction(int action) {
        actionState = action;
        if (anim != null) {
            anim.setFrame(action);
        }
    }

    public void paint(Graphics g) {
        if (anim != null) {
            // Frames are anchored at bottom centre, so the feet land 20 pixels below the slot
            // position.
            anim.draw(g, x, y + 20);
        }
    }

    /**
     * Draws the action's current frame; true once it has played through. The battle's update
     * advances the animation.
     */
    public boolean drawAnim(Graphics g) {
        paint(g);
        return anim == null || anim.isFinished();
    }

    /**
     * Melee blow of attacker on this one: attack against half the defence, with up to a quarter
     * more at random, at least 1. Returns the damage.
     */
    public int attack(Combatant attacker) {
        int power = attacker.total(6);
        // Attack 20 against defence 10: 20 - 5 plus a random 0..5 (20 / 4 + 1 = 6 choices), so 15
        // to 20.
        return hurt(power - total(7) / 2 + GameUtils.nextRandomPositive(power / 4 + 1));
    }

    private int hurt(int damage) {
        // At least 1 even when the defence outweighs the attack.
        damage = Math.max(1, damage);
        setStat(3, 0, -damage, false);
        return damage;
    }

    /**
     * Applies a skill (power attributes[3] plus the caster's magic) and returns the amount shown.
     * Kinds 24, 25, 27 hurt, against half the defence, and fell the target at 0 HP; kinds 20,
     * 21, 23, 26 heal the living; 22 also revives. A heal gives the HP actually gained.
     */
    public int applySkill(Combatant caster, Item skill) {
        int power = skill.attributes[3] + caster.total(8);
        switch (skill.kind) {
            case 24:
            case 25:
            case 27:
                int damage = hurt(power - total(7) / 2 + GameUtils.nextRandomPositive(power / 4 + 1));
                // Only skill damage sets dead here; attack lowers HP but never sets dead.
                if (stats[3][0] <= 0) {
                    dead = true;
                    setAction(4);
                } else {
                    setAction(3);
                }
                return damage;
            case 22:
                // Revival falls through to the heal below, so a revived combatant also gets power
                // HP.
                if (dead) {
                    dead = false;
                    setAction(0);
                }
                break;
            default:
                // The other kinds, unlisted ones included, do nothing to the fallen and show 0.
                if (dead) {
                    return 0;
                }
                break;
        }
        int before = stats[3][0];
        // The amount shown is after the clamp: max 50, HP 40, power 25 returns 10.
        setStat(3, 0, power, false);
        return stats[3][0] - before;
    }

    /**
     * Restores HP by attributes[2] and MP by attributes[3]; kind 2 only revives the fallen, the
     * other kinds only help the living.
     */
    public void useItem(Item item) {
        if (item.kind == 2) {
            if (!dead) {
                return;
            }
            dead = false;
            setAction(0);
        } else if (dead) {
            return;
        }
        // HP and MP stay within their maxima through setStat.
        setStat(3, 0, item.attributes[2], false);
        setStat(5, 0, item.attributes[3], false);
    }

    /**
     * Wearing takes the item from the inventory into its slot (kind - 10), returning what was
     * there; taking off returns it to the inventory, and the caller clears the slot.
     */
    public void equip(Item item, boolean on) {
        if (on) {
            // Slot is kind - 10, so wearable kinds run from 10 to 14 for the five slots.
            int slot = item.kind - 10;
            // The worn item's bonus is taken off and the item goes back to the inventory before
            // the new one goes in, so a slot holds one item.
            if (equipment[slot] != 0) {
                addBonus(ItemRegistry.getItem(equipment[slot]), -1);
                ItemRegistry.addItem(equipment[slot], 1);
            }
            equipment[slot] = (short) item.id;
            ItemRegistry.addItem(item.id, -1);
            addBonus(item, 1);
        } else {
            // The slot still names the item; the caller clears it.
            addBonus(item, -1);
            ItemRegistry.addItem(item.id, 1);
        }
    }

    /**
     * Adds (sign 1) or removes (-1) the item's (stat, value, extra) triples to kind 3 of the
     * stats; HP and MP are kept within the new maxima.
     */
    void addBonus(Item item, int sign) {
        short[] a = item.attributes;
        // Triples start at attributes[2] and stop five before the end: with length 11, i takes 2
        // and 5. The third value of each triple is not read here.
        for (int i = 2; i < a.length - 5; i += 3) {
            stats[a[i]][3] += sign * a[i + 1];
        }
        // Adding 0 reruns the clamp, so HP and MP never stay above a lowered maximum.
        setStat(3, 0, 0, false);
        setStat(5, 0, 0, false);
    }

    /**
     * One level more, keeping remainingExp as the experience, with the stats grown.
     */
    void levelUp(int remainingExp) {
        // The maxima rise (kind 3) but HP and MP are not refilled; maxLevel is not checked here.
        stats[0][0]++;
        stats[1][0] = remainingExp;
        stats[2][3] += growth[0];
        stats[4][3] += growth[1];
        for (int i = 0; i < 4; i++) {
            stats[6 + i][0] += growth[2 + i];
        }
    }

    /**
     * Id, the 48 stat values, skill count and skills, five equipment ids, dead, job; read mirrors
     * this order.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        for (int i = 0; i < stats.length; i++) {
            for (int k = 0; k < 4; k++) {
                out.writeInt(stats[i][k]);
            }
        }
        out.writeInt(skills.length);
        for (int i = 0; i < skills.length; i++) {
            out.writeShort(skills[i]);
        }
        for (int i = 0; i < equipment.length; i++) {
            out.writeShort(equipment[i]);
        }
        out.writeBoolean(dead);
        out.writeInt(job);
    }

    /**
     * A party member as write left it; name, sprite and growth come from the data.
     */
    static Combatant read(DataInputStream in) throws IOException {
        // The constructor fills from the data first; the saved stats then overwrite it. They
        // already hold the equipment bonus in kind 3, so none is added again.
        Combatant c = new Combatant(in.readInt(), false);
        for (int i = 0; i < c.stats.length; i++) {
            for (int k = 0; k < 4; k++) {
                c.stats[i][k] = in.readInt();
            }
        }
        c.skills = new short[in.readInt()];
        for (int i = 0; i < c.skills.length; i++) {
            c.skills[i] = in.readShort();
        }
        for (int i = 0; i < c.equipment.length; i++) {
            c.equipment[i] = in.readShort();
        }
        c.dead = in.readBoolean();
        c.job = in.readInt();
        return c;
    }
}
