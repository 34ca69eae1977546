/*
 * Runs one diagonal-bounce puzzle on a 10 by 10 board. The outer ring of the board is frame (9),
 * and the interior holds empty cells (-1), pieces to hit (0 plus their hit counts) and locks (8).
 * Each render call draws the header, clock, board and split ball, then advances gameState one
 * step. The states run 1 build, 2 open, 3 pick cell, 4 pick direction, 5 find slide end, 6
 * animate, 7 bounce and check, 8 camera animation, 9 close and 10 finished. onKey moves the cursor
 * and starts states 4 and 5 from keys or taps, bumpCell applies one hit, and render's return value
 * reports the outcome.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each render call moves the open and close slides and the piece animation by one step, so their
 * speed follows the render rate.
 */
public class CipherScreen implements GameScene {
    private int screenWidth = GameCanvas.sw;
    private int screenHeight = GameCanvas.sh;
    /**
     * Value render returns: 999 during play, 0 when lives run out, 1 when the run is won, 2 after
     * key 6, and 10 plus gameState if render throws.
     */
    private int resultCode = 999;
    private boolean showHint = false;
    /**
     * setState raises it, and states 2, 8 and 9 clear it on their first frame to reset their
     * counters.
     */
    private boolean stateChanged = false;                   //是否改变了场景
    /**
     * Indexes levelData and only advances on a clear, so after a lost life state 1 rebuilds the
     * same level.
     */
    private int levelIndex = 0;                  //当前关卡索引
    /**
     * Compared with modeTimed; any other value plays the levels in order until levelData runs out.
     */
    private int mode;
    /**
     * onKey assigns 4 directly, which leaves stateChanged untouched; state 4 never reads it.
     */
    private int gameState;
    /**
     * Set in state 7 once no interior cell holds 0; state 8 reads it to pick between the clear
     * frames and the failure frames.
     */
    public boolean levelCleared;
    /**
     * Counts cleared levels; getRoundsWon returns it and the header draws it as four padded
     * digits.
     */
    private int score;
    //游戏得分
    private int targetCount;
    /**
     * Drops by one on a timeout or a rejected bounce; reaching 0 sets state 10 with resultCode 0.
     * The header draws one icon per life only while the count is at most 3.
     */
    private int livesLeft;                            //命

    /**
     * Milliseconds per attempt; each rebuild in state 1 restarts the clock from the full limit.
     */
    public int timeLimit = 60000;      //1分钟
    public int timeHalf = timeLimit/4;

    /**
     * Recomputed on every render; the header shows whole seconds, so 44500 ms left shows 44.
     */
    public int timeLeft;
    /**
     * Milliseconds since startTime, minus GameCanvas.pausedTotal.
     */
    public int elapsedTime;
    public long nowTime;
    /**
     * Nonzero so the first timed frame does not reset pausedTotal; state 1 sets it to 0 to force
     * a restart of the clock.
     */
    public long startTime = 1;
    /**
     * While true the clock shows 0 and is not updated; state 1 clears it and a timeout sets it
     * again.
     */
    public boolean waiting = true;

    public int cellPX = 20; //每个格子的像素个数
    /**
     * Side of the board image; half of it (84) is the gap at which the slide panels count as fully
     * open.
     */
    public int boardPX = 168;

    public Image barImage;
    public Image boardImage;
    public Image camera;
    public Image numberImage;
    public Image ballImage;

    /**
     * Indexed board[row][col]: -1 empty, 0 to 3 piece hit counts, maxStack the limit, 7 a lock
     * just broken, 8 a lock, 9 frame. The value also picks the sprite column, value * cellPX.
     */
    public int[][] board;
    public int headY = 40;
    public int boardY = headY + 20;
    public int panelY = 85;
    /**
     * Centers the board plus its two frame cells; on a 240 px screen this gives (240 - 168 - 40) /
     * 2 = 16.
     */
    public int boardX = (screenWidth - boardPX - cellPX * 2) / 2;

    /**
     * A piece whose count reaches this value in bumpCell stops bouncing and costs a life.
     */
    public int maxStack = 4;
    //允许最大的堆叠层数
    public int boardSize = 10;
    //棋盘是n+2*n+2

