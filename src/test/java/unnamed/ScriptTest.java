/*
 * Feeds script lines to SceneScreen.runCommand, each line split on spaces as the game splits them.
 * Ticks and key presses then play the lines out. The tests check that nested if/end blocks follow
 * the answer to a choose command, that a command waits while a box is open, and that a timed info
 * box closes on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest {
    private static void run(SceneScreen host, String line) {
        host.runCommand(GameUtils.split(line, ' '), false);
    }

    @Test
    public void ifBlocksNestAndFollowTheChoice() throws Exception {
        GameContext game = Phone.start();
        SceneScreen host = game.game;
        // The choose text lists its two options split by '|'; result becomes the index picked.
        run(host, "choose -1 Mua? Không|Có");
        // The outer block runs only for result 1; the inner block needs result 0 as well, so it
        // never runs inside it.
        run(host, "if result=1");
        run(host, "money 5");
        run(host, "if result=0");
        run(host, "money 7");
        run(host, "end");
        run(host, "end");
        // A separate block for result 0, skipped once option 1 is picked.
        run(host, "if result=0");
        run(host, "money 100");
        run(host, "end");
        Phone.ticks(game, 1);
        assertFalse(host.dialog.isDone());
        // DOWN moves to option 1 and LEFT_SOFT confirms it, so only "money 5" runs.
        Phone.press(game, Phone.key(game, Canvas.DOWN));
        Phone.press(game, Phone.LEFT_SOFT);
        Phone.ticks(game, 2);
        assertEquals(1, host.choice);
        assertEquals(5, host.gold);
    }

    @Test
    public void commandWaitsWhileABoxIsOpen() throws Exception {
        GameContext game = Phone.start();
        SceneScreen host = game.game;
        run(host, "info Xin_chào");
        run(host, "money 10");
        // While the box is open, "money 10" waits: five ticks leave gold at 0 and the script still
        // running.
        Phone.ticks(game, 5);
        assertEquals(0, host.gold);
        assertTrue(host.scriptRunning);
        // Closing the box lets the queued command run within the press's frames.
        Phone.press(game, Phone.LEFT_SOFT);
        assertTrue(host.dialog.isDone());
        assertEquals(10, host.gold);
    }

    @Test
    public void timedMessageClosesByItself() throws Exception {
        GameContext game = Phone.start();
        // Given its two numbers, this box is still open after one tick and closes by itself within
        // four more.
        run(game.game, "info Đang_gửi 2 1");
        Phone.ticks(game, 1);
        assertFalse(game.game.dialog.isDone());
        Phone.ticks(game, 4);
        assertTrue(game.game.dialog.isDone());
    }
}
