/*
 * Tests the pause menu over a CaveScene started as an adventure slot would start it. pauseKey
 * opens state 17 with key 6, and choosePause steps pauseIndex with key 2 before selecting. The
 * tests check that time spent paused is kept off the scene clock, the save, help, sound and exit
 * entries, quitting to the slots or the main menu, and opening the menu by hiding the app.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameTestBase {

    /** Starts CaveScene in adventure mode and plays until its clock runs. */
    CaveScene playCave() {
        helpSeen();
        game.gameMode = 30;
        game.currentGame = 5;
        game.slotIndex = 0;
        game.setState(11);
        game.setSubState(0);
        runTo(11, 7);
        CaveScene cave = (CaveScene) GameCanvas.scene;
        // Waits for gameState 3 and paints one more frame, so the scene's clock is running before
        // pausing.
        while (cave.gameState != 3) {
            frame();
        }
        frame();
        return cave;
    }

    void pauseKey() {
        press(6);
        frame();
        assertEquals(17, state());
        frame();
    }

    void choosePause(int entry) {
        while (game.pauseIndex != entry) {
            press(2);
        }
        press(5);
    }

    @Test
    public void pauseKeyOpensTheMenuAndPausedTimeIsLeftOutOfTheClock() throws Exception {
        CaveScene cave = playCave();
        pauseKey();
        // After 1.5 seconds in the menu and a resume, pausedTotal covers the wait while timePass
        // stays under a second, which shows the pause was subtracted.
        Thread.sleep(1500);
        frame();
        choosePause(0);
        assertEquals(11, state());
        frames(2);
        assertEquals(3, cave.gameState);
        assertTrue(GameCanvas.pausedTotal >= 1500);
        assertTrue("time in the pause menu was counted: " + cave.timePass, cave.timePass < 1000);
    }

    @Test
    public void saveHelpSoundAndExitWithItsConfirm() {
        playCave();
        pauseKey();
        choosePause(1);
        runTo(17, -1);
        // The save entry wrote a record, so loadProgress returns 28 here, where a missing record
        // gives -1.
        assertEquals(28, game.loadProgress());
        choosePause(2);
        runTo(19, -1);
        frame();
        // The help pages open on game 5's name.
        assertEquals("Mahjong", game.TextData[0]);
        press(5);
        runTo(17, -1);
        frame();
        // The sound entry is selected once to reach it, and the next select switches sound off.
        choosePause(3);
        assertTrue(OptionStore.isEnabled());
        press(5);
        assertFalse(OptionStore.isEnabled());
        // The first select on the exit confirm closes it and stays in the menu; the second time,
        // key 3 moves to the other answer, and select leaves for state 16.
        choosePause(6);
        assertTrue(game.confirmShown);
        frames(5);
        press(5);
        assertFalse(game.confirmShown);
        assertEquals(17, state());
        press(5);
        frames(5);
        press(3);
        press(5);
        assertEquals(16, state());
    }

    @Test
    public void quitGameReturnsToTheSlotsAndMainMenuToTheMenu() {
        playCave();
        pauseKey();
        // Quit game clears the scene and returns to the slots, state 31, sub-state 8; the
        // main-menu entry clears it and goes to state 4.
        choosePause(4);
        assertNull(GameCanvas.scene);
        assertEquals(31, state());
        assertEquals(8, subState());

        playCave();
        pauseKey();
        choosePause(5);
        assertNull(GameCanvas.scene);
        assertEquals(4, state());
    }

    @Test
    public void hidingTheAppMidGameOpensThePauseMenu() {
        playCave();
        // The first hideNotify leaves play running; only the second opens the pause menu, and key
        // 7 resumes at sub-state 7.
        game.hideNotify();
        assertEquals(11, state());
        game.hideNotify();
        assertEquals(17, state());
        frame();
        press(7);
        assertEquals(11, state());
        assertEquals(7, subState());
    }
}
