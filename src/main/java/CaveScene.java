/*
 * Runs one round-based tile-picking minigame as a state machine that render both draws and
 * advances, while onKey moves a cursor over nine hand tiles and toggles picks during the selection
 * state. Each round draws an unused puzzle index, reads thirteen tiles and the expected picks from
 * a text map through loadLevel, plays a dealing animation, times the player, scores the picks
 * against the answer, then shows the answer and either starts another round or ends. render
 * returns returnCode to its caller. render draws from the images that loadImages creates, and
 * release clears the arrays every state uses, so release must come last.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * gameState values: 1 picks and loads a puzzle, 2 deals, 3 times the player and takes picks, 4
 * marks the picks, 5 shows the answer and decides, and 6 keeps showing it after the game ends.
 * State 0 and unknown values draw only the frame.
 */
public class CaveScene implements GameScene {

  /**
   * Compared with C_MODE and C_MODE_VS: C_MODE ends the level after roundsPerLevel wins, while
   * C_MODE_VS moves on to the next level through newGame and keeps playing.
   */
  public int mode;
  public byte C_MODE = 30;
  public byte C_MODE_VS = 33;

  public int screenWidth = GameCanvas.sw;
  public int screenHeight = GameCanvas.sh;
  /**
   * 999 while running, 1 when C_MODE collects roundsPerLevel wins, 0 when lives run out, 2 after
   * the pause key, and 10 plus gameState when render throws. In this class only loadImages and
   * handleCheat(999) set it back to 999.
   */
  public int returnCode = 999;
  public boolean m_bDebug = false;
  // set once the player's selection is to be checked
  public boolean pointerReleased;
  public int currentLevel = 0;
  public int gameState = 0;
  public int roundFinished = 0;
  public int roundsPerLevel = 2;
  public int timePass;
  public int timeout;
  public long currentTime;
  public long startTime;
  public int timeLimit; // time limit of a round in milliseconds
  public boolean update_animation = true;
  public String map = "/Game_5_Mahjong/mahjiongmap.txt";
  public Image font;
  public Image tiles;
  public Image bk;
  public Image statusBar;
  public int bgX = 32;
  public int bgY = 56;
  public int tilesX = 15 + bgX;
  public int m_iLife;
  public int runY1 = bgY + 44;
  public int runY2 = bgY + 80;
  public int handX = bgX + 0;
  public int handY = bgY + 160;
  public int tileWidth = 20;
  public int tileHeight = 34;
  public int timerXPos = bgX + 97;
  public int timerYPos = bgY + 3;
  public int bkY = bgY + 0;
  /**
   * Per-frame offsets added to bgY in deal phase 2 so the board shakes as the tiles land. The last
   * entry is 0, so bkY settles back on bgY.
   */
  public int[] vOffset = {4, -2, 2, -1, 0, 0, 0};
  public int bounceIdx;
  public int dealPhase;
  /**
   * Y positions that CI steps through in deal phases 1 and 3; phases 0 and 2 rebuild the array
   * with new values.
   */
  public int[] XY_Shuffle;
  public int CI; // current iterator
  public int menuX;
  public int menuY;
  /**
   * Count of filled entries in usedone, which is also the next slot to write.
   */
  public int indexUsedDone = 0;
  /**
   * One entry per hand position, 0 to 8.
   */
  public int[] tileLift;
  /**
   * Puzzle indices already played on this level; -1 marks an empty slot.
   */
  public int[] usedone;
  /**
   * Thirteen tile numbers of the current puzzle. Entries 0 to 5 go on the runY1 row and entries 6
   * to 12 on the runY2 row, each drawn from strip column key_hand[i] - 1.
   */
  public int[] key_hand;
  /**
   * One row per pick slot. [0] holds the picked tile number 1 to 9, or 99 for an empty slot, and
   * [1] becomes 1 when that number occurs in answer.
   */
  public int[][] rightMatching;
  public boolean playerWon = false;
  public boolean timeOver;
  public int statusBarY = bgY - 21;
  /**
   * The sizeX tile numbers the player must pick, read by loadLevel.
   */
  public int[] answer;
  /**
   * Number of tiles to pick, a single digit taken from the map record.
   */
  public int sizeX;
  /**
   * Hand position under the cursor, 0 to 8; it wraps at both ends.
   */
  public int cursorIdx;
  /**
   * Number of filled pick slots in rightMatching.
   */
  public int pairCount;