    public int[][][] levelData = {
            {
                    {34, 56},
                    {},
                    {45, 3}
            },
            {
                    {18, 21, 38, 41, 58, 61, 78, 81},
                    {},
                    {62, 0},
            },
            {
                    {22, 36, 64},
                    {11, 13, 26, 31, 33, 35, 37, 46, 53, 55, 73, 75},
                    {45, 0}
            },
            {
                    {15, 44, 66, 81},
                    {12, 27, 62},
                    {23, 0}
            },
            {
                    {21, 27, 34, 41, 54, 57, 61, 67},
                    {},
                    {26, 0}
            },
            {
                    {25, 36, 41, 54, 58, 61, 83, 85},
                    {67},
                    {31, 0}
            },
            {
                    {22, 26, 33, 35, 55, 84, 86},
                    {11, 17, 53, 62},
                    {41, 0}
            },
            {
                    {27, 44, 77},
                    {32, 33, 34, 35, 36, 43, 45, 53, 54, 55, 62, 63, 64, 65, 66},
                    {47, 3}
            },

    };
    /**
     * Each levelData entry holds cells set to 0, cells set to 8, and {hint cell, hint direction}.
     * Cells are coded row * boardSize + col, so 34 is row 3, column 4.
     */
    public int levelCount = levelData.length;


    //以下为界面元素变量
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Step signs for the slide chosen in state 5; state 6 multiplies them by stepSize.
     */
    public int dirX;
    public int dirY;
    /**
     * Direction 0 is up-right, 1 down-right, 2 down-left and 3 up-left, matching the dirX/dirY
     * pairs set in state 5. x and y stay within 1 to boardSize - 2.
     */
    public int[] cursorXY = {1, 1, 0};
    //光标的x、y和方向
    public int targetX;
    public int targetY;
    /**
     * Mode code that limits a run to one level and shows targetCount in the header.
     */
    private byte modeTimed = 30;
    private byte modeEndless = 33;

    public int pieceRot;
    //棋子的旋转状态
    public int pieceSrcY = 65;
    //在棋子图片中的Y
    public int pieceOffset = 25;
    //在棋子图片中，需要切割隔栅时的偏移
    public int stepSize = 9;
    //光标移动的步长

    public boolean placeKey;

    /**
     * Frame counter for the open (state 2) and close (state 9) slides.
     */
    public int slideFrames = 0;


    public int ballSize = 84;
    public int ballY = headY + boardPX / 2;

    /**
     * Half the width of the gap between the mask panels and how far each ball half is pushed out;
     * 0 covers the board and 84 opens it fully.
     */
    public int slideOffset = 0;
    /**
     * Plays the camera frames in state 8.
     */
    public CardAnimation cameraShake;
    /**
     * Carries the piece along its slide in state 6.
     */
    public Cursor selectCursor;


    /**
     * Both modes start with three lives; only modeTimed sets targetCount, which the header then
     * shows instead of the clock colon.
     */
    public CipherScreen(int idx, int mode) {
        levelIndex = idx;
        this.mode = mode;
        if (mode == modeTimed) {
            livesLeft = 3;
            targetCount = 1;
        } else {
            livesLeft = 3;
        }

        // Interior cells start empty and the outer ring becomes frame, so neighbour checks at ±1
        // from any interior cell stay inside the array and always meet a blocker.
        board = new int[boardSize][boardSize];
        for (int i = 0; i < board.length; i++) {
//            减一圈底板
            for (int j = 0; j < board[0].length; j++) {
                if (i != 0 && j != 0 && i != board[0].length - 1 && j != board.length - 1) {
                    board[i][j] = -1;
                } else {
                    board[i][j] = 9;
                }
            }
        }


        selectCursor = new Cursor();
        cameraShake = new CardAnimation();

        // render has no case 0, so the scene stays masked and idle until setState(1) is called.
        setState(0);
    }

