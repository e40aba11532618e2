package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteAnimTest {
    /**
     * Steps each shipped skill effect as FightScreen does (hit check guarded by currentValue, then
     * advance): every hit frame lands once, and drawAndHit reports the end only after the last
     * frame has shown its ticks.
     */
    @Test
    public void effectsLandOncePerHitFrameAndEndAfterTheirLastFrame() throws Exception {
        Phone.init();
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int id = 1; id <= 5; id++) {
            SpriteAnim effect = new SpriteAnim("/ani/" + id + ".sp2", "/ani/" + id);
            int[] landed = new int[16];
            int lastFrameTick = -1;
            int ticks = 0;
            while (!effect.drawAndHit(g, new int[] {120, 160})) {
                if (effect.hitAt((byte) effect.frame()) != 0 && lastFrameTick != effect.currentValue()) {
                    lastFrameTick = effect.currentValue();
                    landed[effect.frame()]++;
                }
                effect.advance();
                ticks++;
                assertTrue(ticks < 100);
            }
            int hits = 0;
            for (int f = 0; f < landed.length; f++) {
                assertTrue(landed[f] <= 1);
                hits += landed[f];
            }
            assertEquals(1, hits);
            assertTrue("effect " + id + " ran " + ticks + " ticks", ticks >= 15 && ticks <= 24 && ticks % 3 == 0);
        }
    }
}
