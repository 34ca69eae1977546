/*
 * Drives the menu screens with simulated key presses and checks the state each choice reaches. It
 * also checks that a saved volume survives a reload while an unsaved change does not, and that the
 * scrolling text list stops at both ends. A typed key sequence toggles the error display, and a
 * game's help pages are recorded in helpShown once seen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest extends GameTestBase {

    @Test
    public void mainMenuReachesAdventureChallengeOptionsAboutAndExit() {
        // targets lists, in order, the state each pass should land on; from the second pass on,
        // key 4 is pressed once before key 5, so each pass confirms the entry after the previous
        // one.
        int[] targets = {9, 33, 12, 14, 16, 9};
        for (int i = 0; i < targets.length; i++) {
            enter(4);
            runTo(4, 7);
            if (i > 0) {
                press(4);
            }
            press(5);
            runTo(targets[i], -1);
        }
        enter(4);
        runTo(4, 7);
        // Key 3 from the freshly entered menu must reach 16, the same state as the fifth entry of
        // targets.
        press(3);
        press(5);
        runTo(16, -1);
    }

    @Test
    public void optionsSaveTheVolumeAndZeroTurnsSoundOff() {
        choose(2);
        runTo(12, 0);
        press(4);
        press(4);
        press(4);
        press(5);
        runTo(4, -1);
        assertTrue(OptionStore.isEnabled());
        assertEquals(60, OptionStore.getVolume());
        // Changing the in-memory volume to 80 and reloading gives 60 again, so loadOption reads
        // the saved value back.
        OptionStore.setVolume(80);
        GameCanvas.options.loadOption();
        assertEquals(60, OptionStore.getVolume());

        choose(2);
        runTo(12, 0);
        frame();
        // Reopening the screen starts with selection 3.
        assertEquals(3, game.selection);
        // After four presses of key 3 and a save, sound reads as disabled, while the reloaded
        // stored volume is 20.
        press(3);
        press(3);
        press(3);
        press(3);
        press(5);
        runTo(4, -1);
        assertFalse(OptionStore.isEnabled());
        GameCanvas.options.loadOption();
        assertEquals(20, OptionStore.getVolume());
    }

    @Test
    public void aboutListsTheTextScrollsAndTheCodeTurnsOnTheErrorDisplay() {
        choose(3);
        runTo(14, 7);
        assertEquals("About", game.TextData[0]);
        assertEquals(2, ScrollList.pageCount);
        // With two pages, firstIndex moves to 1 and a second key 2 leaves it there, while key 1
        // brings it back to 0.
        press(2);
        frame();
        assertEquals(1, ScrollList.firstIndex);
        press(2);
        frame();
        assertEquals(1, ScrollList.firstIndex);
        press(1);
        frame();
        assertEquals(0, ScrollList.firstIndex);
        // These key codes followed by 35 switch displayerror on; one more 48 followed by 35
        // switches it off again.
        int[] code = {48, 48, 48, 52, 51, 54};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        press(35);
        assertTrue(GameCanvas.displayerror);
        press(48);
        press(35);
        assertFalse(GameCanvas.displayerror);
        press(5);
        runTo(4, -1);
    }

    @Test
    public void firstPlayOfAGameShowsItsHelpPages() {
        // Game 5 with gameMode 30 is set before entering state 11, so its two help pages come up
        // first.
        game.currentGame = 5;
        game.gameMode = 30;
        enter(11);
        runTo(19, -1);
        frame();
        assertEquals("Mahjong", game.TextData[0]);
        assertEquals(2, TextPager.pageCount);
        assertEquals(1, game.step);
        press(2);
        assertEquals(1, TextPager.page);
        assertEquals(3, game.step);
        press(1);
        assertEquals(0, TextPager.page);
        press(5);
        runTo(11, 4);
        frame();
        assertTrue(GameCanvas.scene instanceof CaveScene);
        // helpShown[5] is still 1 after the scores are reloaded, so the seen flag was stored.
        game.loadChallengeScores();
        assertEquals(1, game.helpShown[5]);
        game.setState(11);
        game.setSubState(0);
        frame();
        assertEquals(11, state());
    }
}
