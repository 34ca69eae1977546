/*
 * Drives adventure mode through the menus: a new game deals four different games into a level's
 * slots, each slot is played with a result forced by finishScene, and the level's percentage,
 * advance and unlock are checked. The progress is then wiped in memory and continued from the
 * menu, so only the saved record can bring it back. playLastSlot builds a level with three slots
 * already decided, so the other tests play only the deciding slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AdventureTest extends GameTestBase {

    @Test
    public void newGameMapSlotsResultsLevelUpSaveAndContinue() throws Exception {
        helpSeen();
        choose(0);
        runTo(29, 1);
        press(7);
        press(7);
        runTo(30, 1);
        assertEquals(0, game.level);
        press(5);
        runTo(31, 5);
        // level 0 deals its own game (3) and the three below it, in random order
        int dealt = 0;
        for (int slot = 0; slot < 4; slot++) {
            // dealt is a bitmask with one bit per game index, so the games 0 to 3 each dealt once
            // give 15, and a game dealt twice leaves a bit clear.
            dealt |= 1 << game.slots[slot][0];
            if (game.slots[slot][0] == 1) {
                // CardGame loads its images only behind the licence check
                game.slots[slot][0] = 5;
            }
        }
        assertEquals(15, dealt);
        press(5);
        runTo(31, 7);
        // Results are 1 for won and 0 for lost, so the level ends with three wins of four.
        int[] results = {1, 0, 1, 1};
        for (int slot = 0; slot < 4; slot++) {
            // Key 4 steps the slot cursor forward until it reaches the slot under test.
            while (game.slotIndex < slot) {
                press(4);
            }
            // An unplayed slot holds 2 in its second column, which the played result replaces.
            assertEquals(2, game.slots[slot][1]);
            press(5);
            runTo(11, 7);
            assertEquals(game.slots[slot][0], game.currentGame);
            finishScene(results[slot]);
            // After the fourth slot the game leaves the slot screen for state 30, sub-state 1.
            runTo(slot < 3 ? 31 : 30, slot < 3 ? 7 : 1);
            assertEquals(results[slot], game.slots[slot][1]);
        }
        // The won slot sets its game's gameUnlocked entry to 0, the value ChallengeTest uses for
        // an open game.
        assertEquals(0, game.gameUnlocked[game.slots[0][0]]);
        // Three wins of four slots give 75 percent, which is enough to move on to level 1 and
        // unlock it.
        assertEquals(75, game.levelPercent[0]);
        assertEquals(1, game.level);
        assertEquals(1, game.unlockedLevel);

        press(7);
        press(3);
        press(5);
        runTo(4, -1);
        // Clearing the in-memory progress means the asserts below can only pass if continuing
        // reloads the saved record.
        game.unlockedLevel = 0;
        game.levelPercent[0] = 0;
        game.level = 0;
        choose(0);
        runTo(9, 1);
        press(2);
        press(5);
        runTo(30, -1);
        assertEquals(1, game.unlockedLevel);
        assertEquals(75, game.levelPercent[0]);
        assertEquals(1, game.level);
    }

    /** Plays the last open slot of a level, the other three holding the given results. */
    void playLastSlot(int[][] slots, int result) throws Exception {
        helpSeen();
        game.gameMode = 30;
        game.slots = slots;
        // With slotIndex 3 the cursor already rests on the last slot, so one select opens it.
        game.slotIndex = 3;
        game.setState(31);
        game.setSubState(7);
        frame();
        press(5);
        runTo(11, 7);
        finishScene(result);
    }

    @Test
    public void tooFewWinsKeepTheLevel() throws Exception {
        // Only slot 0 is won, and the played slot is lost, so one win of four gives 25 percent and
        // the level stays.
        playLastSlot(new int[][]{{3, 1}, {3, 0}, {3, 0}, {3, 2}}, 0);
        runTo(30, -1);
        assertEquals(0, game.level);
        assertEquals(25, game.levelPercent[0]);
        assertEquals(0, game.unlockedLevel);
    }

    @Test
    public void lastLevelEndsWithTheCreditsThenTheMainMenu() throws Exception {
        game.level = 4;
        game.unlockedLevel = 4;
        // Two wins plus this one give 75 percent on level 4, which leads to the credits instead of
        // a next level.
        playLastSlot(new int[][]{{7, 1}, {7, 1}, {5, 0}, {3, 2}}, 1);
        runTo(20, 2);
        assertEquals("Thank you for playing", game.TextData[0]);
        // finished stays false while the credits scroll and turns true by the time the main menu
        // is reached.
        assertFalse(ScrollList.finished);
        runTo(4, -1);
        assertTrue(ScrollList.finished);
        // Resetting level before loadProgress shows that finishing the last level saved level 4.
        game.level = 0;
        game.loadProgress();
        assertEquals(4, game.level);
        assertEquals(75, game.levelPercent[4]);
    }
}
