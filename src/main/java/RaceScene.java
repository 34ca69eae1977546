/*
 * Runs a counting puzzle: a stack of isometric blocks is built up one block per frame, then the
 * player picks the block count from a row of eight numbers before a time bar runs out. render is
 * called once per frame and is both the drawing routine and the state machine. From state 0, which
 * draws only the header, state 1 prepares a round, state 2 builds and animates the stack, state 3
 * runs the clock and answer panel, and state 4 takes the stack down, checks the pick and scores
 * it. onKey only sets fields that the next render acts on. The int that render returns is result:
 * it starts at 999, becomes 1 on a classic win, 0 on a loss, 2 after the pause key, or 10 plus the
 * state after an exception.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScene implements GameScene {

    /**
     * Below 1, the stack is one of eight fixed shapes; rounds 1 to 5 generate a random stack. Each
     * round also adds one second to the time limit.
     */
    public int round;

    public int mode;
    /**
     * mode is compared against these two values; a mode matching neither is never scored in state
     * 4.
     */
    public byte modeClassic = 30;
    public byte modeBonus = 33;

    public int screenWidth;
    public int screenHeight;
    /**
     * Starts at 999 and is returned by every render call; it is set to 1 or 0 when a game ends, to
     * 2 by the pause key and to 10 + state on an exception.
     */
    public int result;
    public int resultBuffer;
    public boolean debugMode;

    /**
     * Classic mode ends after hitsToWin hits or missesToLose misses; bonus mode moves to the next
     * round after hitsToWin hits and ends at the first miss.
     */
    public int hitsToWin;
    public int missesToLose;
    public int collected;
    public int bonusCount;
    public int missCount;

    public Image timeBarImage;
    public Image numberRedImage;
    public Image numberWhiteImage;
    public Image diamondSheet;
    public Image diamondSheetAlt;
    public Image cameraImage;

    /**
     * 0 header only, 1 round set-up, 2 build animation, 3 answering with the clock running, 4
     * take-down and scoring.
     */
    public int state;

    private CardAnimation animator;
    public boolean pendingReset;
    public boolean timeUp;
    /**
     * Both in milliseconds; elapsed excludes GameCanvas.pausedTotal, and remaining may go negative
     * on the last frame of state 3.
     */
    public int elapsed;
    public int remaining;
    public long nowTime;
    public long startTime;
    /**
     * Milliseconds, (12 + round) * 1000, set in state 1.
     */
    public int timeLimit;
    private boolean needsInit;

    public boolean showHint;

    public int gridMargin;
    public int slotCount;

    public int[] columnStates;

    public int baseX;
    public int baseY;
    public int offsetX;
    public int sourceY;
    public int tileWidth;
    public int tileHeight;
    /**
     * Each entry is {x, y, z} on the stack grid, listed bottom layer first; render draws them in
     * this order, so upper blocks paint over the ones beneath.
     */
    public int[][] cells;
    /**
     * Number of blocks drawn so far during the build; when the build ends it equals cells.length,
     * the answer.
     */
    public int dropIndex;
    /**
     * In state 4, the number of blocks still drawn; it counts down one per frame from dropIndex
     * and goes to -1 before the pick is judged.
     */
    public int freezeIndex;
    /**
     * Panel slot under the arrow, kept in 0..7 by onKey; it carries over from one puzzle to the
     * next.
     */
    public int selected;
    public boolean correct;

    /**
     * Number shown in slot 0; slot i shows baseNumber + i.
     */
    public int baseNumber;

    public int panelX = 3;
    public int numberX;
    public int panelY = 62;
    public int panelSrcX = 0;
    public int panelSrcY = 249;
    public int panelWidth = 233;
    public int panelHeight = 20;
    public int arrowX;
    public int arrowSrcX = 118;
    public int arrowSrcY = 269;
    public int arrowSrcW = 29;
    public int arrowSrcH = 29;

    public int timeBarX = 133;
    public int timeBarY = 266;

    /**
     * Move waiting for the next state 3 frame: 0 left, 2 right, 4 scroll down, 6 scroll up, 9
     * none.
     */
    public int pendingAction;
    /**
     * Phase within state 4: 0 take-down, 3 one-frame hand-over, 1 sound and scoring, 2 finished.
     */
    public int subState;

    public int bonusSrcX = 80;
    public int bonusSrcY = 51;

    public int sideMargin = 10;
    public int scrollOffset;
    public int markerSize = 14;
    public int cellSize = 8;

    /**
     * Fixed shape ids already shown since the last state 1 reset, read only when round is below 1;
     * unfilled entries hold -1.
     */
    public int[] usedIds;
    /**
     * Next free index in usedIds.
     */
    public int placedCount;

    /**
     * Most fields are set here to the same values as their initialisers; the screen size is read
     * from GameCanvas.sw and sh once, so later changes there are not seen.
     */
    public RaceScene(int round, int mode) {
        this.debugMode = false;

        this.round = 0;
        this.state = 0;

        this.hitsToWin = 2;
        this.missesToLose = 2;
        this.collected = 0;
        this.bonusCount = 0;
        this.missCount = 0;
        this.gridMargin = 4;
        this.slotCount = 8;

        this.baseX = 104;
        this.baseY = 169;
        this.offsetX = 0;
        this.sourceY = 312;
        this.tileWidth = 31;
        this.tileHeight = 32;

        this.panelX = 3;
        this.panelY = 62;
        this.panelSrcX = 0;
        this.panelSrcY = 249;
        this.panelWidth = 233;
        this.panelHeight = 20;
        this.arrowSrcX = 118;
        this.arrowSrcY = 269;
        this.arrowSrcW = 29;
        this.arrowSrcH = 29;
        this.timeBarX = 133;
        this.timeBarY = 266;

        this.bonusSrcX = 80;
        this.bonusSrcY = 51;
        this.sideMargin = 10;
        this.scrollOffset = 0;
        this.markerSize = 14;
        this.cellSize = 8;
        this.pendingReset = false;
        this.needsInit = true;
        this.showHint = false;

        this.screenWidth = GameCanvas.sw;
        this.screenHeight = GameCanvas.sh;
        this.result = 999;
        this.resultBuffer = 999;

        this.round = round;
        this.mode = mode;
        // Sized hitsToWin + missesToLose - 1 = 3, the same as columnStates.
        this.usedIds = new int[(missesToLose + hitsToWin) - 1];
        if (mode == modeClassic) {
            // One entry per attempt: 0 unplayed, 1 hit, 2 miss. Classic mode ends at hitsToWin
            // hits or missesToLose misses, so at most hitsToWin+missesToLose-1 (3) attempts are
            // recorded. Only classic mode allocates this array, and every read of it sits behind a
            // modeClassic check.
            this.columnStates = new int[(hitsToWin + missesToLose) - 1];
        }
        state = 0;
    }

    /**
     * Must run before render, which draws from all six images.
     */
    public void loadImages() {
        try {
            // If a load fails, the images after the failing one stay null and only
            // GameCanvas.errStr records it.
            result = 999;
            timeBarImage = Image.createImage("/timebar.png");
            numberRedImage = Image.createImage("/Game_7_Block/number_red.png");
            numberWhiteImage = Image.createImage("/number_white.png");
            diamondSheet = Image.createImage("/Game_7_Block/diamonds_3d.png");
            diamondSheetAlt = Image.createImage("/Game_7_Block/diamonds_3d_1.png");
            cameraImage = Image.createImage("/Game_7_Block/camera_2.png");
        } catch (Exception e) {
            System.out.println("Game_7_Block Create error:InitPauseDate");
            GameCanvas.errStr = "G:InitPauseDate";
        }
    }

    /**
     * Draws the header, advances the state machine by one step for the current state, and returns
     * result.
     */
    public int render(Graphics g) {
        try {
            GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0);
            GraphicsUtil.drawImageClipped(g, diamondSheetAlt, 0, 36, 0, 0, screenWidth, screenHeight - 72);
            GraphicsUtil.fillRectClipped(g, 0, 35, screenWidth, 1, 2201319);
            GraphicsUtil.drawImageClipped(g, diamondSheet, 0, 35, 0, 0, 102, 18);
            // The collected count is drawn in every state, before the state switch.
            GraphicsUtil.drawDigitString(g, numberWhiteImage, 36, 39, 0, 0, "" + collected, 8, 10, 3);
            if (mode == modeClassic) {
                // Source x (hitsToWin+missesToLose-1)*8 = 24 selects the 8-pixel cell at index 3.
                GraphicsUtil.drawImageClipped(g, numberWhiteImage, 68, 39, (hitsToWin + missesToLose - 1) * 8, 0, 8, 10);
                for (int i = 0; i < (hitsToWin + missesToLose) - 1; i++) {
                    // Each attempt mark takes its 16-pixel source column from its columnStates
                    // entry: 0 at x 0, 1 at x 16, 2 at x 32; marks sit 17 px apart starting at x
                    // 189.
                    GraphicsUtil.drawImageClipped(g, diamondSheet, 189 + i * 17, 38, columnStates[i] * 16, 19, 16, 16);
                }
            } else {
                GraphicsUtil.drawImageClipped(g, numberWhiteImage, 68, 39, 80, 0, 16, 10);
            }

            // The label lets the state 4 sub-states leave the whole switch and skip the result
            // animation.
            sceneState:
            switch (state) {
                // Round set-up; clearing bonusCount here means bonus hits count anew after every
                // round change.
                case 1:
                    if (round < 1) {
                        // usedIds is cleared only for round 0, the only round that reads it.
                        for (int i = 0; i < (missesToLose + hitsToWin) - 1; i++) {
                            usedIds[i] = -1;
                        }
                    }
                    placedCount = 0;

                    bonusCount = 0;
                    // Example: round 3 gives (12 + 3) * 1000 = 15000 ms.
                    timeLimit = (12 + round) * 1000;

                    state = 2;
                    // needsInit makes the first state 2 frame build a new stack.
                    needsInit = true;
                    break;
                case 2:
                    // The stack is built once per entry into state 2; later frames only animate
                    // it.
                    if (needsInit) {
                        needsInit = false;
                        if (round < 1) {
                            int blockTypeId = -1;
                            int retry = 1;
                            // Draws ids until one is not already in usedIds, so the fixed shapes
                            // picked since the last reset are all different.
                            for (; retry != 0; ) {
                                retry = 0;
                                blockTypeId = GraphicsUtil.randomInt(8);
                                int j = 0;
                                for (; j < usedIds.length; j++) {
                                    if (usedIds[j] == blockTypeId) {
                                        retry = 1;
                                        break;
                                    }
                                }
                            }
                            // placedCount is reset only in state 1, so after a classic miss the
                            // next shape goes into the following slot.
                            usedIds[placedCount] = blockTypeId;
                            placedCount++;

                            // Each shape lists its cells layer by layer from z = 0 up, like the
                            // generated stacks. An id matching no case leaves cells as it was.
                            switch (blockTypeId) {
                                case 0:
                                    cells = new int[][] {
                                            {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {0, 2, 0}, {1, 2, 0}, {2, 2, 0},
                                            {0, 0, 1}, {1, 0, 1}, {2, 0, 1}, {1, 1, 1}, {2, 1, 1}, {2, 2, 1}, {0, 0, 2}, {1, 0, 2}, {1, 1, 2}, {2, 1, 2}};
                                    break;
                                case 1:
                                    cells = new int[][] {
                                            {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {0, 2, 0}, {1, 2, 0},
                                            {0, 0, 1}, {1, 0, 1}, {2, 0, 1}, {1, 1, 1}, {2, 1, 1}, {0, 0, 2}, {1, 0, 2}, {2, 0, 2}, {1, 1, 2}};
                                    break;
                                case 2:
                                    cells = new int[][] {
                                            {3, 0, 0}, {0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {0, 2, 0}, {1, 2, 0}, {2, 2, 0}, {3, 2, 0}, {0, 3, 0}, {3, 3, 0},
                                            {0, 1, 1}, {1, 1, 1}, {2, 1, 1}, {0, 2, 1}, {1, 2, 1}, {0, 3, 1},
                                            {0, 1, 2}, {0, 2, 2}};
                                    break;
                                case 3:
                                    cells = new int[][] {
                                            {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0},
                                            {0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {3, 1, 0}, {2, 2, 0}, {2, 3, 0}, {1, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {1, 0, 2}, {2, 0, 2}, {3, 0, 2}};
                                    break;
                                case 4:
                                    cells = new int[][] {
                                            {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {0, 1, 0}, {1, 1, 0}, {2, 1, 0},
                                            {2, 2, 0}, {2, 0, 1}, {3, 0, 1}, {2, 1, 1}, {2, 0, 2}};
                                    break;
                                case 5:
                                    cells = new int[][] {
                                            {2, 0, 0}, {3, 0, 0}, {0, 1, 0}, {1, 1, 0}, {3, 1, 0}, {4, 1, 0},
                                            {0, 2, 0}, {1, 2, 0}, {4, 2, 0}, {0, 3, 0},
                                            {2, 0, 1}, {0, 1, 1}, {0, 2, 1}, {2, 0, 2}};
                                    break;
                                case 6:
                                    cells = new int[][] {
                                            {3, 0, 0}, {0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {4, 1, 0}, {1, 2, 0},
                                            {3, 0, 1}, {0, 1, 1}, {3, 0, 2}};
                                    break;
                                case 7:
                                    cells = new int[][] {
                                            {0, 0, 0},
                                            {0, 1, 0}, {1, 1, 0}, {2, 1, 0},
                                            {2, 2, 0},
                                            {0, 3, 0}, {1, 3, 0}, {2, 3, 0},
                                            {0, 4, 0},
                                            {0, 0, 1},
                                            {0, 1, 1}, {1, 1, 1}, {2, 1, 1},
                                            {2, 2, 1},
                                            {0, 3, 1}, {1, 3, 1}, {2, 3, 1},
                                            {0, 4, 1}};
                                    break;
                            }
                        } else {
                            // Random stack for rounds 1 to 5 on a grid indexed [z][y][x]: 3 layers
                            // of up to 5 by 5.
                            boolean[][][] grid = new boolean[3][5][5];
                            for (int z = 0; z < 3; z++) {
                                for (int y = 0; y < 5; y++) {
                                    for (int x = 0; x < 5; x++) {
                                        grid[z][y][x] = false;
                                    }
                                }
                            }

                            // Counts placed cells across all layers.
                            int cellCount = 0;
                            // Rounds differ in footprint, odds and bottom-layer cap: round 1 fills
                            // x 0..3 in all 5 rows, round 2 fills y 0..3 in all 5 columns, rounds
                            // 3 to 5 the full 5 by 5. A round above 5 matches no case and yields
                            // an empty stack.
                            switch (round) {
                                case 1:
                                    for (int z = 0; z < 3; z++) {
                                        for (int y = 0; y < 5; y++) {
                                            for (int x = 0; x < 4; x++) {
                                                boolean placed = false;
                                                if (z == 0) {
                                                    // On the bottom layer cellCount still counts only
                                                    // that layer, so the cap limits the ground blocks:
                                                    // at most 8 in round 1.
                                                    if (0 != GraphicsUtil.randomInt(3) && cellCount < 8) {
                                                        placed = true;
                                                        cellCount++;
                                                    }
                                                } else {
                                                    // A block above z = 0 is placed only on top of a
                                                    // placed block in the layer beneath, so no block
                                                    // floats.
                                                    if (z != 0 && !grid[z - 1][y][x]) {
                                                        placed = false;
                                                    } else {
                                                        // Round 1 keeps an upper cell only when randomInt(3)
                                                        // returns 0, while its bottom layer keeps a cell on
                                                        // a nonzero value.
                                                        if (0 == GraphicsUtil.randomInt(3)) {
                                                            placed = true;
                                                            cellCount++;
                                                        } else {
                                                            placed = false;
                                                        }
                                                    }
                                                }
                                                grid[z][y][x] = placed;
                                            }
                                        }
                                    }
                                    break;
                                // Round 2 caps the bottom layer at 9 and keeps upper cells on a
                                // nonzero randomInt(3).
                                case 2:
                                    for (int z = 0; z < 3; z++) {
                                        for (int y = 0; y < 4; y++) {
                                            for (int x = 0; x < 5; x++) {
                                                boolean placed = false;
                                                if (z == 0) {
                                                    if (0 != GraphicsUtil.randomInt(3) && cellCount < 9) {
                                                        placed = true;
                                                        cellCount++;
                                                    }
                                                } else {
                                                    if (z != 0 && !grid[z - 1][y][x]) {
                                                        placed = false;
                                                    } else {
                                                        if (0 != GraphicsUtil.randomInt(3)) {
                                                            placed = true;
                                                            cellCount++;
                                                        } else {
                                                            placed = false;
                                                        }
                                                    }
                                                }
                                                grid[z][y][x] = placed;
                                            }
                                        }
                                    }
                                    break;
                                // Round 3 caps the bottom layer at 10 and keeps bottom cells when
                                // randomInt(2) returns 0.
                                case 3:
                                    for (int z = 0; z < 3; z++) {
                                        for (int y = 0; y < 5; y++) {
                                            for (int x = 0; x < 5; x++) {
                                                boolean placed = false;
                                                if (z == 0) {
                                                    if (0 == GraphicsUtil.randomInt(2) && cellCount < 10) {
                                                        placed = true;
                                                        cellCount++;
                                                    }
                                                } else {
                                                    if (z != 0 && !grid[z - 1][y][x]) {
                                                        placed = false;
                                                    } else {
                                                        if (0 != GraphicsUtil.randomInt(3)) {
                                                            placed = true;
                                                            cellCount++;
                                                        } else {
                                                            placed = false;
                                                        }
                                                    }
                                                }
                                                grid[z][y][x] = placed;
                                            }
                                        }
                                    }
                                    break;
                                // Rounds 4 and 5 cap the bottom layer at 11 and 12 and keep upper
                                // cells when randomInt(2) returns 0.
                                case 4:
                                    for (int z = 0; z < 3; z++) {
                                        for (int y = 0; y < 5; y++) {
                                            for (int x = 0; x < 5; x++) {
                                                boolean placed = false;
                                                if (z == 0) {
                                                    if (0 != GraphicsUtil.randomInt(3) && cellCount < 11) {
                                                        placed = true;
                                                        cellCount++;
                                                    }
                                                } else {
                                                    if (z != 0 && !grid[z - 1][y][x]) {
                                                        placed = false;
                                                    } else {
                                                        if (0 == GraphicsUtil.randomInt(2)) {
                                                            placed = true;
                                                            cellCount++;
                                                        } else {
                                                            placed = false;
                                                        }
                                                    }
                                                }
                                                grid[z][y][x] = placed;
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int z = 0; z < 3; z++) {
                                        for (int y = 0; y < 5; y++) {
                                            for (int x = 0; x < 5; x++) {
                                                boolean placed = false;
                                                if (z == 0) {
                                                    if (0 != GraphicsUtil.randomInt(3) && cellCount < 12) {
                                                        placed = true;
                                                        cellCount++;
                                                    }
                                                } else {
                                                    if (z != 0 && !grid[z - 1][y][x]) {
                                                        placed = false;
                                                    } else {
                                                        if (0 == GraphicsUtil.randomInt(2)) {
                                                            placed = true;
                                                            cellCount++;
                                                        } else {
                                                            placed = false;
                                                        }
                                                    }
                                                }
                                                grid[z][y][x] = placed;
                                            }
                                        }
                                    }
                                    break;
                            }

                            // cellCount was raised once for each true cell, so idx ends exactly at
                            // cells.length; the z, y, x loop order puts the bottom layer first.
                            cells = new int[cellCount][3];
                            int idx = 0;
                            for (int z = 0; z < 3; z++) {
                                for (int y = 0; y < 5; y++) {
                                    for (int x = 0; x < 5; x++) {
                                        if (grid[z][y][x]) {
                                            cells[idx][0] = x;
                                            cells[idx][1] = y;
                                            cells[idx][2] = z;
                                            idx++;
                                        }
                                    }
                                }
                            }
                        }

                        // Restarts the build animation, which draws one more block on each frame.
                        dropIndex = 0;
                    }

                    // Isometric projection: screen x = baseX - 15x + 15y, screen y = baseY + 7x +
                    // 7y - 18z, source x = offsetX + z * tileWidth. Example: cell {2, 1, 1} draws
                    // at (89, 172) from source x 31.
                    for (int i = 0; i < dropIndex; i++) {
                        GraphicsUtil.drawImageClipped(g, diamondSheetAlt, baseX - cells[i][0] * 15 + cells[i][1] * 15, baseY + cells[i][0] * 7 + cells[i][1] * 7 - cells[i][2] * 18, offsetX + cells[i][2] * tileWidth, sourceY, tileWidth, tileHeight);
                    }

                    // Once every block has been drawn, dropIndex is stepped back so it equals
                    // cells.length, the count the player must find.
                    dropIndex++;
                    if (dropIndex > cells.length) {
                        dropIndex--;
                        // Example: 12 blocks and randomInt(10) returning 3 give baseNumber 9, so
                        // the panel shows 9..16 and slot 3 holds the answer.
                        baseNumber = cells.length - 4 + GraphicsUtil.randomInt(10);

                        // startTime 0 tells state 3 to start the clock on its first frame, so the
                        // build animation uses no time.
                        startTime = 0;
                        state = 3;
                        showHint = true;
                        animator = new CardAnimation();
                        animator.start();
                        timeUp = false;
                        // With pendingAction 9, state 3 places the arrow over selected without
                        // moving it.
                        pendingAction = 9;
                    }
                    break;
                case 3:
                    // nowTime is read every frame; startTime only on the first state 3 frame.
                    nowTime = GameCanvas.currentMillis();
                    if (startTime == 0) {
                        startTime = GameCanvas.currentMillis();
                        // Any time that GameCanvas adds to pausedTotal from here on is
                        // subtracted from elapsed.
                        GameCanvas.pausedTotal = 0;
                    }
                    // Time logged in GameCanvas.pausedTotal is taken out, so paused time does not
                    // count against the player.
                    elapsed = (int) (nowTime - startTime - GameCanvas.pausedTotal);
                    remaining = timeLimit - elapsed;
                    // (remaining * 3) / 1000 is the bar length at 3 px per second. timeUp is set
                    // once it is 1 px or less, that is, remaining below 667 ms, and stays set
                    // until the next build ends.
                    if ((remaining * 3) / 1000 <= 1) {
                        timeUp = true;
                    }
                    // Running out of time takes the same path into state 4 as the confirm key; the
                    // rest of this frame is still drawn as state 3.
                    if (remaining <= 0) {
                        state = 4;
                        freezeIndex = dropIndex;
                        subState = 0;
                    }

                    // Example: round 0 gives a white bar of 12000 * 3 / 1000 = 36 px inside a 37
                    // px frame; with 5000 ms left, 15 one-pixel columns are copied from the bar
                    // image.
                    GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX, timeBarY, 0, 0, 15, 16);
                    if (timeUp) {
                        GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX + 15 + 1, timeBarY + 3, 17, 2, 41, 11);
                    } else {
                        GraphicsUtil.fillRectClipped(g, timeBarX + 15, timeBarY + 1, (timeLimit * 3) / 1000 + 1, 14, 0);
                        GraphicsUtil.fillRectClipped(g, timeBarX + 15, timeBarY + 2, (timeLimit * 3) / 1000, 12, 16777215);
                        for (int i = 0; i < (remaining * 3) / 1000; i++) {
                            GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX + 15 + i, timeBarY + 2, 15, 2, 1, 12);
                        }
                    }

                    // All blocks are drawn every frame while the player answers.
                    for (int i = 0; i < cells.length; i++) {
                        GraphicsUtil.drawImageClipped(g, diamondSheetAlt, baseX - cells[i][0] * 15 + cells[i][1] * 15, baseY + cells[i][0] * 7 + cells[i][1] * 7 - cells[i][2] * 18, offsetX + cells[i][2] * tileWidth, sourceY, tileWidth, tileHeight);
                    }

                    GraphicsUtil.drawImageClipped(g, diamondSheetAlt, panelX, panelY, panelSrcX, panelSrcY, panelWidth, panelHeight);

                    // Applies the move set by onKey. On a move frame, arrowX still comes from the
                    // slot before the change and numberX shifts the row, so each move shows one
                    // in-between frame before the case 9 layout returns.
                    switch (pendingAction) {
                        case 0:
                            // arrowX uses selected before the decrement, so the arrow stays over
                            // the old slot for this frame.
                            arrowX = panelX + (selected * 28) + 4;
                            numberX = panelX + 8;
                            selected--;
                            break;
                        case 2:
                            // The arrow sits 6 px right of the old slot for the frame of a move to
                            // the right.
                            arrowX = panelX + (selected * 28) + 4 + 6;
                            numberX = panelX + 8;
                            selected++;
                            break;
                        case 4:
                            // Set only while selected is 0: the arrow stays over slot 0 while the
                            // row is drawn 13 px left of its usual panelX + 8.
                            baseNumber--;
                            arrowX = panelX + 4;
                            numberX = panelX - 5;
                            break;
                        case 6:
                            baseNumber++;
                            // 196 = 7 * 28, the slot 7 position, where selected is whenever this
                            // move is set; the row shifts 11 px right.
                            arrowX = panelX + 196 + 4;
                            numberX = panelX + 7 + 12;
                            break;
                        case 9:
                            arrowX = panelX + (selected * 28) + 4;
                            numberX = panelX + 8;
                            break;
                    }

                    // Slots are 28 px apart. The selected slot uses the large 14x17 digits from
                    // sheet row 344 on idle frames and the 10x12 digits from row 362 on a move
                    // frame; the other slots use row 375.
                    for (int i = 0; i < 8; i++) {
                        if (i == selected) {
                            if (pendingAction == 9) {
                                GraphicsUtil.drawDigitString(g, diamondSheetAlt, panelX + (selected * 28) + 4, panelY + 1, 0, 344, "" + (baseNumber + i), 14, 17, 2);
                            } else {
                                GraphicsUtil.drawDigitString(g, diamondSheetAlt, numberX + (selected * 28), panelY + 4, 0, 362, "" + (baseNumber + i), 10, 12, 2);
                                pendingAction = 9;
                            }
                        } else {
                            GraphicsUtil.drawDigitString(g, diamondSheetAlt, numberX + (i * 28), panelY + 4, 0, 375, "" + (baseNumber + i), 10, 12, 2);
                        }
                    }

                    GraphicsUtil.drawImageClipped(g, diamondSheetAlt, arrowX, panelY - 5, arrowSrcX, arrowSrcY, arrowSrcW, arrowSrcH);

                    // The hint shows until a left, right or confirm key clears showHint.
                    if (showHint) {
                        animator.paintFrames(g, diamondSheetAlt, 62, 88, new int[][] {{0, 294, 4}, {0, -80, 4}}, 118, 18);
                    }

                    // handleCheat(9) turns this on; it shows cells.length, the answer.
                    if (debugMode) {
                        GraphicsUtil.drawLabel(g, "" + cells.length, 160, 228, 65280);
                    }
                    break;
                // Take-down and scoring. The bar and panel are redrawn frozen, since remaining and
                // selected no longer change.
                case 4:
                    GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX, timeBarY, 0, 0, 15, 16);
                    if (timeUp) {
                        GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX + 15, timeBarY + 3, 17, 2, 41, 11);
                    } else {
                        GraphicsUtil.fillRectClipped(g, timeBarX + 15, timeBarY + 1, (timeLimit * 3) / 1000 + 1, 14, 0);
                        GraphicsUtil.fillRectClipped(g, timeBarX + 15, timeBarY + 2, (timeLimit * 3) / 1000, 12, 16777215);
                        for (int i = 0; i < (remaining * 3) / 1000; i++) {
                            GraphicsUtil.drawImageClipped(g, timeBarImage, timeBarX + 15 + i, timeBarY + 2, 15, 2, 1, 12);
                        }
                    }

                    GraphicsUtil.drawImageClipped(g, diamondSheetAlt, panelX, panelY, panelSrcX, panelSrcY, panelWidth, panelHeight);

                    for (int i = 0; i < 8; i++) {
                        if (i == selected) {
                            GraphicsUtil.drawDigitString(g, diamondSheetAlt, panelX + (selected * 28) + 4, panelY + 1, 0, 344, "" + (baseNumber + i), 14, 17, 2);
                        } else {
                            GraphicsUtil.drawDigitString(g, diamondSheetAlt, numberX + (i * 28), panelY + 4, 0, 375, "" + (baseNumber + i), 10, 12, 2);
                        }
                    }

                    GraphicsUtil.drawImageClipped(g, diamondSheetAlt, panelX + (selected * 28) + 4, panelY - 5, arrowSrcX, arrowSrcY, arrowSrcW, arrowSrcH);

                    // The counter climbs as freezeIndex falls. When freezeIndex reaches -1 it
                    // reads dropIndex, for example 12 - (-1) - 1 = 12 for a 12-block stack, and
                    // keeps that value while the result plays.
                    GraphicsUtil.drawDigitString(g, numberRedImage, 192, 97, 0, 0, "" + (dropIndex - freezeIndex - 1), 10, 17, 3);

                    // Blocks from freezeIndex on are no longer drawn, so the stack is taken down
                    // one block per frame from the last-listed block, which lies in the top layer.
                    for (int i = 0; i < freezeIndex; i++) {
                        GraphicsUtil.drawImageClipped(g, diamondSheetAlt, baseX - cells[i][0] * 15 + cells[i][1] * 15, baseY + cells[i][0] * 7 + cells[i][1] * 7 - cells[i][2] * 18, offsetX + cells[i][2] * tileWidth, sourceY, tileWidth, tileHeight);
                    }

                    // sub-states 0 and 3 leave the scene without drawing the result animation
                    switch (subState) {
                        case 0:
                            freezeIndex--;
                            if (freezeIndex < 0) {
                                // dropIndex equals cells.length here. Example: baseNumber 9 with
                                // selected 3 gives 12, which matches a 12-block stack.
                                if (dropIndex == selected + baseNumber) {
                                    correct = true;
                                } else {
                                    correct = false;
                                }
                                subState = 3;
                            }
                            break sceneState;
                        case 1:
                            // needsInit, set by sub-state 3, makes the sound play only on the
                            // first frame of sub-state 1.
                            if (needsInit) {
                                needsInit = false;
                                GraphicsUtil.resetFrameCounter();
                                SoundPlayer.reset();
                                OptionStore.playSound(correct ? GameCanvas.soundSix : GameCanvas.soundSeven);
                            }
                            // Scoring waits until GraphicsUtil.countFrames(20) returns true,
                            // counted from the resetFrameCounter call above.
                            if (GraphicsUtil.countFrames(20)) {
                                if (mode == modeClassic) {
                                    if (correct) {
                                        // collected+missCount is the number of attempts so far, so
                                        // each attempt fills the next columnStates entry.
                                        columnStates[collected + missCount] = 1;
                                        // Hits are counted in collected, which the header shows
                                        // and getRoundsWon returns.
                                        collected++;
                                        if (collected >= hitsToWin) {
                                            result = 1;
                                            subState = 2;
                                        } else {
                                            // A hit that does not end the game goes back to state
                                            // 1, which clears usedIds and resets the time limit
                                            // before the next stack.
                                            state = 1;
                                            needsInit = true;
                                        }
                                    } else {
                                        columnStates[collected + missCount] = 2;
                                        missCount++;
                                        if (missCount >= missesToLose) {
                                            result = 0;
                                            subState = 2;
                                        } else {
                                            // A miss skips state 1, so usedIds and placedCount
                                            // keep their entries and the next fixed shape differs
                                            // from those already shown.
                                            state = 2;
                                            needsInit = true;
                                        }
                                    }
                                } else if (mode == modeBonus) {
                                    if (correct) {
                                        collected++;
                                        bonusCount++;
                                        // hitsToWin hits in a round advance round, capped at 5,
                                        // and state 1 resets bonusCount for the next round.
                                        if (bonusCount >= hitsToWin) {
                                            round++;
                                            if (round > 5) round = 5;
                                            state = 1;
                                        } else {
                                            state = 2;
                                            needsInit = true;
                                        }
                                    } else {
                                        // In bonus mode a single miss ends the game.
                                        result = 0;
                                        subState = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // End state: it changes nothing and falls through to keep drawing the
                            // result animation, so result stays as it was set.
                            break;
                        case 3:
                            subState = 1;
                            needsInit = true;
                            break sceneState;
                        default:
                            break sceneState;
                    }

                    // Uses cameraImage column 0 for a hit or 48 for a miss, placed relative to the
                    // arrow.
                    animator.paintFrames(g, cameraImage, arrowX - 9, panelY - 14, new int[][] {{(correct ? 0 : 1) * 48, 0, 2}, {(correct ? 0 : 1) * 48, -80, 2}}, 48, 49);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("Game_7_Block gameState=" + state);
            // Example: an exception in state 3 sets result to 13, and it stays 13 until something
            // sets it again.
            result = 10 + state;
        }
        return result;
    }

    /**
     * Moves only become pendingAction values for the next render, so a second press before that
     * frame replaces the first. 52, 53 and 54 are the keypad 4, 5 and 6 codes.
     */
    public void onKey(int keyCode, int pointerX, int pointerY) {
        switch (keyCode) {
            case 3 :
            case 52 :
                if (state == 3) {
                    showHint = false;
                    // At slot 0 the row scrolls down instead, but not below a first number of 0.
                    if (selected > 0) {
                        pendingAction = 0;
                    } else if (baseNumber > 0) {
                        pendingAction = 4;
                    }
                }
                break;
            case 4 :
            case 54 :
                if (state == 3) {
                    showHint = false;
                    // At slot 7 the row scrolls up instead, to a first number of at most 99.
                    if (selected < 8 - 1) {
                        pendingAction = 2;
                    } else if (baseNumber < 99) {
                        pendingAction = 6;
                    }
                }
                break;
            case 6 :
                // Records pauseStart and reports result 2 without changing state.
                GameCanvas.pauseStart = GameCanvas.currentMillis();
                result = 2;
                break;
            case 5 :
            case 53 :
                if (state == 3) {
                    // Confirming takes the same path into state 4 as a timeout, with the clock
                    // frozen where it stands.
                    freezeIndex = dropIndex;
                    state = 4;
                    subState = 0;
                    showHint = false;
                }
                break;
        }
    }

    public void onKeyHeld(int keyCode) {}
    public void onKeyReleased(int keyCode) {}

    /**
     * The scene does nothing beyond the header in state 0; setting state 1 starts a new round
     * set-up.
     */
    public void setState(int s) {
        this.state = s;
    }

    /**
     * Counts hits in both modes.
     */
    public int getRoundsWon() {
        return collected;
    }

    /**
     * 9 shows the block count in state 3, -1 hides it, and 999 puts result back to its starting
     * value.
     */
    public void handleCheat(int code) {
        if (code == 9)
            debugMode = true;
        if (code == -1)
            debugMode = false;
        if (code == 999)
            result = 999;
    }

    /**
     * Drops the images, the animator and the arrays, then asks for garbage collection. loadImages
     * restores only the images; usedIds and columnStates are allocated only in the constructor.
     */
    public void release() {
        timeBarImage = null;
        numberRedImage = null;
        numberWhiteImage = null;
        diamondSheet = null;
        diamondSheetAlt = null;
        cameraImage = null;
        animator = null;
        columnStates = null;
        cells = (int[][]) null;
        usedIds = null;
        System.gc();
    }
}