  public CaveScene(int level, int mode) {
    currentLevel = level;
    this.mode = mode;
    tileLift = new int[9];
    if (mode == C_MODE) {
      m_iLife = 3;
    } else {
      m_iLife = 3;
    }
    // Both modes start with three lives, so this gives 2 + 3 - 1 = 4 slots, the most rounds a
    // level can last: with two wins needed and three lives, the fourth round either brings the
    // second win or costs the last life.
    usedone = new int[roundsPerLevel + m_iLife - 1];
    for (int i = 0; i < usedone.length; i++) {
      usedone[i] = -1;
    }
    key_hand = new int[13];
    gameState = 0;
  }

  /**
   * Any failure is only logged and recorded in GameCanvas.errStr, which leaves the failed image
   * and every later one null.
   */
  public void loadImages() {
    try {
      returnCode = 999;

      statusBar = Image.createImage("/bar.png");

      bk = Image.createImage("/Game_5_Mahjong/Mahjong_0.png");
      tiles = Image.createImage("/Game_5_Mahjong/Mahjong_1.png");

      font = Image.createImage("/Game_5_Mahjong/number_yellow.png");
    } catch (Exception e) {
      System.out.println("Game_5_Mahjong Create error:InitPauseDate");
      GameCanvas.errStr = "G:InitPauseDate";
    }
  }

  public void setState(int state) {
    gameState = state;
  }

  public int getRoundsWon() {
    return roundFinished;
  }

  /**
   * Clears the wins and the used-puzzle list and raises currentLevel, capped at 5. A higher level
   * lengthens timeLimit and makes loadLevel read a later block of the map.
   */
  public void newGame() {
    roundFinished = 0;
    indexUsedDone = 0;
    currentLevel++;
    if (currentLevel >= 5) {
      currentLevel = 5;
    }
    for (int i = 0; i < usedone.length; i++) {
      usedone[i] = -1;
    }
  }

  /**
   * Draws one frame and advances the state machine by at most one step per call, so the calling
   * rate sets the pace of the animations; GraphicsUtil.countFrames gates the waits between phases.
   */
  public int render(Graphics g) {
    try {
      GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0x3D7FA2);
      // Drawn at bkY rather than bgY, so the background shakes together with the landing tiles in
      // deal phase 2.
      GraphicsUtil.drawImageClipped(g, bk, bgX, bkY + 0, 0, 0, screenWidth, screenHeight);
      GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, statusBarY + 21, 0x000000);
      GraphicsUtil.drawImageClipped(g, statusBar, 0, statusBarY, 0, 0, 126, 21);

      GraphicsUtil.fillRectClipped(g, 0, statusBarY + 20, screenWidth, 1, 0x999999);

      // rounds won
      GraphicsUtil.drawPaddedDigits(g, statusBar, 67, statusBarY + 6, 0, 21, String.valueOf(roundFinished), 8, 10, 0x04);

      // C_MODE shows the wins needed beside the wins so far; other modes draw a fixed piece of the
      // bar instead.
      if (mode == C_MODE) {
        GraphicsUtil.drawPaddedDigits(g, statusBar, 99, statusBarY + 6, 0, 21, String.valueOf(roundsPerLevel), 8, 10, 0x02);
      } else {
        GraphicsUtil.drawImageClipped(g, statusBar, 80, statusBarY + 6, 80, 21, 16, 10);
      }

