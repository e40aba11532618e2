/*
 * Plays the title screen, which Phone.start opens on a sound prompt: LEFT_SOFT turns sound on and
 * RIGHT_SOFT mutes it. choose moves the cursor right from entry 0 and confirms. The tests cover
 * starting a game, keeping the mute choice across a restart, and restoring the volume on cancel.
 * They also cover Continue with no save, which stays on the title, and Exit with pending messages,
 * which closes only on the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest {
    /** Moves the title cursor to entry index and confirms it. */
    private static void choose(GameContext game, int index) {
        for (int i = 0; i < index; i++) {
            // Entries run left to right, so index presses of RIGHT reach entry index.
            Phone.press(game, Phone.key(game, Canvas.RIGHT));
        }
        Phone.press(game, Phone.LEFT_SOFT);
    }

    @Test
    public void soundPromptLeadsToMainMenu() throws Exception {
        GameContext game = Phone.start();
        assertTrue(game.screens.current instanceof MenuScreen);
        Phone.paint(game);
        Phone.press(game, Phone.LEFT_SOFT);
        assertFalse(game.sound.isMuted());
        // Entry 2 opens a box within one tick.
        choose(game, 2);
        Phone.ticks(game, 1);
        assertFalse(game.game.dialog.isDone());
        Phone.paint(game);
    }

    @Test
    public void soundChoiceSurvivesARestart() throws Exception {
        GameContext game = Phone.start();
        Phone.press(game, Phone.RIGHT_SOFT);
        assertTrue(game.sound.isMuted());
        // A restart on the same record stores starts in launchMode 1, still muted, with volume 0.
        GameContext again = Phone.restart();
        assertEquals(1, again.launchMode);
        assertTrue(again.sound.isMuted());
        assertEquals(0, GameUtils.volume);
    }

    @Test
    public void volumeCancelRestoresTheSavedVolume() throws Exception {
        GameContext game = Phone.start();
        Phone.press(game, Phone.LEFT_SOFT);
        int before = GameUtils.volume;
        choose(game, 4);
        // Two RIGHT presses on the volume entry raise the volume by 2; RIGHT_SOFT cancels back to
        // the value read before.
        Phone.press(game, Phone.key(game, Canvas.RIGHT));
        Phone.press(game, Phone.key(game, Canvas.RIGHT));
        assertEquals(before + 2, GameUtils.volume);
        Phone.press(game, Phone.RIGHT_SOFT);
        assertEquals(before, GameUtils.volume);
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() throws Exception {
        GameContext game = Phone.start();
        Phone.press(game, Phone.LEFT_SOFT);
        choose(game, 1);
        // With empty record stores the load opens a box; closing it leaves the title MenuScreen
        // current.
        Phone.press(game, Phone.LEFT_SOFT);
        Phone.ticks(game, 2);
        assertFalse(game.game.dialog.isDone());
        Phone.press(game, Phone.LEFT_SOFT);
        Phone.ticks(game, 3);
        assertTrue(game.screens.current instanceof MenuScreen);
    }

    @Test
    public void exitShowsAPendingMessageWithoutALink() throws Exception {
        GameContext game = Phone.start();
        Phone.press(game, Phone.LEFT_SOFT);
        // The list holds a message, a null and an empty string; only the RIGHT_SOFT press ends the
        // game.
        SceneScreen.pendingMessages = new Vector();
        SceneScreen.pendingMessages.addElement("Hẹn gặp lại!");
        SceneScreen.pendingMessages.addElement(null);
        SceneScreen.pendingMessages.addElement("");
        try {
            choose(game, 5);
            Phone.paint(game);
            Phone.press(game, Phone.LEFT_SOFT);
            assertFalse(Phone.destroyed);
            Phone.press(game, Phone.RIGHT_SOFT);
            assertTrue(Phone.destroyed);
        } finally {
            // pendingMessages is static, so it is reset here to keep it from reaching other tests.
            SceneScreen.pendingMessages = null;
        }
    }
}
