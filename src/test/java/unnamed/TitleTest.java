package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void soundPromptLeadsToMainMenu() throws Exception {
        GameContext game = Phone.start();
        assertTrue(game.screens.current instanceof MenuScreen);
        Phone.ticks(game, 2);
        Phone.paint(game);
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals(0, game.screens.sceneId);
        assertTrue(!game.sound.isMuted());
        Phone.paint(game);
    }
}
