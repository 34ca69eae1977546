/*
 * Plays each mini-game through the test base. Some are started with startScene in mode 30, where
 * one round is won or lost, or in mode 33, where a score ends in lastScore once state 13 is
 * reached. Others are built directly and driven with onKey. Clocks are ended by moving startTime
 * back instead of waiting, and scene fields are read by reflection through intField.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Each mini-game played with its own keys: a round won, a round lost and the score. Parts that
 * sit behind the licence check (GameCanvas.checkKey0/1) are started in the state they leave.
 */
public class MiniGamesTest extends GameTestBase {

    /**
     * This assumes the field is an int, since get returns it boxed as an Integer.
     */
    static int intField(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * Paints at most 2000 frames; if the value is not reached, the assert reports the value the
     * field holds instead.
     */
    void waitFor(Object scene, String field, int value) {
        for (int i = 0; i < 2000 && intField(scene, field) != value; i++) {
            frame();
        }
        assertEquals(value, intField(scene, field));
    }

    // StackScene: memorise, then turn the pairs

    void move(int[] selected, int row, int col) {
        // Moves the cursor down with key 2 until the row matches, then right with key 4 until the
        // column matches.
        while (selected[0] != row) {
            press(2);
        }
        while (selected[1] != col) {
            press(4);
        }
    }

    void findAllPairs(StackScene stack) {
        // State 3 shows the board to memorise, and select moves on to state 5, where cards are
        // turned.
        waitFor(stack, "state", 3);
        press(5);
        waitFor(stack, "state", 5);
        // The 4 by 4 board holds 16 cards, which make 8 pairs.
        for (int pair = 0; pair < 8; pair++) {
            int[] first = null;
            // A second entry of 0 marks a card that is still face down; i maps to row i / 4 and
            // column i % 4, so i = 6 is row 1, column 2.
            for (int i = 0; i < 16 && first == null; i++) {
                if (stack.boardstate[i / 4][i % 4][1] == 0) {
                    first = new int[]{i / 4, i % 4};
                }
            }
            int face = stack.boardstate[first[0]][first[1]][0];
            // Turns every face-down card whose face matches the first one, which completes the
            // pair. frames(4) lets each turn finish before the next.
            for (int i = 0; i < 16; i++) {
                int[] card = {i / 4, i % 4};
                if (stack.boardstate[card[0]][card[1]][0] == face && stack.boardstate[card[0]][card[1]][1] == 0) {
                    move(stack.selected, card[0], card[1]);
                    press(5);
                    frames(4);
                }
            }
        }
    }

    void runOutOfTime(StackScene stack) {
        waitFor(stack, "state", 3);
        press(5);
        waitFor(stack, "state", 5);
        frame();
        // Moving startTime back by 100 seconds makes the next frame find the round timed out,
        // which is state 9.
        stack.startTime -= 100000;
        frame();
        assertEquals(9, intField(stack, "state"));
    }

    @Test
    public void doublesWonByFindingEveryPair() {
        StackScene stack = (StackScene) startScene(0, 30);
        findAllPairs(stack);
        assertEquals(0, stack.faceDownCount);
        assertEquals(1, outcome());
    }

    @Test
    public void doublesScoresRoundsUntilTheClockTakesTheLastLife() {
        StackScene stack = (StackScene) startScene(0, 33);
        findAllPairs(stack);
        runOutOfTime(stack);
        runOutOfTime(stack);
        runOutOfTime(stack);
        assertEquals(0, outcome());
        runTo(13, -1);
        assertEquals(1, game.lastScore[0]);
    }

    // CardGame: its images load behind the licence check, so they are loaded here

    CardGame photo() throws Exception {
        // The images are loaded by hand and play starts at state 1, past the licence check.
        CardGame photo = new CardGame(0, 30);
        photo.cardImage = Image.createImage("/Game_16_Photo/Game_16_photo.png");
        photo.barImage = Image.createImage("/bar.png");
        photo.setState(1);
        return photo;
    }

    @Test
    public void photoWonByHittingTheLitCards() throws Exception {
        CardGame photo = photo();
        int result = 999;
        // Each frame, every lit card (state 1) is hit with key 49 + i, the character codes '1' to
        // '9', so card 0 gets '1'. The -1 coordinates mark a key press rather than a tap.
        for (int frame = 0; frame < 5000 && result == 999; frame++) {
            result = photo.render(g);
            for (int i = 0; i < 9; i++) {
                if (photo.cardStates[i] == 1) {
                    photo.onKey(49 + i, -1, -1);
                }
            }
        }
        assertEquals(1, result);
        // stage 0 needs 12 hits; two cards can finish in the same frame
        assertTrue(photo.getRoundsWon() >= 12);
        // Hitting only lit cards costs no lives.
        assertEquals(3, photo.lives);
    }

    @Test
    public void photoLostByHittingEmptyCells() throws Exception {
        CardGame photo = photo();
        int result = 999;
        // One empty card (state 0) is hit per frame until the lives run out, or until 500 frames
        // have passed.
        for (int frame = 0; frame < 500 && result == 999; frame++) {
            result = photo.render(g);
            for (int i = 0; i < 9; i++) {
                if (photo.cardStates[i] == 0) {
                    photo.onKey(49 + i, -1, -1);
                    break;
                }
            }
        }
        assertEquals(0, result);
        assertEquals(0, photo.lives);
    }

    @Test
    public void photoTapRightOfTheGridHitsNoCard() throws Exception {
        CardGame photo = photo();
        photo.render(g);
        // This y lies 5 pixels into the second row of the grid.
        int y = photo.boardY + photo.cellSize + 5;
        // An x 5 pixels past three cell widths is just right of the grid, so no card changes.
        photo.onKey(999, photo.boardX + photo.cellSize * 3 + 5, y);
        assertArrayEquals(new int[9], photo.cardStates);
        // This x falls in column 0 of row 1, so card 1 * 3 + 0 = 3 is hit and takes state 7.
        photo.onKey(999, photo.boardX + 5, y);
        assertEquals(7, photo.cardStates[3]);
    }

    // CipherScreen: the bounce is behind the licence check; placing, aiming, sliding and the clock are not

    @Test
    public void cipherPieceIsPlacedAimedAndSlidesToTheFirstStone() {
        // Select moves gameState from 3 to 4; key 2 sets the aim in cursorXY[2] to 1; the second
        // select launches the piece, which ends at 3, 3 by state 7.
        CipherScreen cipher = (CipherScreen) startScene(2, 30);
        waitFor(cipher, "gameState", 3);
        press(5);
        assertEquals(4, intField(cipher, "gameState"));
        press(2);
        assertEquals(1, cipher.cursorXY[2]);
        press(5);
        waitFor(cipher, "gameState", 7);
        assertEquals(3, cipher.cursorXY[0]);
        assertEquals(3, cipher.cursorXY[1]);
    }

    @Test
    public void cipherLostWhenTheClockRunsOutThreeTimes() {
        CipherScreen cipher = (CipherScreen) startScene(2, 30);
        // Each pass waits for a round to run, then moves its clock back by 100 seconds, taking one
        // of the three lives.
        for (int life = 3; life > 0; life--) {
            waitFor(cipher, "gameState", 3);
            frame();
            cipher.startTime -= 100000;
            frame();
        }
        assertEquals(0, outcome());
        assertEquals(0, cipher.getRoundsWon());
    }

    // MazeScene: lost rounds and the score are played in ChallengeTest

    @Test
    public void colorWonByRepeatingTheSequence() {
        // In mode 30, one correctly repeated sequence wins the scene and counts one round.
        startScene(3, 30);
        playColorRound(true);
        assertEquals(1, outcome());
        assertEquals(1, GameCanvas.scene.getRoundsWon());
    }

    // SkyScene: every frame it draws is behind the licence check; its keys are not

    @Test
    public void countPickerKeysAnswerAndPause() {
        // The scene is built directly, with its images loaded, and set to state 7; no frame is
        // painted.
        SkyScene count = new SkyScene(0, 30);
        count.loadImages();
        count.setState(7);
        // Key 4 sets menuAction to 2, key 3 sets it back to 0, and key 5 then moves gameState to
        // 9.
        count.onKey(4, -1, -1);
        assertEquals(2, count.menuAction);
        count.onKey(3, -1, -1);
        assertEquals(0, count.menuAction);
        count.onKey(5, -1, -1);
        assertEquals(9, count.gameState);
        // Zeroing pauseStart first means the check below proves that key 6 stamped it, while also
        // setting resultCode to 2.
        GameCanvas.pauseStart = 0;
        count.onKey(6, -1, -1);
        assertEquals(2, count.resultCode);
        assertTrue(GameCanvas.pauseStart > 0);
        assertEquals(0, count.getRoundsWon());
    }

    // CaveScene: raise the tiles of the answer, or others

    void playHand(CaveScene cave, boolean right) {
        // Raises tiles 1 to 9 with KEY_NUM1 + tile - 1, so tile 3 uses KEY_NUM3. With right, it
        // raises only tiles in the answer; otherwise only tiles outside it. It stops after sizeX
        // tiles.
        waitFor(cave, "gameState", 3);
        int raised = 0;
        for (int tile = 1; tile <= 9 && raised < cave.sizeX; tile++) {
            boolean inAnswer = false;
            for (int i = 0; i < cave.sizeX; i++) {
                inAnswer |= cave.answer[i] == tile;
            }
            if (inAnswer == right) {
                press(Canvas.KEY_NUM1 + tile - 1);
                raised++;
            }
        }
        frame();
        assertEquals(right, cave.playerWon);
    }

    @Test
    public void mahjongWonByRaisingTheTilesThatCompleteTwoHands() {
        CaveScene cave = (CaveScene) startScene(5, 30);
        // Two right hands win in mode 30.
        playHand(cave, true);
        playHand(cave, true);
        assertEquals(1, outcome());
    }

    @Test
    public void mahjongScoresHandsUntilWrongOnesTakeTheLives() {
        CaveScene cave = (CaveScene) startScene(5, 33);
        // In mode 33, one right hand scores 1, and three wrong ones take the lives.
        playHand(cave, true);
        playHand(cave, false);
        playHand(cave, false);
        playHand(cave, false);
        assertEquals(0, outcome());
        runTo(13, -1);
        assertEquals(1, game.lastScore[5]);
    }

    // BirdGame: play starts behind the licence check (held key), so it begins in play

    @Test
    public void birdWonWhenItFliesUntilTheClockRunsOut() {
        BirdGame bird = (BirdGame) startScene(6, 30);
        // State 2 starts play directly; ten presses of key 5 keep the bird up before its clock is
        // moved past timeLimit.
        bird.setState(2);
        for (int i = 0; i < 10; i++) {
            press(5);
        }
        bird.startTime -= bird.timeLimit + 1;
        assertEquals(1, outcome());
        // A flight that lasts until the clock runs out counts 30 rounds.
        assertEquals(30, bird.getRoundsWon());
    }

    @Test
    public void birdLostWhenItFallsOntoTheRocks() {
        BirdGame bird = (BirdGame) startScene(6, 30);
        // With no key pressed, the bird falls and the scene is lost.
        bird.setState(2);
        assertEquals(0, outcome());
        assertEquals(0, bird.getRoundsWon());
    }

    // RaceScene: count the blocks and pick the number

    void answer(RaceScene block, boolean right) {
        waitFor(block, "state", 3);
        // The right answer is dropIndex and the wrong one is one more. The number shown is
        // baseNumber + selected, raised with key 4 and lowered with key 3.
        int target = right ? block.dropIndex : block.dropIndex + 1;
        while (block.baseNumber + block.selected < target) {
            press(4);
            frame();
        }
        while (block.baseNumber + block.selected > target) {
            press(3);
            frame();
        }
        press(5);
        // Waits up to 100 frames while the scene is in state 4 and the game in sub-state 7, before
        // the next answer.
        for (int i = 0; i < 100 && block.state == 4 && subState() == 7; i++) {
            frame();
        }
    }

    @Test
    public void blockWonByTwoRightCounts() {
        RaceScene block = (RaceScene) startScene(7, 30);
        answer(block, true);
        answer(block, true);
        assertEquals(1, outcome());
    }

    @Test
    public void blockScoresRightCountsUntilAWrongOne() {
        RaceScene block = (RaceScene) startScene(7, 33);
        // In mode 33, one right count scores 1, and the wrong count ends the game.
        answer(block, true);
        answer(block, false);
        assertEquals(0, outcome());
        runTo(13, -1);
        assertEquals(1, game.lastScore[7]);
    }
}