    /**
     * On failure it only logs and sets GameCanvas.errStr, and images not yet loaded stay null.
     */
    public void loadImages()
    {
        try {
            resultCode = 999;
            camera = Image.createImage("/camera_2.png");
            boardImage = Image.createImage("/Game_18_Cipher/Game_18_Cipher_a.png");
            barImage = Image.createImage("/bar.png");
            numberImage = Image.createImage("/number_00cc00b.png");
            ballImage = Image.createImage("/Game_18_Cipher/Game_18_Cipher_ball.png");
        } catch (Exception e) {
            System.out.println("Game_18_Cipher Create error:InitPauseDate");
            GameCanvas.errStr = "G:InitPauseDate";
        }
    }


    /**
     * The board is drawn before the state switch, so board changes made by the switch appear on
     * the next call.
     */
    public int render(Graphics g) {
        try {
            GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0x000000);
            GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, headY + 21, 0x000000);
            GraphicsUtil.drawImageClipped(g, barImage, 0, headY, 0, 0, 126, 21);
            //提示框底的分割线
            GraphicsUtil.fillRectClipped(g, 0, headY + 20, screenWidth, 1, 0x999999);
            //下面显示分数和剩余
            GraphicsUtil.drawPaddedDigits(g, barImage, 67, headY + 6, 0, 21, "" + score, 8, 10, 4);
            if (mode == modeTimed) {
                GraphicsUtil.drawPaddedDigits(g, barImage, 99, headY + 6, 0, 21, "" + targetCount, 8, 10, 2);
            } else {
                //时间两个点
                GraphicsUtil.drawImageClipped(g, barImage, 80, headY + 6, 80, 21, 16, 10);
            }

            if (livesLeft <= 3) {     //显示剩余的命
                for (int i = 0; i < livesLeft; i++) {
                    GraphicsUtil.drawImageClipped(g, barImage, screenWidth - (i + 1) * 22 - 3, headY + 1, 143, 1, 20, 18);
                }
            }

            if (waiting) {
                GraphicsUtil.drawDigitString(g, numberImage, (screenWidth - 28) / 2 + 30, headY + 2, 0, 0, "0", 14, 17, 2);
            } else {
                // The number shown comes from the previous call, because timeLeft is recomputed
                // below.
                GraphicsUtil.drawDigitString(g, numberImage, (screenWidth - 28) / 2 + 30, headY + 2, 0, 0, "" + timeLeft / 1000, 14, 17, 2);
                nowTime = GameCanvas.currentMillis();
                if (startTime == 0) {
                    //重新启动了游戏
                    GameCanvas.pausedTotal = 0;
                    startTime = GameCanvas.currentMillis();
                }
                // Time spent in pausedTotal is not charged against the limit.
                elapsedTime = (int) (nowTime - startTime - GameCanvas.pausedTotal);
                // For example, now - start = 20000 with 4500 ms paused gives elapsed 15500 and
                // timeLeft 44500.
                timeLeft = timeLimit - elapsedTime;
                // A timeout costs a life just like a rejected bounce; waiting freezes the clock
                // until state 1 restarts it.
                if (timeLeft <= 0) {
                    waiting = true;
                    timeLeft = 0;
                    placeKey = false;
                    livesLeft--;
                    // The last life ends the run with result 0; otherwise 8 leads to 9 and then a
                    // rebuild of the same level in 1.
                    if (livesLeft == 0) {
                        setState(10);
                        resultCode = 0;
                    } else {
                        SoundPlayer.reset();
                        OptionStore.playSound(GameCanvas.soundSeven);
                        setState(8);
                    }
                }
            }

