/*
 * Drives a new game on the map screen through Phone's key presses, ticks and frames, and checks
 * the results in 24-pixel tiles. It covers walking and blocked moves, talking, a random encounter
 * that leads into a FightScreen and back to the same spot, and the bottom-right touch that opens
 * the menu screen on each try. It also checks that a second map, read from a hand-built stream,
 * paints plain grass where the first map's house and overlay were drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    /** Presses and releases the key of a game action, then waits for a step to finish. */
    private static void step(GameContext game, int action) {
        // Phone.press already paints one frame after the press and one after the release; the six
        // ticks let the move finish before a caller reads positions.
        Phone.press(game, Phone.key(game, action));
        Phone.ticks(game, 6);
    }

    private static void closeBoxes(GameContext game) {
        // Stops once the dialog is done and no script runs; the cap of 20 presses ends the loop if
        // a box never closes.
        for (int i = 0; i < 20 && (!game.game.dialog.isDone() || game.game.scriptRunning); i++) {
            step(game, Canvas.FIRE);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void walkTalkAndMeetEncounter() throws Exception {
        // Actor 0 is the player, placed at tile 6,3, so its pixels are 144,72.
        GameContext game = Phone.newGame();
        assertSame(game.screens.map, game.screens.current);
        SceneSprite player = game.screens.map.findActor(0);
        assertEquals(6 * 24, player.x);
        assertEquals(3 * 24, player.y);

        // The move left is refused, so x stays at 144.
        step(game, Canvas.LEFT);
        assertEquals(6 * 24, player.x);
        step(game, Canvas.DOWN);
        step(game, Canvas.DOWN);
        // Two presses down move only one row, and saveData[2] follows the row, 4.
        assertEquals(4 * 24, player.y);
        assertEquals(4, game.player.saveData[2]);
        // FIRE at this spot opens a box that closeBoxes then clears.
        step(game, Canvas.FIRE);
        assertFalse(game.game.dialog.isDone());
        closeBoxes(game);

        step(game, Canvas.RIGHT);
        for (int i = 0; i < 6; i++) {
            step(game, Canvas.DOWN);
        }
        assertEquals(10 * 24, player.y);
        // Steps down and up in turn, for at most 40 steps, until the current screen is no longer
        // the map.
        for (int i = 0; i < 40 && game.screens.current == game.screens.map; i++) {
            step(game, i % 2 == 0 ? Canvas.DOWN : Canvas.UP);
        }
        assertTrue(game.screens.current instanceof FightScreen);
        // Kept so the test can check that the battle returns the player to the same pixel.
        int x = player.x;
        int y = player.y;
        ((Combatant) game.game.party.elementAt(0)).setStat(6, 0, 500, true);
        Phone.winBattle(game);
        assertSame(game.screens.map, game.screens.current);
        assertEquals(x, player.x);
        assertEquals(y, player.y);
        // Painting once after the battle checks that the map draws without throwing.
        Phone.paint(game);

        // The left soft key on the map switches the scene to 1, the in-game menu that MenuTest
        // opens with switchTo(1).
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals(1, game.screens.sceneId);
    }

    @Test
    public void bottomRightTouchOpensThePaidListEachTime() throws Exception {
        GameContext game = Phone.newGame();
        for (int i = 0; i < 2; i++) {
            // Point 200,310 lies near the bottom-right corner of the 240x320 screen that Phone
            // paints.
            game.pointerPressed(200, 310);
            Phone.frames(game, 2);
            assertSame(game.menuScreen, game.screens.current);
            assertEquals(2, game.menuScreen.introEntries.size());
            // LEFT_SOFT picks an entry and a box opens; the next LEFT_SOFT closes it and two
            // RIGHT_SOFT presses go back to the map, so the second pass proves the touch works
            // again.
            Phone.press(game, Phone.LEFT_SOFT);
            Phone.ticks(game, 1);
            assertFalse(game.game.dialog.isDone());
            Phone.press(game, Phone.LEFT_SOFT);
            Phone.press(game, Phone.RIGHT_SOFT);
            Phone.press(game, Phone.RIGHT_SOFT);
            assertSame(game.screens.map, game.screens.current);
        }
    }

    @Test
    public void aPlainMapAfterTheFirstKeepsNoneOfItsOverlayOrAnimation() throws Exception {
        GameContext game = Phone.newGame();
        MapCanvas map = game.screens.map;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: width 20, height 20, then a byte of 2.
        out.writeInt(20);
        out.writeInt(20);
        out.writeByte(2);
        // all grass but tile 2,2: byte -2, a plain tile on a map without animated sequences
        for (int i = 0; i < 400; i++) {
            // Tile 2,2 sits at index row*width+col, 2*20+2 = 42.
            out.writeByte(i == 2 * 20 + 2 ? -2 : 1);
        }
        // A second layer of 400 zero bytes, then a closing zero byte.
        out.write(new byte[400]);
        out.writeByte(0);
        map.readMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Forces the whole map to repaint, so no tiles remain from the first map's drawing.
        map.needsFullRedraw = true;
        Image screen = Phone.paint(game);
        // Centre of tileset tile 1, the second 24-pixel tile, at 36,12.
        int grass = pixel(map.tileset.image, 24 + 12, 12);
        // the first map's house stood at tile 3,2 and its overlay at 10,2
        assertEquals(grass, pixel(screen, map.offsetX + 3 * 24 + 12, map.offsetY + 2 * 24 + 12));
        assertEquals(grass, pixel(screen, map.offsetX + 10 * 24 + 12, map.offsetY + 2 * 24 + 12));
    }
}
