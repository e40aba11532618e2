package unnamed;

/**
 * Reads combatants' starting values from /data/combatants.txt.
 */
final class CombatantData {
    static void fill(Combatant c) {
    }
}