      // Hearts are placed right to left, 22 pixels apart: life 1 at screenWidth - 25 and life 2 at
      // screenWidth - 47. With more than 3 lives, none are drawn.
      if (m_iLife <= 3) {
        for (int i = 0; i < m_iLife; i++) {
          GraphicsUtil.drawImageClipped(g, statusBar, screenWidth - (i + 1) * 22 - 3, statusBarY + 1, 0x8f, 1, 0x14, 0x12);
        }
      }

      // States 1 to 4 and unknown states leave through break showAnswer, which skips the answer
      // drawing after the switch. States 5 and 6 use a plain break, which exits only the switch
      // and falls into that drawing.
      showAnswer: {
        switch (gameState) {
          case 1: // pick a puzzle not used yet
            for (int i = 0; i < 9; i++) {
              tileLift[i] = 0;
            }

            int outPut = -1;

            boolean repeat = true;
            // Draws random indices until one is not among the first indexUsedDone entries of
            // usedone, so no puzzle repeats within a level.
            while (repeat) {
              repeat = false;
              outPut = GraphicsUtil.randomInt(13);
              for (int i = 0; i < indexUsedDone; i++) {
                if (usedone[i] == outPut) {
                  repeat = true;
                  break;
                }
              }
            }
            usedone[indexUsedDone] = outPut;
            indexUsedDone++;

            cursorIdx = 0;

            // Must run before rightMatching is sized, because loadLevel sets sizeX.
            loadLevel(outPut);
            rightMatching = new int[sizeX][2];
            for (int i = 0; i < sizeX; i++) {
              rightMatching[i][0] = 99;
              rightMatching[i][1] = 0;
            }
            pointerReleased = false;

            playerWon = false;
            pairCount = 0;
            gameState = 2;
            dealPhase = 0;

            // Level 0 gives 20 seconds and each level adds 8, so level 5, the cap, gives 60
            // seconds.
            timeLimit = (currentLevel * 8 + 20) * 1000;
            break showAnswer;

          case 2: // dealing animation
            switch (dealPhase) {
              case 0:
                // Three drop heights, one per frame: -31 (tileHeight - 3 above the top), then 42,
                // then 84.
                XY_Shuffle = new int[]{-tileHeight + 3, 42, 84};

                CI = 0;
                dealPhase = 1;
                break;

              case 1:
                for (int i = 0; i < 7; i++) {
                  // The 6-tile row sits 8 pixels above the 7-tile row, and every tile uses strip
                  // cell (180, 28) until phase 4 shows puzzle tiles.
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, XY_Shuffle[CI], 180, 28, tileWidth, tileHeight - 1);
                }
                for (int i = 0; i < 6; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, XY_Shuffle[CI] - 8, 180, 28, tileWidth, tileHeight - 1);
                }
                CI++;
                if (CI >= XY_Shuffle.length) {
                  bounceIdx = 0;
                  dealPhase = 2;
                }
                break;

              case 2:
                for (int i = 0; i < 7; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, bkY + XY_Shuffle[XY_Shuffle.length - 1], 180, 28, tileWidth, tileHeight - 1);
                }
                for (int i = 0; i < 6; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, bkY + XY_Shuffle[XY_Shuffle.length - 1] - 8, 180, 28, tileWidth, tileHeight - 1);
                }
                // bkY shifts both the stacks and the background image by 4, -2, 2, -1 and then 0
                // pixels over successive frames.
                bkY = vOffset[bounceIdx] + bgY;
                bounceIdx++;
                if (bounceIdx >= vOffset.length) {
                  bounceIdx = vOffset.length - 1;
                  CI = 0;
                  // Rise offsets for phase 3: the 6-tile row climbs 7 pixels per frame from bgY +
                  // 75 to bgY + 47, while the 7-tile row stays at bgY + 83.
                  XY_Shuffle = new int[]{0, 7, 14, 21, 28};
                  dealPhase = 3;
                }
                break;

              case 3:
                for (int i = 0; i < 7; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, 83 + bgY, 180, 28, tileWidth, tileHeight - 1);
                }
                for (int i = 0; i < 6; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, bgY + 75 - XY_Shuffle[CI], 180, 28, tileWidth, tileHeight - 1);
                }
                CI++;
                if (CI >= XY_Shuffle.length) {
                  dealPhase = 4;
                }
                break;
              case 4:
                for (int i = 0; i < 7; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, 83 + bgY, 180, 28, tileWidth, tileHeight - 1);
                }
                for (int i = 0; i < 6; i++) {
                  // Only the upper six puzzle tiles are face up here; the lower seven still show
                  // the plain cell.
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY1, (key_hand[i] - 1) * tileWidth, 28, tileWidth, tileHeight);
                }

                if (GraphicsUtil.countFrames(3)) {
                  dealPhase = 5;
                  // From here CI is the x of the sliding hand strip, and menuX and menuY are the x
                  // positions of the bottom panel and the timer icon; all three start off screen.
                  CI = -180;
                  menuX = -500;
                  menuY = -200;
                }
                break;

              case 5:
                for (int i = 0; i < 6; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY1, (key_hand[i] - 1) * tileWidth, 28, tileWidth, tileHeight);
                }
                for (int i = 0; i < 7; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY2, (key_hand[i + 6] - 1) * tileWidth, 28, tileWidth, tileHeight);
                }
                GraphicsUtil.drawImageClipped(g, tiles, CI, handY, 0, 28, tileWidth * 9, tileHeight); // down line
                // Each of the three slides 40 pixels per frame and is clamped after drawing: the
                // hand strip stops at bgX, menuX at bgX / 2, and menuY at timerXPos, where state 3
                // draws the timer.
                CI += 40;

                GraphicsUtil.drawImageClipped(g, tiles, menuX, 121 + bgY, 0, 0, 96, 28);

                GraphicsUtil.drawImageClipped(g, tiles, menuY, timerYPos, 96, 5, 15, 16);
                // The timer bar is one pixel per second: timeLimit * 3 / 3000 = timeLimit / 1000,
                // so 20000 ms gives 20 pixels.
                GraphicsUtil.fillRectClipped(g, menuY + 15, timerYPos + 1, timeLimit * 3 / 3000 + 1, 14, 0);
                for (int i = 0; i < timeLimit * 3 / 3000; i++) {
                  GraphicsUtil.drawImageClipped(g, tiles, menuY + 15 + i, timerYPos + 2, 111, 7, 1, 12);
                }

                menuX += 40;
                if (menuX >= 0 + bgX / 2) {
                  menuX = 0 + bgX / 2;
                }
                menuY += 40;
                if (menuY >= timerXPos) {
                  menuY = timerXPos;
                }
                if (CI >= 0 + bgX) {
                  CI = 0 + bgX;
                }
                if (GraphicsUtil.countFrames(8)) {
                  gameState = 3;
                  timeOver = false;
                  // A zero startTime tells state 3 to start its clock on its first frame.
                  startTime = 0L;
                }
                break;
              default:
                break;
            }
            break showAnswer;

          case 3: // player selects tiles
            currentTime = GameCanvas.currentMillis();
            // Zeroing pausedTotal here means only pauses taken during this round are subtracted
            // from the elapsed time.
            if (startTime == 0L) {
              GameCanvas.pausedTotal = 0L;
              startTime = GameCanvas.currentMillis();
            }

            // Example: 25000 ms since start with 3000 ms paused gives timePass 22000; with
            // timeLimit 28000 (level 1), timeout is 6000.
            timePass = (int) (currentTime - startTime - GameCanvas.pausedTotal);
            timeout = timeLimit - timePass;

            // At 1 ms or less the timer switches to the 41x11 image; at 0 or less, the picks made
            // so far are scored as if the selection were complete.
            if (timeout <= 1) {
              timeOver = true;
            }
            if (timeout <= 0) {
              pointerReleased = true;
            }
            if (pointerReleased) {
              pointerReleased = false;
              int matched = 0;
              // A slot counts as right if its tile number appears anywhere in answer. playerWon
              // needs all sizeX slots right, so a partial selection at time-out loses, since empty
              // slots hold 99, which no digit answer equals.
              for (int i = 0; i < sizeX; i++) {
                rightMatching[i][1] = 0;
                for (int j = 0; j < sizeX; j++) {
                  if (rightMatching[i][0] == answer[j]) {
                    rightMatching[i][1] = 1;
                    matched++;
                    if (matched == sizeX) {
                      playerWon = true;
                    }
                    break;
                  }
                }
              }
              // update_animation makes state 4 run its one-time setup on its first frame.
              gameState = 4;
              update_animation = true;
            }

            GraphicsUtil.drawImageClipped(g, tiles, timerXPos, timerYPos, 96, 5, 15, 16);
            if (timeOver) {
              GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + 1, timerYPos + 3, 114, 7, 41, 11);
            } else {
              GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 1, timeLimit * 3 / 3000 + 1, 14, 0);
              GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 2, timeLimit * 3 / 3000, 12, 0xffffff);
              // One 1-pixel slice per whole second left: a timeout of 12500 draws 12 slices over a
              // white bar timeLimit / 1000 pixels wide.
              for (int i = 0; i < timeout * 3 / 3000; i++) {
                GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + i, timerYPos + 2, 111, 7, 1, 12);
              }
            }

            for (int i = 0; i < 6; i++) {
              GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY1, (key_hand[i] - 1) * tileWidth, 28, tileWidth, tileHeight);
            }
            for (int i = 0; i < 7; i++) {
              GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY2, (key_hand[i + 6] - 1) * tileWidth, 28, tileWidth, tileHeight);
            }

            // tileLift per hand tile: 0 resting, 1 raised 5 pixels as selected, 2 drawn from the
            // highlighted row at y 62.
            for (int i = 0; i < 9; i++) {
              switch (tileLift[i]) {
                case 0:
                  GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY, i * tileWidth, 28, tileWidth, tileHeight);
                  break;
                case 1:
                  GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY - 5, i * tileWidth, 28, tileWidth, tileHeight);
                  break;
                case 2:
                  GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY - 1, i * tileWidth, 62, tileWidth, tileHeight - 1);
                  break;
                default:
                  break;
              }
            }
            GraphicsUtil.drawImageClipped(g, tiles, 0 + bgX, 121 + bgY, 0, 0, 96, 28);
            // Shows sizeX as one 8-pixel digit cell of the font strip; for example, sizeX 3 reads
            // source x 24.
            GraphicsUtil.drawImageClipped(g, font, 62 + bgX, 129 + bgY, sizeX * 8, 0, 8, 9);

            // The cursor sits 18 pixels above the hand, 6 pixels into the tile at cursorIdx.
            GraphicsUtil.drawImageClipped(g, tiles, cursorIdx * tileWidth + 6 + bgX, handY - 18, 180, 61, 15, 21);

            // Debug mode
            if (m_bDebug) {
              // Joins the answer digits, so answer {2, 5, 7} shows as "257".
              String debugAns = "";
              for (int i = 0; i < sizeX; i++) {
                debugAns += answer[i];
              }
              GraphicsUtil.drawLabel(g, debugAns, 41, 192, 0);
            }
            break showAnswer;

          case 4: // show which selected tiles were right
            if (update_animation) {
              update_animation = false;

              // Runs once: clears all lifts, then raises only the picked tiles, and plays the win
              // or lose sound.
              for (int i = 0; i < 9; i++) {
                tileLift[i] = 0;
              }

              for (int i = 0; i < sizeX; i++) {
                if (rightMatching[i][0] != 99) {
                  // Tile numbers are 1-based, so tile 1 is tileLift[0].
                  tileLift[rightMatching[i][0] - 1] = 1;
                }
              }
              SoundPlayer.reset();
              OptionStore.playSound(playerWon ? GameCanvas.soundWin : GameCanvas.soundLose);
            }

            GraphicsUtil.drawImageClipped(g, tiles, timerXPos, timerYPos, 96, 5, 15, 16);
            if (timeOver) {
              GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + 1, timerYPos + 3, 114, 7, 41, 11);
            } else {
              GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 1, timeLimit * 3 / 3000 + 1, 14, 0);
              GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 2, timeLimit * 3 / 3000, 12, 0xffffff);
              for (int i = 0; i < timeout * 3 / 3000; i++) {
                GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + i, timerYPos + 2, 111, 7, 1, 12);
              }
            }

            for (int i = 0; i < 6; i++) {
              // When the round is won, the puzzle rows are drawn from strip row 62 instead of row
              // 28.
              GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY1, (key_hand[i] - 1) * tileWidth, playerWon ? 62 : 28, tileWidth, tileHeight);
            }
            for (int i = 0; i < 7; i++) {
              GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY2, (key_hand[i + 6] - 1) * tileWidth, playerWon ? 62 : 28, tileWidth, tileHeight);
            }

            for (int i = 0; i < 9; i++) {
              switch (tileLift[i]) {
                case 0:
                  GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY, i * tileWidth, 28, tileWidth, tileHeight);
                  break;
                case 1:
                  GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY - 5, i * tileWidth, 28, tileWidth, tileHeight);
                  break;
                default:
                  break;
              }
            }

            // Puts a marker over each picked tile whose number is not in answer.
            for (int i = 0; i < sizeX; i++) {
              if (rightMatching[i][1] == 0) {
                GraphicsUtil.drawImageClipped(g, tiles, handX + (rightMatching[i][0] - 1) * tileWidth, handY - 5, 195, 71, 19, 21);
              }
            }
            GraphicsUtil.drawImageClipped(g, tiles, 0 + bgX, 121 + bgY, 0, 0, 96, 28);
            GraphicsUtil.drawImageClipped(g, font, 62 + bgX, 129 + bgY, sizeX * 8, 0, 8, 9);

            GraphicsUtil.drawImageClipped(g, tiles, cursorIdx * tileWidth + 6 + bgX, handY - 18, 180, 61, 15, 21);

            if (GraphicsUtil.countFrames(2)) {
              gameState = 5;
              // Set so the answer block below fills tileLift on the first frame of state 5.
              update_animation = true;
            }
            break showAnswer;

          case 5: // decide the next round
            if (GraphicsUtil.countFrames(20)) {
              if (playerWon) {
                if (mode == C_MODE) {
                  roundFinished++;
                  if (roundFinished >= roundsPerLevel) {
                    returnCode = 1;
                    gameState = 6;
                    // This break, like the others in this case, leaves only the switch, so the
                    // answer block still draws on this frame.
                    break;
                  }
                  gameState = 1;
                  break;
                }
                if (mode == C_MODE_VS && playerWon) {
                  roundFinished++;
                  if (roundFinished >= roundsPerLevel) {
                    // newGame resets roundFinished and the used puzzles for the next level; lives
                    // are not restored.
                    newGame();
                  }
                  gameState = 1;
                }
                break;
              }
              // A lost round costs a life in every mode.
              m_iLife--;
              if (m_iLife <= 0) {
                returnCode = 0;
                gameState = 6;
                break;
              }
              gameState = 1;
            }
            break;
          case 6:
            break;
          default:
            break showAnswer;
        }

        // states 5 and 6 show the correct answer
        if (update_animation) {
          update_animation = false;
          for (int i = 0; i < sizeX; i++) {
            // Answer tiles override a raised pick, so a correct pick blinks instead, while a wrong
            // pick stays raised under its marker.
            tileLift[answer[i] - 1] = 2;
          }
          CI = 0;
        }

        GraphicsUtil.drawImageClipped(g, tiles, timerXPos, timerYPos, 96, 5, 15, 16);
        if (timeOver) {
          GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + 1, timerYPos + 3, 114, 7, 41, 11);
        } else {
          GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 1, timeLimit * 3 / 3000 + 1, 14, 0);
          GraphicsUtil.fillRectClipped(g, timerXPos + 15, timerYPos + 2, timeLimit * 3 / 3000, 12, 0xffffff);
          for (int i = 0; i < timeout * 3 / 3000; i++) {
            GraphicsUtil.drawImageClipped(g, tiles, timerXPos + 15 + i, timerYPos + 2, 111, 7, 1, 12);
          }
        }

        for (int i = 0; i < 6; i++) {
          GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY1, (key_hand[i] - 1) * tileWidth, playerWon ? 62 : 28, tileWidth, tileHeight);
        }
        for (int i = 0; i < 7; i++) {
          GraphicsUtil.drawImageClipped(g, tiles, tilesX + i * tileWidth, runY2, (key_hand[i + 6] - 1) * tileWidth, playerWon ? 62 : 28, tileWidth, tileHeight);
        }

        for (int i = 0; i < 9; i++) {
          switch (tileLift[i]) {
            case 0:
              GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY, i * tileWidth, 28, tileWidth, tileHeight);
              break;
            case 1:
              GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY - 5, i * tileWidth, 28, tileWidth, tileHeight);
              break;
            case 2:
              // blink the correct tiles
              if (CI / 3 % 2 == 0) {
                GraphicsUtil.drawImageClipped(g, tiles, handX + i * tileWidth, handY - 1, i * tileWidth, 62, tileWidth, tileHeight - 1);
              }
              break;
            default:
              break;
          }
        }
        CI++;

        for (int i = 0; i < sizeX; i++) {
          if (rightMatching[i][1] == 0) {
            GraphicsUtil.drawImageClipped(g, tiles, handX + (rightMatching[i][0] - 1) * tileWidth, handY - 5, 195, 71, 19, 21);
          }
        }
        if (playerWon) {
          // Win badge, drawn at a fixed screen position rather than relative to bgX.
          GraphicsUtil.drawImageClipped(g, tiles, 59, 57, 200, 22, 48, 49);
        }
        GraphicsUtil.drawImageClipped(g, tiles, 0 + bgX, 121 + bgY, 0, 0, 96, 28);
        GraphicsUtil.drawImageClipped(g, font, 62 + bgX, 129 + bgY, sizeX * 8, 0, 8, 9);

        GraphicsUtil.drawImageClipped(g, tiles, cursorIdx * tileWidth + 6 + bgX, handY - 18, 180, 61, 15, 21);
      }
      // Blacks out a band bgY pixels tall at the bottom of the screen, covering anything drawn
      // below screenHeight - bgY.
      GraphicsUtil.fillRectClipped(g, 0, screenHeight - bgY, screenWidth, bgY, 0);
    } catch (Exception e) {
      System.out.println("Game_5_Mahjong gameState=" + gameState);
      // For example, an exception while in state 3 returns 13.
      returnCode = 10 + gameState;
    }

    return returnCode;

  }

  /**
   * Cursor moves and picks take effect only in state 3; the pause key works in any state.
   */
  public void onKey(int keyCode, int pointerX, int pointerY) {

    switch (keyCode) {
      case 3: // left
        if (gameState == 3) {
          cursorIdx--;
          if (cursorIdx < 0) {
            cursorIdx = 8;
          }
        }
        break;

      case 4: // right
        if (gameState == 3) {
          cursorIdx++;
          if (cursorIdx >= 9) {
            cursorIdx = 0;
          }
        }
        break;

      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        if (gameState == 3) {
          // KEY_NUM1 to KEY_NUM9 are consecutive MIDP key codes, so key 1 puts the cursor on
          // position 0 and key 9 on position 8.
          cursorIdx = keyCode - Canvas.KEY_NUM1;
        }
        // a number key also toggles the tile
      case 5: // toggle the tile under the cursor
        if (gameState == 3) {
          boolean found = false;
          int indx = -1;
          for (int k = 0; k < sizeX; k++) {
            if (rightMatching[k][0] == cursorIdx + 1) {
              indx = k;
              found = true;
              break;
            }
          }
          // Deselecting empties the slot with 99 in place; slots are not compacted.
          if (found) {
            tileLift[cursorIdx] = 0;
            rightMatching[indx][0] = 99;
            pairCount--;
          } else {
            tileLift[cursorIdx] = 1;
            // reuse a slot freed by an earlier deselection
            int slot = pairCount;
            // While pairCount is below sizeX, at least one slot holds 99, because each filled slot
            // is counted once in pairCount.
            for (int k = 0; k < sizeX; k++) {
              if (rightMatching[k][0] == 99) {
                slot = k;
                break;
              }
            }
            rightMatching[slot][0] = cursorIdx + 1;
            pairCount++;
            // The last pick ends the round early: state 3 scores it on its next render.
            if (pairCount == sizeX) {
              pointerReleased = true;
            }
          }
        }
        break;
      case 6: // pause
        // Records when the pause began, and returnCode 2 asks the caller to pause.
        GameCanvas.pauseStart = GameCanvas.currentMillis();
        returnCode = 2;
        break;

      default:
        break;
    }

  }

  public void onKeyHeld(int keyCode) {

  }

  public void onKeyReleased(int keyCode) {

  }

  // load map
  public void loadLevel(int i) {
    try {
      // Each record is 24 bytes and each level holds 13 records, so level 1, puzzle 2 starts at
      // byte (13 + 2) * 24 = 360.
      long skip = (13 * currentLevel + i) * (24);
      InputStream raf = GameCanvas.openResource(getClass(), map);
      // If skip returns fewer bytes, nothing is read and key_hand, sizeX and answer keep the
      // previous puzzle.
      if (raf.skip(skip) == skip) {
        for (int i1 = 0; i1 < 13; i1++) {
          key_hand[i1] = -1;
          // Each tile is one ASCII digit; subtracting 48 turns '7' into 7.
          key_hand[i1] = raf.read() - 48;
        }
        // One separator byte is skipped before the count digit and one after it, so a record uses
        // 16 + sizeX of its 24 bytes.
        raf.skip(1L);
        sizeX = raf.read() - 48;
        raf.skip(1L);
        answer = new int[sizeX];
        for (int j = 0; j < sizeX; j++) {
          answer[j] = 0;
          answer[j] = raf.read() - 48;
        }

      }
      raf.close();
    } catch (Exception e) {
      System.out.println("read Mahjiong map file error:  " + e);
    }
  }

  /**
   * Code 9 turns on the answer readout in state 3, -1 turns it off, and 999 clears any pending
   * returnCode.
   */
  public void handleCheat(int code) {
    if (code == 9) {
      m_bDebug = true;
    }
    if (code == -1) {
      m_bDebug = false;
    }
    if (code == 999) {
      returnCode = 999;
    }
  }

  /**
   * After this call, render and onKey would touch null arrays, so it must be the last call made on
   * the scene.
   */
  public void release() {
    font = null;
    tiles = null;
    bk = null;
    statusBar = null;
    vOffset = null;
    XY_Shuffle = null;
    tileLift = null;
    usedone = null;
    key_hand = null;
    rightMatching = null;
    answer = null;
    System.gc();
  }

}
