/*
 * Fills a Combatant from the first row of the combatants table whose first field equals its id.
 * The table is read once and cached in rows, which every later fill shares. fill copies the level,
 * HP and MP maxima, base stats, rewards, skills, worn equipment with its bonuses, growth and
 * drops, then starts HP and MP full and loads the sprite animation.
 */
package unnamed;

import java.util.Vector;

/**
 * Reads combatants' starting values from /data/combatants.txt: id, name, sprite, job, stats
 * (level, HP, MP, attack, defence, magic, speed), experience, gold, skills, equipment, growth,
 * drops.
 */
final class CombatantData {
    private static Vector rows;

    static void load() throws java.io.IOException {
        // A failed read leaves rows null, so the next call tries again.
        if (rows == null) {
            rows = GameUtils.readLines("/data/combatants.txt");
        }
    }

    /**
     * A field that may be left off the end of the line, as "" then.
     */
    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    static void fill(Combatant c) {
        try {
            load();
        } catch (Exception e) {
            // Without the table the combatant keeps its defaults, with no name and no anim.
            return;
        }
        for (int r = 0; r < rows.size(); r++) {
            String[] f = (String[]) rows.elementAt(r);
            if (GameUtils.parseValue(f[0]) != c.id) {
                continue;
            }
            c.name = f[1];
            c.spriteName = f[2];
            c.job = GameUtils.parseValue(f[3]);
            // s holds level, maximum HP, maximum MP, attack, defence, magic and speed in that
            // order, so s[3 + i] lands in stats 6 to 9.
            int[] s = GameUtils.parseInts(f[4]);
            c.stats[0][0] = s[0];
            c.stats[2][3] = s[1];
            c.stats[4][3] = s[2];
            for (int i = 0; i < 4; i++) {
                c.stats[6 + i][0] = s[3 + i];
            }
            c.stats[1][0] = GameUtils.parseValue(f[5]);
            c.stats[11][0] = GameUtils.parseValue(f[6]);
            c.skills = GameUtils.parseShorts(f[7]);
            short[] worn = GameUtils.parseShorts(field(f, 8));
            for (int i = 0; i < worn.length; i++) {
                c.equipment[i] = worn[i];
                if (worn[i] != 0) {
                    c.addBonus(ItemRegistry.getItem(worn[i]), 1);
                }
            }
            int[] growth = GameUtils.parseInts(field(f, 9));
            System.arraycopy(growth, 0, c.growth, 0, growth.length);
            int[] drops = GameUtils.parseInts(field(f, 10));
            c.drops = drops.length > 0 ? drops : null;
            // This comes after addBonus, so HP and MP start at maxima that include the equipment.
            c.stats[3][0] = c.stats[2][3];
            c.stats[5][0] = c.stats[4][3];
            c.anim = new SpriteAnim("/system/ani/c_" + c.spriteName + ".sp2", "/system/ani/c_" + c.spriteName);
            return;
        }
    }
}
