/*
 * Drives challenge mode: games start from its grid by key or by tap, but only when their
 * gameUnlocked entry is 0. A MazeScene round is played with playColorRound. A score above the
 * stored best goes through name entry, while a lower one is stored as the last score only.
 * Clearing the fields before loadChallengeScores shows the values come back from the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest extends GameTestBase {

    @Test
    public void onlyUnlockedGamesStartAndANewBestGoesToNameEntry() {
        helpSeen();
        choose(1);
        runTo(33, 7);
        press(5);
        // Game 0 is still locked, so select keeps the grid in sub-state 7.
        assertEquals(7, subState());
        // Game 3 is opened before the cursor moves to it; three presses of key 4 move from index 0
        // to 3.
        game.gameUnlocked[3] = 0;
        press(4);
        press(4);
        press(4);
        press(5);
        runTo(11, 7);
        frame();
        assertTrue(GameCanvas.scene instanceof MazeScene);
        // One right round scores 1, and the three missed rounds after it end the game.
        playColorRound(true);
        playColorRound(false);
        playColorRound(false);
        playColorRound(false);
        // The score of 1 beats the empty best of 0, so state 13 is reached.
        runTo(13, -1);
        assertEquals(1, game.bestScore[3]);
        frame();
        press(5);
        press(4);
        press(5);
        press(2);
        press(2);
        press(2);
        // These keys enter two characters, stored as 0 and 1. Selection 27 followed by select
        // returns to the grid.
        while (game.selection != 27) {
            press(4);
        }
        press(5);
        assertEquals(33, state());

        // Clearing these fields makes the asserts prove that loadChallengeScores reads them back
        // from the record.
        game.bestScore[3] = 0;
        game.playerNames[3][0] = -1;
        game.loadChallengeScores();
        assertEquals(1, game.bestScore[3]);
        assertEquals(1, game.lastScore[3]);
        assertEquals(0, game.playerNames[3][0]);
        assertEquals(1, game.playerNames[3][1]);
        assertEquals(-1, game.playerNames[3][2]);
        assertEquals(0, game.gameUnlocked[3]);
    }

    @Test
    public void aScoreBelowTheBestIsSavedWithoutNameEntry() {
        helpSeen();
        game.gameUnlocked[3] = 0;
        // A best of 5 keeps this game's score of 0 below it.
        game.bestScore[3] = 5;
        game.challengeIndex = 3;
        choose(1);
        runTo(33, 7);
        press(5);
        runTo(11, 7);
        frame();
        playColorRound(false);
        playColorRound(false);
        playColorRound(false);
        // The game goes straight back to the grid, state 33, with no name entry.
        runTo(33, -1);
        game.loadChallengeScores();
        assertEquals(5, game.bestScore[3]);
        assertEquals(0, game.lastScore[3]);
    }

    @Test
    public void aTapStartsTheTappedGameOnlyIfItIsOpen() {
        helpSeen();
        game.gameUnlocked[3] = 0;
        choose(1);
        runTo(33, 7);
        assertEquals(0, game.challengeIndex);
        // Game 1 is locked, so the tap changes neither the state nor the cursor.
        tapCell(1);
        assertEquals(33, state());
        assertEquals(0, game.challengeIndex);
        tapCell(3);
        runTo(11, 7);
        frame();
        assertEquals(3, game.currentGame);
        assertTrue(GameCanvas.scene instanceof MazeScene);
    }

    /** Taps the middle of a game's cell on the challenge grid. */
    private void tapCell(int index) {
        // Column is index % amount and row is index / amount, offset by half a cell to hit the
        // middle; with amount 4, index 3 is column 3, row 0.
        game.pointerPressed(game.areaX + index % game.amount * game.cellW + game.cellW / 2,
                game.areaY + index / game.amount * game.cellH + game.cellH / 2);
        frame();
        game.pointerReleased(-1, -1);
    }
}