            // The board background sits one cell in from boardX, so the frame ring surrounds it.
            GraphicsUtil.drawImageClipped(g, boardImage, boardX + cellPX, boardY + cellPX, 0, panelY, boardPX, boardPX);

//            画锁头
            for (int i = 0; i < board.length; i++) {
                for (int j = 0; j < board[0].length; j++) {
                    if (board[i][j] == 8) {
                        GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + j * cellPX, boardY + 4 + i * cellPX, 4 * cellPX, 2 * cellPX + pieceOffset, cellPX, cellPX);
                    }
                    // A lock broken by bumpCell is drawn once as broken and then cleared to -1, so
                    // later slides pass through that cell.
                    if (board[i][j] == 7) {
                        GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + j * cellPX, boardY + 4 + i * cellPX, 5 * cellPX, 2 * cellPX + pieceOffset, cellPX, cellPX);
                        board[i][j] = -1;
                    } else if (board[i][j] == -1) {

                    } else
                        GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + j * cellPX, boardY + 4 + i * cellPX, board[i][j] * cellPX, ((i % 2) ^ (j % 2)) * cellPX + pieceOffset, cellPX, cellPX);
                }
            }
            //棋盘开合时的遮罩和白色边线
            if (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 9) {
                GraphicsUtil.fillRectClipped(g, 0, boardY + cellPX, screenWidth / 2 - slideOffset, boardPX, 0);
                GraphicsUtil.fillRectClipped(g, screenWidth / 2 - slideOffset, boardY + cellPX, slideOffset > 4 ? 4 : slideOffset, boardPX, 0xFFFFFF);
                GraphicsUtil.fillRectClipped(g, screenWidth / 2 + slideOffset, boardY + cellPX, screenWidth / 2 - slideOffset, boardPX, 0);
                GraphicsUtil.fillRectClipped(g, slideOffset > 4 ? screenWidth / 2 + slideOffset - 4 : screenWidth / 2, boardY + cellPX, slideOffset > 4 ? 4 : slideOffset, boardPX, 0xFFFFFF);
            }
            // The ball is drawn as left and right halves pushed apart by slideOffset, so it opens
            // and closes with the board.
            GraphicsUtil.drawImageClipped(g, ballImage, (screenWidth - ballSize) / 2 - slideOffset, ballY, 0, 0, ballSize / 2, ballSize);
            GraphicsUtil.drawImageClipped(g, ballImage, screenWidth / 2 + slideOffset, ballY, ballSize / 2, 0, ballSize / 2, ballSize);

            switch (gameState) {
                // Rebuilds the board for levelIndex and zeroes startTime so the clock restarts,
                // then goes straight to opening.
                case 1:
                    //初始化场景
                    waiting = false;
                    startTime = 0;
                    //重置棋盘

                    for (int i = 0; i < board.length; i++) {
                        for (int j = 0; j < board[0].length; j++) {
                            if (i != 0 && j != 0 && i != board[0].length - 1 && j != board.length - 1) {
                                board[i][j] = -1;
                            } else {
                                board[i][j] = 9;
                            }
                        }
                    }
                    //设置阻挡和锁头
                    for (int i = 0; i < levelData[levelIndex][0].length; i++) {
                        // row = value / boardSize and col = value % boardSize, so 34 becomes
                        // board[3][4].
                        board[levelData[levelIndex][0][i] / boardSize][levelData[levelIndex][0][i] % boardSize] = 0;
                    }
                    for (int i = 0; i < levelData[levelIndex][1].length; i++) {
                        board[levelData[levelIndex][1][i] / boardSize][levelData[levelIndex][1][i] % boardSize] = 8;
                    }
                    setState(2);
                    break;
                // Opens 9 px per frame: 0, 9, ..., 81, then 90 is clamped to 84 and play begins in
                // state 3.
                case 2:
                    if (stateChanged) {
                        stateChanged = false;
                        slideFrames = 0;
                    }

                    slideOffset = slideFrames * 9;
                    slideFrames++;
                    if (slideOffset >= boardPX / 2) {
                        slideOffset = boardPX / 2;
                        setState(3);
                    }
                    break;
                case 3:
                    //绘制光标
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX, boardY + 4 + cursorXY[1] * cellPX, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);
                    // The hint, turned on by handleCheat(9), marks the level's suggested start
                    // cell using the direction sprite chosen by the stored direction, in 24 px
                    // columns.
                    if (showHint)//显示提示
                    {
                        GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + levelData[levelIndex][2][0] % boardSize * cellPX - 2, boardY + 4 + levelData[levelIndex][2][0] / boardSize * cellPX - 3, levelData[levelIndex][2][1] * 24, 0, 24, 25);
                    }
                    break;
                case 4:
                    // Draws the arrow for cursorXY[2] from the 24 px sprite strip, with the piece
                    // on top.
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX - 2, boardY + 4 + cursorXY[1] * cellPX - 3, cursorXY[2] * 24, 0, 24, 25);
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX, boardY + 4 + cursorXY[1] * cellPX, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);
                    break;
                // The piece steps diagonally while the vertical, diagonal and horizontal
                // neighbours in its heading are all empty. It stops beside the first occupied
                // cell, and the frame ring ensures one exists.
                case 5:
                    setState(6);
                    targetX = cursorXY[0];
                    targetY = cursorXY[1];
                    pieceRot = cursorXY[2];
                    //沿斜线滑动，直到前方有阻挡
                    switch (cursorXY[2]) {
                        case 0:
                            while ((board[targetY - 1][targetX] == -1) && (board[targetY - 1][targetX + 1] == -1) && (board[targetY][targetX + 1] == -1)) {
                                targetX += 1;
                                targetY -= 1;
                            }
                            dirX = 1;
                            dirY = -1;
                            break;
                        case 1:
                            while ((board[targetY][targetX + 1] == -1) && (board[targetY + 1][targetX + 1] == -1) && (board[targetY + 1][targetX] == -1)) {
                                targetX += 1;
                                targetY += 1;
                            }
                            dirX = 1;
                            dirY = 1;
                            break;
                        case 2:
                            while ( (board[targetY + 1][targetX] == -1) && (board[targetY + 1][targetX - 1] == -1) && (board[targetY][targetX - 1] == -1)) {
                                targetX -= 1;
                                targetY += 1;
                            }
                            dirX = -1;
                            dirY = 1;
                            break;
                        case 3:
                            while ((board[targetY][targetX - 1] == -1) && (board[targetY - 1][targetX - 1] == -1) && (board[targetY - 1][targetX] == -1)) {
                                targetX -= 1;
                                targetY -= 1;
                            }
                            dirX = -1;
                            dirY = -1;
                            break;
                    }
                    // With no step possible the piece already touches something, so the bounce
                    // check runs without animation.
                    if ((targetX == cursorXY[0]) && (targetY == cursorXY[1])) {
                        setState(7);
                    } else {
                        setState(6);
                        // Starts selectCursor at the piece's current pixel position; state 6 moves
                        // it toward the target.
                        selectCursor.moveTo(boardX + 4 + cursorXY[0] * cellPX, boardY + 4 + cursorXY[1] * cellPX);
                    }
                    //移动光标
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX + offsetX * 4, boardY + 4 + cursorXY[1] * cellPX + offsetY * 4, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);
                    break;
                // drawAndMove returns 2 or more only once both axes reach the target, and then the
                // cursor cell jumps to the slide end.
                case 6:
                    //移动目标动画，完成后方向转换校验
                    if (selectCursor.drawAndMove(g, boardImage, new int[][]{{cursorXY[2] * cellPX, pieceSrcY, 1}}, cellPX, cellPX, boardX + 4 + targetX * cellPX, boardY + 4 + targetY * cellPX, stepSize * dirX, stepSize * dirY) >= 2) {
                        cursorXY[0] = targetX;
                        cursorXY[1] = targetY;
                        setState(7);
                    }
                    break;
                // The piece is nudged 4 px toward its heading, and a corner-hit sprite is drawn
                // half a cell ahead. Neither happens when the piece sits in the first or last
                // interior row or column on the side it is heading to.
                case 7:
                    offsetX = 0;
                    offsetY = 0;
                    switch (cursorXY[2]) {
                        case 0:
                            if (cursorXY[0] == boardSize - 2 || cursorXY[1] == 1) {

                            } else {
                                offsetX = 1;
                                offsetY = -1;
                            }
                            //右上方撞墙角判断
                            break;
                        case 1:
                            if (cursorXY[0] == boardSize - 2 || cursorXY[1] == boardSize - 2) {

                            } else {
                                offsetX = 1;
                                offsetY = 1;
                            }
                            break;
                        case 2:
                            if (cursorXY[0] == 1 || cursorXY[1] == boardSize - 2) {

                            } else {
                                offsetX = -1;
                                offsetY = 1;
                            }
                            break;
                        case 3:
                            if (cursorXY[0] == 1 || cursorXY[1] == 1) {

                            } else {
                                offsetX = -1;
                                offsetY = -1;
                            }
                            break;
                    }
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX + offsetX * 4, boardY + 4 + cursorXY[1] * cellPX + offsetY * 4, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);//光标
                    if (offsetX != 0 && offsetY != 0) {
//                        撞角显示
                        GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX + offsetX * cellPX / 2, boardY + 4 + cursorXY[1] * cellPX + offsetY * cellPX / 2, 5 * cellPX, 2 * cellPX + pieceOffset, cellPX, cellPX);
                    }

                    boolean judgeBlocked = false;
                    //撞到阻挡后改变方向
                    switch (cursorXY[2]) {
                        case 0:
                            if (board[targetY - 1][targetX] != -1) {
                                if (bumpCell(targetY - 1, targetX)) {
                                    cursorXY[2] = 1;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY][targetX + 1] != -1) {
                                if (bumpCell(targetY, targetX + 1)) {
                                    cursorXY[2] = 3;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY - 1][targetX + 1] != -1) {
                                if (bumpCell(targetY - 1, targetX + 1)) {
                                    cursorXY[2] = 2;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            break;
                        case 1:
                            if (board[targetY][targetX + 1] != -1) {
                                if (bumpCell(targetY, targetX + 1)) {
                                    cursorXY[2] = 2;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY + 1][targetX] != -1) {
                                if (bumpCell(targetY + 1, targetX)) {
                                    cursorXY[2] = 0;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY + 1][targetX + 1] != -1) {
                                if (bumpCell(targetY + 1, targetX + 1)) {
                                    cursorXY[2] = 3;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            break;
                        case 2:
                            if (board[targetY + 1][targetX] != -1) {
                                if (bumpCell(targetY + 1, targetX)) {
                                    cursorXY[2] = 3;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY][targetX - 1] != -1) {
                                if (bumpCell(targetY, targetX - 1)) {
                                    cursorXY[2] = 1;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY + 1][targetX - 1] != -1) {
                                if (bumpCell(targetY + 1, targetX - 1)) {
                                    cursorXY[2] = 0;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            break;
                        case 3:
                            if (board[targetY][targetX - 1] != -1) {
                                if (bumpCell(targetY, targetX - 1)) {
                                    cursorXY[2] = 0;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY - 1][targetX] != -1) {
                                if (bumpCell(targetY - 1, targetX)) {
                                    cursorXY[2] = 2;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            if (board[targetY - 1][targetX - 1] != -1) {
                                if (bumpCell(targetY - 1, targetX - 1)) {
                                    cursorXY[2] = 1;
                                    judgeBlocked = true;
                                }
                                break;
                            }
                            break;
                    }
                    // A hit that bumpCell rejects costs a life.
                    if (!judgeBlocked) {
                        livesLeft--;
                        if (livesLeft == 0) {
                            setState(10);
                            resultCode = 0;
                        } else {
                            SoundPlayer.reset();
                            OptionStore.playSound(GameCanvas.soundSeven);
                            setState(8);
                        }
                    } else {
                        //特判拼图完成
                        levelCleared = true;
                        // The level is clear once no interior cell still holds 0; otherwise state
                        // 5 runs the next slide in the new direction.
                        lookGo:
                        for (int i = 1; i < board.length - 1; i++) {
                            for (int j = 1; j < board[0].length - 1; j++) {
                                if (board[i][j] == 0) {
                                    levelCleared = false;
                                    break lookGo;
                                }
                            }
                        }
                        if (!levelCleared) {
                            setState(5);
                        } else {
                            // score and levelIndex advance before state 1 rebuilds, so the next
                            // level is loaded.
                            score++;
                            levelIndex++;
                            // modeTimed plays a single level; the other mode ends after the last
                            // entry in levelData.
                            if (mode == modeTimed) {
                                setState(10);
                                resultCode = 1;
                            } else if (levelIndex == levelCount) {
                                setState(10);
                                resultCode = 1;
                            } else {
                                SoundPlayer.reset();
                                OptionStore.playSound(GameCanvas.soundSix);
                                setState(8);
                            }
                        }
                    }
                    break;
                // Plays the camera animation once and moves to closing when paintFrames returns 1.
                case 8:
                    if (stateChanged) {
                        stateChanged = false;
                        cameraShake.start();
                    }
                    int flash = 0;
                    // flash 1 alternates the second camera frame with the first for a flash when
                    // the run failed; on a clear it only shows frame -49.
                    if (!levelCleared) {
                        //撞墙闪屏
                        flash = 1;
                    }
                    //光标显示
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX + offsetX * 4, boardY + 4 + cursorXY[1] * cellPX + offsetY * 4, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);//光标
                    int action = cameraShake.paintFrames(g, camera, (screenWidth - 49) / 2, (screenHeight - 49) / 2, new int[][]{{-49, 0, 3}, {flash * 49, 0, 3}, {-49, 0, 3}, {flash * 49, 0, 3}, {-49, 0, 3}, {flash * 49, 0, 3}}, 49, 49);
                    if (action == 1) {
                        setState(9);

                    }
                    break;
                // Closes 9 px per frame from 84: 84, 75, ..., 3, then -6 is clamped to 0 and state
                // 1 rebuilds the board.
                case 9:
                    if (stateChanged) {
                        stateChanged = false;
                        slideFrames = 0;
                    }
                    slideOffset = boardPX / 2 - slideFrames * 9;
                    slideFrames++;
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                        setState(1);
                    }
                    break;
                case 10:
                    //不刷新但光标显示
                    GraphicsUtil.drawImageClipped(g, boardImage, boardX + 4 + cursorXY[0] * cellPX + offsetX * 4, boardY + 4 + cursorXY[1] * cellPX + offsetY * 4, cursorXY[2] * cellPX, pieceSrcY, cellPX, cellPX);//光标
                    break;
            }

        } catch (Exception e) {
            System.out.println(" gameState=" + gameState);
            // An exception reports 10 plus the state, so a failure during the bounce check returns
            // 17.
            resultCode = 10 + gameState;
        }

        return resultCode;
    }

    /**
     * Returns true when the piece bounces, false if key 1 is held or the hit brings the cell to
     * maxStack.
     */
    public boolean bumpCell(int row, int col) {
        boolean judgeBlocked = true;
        // Returns before touching the board, so the caller counts a rejected bounce and nothing is
        // recorded.
        if (GameCanvas.checkKey1()) {
            return false;
        }
        //锁头被撞开
        if (board[row][col] == 8) {
            // 7 is above maxStack, so the broken lock is not counted and the piece bounces; render
            // then clears the cell.
            board[row][col] = 7;
        }
        // Frame cells (9) are also left as they are and bounce. A piece at 3 becomes 4, equals
        // maxStack, and returns false.
        if (board[row][col] > -1 && board[row][col] < maxStack) {
            board[row][col]++;
            if (board[row][col] == maxStack) {
                judgeBlocked = false;
            }
        }
        return judgeBlocked;
    }

    /**
     * Takes a key code and a touch point in one call. Codes 1 to 6 and their keypad twins move,
     * turn or fire, and a point inside the 8 by 8 interior selects or fires by cell.
     */
    public void onKey(int keyCode, int px, int py) {
        switch (keyCode) {
            case 1:
            case 50: //上
                // The cursor wraps within interior rows 1 to boardSize - 2.
                if (gameState == 3) {
                    cursorXY[1]--;
                    if (cursorXY[1] <= 0) {
                        cursorXY[1] = boardSize - 2;
                    }
                }
                // Up keeps the horizontal part and turns a downward heading upward: 1 becomes 0
                // and 2 becomes 3.
                if (gameState == 4) {
                    switch (cursorXY[2]) {
                        case 1:
                            cursorXY[2] = 0;
                            break;
                        case 2:
                            cursorXY[2] = 3;
                            break;
                    }
                }
                break;
            case 2:
            case 56: //下
                if (gameState == 3) {
                    cursorXY[1]++;
                    if (cursorXY[1] >= boardSize - 1) {
                        cursorXY[1] = 1;
                    }
                }

                // Down turns 0 into 1 and 3 into 2.
                if (gameState == 4) {
                    switch (cursorXY[2]) {
                        case 0:
                            cursorXY[2] = 1;
                            break;
                        case 3:
                            cursorXY[2] = 2;
                            break;
                    }
                }
                break;
            case 3:
            case 52: //左
                if (gameState == 3) {
                    cursorXY[0]--;
                    if (cursorXY[0] <= 0) {
                        cursorXY[0] = boardSize - 2;
                    }
                }
                // Left turns 0 into 3 and 1 into 2.
                if (gameState == 4) {
                    switch (cursorXY[2]) {
                        case 0:
                            cursorXY[2] = 3;
                            break;
                        case 1:
                            cursorXY[2] = 2;
                            break;
                    }
                }
                break;
            case 4:
            case 54: //右
                if (gameState == 3) {
                    cursorXY[0]++;
                    if (cursorXY[0] >= boardSize - 1) {
                        cursorXY[0] = 1;
                    }
                }
                // Right turns 3 into 0 and 2 into 1.
                if (gameState == 4) {
                    switch (cursorXY[2]) {
                        case 3:
                            cursorXY[2] = 0;
                            break;
                        case 2:
                            cursorXY[2] = 1;
                            break;

                    }
                }
                break;
            case 5:
            case 53:
                // Firing needs an empty cell under the cursor.
                if (gameState == 3) {
                    if (board[cursorXY[1]][cursorXY[0]] == -1) {
                        gameState = 4;
                    }
                } else if (gameState == 4) {
                    setState(5);
                }
                break;
            case 6:
                // Records when the pause began; the next render returns 2 unless play sets another
                // result.
                GameCanvas.pauseStart = GameCanvas.currentMillis();
                resultCode = 2;
                break;
            default:
                break;
        }
        // The bounds cover interior cells 1 to 8, with cell = (p - (boardX + 4)) / cellPX; px =
        // boardX + 24 gives column 1 and boardX + 183 gives 8.
        if (px >= boardX + cellPX + 4 && px < boardX + cellPX + 4 + 8 * cellPX && py >= boardY + cellPX + 4 && py < boardY + cellPX + 4 + 8 * cellPX) {
            if (gameState == 3) {
                // Tapping the selected cell fires like key 5; tapping any other cell only moves
                // the cursor.
                if (cursorXY[0] == (px - (boardX + 4)) / cellPX && cursorXY[1] == (py - (boardY + 4)) / cellPX) {
                    //触发
                    if (board[cursorXY[1]][cursorXY[0]] == -1) {
                        gameState = 4;
                    }
                } else {
                    //选择
                    cursorXY[0] = (px - (boardX + 4)) / cellPX;
                    cursorXY[1] = (py - (boardY + 4)) / cellPX;
                }
            } else if (gameState == 4) {
                int tX = (px - (boardX + 4)) / cellPX;
                int tY = (py - (boardY + 4)) / cellPX;
                //点击斜向相邻的格子选择方向
                if (tX == cursorXY[0] + 1) {
                    if (tY == cursorXY[1] + 1) {
                        cursorXY[2] = 1;
                        setState(5);
                    } else if (tY == cursorXY[1] - 1) {
                        cursorXY[2] = 0;
                        setState(5);
                    }
                } else if (tX == cursorXY[0] - 1) {
                    if (tY == cursorXY[1] + 1) {
                        cursorXY[2] = 2;
                        setState(5);
                    } else if (tY == cursorXY[1] - 1) {
                        cursorXY[2] = 3;
                        setState(5);
                    }
                }
            }
        }
    }

    public void onKeyHeld(int keyCode) {

    }

    @Override
    public void onKeyReleased(int keyCode) {

    }

    /**
     * States 2, 8 and 9 rely on stateChanged to reset their counters when entered.
     */
    public void setState(int state) {
        gameState = state;
        stateChanged = true;
    }

    public int getRoundsWon() {
        return score;
    }

    /**
     * Code 9 shows the hint during state 3, -1 hides it, and 999 resets resultCode; other codes
     * change nothing.
     */
    public void handleCheat(int code) {
        if (code == 9) {
            showHint = true;
        }
        if (code == -1) {
            showHint = false;
        }
        if (code == 999) {
            resultCode = 999;
        }
    }

    /**
     * Drops images, cameraShake and levelData and requests a collection; render uses these fields,
     * so this call belongs after play ends.
     */
    public void release() {

        boardImage = null;
        barImage = null;
        camera = null;
        cameraShake = null;
        numberImage = null;
        ballImage = null;
        levelData = null;
        System.gc();
    }
}
