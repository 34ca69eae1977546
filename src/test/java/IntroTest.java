/*
 * Plays start-up from state 0 through the states up to 3, and checks that loading created the
 * options, sized bestScore to gameCount and left help unseen (-1). Key 6 then turns sound on, and
 * the title leads to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest extends GameTestBase {

    @Test
    public void logosLoadingSoundQuestionTitleThenMainMenu() {
        enter(0);
        runTo(1, -1);
        runTo(2, -1);
        runTo(3, -1);
        frame();
        assertNotNull(GameCanvas.options);
        assertEquals(GameCanvas.gameCount, game.bestScore.length);
        assertEquals(-1, game.helpShown[0]);
        press(6);
        assertTrue(OptionStore.isEnabled());
        assertEquals(28, state());
        runTo(28, 7);
        press(5);
        runTo(4, 7);
    }
}
