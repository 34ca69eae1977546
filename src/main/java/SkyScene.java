/*
 * Runs one counting round as a frame-driven state machine: the caller invokes render every frame,
 * which draws the header bar and then advances gameState by one step. Cars drive into a panel
 * whose cover hides them, and some drive back out. The cars still inside are kept as a stack of
 * car types. onKey lets the player pick a number on an eight-entry menu, after which the hidden
 * cars are driven out one by one and the pick is compared with the stack size. setState raises
 * stateJustEntered so each state's entry block runs on its first frame, and render's return value
 * reports whether to continue, win, lose, pause or flag an error.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images from loadImages are drawn by render, and release drops them along with carState.
 */
public class SkyScene implements GameScene {
    public int errorCount = 0;
    /**
     * Only the first exception caught in render is copied to GameCanvas.errStr2, because the flag
     * is cleared after that copy.
     */
    public boolean errorLogged = true;
    public int gameMode;
    public byte modeTimed = 30;
    public byte modeEndless = 33;
    public int screenWidth = GameCanvas.sw;
    public int screenHeight = GameCanvas.sh;
    /**
     * Returned from every render call: 999 keeps the scene running, 1 is a timed-mode win, 0 means
     * no lives are left, 2 is a pause request, and 10 plus gameState marks an error in that state.
     */
    public int resultCode = 999;
    public boolean debugOverlay = false;
    /**
     * Set by setState and cleared by the first frame of the new state, so per-state setup runs
     * exactly once.
     */
    private boolean stateJustEntered = false;
    /**
     * Values handled by render are 1 (round setup), 2 (cover slides in), 3 (traffic), 4 (cover
     * slides out), 7 (choose a number) and 9 (unload and judge); 0 draws only the header.
     */
    public int gameState = 0;
    private int level;
    private int maxCount = 5;
    private int score;
    private int targetCount;
    private int lives;
    public Image backgroundImage;
    public Image overlayImage;
    public Image barImage;
    public Image carImage;
    public Image cameraImage;
    /**
     * One Cursor per traffic slot, indexed like carState; cars[0] is reused in state 9 to drive
     * the unloaded cars out.
     */
    public Cursor[] cars;
    public CardAnimation animator;
    public int baseOffset = 0;
    public int extraOffset = 0;
    public int topY = 65;
    public int carSlots = 18;
    public int spriteSrcX = 0;
    public int spriteSrcY = 172;
    public int panelX = (73 + baseOffset);
    /**
     * With the default offsets this is 65 + 21 + 60 = 146, the top of the panel that hides the
     * cars.
     */
    public int panelY = (topY + 0x15) + 0x3c + extraOffset;
    public int panelWidth = 94;
    public int panelHeight = 66;
    /**
     * Used as the vertical coordinate of the first car lane, not as an x position.
     */
    public int laneX = 0xa0 + extraOffset;
    public int carWidth = 32;
    public int carHeight = 30;
    public int menuAction;
    public int laneSpacing = 9;
    /**
     * Menu position from 0 to 7, clamped by onKey; it is not reset between rounds, so the last
     * pick carries over.
     */
    public int cursorIndex = 2;
    public int titleSpaceX = (baseOffset + 0x6d) + 20;
    public int landedCount;
    public int titleX = 186;
    public int titleY = (topY + 0x21) + 21;
    public int roundCount;
    public boolean spawnPending;
    public boolean randomSpawnPending;
    public boolean dropPending;
    public boolean secondSpawnPending;
    public boolean canSpawn;
    public boolean doorOpen;
    public int stackSize;
    public int unloadIndex;
    /**
     * Car types inside the panel used as a stack: entries below stackSize are filled, the top is
     * stackSize - 1, and free entries hold -1.
     */
    public int[] stackCars;
    /**
     * targetIn, remainingSpawns and inCount track the current batch of entering cars: batch size,
     * cars not yet spawned, and cars that have arrived.
     */
    public int targetIn;
    public int remainingSpawns;
    public int inCount;
    /**
     * targetOut, remainingOut and outCount track the leaving batch the same way; targetOut of 0
     * means no batch is active.
     */
    public int targetOut;
    public int remainingOut;
    public int outCount;
    /**
     * 1 while a batch of cars is entering, 2 while a batch is leaving; state 3 alternates between
     * them.
     */
    public int phase;
    /**
     * First number on the menu; entry i shows baseNumber + i, so the player's answer is baseNumber
     * + cursorIndex.
     */
    public int baseNumber;
    public int menuX = 3;
    public int cursorTargetX;
    public int menuY = 245;
    public int menuSrcX = 0;
    public int menuSrcY = 0x99;
    public int menuWidth = 0xe9;
    public int menuHeight = 0x13;
    public int cursorX;
    public int cursorSrcX = 194;
    public int cursorSrcY = 189;
    public int cursorWidth = 29;
    public int cursorHeight = 29;
    /**
     * 0 when the chosen number equals stackSize, 1 otherwise; it selects the sound, the camera
     * sprite column and the score or life change.
     */
    public int outcome;
    /**
     * Visible height of the cover in pixels, from 0 to 50, grown by overlayStep each frame in
     * states 2 and 4.
     */
    public int overlayHeight = 0;
    public int overlayStep = 0;
    /**
     * Direction -1 marks a free slot; status 3 is an entering car, 4 a leaving car, and -1 a
     * finished one.
     */
    public int[][] carState; // [slot][0]=direction (-1 free, 0 in, 1 out), [slot][1]=y, [slot][2]=speed, [slot][3]=status, [slot][4]=carType

    /**
     * Lives start at 3 in either mode, and score starts at zero; gameState 0 leaves the round
     * setup to whoever later moves the scene to state 1.
     */
    public SkyScene(int level, int mode) {
        this.level = level;
        gameMode = mode;
        if (mode == modeTimed) {
            lives = 3;
        } else {
            lives = 3;
        }
        score = 0;
        // Thirty entries bound how many cars the panel can hold, since each arriving car is pushed
        // at index stackSize.
        stackCars = new int[30];
        cars = new Cursor[carSlots];
        for (int slot = 0; slot < carSlots; slot++) {
            cars[slot] = new Cursor();
        }
        animator = new CardAnimation();
        if (mode == modeTimed) {
        }
        // Five ints per slot, laid out as described beside the field.
        this.carState = new int[carSlots][5];
        gameState = 0;
    }

    /**
     * Any failed load is only reported through GameCanvas.errStr; fields that were not reached
     * stay null, and render's catch block turns the resulting drawing error into resultCode 10 +
     * gameState.
     */
    @Override
    public void loadImages() {
        try {
            resultCode = 999;
            backgroundImage = Image.createImage("/Game_6_Countl/game_6_Countl_1.png");
            overlayImage = Image.createImage("/Game_6_Countl/game_6_Countl_2.png");
            carImage = Image.createImage("/Game_6_Countl/camera_run_1.png");
            barImage = Image.createImage("/bar.png");
            cameraImage = Image.createImage("/camera_2.png");
        } catch (Exception ex) {
            System.out.println("Game_6_Countl Create error:InitPauseDate");
            GameCanvas.errStr = "G:InitPauseDate";
        }
    }

    /**
     * Draws one frame and advances the state machine. The header is redrawn every frame, and then
     * the current state's case does its drawing and updates. Any exception in a frame is caught,
     * and that frame returns 10 + gameState.
     */
    @Override
    public int render(Graphics g) {
        // When this check is true, nothing is drawn and 0 is returned.
        if (GameCanvas.checkKey0()) {
            return 0;
        }
        try {
            GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0);
            // The background's top 127 rows are placed under the header at y = topY + 21, and the
            // area above is then painted black.
            GraphicsUtil.drawImageClipped(g, backgroundImage, 0, (topY + 0x15) + extraOffset, 0, 0, screenWidth, 0x7f);
            GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, topY + 0x15, 0);
            GraphicsUtil.drawImageClipped(g, barImage, 0, topY, 0, 0, 126, 0x15);
            GraphicsUtil.fillRectClipped(g, 0, topY + 20, screenWidth, 1, 0x999999);
            // Score is drawn as four digits from the bar image; timed mode also shows targetCount
            // as two digits, while the other mode shows a fixed 16 by 10 sprite in that spot.
            GraphicsUtil.drawPaddedDigits(g, barImage, 0x43, topY + 6, 0, 0x15, "" + score, 8, 10, 4);
            if (gameMode == modeTimed) {
                GraphicsUtil.drawPaddedDigits(g, barImage, 0x63, topY + 6, 0, 0x15, "" + targetCount, 8, 10, 2);
            } else {
                GraphicsUtil.drawImageClipped(g, barImage, 0x50, topY + 6, 80, 0x15, 16, 10);
            }
            // Life icons go right to left, 22 pixels apart, starting 3 pixels from the right edge;
            // none are drawn if lives exceeds 3.
            if (lives <= 3) {
                for (int i = 0; i < lives; i++) {
                    GraphicsUtil.drawImageClipped(g, barImage, (screenWidth - (i + 1) * 22) - 3, topY + 1, 0x8f, 1, 20, 18);
                }
            }
            int i;
            switch (gameState) {
                // Round setup: picks targetCount, frees every slot, empties the stack and arms the
                // first entering batch, then moves straight to state 2 in the same frame.
                case 1:
                    if (gameMode == modeTimed) {
                        targetCount = 1;
                    } else {
                        // Endless-mode target per level: levels 0 and 1 give 1, levels 2 and 3
                        // give 2, and any higher level gives 3.
                        switch (level) {
                            case 0:
                            case 1:
                                targetCount = 1;
                                break;
                            case 2:
                            case 3:
                                targetCount = 2;
                                break;
                            default:
                                targetCount = 3;
                        }
                    }
                    for (i = 0; i < carSlots; i++) {
                        this.carState[i][0] = -1;
                        this.carState[i][3] = 0;
                    }
                    i = 0;
                    // Every stack entry is reset to -1 because state 3 refuses to push onto an
                    // entry that is not -1.
                    while (i < this.stackCars.length) {
                        this.stackCars[i] = -1;
                        i++;
                    }
                    this.stackSize = 0;
                    this.unloadIndex = 0;
                    this.roundCount = 0;
                    this.canSpawn = true;
                    this.doorOpen = true;
                    this.phase = 1;
                    this.spawnPending = true;
                    this.randomSpawnPending = false;
                    this.dropPending = false;
                    this.secondSpawnPending = false;
                    setState(2);
                    break;
                case 2:
                    // Entry resets the shared frame counter so the cover waits a full 28 frames
                    // before it starts to move.
                    if (stateJustEntered) {
                        stateJustEntered = false;
                        GraphicsUtil.resetFrameCounter();
                        this.overlayHeight = 0;
                        this.overlayStep = 0;
                    }
                    GraphicsUtil.drawImageClipped(g, backgroundImage, this.panelX, this.panelY, this.spriteSrcX, this.spriteSrcY, this.panelWidth, this.panelHeight);
                    GraphicsUtil.drawImageClipped(g, backgroundImage, panelX + 6, panelY + 3, 0x5e, 0xd7, 0x29, 20);
                    GraphicsUtil.drawImageClipped(g, overlayImage, panelX + 6, panelY + 3, 0, 0, 82, overlayHeight);
                    // The step stays 0 until countFrames(28) returns true and then stays at 3. The
                    // cover therefore grows 0, 3, 6 and so on, and reaches 51 on the seventeenth
                    // growing frame, which ends the state.
                    if (GraphicsUtil.countFrames(28)) {
                        overlayStep = 3;
                    }
                    overlayHeight += overlayStep;
                    if (overlayHeight >= 50) {
                        setState(3);
                    }
                    break;
                case 3:
                    int spawnLane;
                    int spawnSpeed;
                    int dropCount;
                    int totalCars;
                    // Starts an entering batch of randomInt(3 + level) + 2 cars; at level 1 that
                    // is randomInt(4) + 2. Clearing canSpawn holds the phase switch until the
                    // batch has arrived.
                    if (this.spawnPending) {
                        this.spawnPending = false;
                        targetIn = GraphicsUtil.randomInt(2 + level + 1) + 2;
                        this.remainingSpawns = targetIn;
                        this.canSpawn = false;
                    } 
                    // Extra entering batch armed during phase 1 to run alongside the leaving cars:
                    // max(1, level - 2) plus randomInt(3) cars, so level 4 gives 2 + randomInt(3).
                    if (this.randomSpawnPending) {
                        this.randomSpawnPending = false;
                        dropCount = GraphicsUtil.randomInt(3);
                        totalCars = 1;
                        if (level - 2 > 0) {
                            totalCars = level - 2;
                        }

                        targetIn = totalCars + dropCount;
                        this.remainingSpawns = targetIn;
                        this.canSpawn = false;
                    } 
                    if (remainingSpawns > 0) {
                        // only spawn when no incoming car is still at the left edge
                        dropCount = 1;
                        totalCars = 0;
                        // A car counts as still at the edge while its x is in (-carWidth, 0], that
                        // is from -31 to 0 with the default width of 32.
                        while (totalCars < carSlots) {
                            if (this.carState[totalCars][3] == 3) {
                                if (cars[totalCars].getPosX() <= 0 && cars[totalCars].getPosX() > 0 - carWidth) {
                                    dropCount = 0;
                                }
                            }
                            totalCars++;
                        }
                        if (dropCount != 0) {
                            // Only the first free slot is used, so at most one car spawns per
                            // frame.
                            for (totalCars = 0; totalCars < carSlots; ++totalCars) {
                                if (this.carState[totalCars][0] != -1) continue;
                                // Lane row is slot * 2 / 5 in integer division: slots 0 to 2 use
                                // row 0, 3 and 4 row 1, and 5 to 7 row 2. Slot 7 therefore sits at
                                // laneX + 18.
                                int carLine = laneX + laneSpacing * (totalCars * 2 / 5);
                                this.carState[totalCars][0] = 0;
                                this.carState[totalCars][1] = carLine;
                                // Speed 3 + level + randomInt(3), and car type 3 + randomInt(3),
                                // which is the sprite column used when drawing.
                                this.carState[totalCars][2] = GraphicsUtil.randomInt(3) + 3 + level;
                                this.carState[totalCars][3] = 3;
                                this.carState[totalCars][4] = 3 + GraphicsUtil.randomInt(3);
                                // The car starts one car width off the left edge, so it slides
                                // into view.
                                dropCount = 0 - carWidth;
                                cars[totalCars].moveTo(dropCount, carLine);
                                --this.remainingSpawns;
                                break;
                            }
                        }
                    }
                    if (dropPending) {
                        dropPending = false;
                        // Leaving batch size is randomInt(stackSize - 1) + 1, capped at 8.
                        // Lowering doorOpen makes phase logic wait until outCount reaches
                        // targetOut.
                        targetOut = GraphicsUtil.randomInt(stackSize - 1) + 1;
                        if (targetOut > 8) {
                            targetOut = 8;
                        }
                        remainingOut = targetOut;
                        doorOpen = false;
                    }
                    if (secondSpawnPending) {
                        secondSpawnPending = false;
                        // A second leaving batch runs alongside phase 1, but only when more than
                        // three cars are inside; it has 1 to randomInt(3) + 1 cars.
                        if (stackSize > 3) {
                            targetOut = GraphicsUtil.randomInt(3) + 1;
                            remainingOut = targetOut;
                            doorOpen = false;
                        }
                    }
                    if (remainingOut > 0) {
                        // only release a car when the door area is clear
                        dropCount = 1;
                        totalCars = 0;
                        while (totalCars < carSlots) {
                            if (carState[totalCars][3] == 4) {
                                // The exit counts as blocked while a leaving car's x is in
                                // (panelX, panelX + panelWidth], which is 74 to 167 with the
                                // defaults.
                                if (cars[totalCars].getPosX() <= panelX + panelWidth && cars[totalCars].getPosX() > panelX) {
                                    dropCount = 0;
                                }
                            }
                            totalCars++;
                        }
                        if (dropCount != 0) {
                            for (totalCars = 0; totalCars < carSlots; totalCars++) {
                                if (carState[totalCars][0] == -1) {
                                    spawnLane = laneX + laneSpacing * (totalCars * 2 / 5);
                                    carState[totalCars][0] = 1;
                                    carState[totalCars][1] = spawnLane;
                                    carState[totalCars][2] = GraphicsUtil.randomInt(3) + 3 + level;
                                    carState[totalCars][3] = 4;
                                    // The leaving car takes the type from the top of the stack, so
                                    // the last car in is the first out. An empty stack instead
                                    // sets the error code for state 3.
                                    if (stackSize - 1 >= 0) {
                                        carState[totalCars][4] = stackCars[stackSize - 1];
                                        stackCars[stackSize - 1] = -1;
                                    } else {
                                        System.out.println("indoors error***********8");
                                        resultCode = 10 + gameState;
                                    }
                                    // The car starts at the panel's right inside edge, 73 + 94 -
                                    // 32 = 135 with the defaults, hidden under the cover that is
                                    // drawn later.
                                    spawnSpeed = panelX + panelWidth - carWidth;
                                    cars[totalCars].moveTo(spawnSpeed, spawnLane);
                                    remainingOut--;
                                    stackSize--;
                                    break;
                                }
                            }
                        }
                    }
                    // Entering cars move toward panelX and leaving cars toward screenWidth; once
                    // drawAndMove returns 2 or more, the car is treated as done and its slot is
                    // freed.
                    for (int x = 0; x < carSlots; x++) {
                        int animTotalFrames;
                        int startPoint;
                        int finishPoint;
                        if (this.carState[x][0] == 0 && this.carState[x][3] == 3) {
                            animTotalFrames = 0;
                            startPoint = 0;
                            finishPoint = 3;
                            animTotalFrames = cars[x].drawAndMove(g, carImage, new int[][]{{this.carState[x][4] * this.carWidth, startPoint * this.carHeight, finishPoint}, {this.carState[x][4] * this.carWidth, this.carHeight, 3}}, this.carWidth, this.carHeight, this.panelX, this.carState[x][1], this.carState[x][2], 0);
                            if (animTotalFrames >= 2) {
                                // An arriving car's type is pushed onto the stack. A non-empty
                                // entry there sets the error code but still advances stackSize.
                                if (stackCars[stackSize] == -1) {
                                    stackCars[stackSize] = carState[x][4];
                                } else {
                                    System.out.println("Game_6_Countl: ***************indoorCars");
                                    resultCode = 10 + gameState;
                                }
                                stackSize++;
                                inCount++;
                                carState[x][0] = -1;
                                carState[x][3] = -1;
                            }
                        } else if (carState[x][0] == 1 && carState[x][3] == 4) {
                            animTotalFrames = 0;
                            startPoint = 0;
                            finishPoint = 3;
                            animTotalFrames = cars[x].drawAndMove(g, carImage, new int[][]{{this.carState[x][4] * this.carWidth, startPoint * this.carHeight, finishPoint}, {this.carState[x][4] * this.carWidth, this.carHeight, 3}}, this.carWidth, this.carHeight, this.screenWidth, this.carState[x][1], this.carState[x][2], 0);

                            if (animTotalFrames >= 2) {
                                ++this.outCount;
                                carState[x][0] = -1;
                                carState[x][3] = -1;
                            }
                        }
                    }
                    // Each finished phase adds one to roundCount; phase 1 ends only after both its
                    // entering batch and any concurrent leaving batch are done.
                    switch (phase) {
                        case 1:
                            // Finishing a leaving batch that ran during phase 1 reopens the door
                            // and clears its counters.
                            if (outCount >= targetOut && targetOut != 0) {
                                outCount = 0;
                                targetOut = 0;
                                doorOpen = true;
                            }
                            if (inCount >= targetIn && targetIn != 0) {
                                canSpawn = true;

                                if (canSpawn && doorOpen) {
                                    // Once both batches are done, ten more frames must pass before
                                    // the leaving phase begins.
                                    if (GraphicsUtil.countFrames(10)) {
                                        inCount = 0;
                                        targetIn = 0;
                                        roundCount++;
                                        if (roundCount > 2 * level + 4) {
                                            setState(8);
                                            menuAction = 9;
                                            break;
                                        }
                                        this.dropPending = true;
                                        // At levels 2 to 5 an extra entering batch may be armed
                                        // alongside the leaving one, when randomInt(5),
                                        // randomInt(4), randomInt(4) or randomInt(3) returns 0.
                                        // Other levels never arm one.
                                        switch (level) {
                                            case 2:
                                                dropCount = GraphicsUtil.randomInt(5);
                                                if (0 == dropCount) {
                                                    this.randomSpawnPending = true;
                                                }
                                                break;
                                            case 3:
                                                dropCount = GraphicsUtil.randomInt(4);
                                                if (0 == dropCount) {
                                                    this.randomSpawnPending = true;
                                                }
                                                break;
                                            case 4:
                                                dropCount = GraphicsUtil.randomInt(4);
                                                if (0 == dropCount) {
                                                    this.randomSpawnPending = true;
                                                }
                                                break;
                                            case 5:
                                                dropCount = GraphicsUtil.randomInt(3);
                                                if (0 == dropCount) {
                                                    this.randomSpawnPending = true;
                                                }
                                        }
                                        this.phase = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // An extra entering batch that ran during phase 2 is cleared here,
                            // which sets canSpawn again.
                            if (inCount >= targetIn && targetIn != 0) {
                                inCount = 0;
                                targetIn = 0;
                                canSpawn = true;
                            }
                            if (outCount >= targetOut && targetOut != 0) {
                                doorOpen = true;
                                // The leaving phase cannot end while an extra entering batch is
                                // still arriving, because canSpawn is false until that batch
                                // completes.
                                if (!canSpawn || !doorOpen) {
                                    break;
                                }
                                outCount = 0;
                                targetOut = 0;
                                roundCount++;
                                // At level 0 the counts run 1 after the first entry, 2 after the
                                // first exit, 3 after the second entry and 4 after the second
                                // exit. Since 4 > 2, two entering and two leaving batches happen
                                // before the cover is removed.
                                if (this.roundCount > this.level * 2 + 2) {
                                    setState(4);
                                    menuAction = 9;
                                    break;
                                }
                                spawnPending = true;
                                // The same level odds as in phase 1 decide whether an extra
                                // leaving batch will run during the next entering phase.
                                switch (level) {
                                    case 2:
                                        dropCount = GraphicsUtil.randomInt(5);
                                        if (0 == dropCount) {
                                            secondSpawnPending = true;
                                        }
                                        break;
                                    case 3:
                                        dropCount = GraphicsUtil.randomInt(4);
                                        if (0 == dropCount) {
                                            secondSpawnPending = true;
                                        }
                                        break;
                                    case 4:
                                        dropCount = GraphicsUtil.randomInt(4);
                                        if (0 == dropCount) {
                                            secondSpawnPending = true;
                                        }
                                        break;
                                    case 5:
                                        dropCount = GraphicsUtil.randomInt(3);
                                        if (0 == dropCount) {
                                            secondSpawnPending = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                phase = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // Panel and full-height cover are drawn after the cars, so any car inside the
                    // panel is hidden and must be counted from its entry and exit.
                    GraphicsUtil.drawImageClipped(g, backgroundImage, this.panelX, this.panelY, this.spriteSrcX, this.spriteSrcY, this.panelWidth, this.panelHeight);
                    GraphicsUtil.drawImageClipped(g, overlayImage, this.panelX + 6, this.panelY + 3, 0, 0, 82, 50);
                    break;
                case 4:
                    // The frame counter is not reset here, so the delay before the cover moves
                    // depends on the count left over from earlier states.
                    if (stateJustEntered) {
                        stateJustEntered = false;
                        overlayHeight = 0;
                        overlayStep = 0;
                    }
                    GraphicsUtil.drawImageClipped(g, backgroundImage, panelX, panelY, spriteSrcX, spriteSrcY, panelWidth, panelHeight);
                    // This state removes the overlay from the top. Source row and y both move down
                    // by overlayHeight while the height shrinks to 50 - overlayHeight.
                    GraphicsUtil.drawImageClipped(g, overlayImage, panelX + 6, panelY + 3 + overlayHeight, 0, overlayHeight, 82, 50 - overlayHeight);
                    // Like state 2, the step becomes 3 once countFrames(28) is true; the cover
                    // shrinks from the top until overlayHeight reaches 50, and then the menu
                    // opens.
                    if (GraphicsUtil.countFrames(28)) {
                        overlayStep = 3;
                    }
                    overlayHeight += overlayStep;
                    if (overlayHeight >= 50) {
                        setState(7);
                    }
                    break;
                case 7:
                    // The menu starts at 5, or at 3 when five cars are inside; with cursorIndex 2
                    // the latter case highlights 5.
                    if (this.stateJustEntered) {
                        this.stateJustEntered = false;
                        this.baseNumber = 5;
                        if (this.stackSize == 5) {
                            this.baseNumber = 3;
                        }
                    }
                    GraphicsUtil.drawImageClipped(g, backgroundImage, panelX, panelY, spriteSrcX, spriteSrcY, panelWidth, panelHeight);
                    GraphicsUtil.drawImageClipped(g, backgroundImage, this.menuX, this.menuY, this.menuSrcX, this.menuSrcY, this.menuWidth, this.menuHeight);
                    // Each menuAction other than 9 is a one-frame move effect: it shifts the
                    // cursor index or baseNumber and places the cursor sprite and number row for
                    // that frame. The loop below then resets menuAction to 9.
                    switch (this.menuAction) {
                        case 0:
                            this.cursorX = this.menuX + cursorIndex * 28 + 4;
                            this.cursorTargetX = this.menuX + 8;
                            --cursorIndex;
                            break;
                        case 2:
                            this.cursorX = this.menuX + cursorIndex * 28 + 4 + 6;
                            this.cursorTargetX = this.menuX + 8;
                            ++cursorIndex;
                            break;
                        case 4:
                            // At the left end the whole row scrolls down by one; onKey only allows
                            // this while baseNumber is above 0.
                            --this.baseNumber;
                            this.cursorX = this.menuX + 4;
                            this.cursorTargetX = this.menuX - 5;
                            break;
                        case 6:
                            ++baseNumber;
                            this.cursorX = this.menuX + 28 * 7 + 4;
                            this.cursorTargetX = this.menuX + 7 + 12;
                            break;
                        case 9:
                            this.cursorX = this.menuX + cursorIndex * 28 + 4;
                            this.cursorTargetX = this.menuX + 8;
                    }
                    // cursorIndex is always in 0 to 7, so this loop always reaches it and returns
                    // menuAction to 9 within the same frame.
                    for (i = 0; i < 8; i++) {
                        if (i == cursorIndex) {
                            // When idle, the selected number is drawn in the larger 14 by 17
                            // digits; during a move frame it uses the small digits at the shifted
                            // row position.
                            if (this.menuAction == 9) {
                                GraphicsUtil.drawDigitString(g, backgroundImage, this.menuX + cursorIndex * 28 + 4, this.menuY + 1, 94, 172, "" + (this.baseNumber + i), 14, 17, 2);
                            } else {
                                GraphicsUtil.drawDigitString(g, backgroundImage, this.cursorTargetX + cursorIndex * 28, this.menuY + 4, 94, 190, "" + (this.baseNumber + i), 10, 12, 2);
                                menuAction = 9;
                            }
                        } else {
                            GraphicsUtil.drawDigitString(g, backgroundImage, this.cursorTargetX + i * 28, this.menuY + 4, 94, 203, "" + (this.baseNumber + i), 10, 12, 2);
                        }
                    }

                    // The cursor sprite is drawn last, 5 pixels above the menu, so it sits over
                    // the digits.
                    GraphicsUtil.drawImageClipped(g, backgroundImage, this.cursorX, this.menuY - 5, this.cursorSrcX, this.cursorSrcY, this.cursorWidth, this.cursorHeight);
                    break;
                case 9:
                    // Unloading starts from the top of the stack with cars[0] placed at the
                    // panel's centre on the first lane row.
                    if (stateJustEntered) {
                        stateJustEntered = false;
                        unloadIndex = stackSize;
                        landedCount = 0;
                        cars[0].moveTo(panelX + (panelWidth - carWidth) / 2, laneX);
                    }
                    GraphicsUtil.drawImageClipped(g, backgroundImage, menuX, menuY, menuSrcX, menuSrcY, menuWidth, menuHeight);
                    
                    for (i = 0; i < 8; i++) {
                        if (i == cursorIndex) {
                            GraphicsUtil.drawDigitString(g, backgroundImage, this.menuX + i * 28 + 4, this.menuY + 1, 94, 172, "" + (this.baseNumber + i), 14, 17, 2);
                        } else {
                            GraphicsUtil.drawDigitString(g, backgroundImage, this.cursorTargetX + i * 28, this.menuY + 4, 94, 190, "" + (this.baseNumber + i), 10, 12, 2);
                        }
                    }
                    
                    GraphicsUtil.drawImageClipped(g, backgroundImage, menuX + cursorIndex * 28 + 4, menuY - 5, cursorSrcX, cursorSrcY, cursorWidth, cursorHeight);

                    // Running count shown as 1 + landedCount, capped at stackSize. With four cars
                    // it reads 1, 2, 3, 4 and then stays at 4.
                    GraphicsUtil.drawDigitString(g, backgroundImage, this.titleX, this.titleY, 136, 220, "" + (1 + landedCount <= stackSize ? 1 + landedCount : stackSize), 10, 17, 2);

                    // While at least two cars remain, the next car, stackCars[unloadIndex - 2], is
                    // drawn waiting in place behind the one driving out.
                    if (stackSize - 1 > landedCount) {
                        GraphicsUtil.drawImageClipped(g, carImage, panelX + (panelWidth - carWidth) / 2, laneX, stackCars[unloadIndex - 2] * carWidth, 0, carWidth, carHeight);
                    }
                    if (unloadIndex > 0) {
                        // The top car drives right at speed 16. When it finishes, the count
                        // advances and either the result is decided or cars[0] is sent back to the
                        // centre for the next car.
                        if (cars[0].drawAndMove(g, carImage, new int[][]{{stackCars[unloadIndex - 1] * carWidth, 0, 1}, {stackCars[unloadIndex - 1] * carWidth, carHeight, 1}}, carWidth, carHeight, screenWidth, laneX, 16, 0) >= 2) {
                            unloadIndex--;
                            landedCount++;

                            if (landedCount >= stackSize) {

                                // The answer is correct when the highlighted menu number equals
                                // the number of cars inside.
                                if (baseNumber + cursorIndex == stackSize) {
                                    outcome = 0;
                                } else {
                                    outcome = 1;
                                }
                                SoundPlayer.reset();
                                OptionStore.playSound((outcome == 0) ? GameCanvas.soundSix : GameCanvas.soundSeven);
                                animator.start();
                            } else {
                                cars[0].moveTo(panelX + (panelWidth - carWidth) / 2, laneX);
                            }
                        }
                    }
                    // The result animation plays until countFrames(40) is true, and then the round
                    // is settled.
                    if (landedCount >= stackSize) {
                        if (!GraphicsUtil.countFrames(40)) {
                            animator.paintFrames(g, cameraImage, menuX + cursorIndex * 28 - 6, menuY - 0xf, new int[][]{{outcome * 49, 0, 2},{outcome * 49, -80, 2}}, 48, 49);
                        } else if (outcome == 0) {
                            // Timed mode sets targetCount to 1 in state 1, so one correct answer
                            // already returns resultCode 1. Breaking here keeps the scene in state
                            // 9.
                            if (gameMode == modeTimed) {
                                score++;
                                if (score >= targetCount) {
                                    resultCode = 1;
                                    break;
                                } 
                                gameState = 1;

                            } else if (gameMode == modeEndless) {
                                score++;
                                // In endless mode the level rises once the cumulative score
                                // reaches targetCount * (level + 1), and it never goes above 5. At
                                // level 2, targetCount is 2, so a score of 6 is needed.
                                if (score >= targetCount * (level + 1)) {
                                    level++;

                                    if (level > 5) {
                                        level = 5;
                                    }
                                }
                                gameState = 1;
                            }
                        } else {
                            // A wrong answer costs a life; at zero lives resultCode 0 is returned,
                            // otherwise state 1 starts a fresh round.
                            lives--;
                            if (lives <= 0) {
                                resultCode = 0;
                                break;
                            } 
                            gameState = 1;

                        }
                    }

                    break;
            }
            // The debug overlay, switched by handleCheat, prints stackSize as a grey label.
            if (debugOverlay) {
                GraphicsUtil.drawLabel(g, this.stackSize + "", 41, 90, 10066329);
            }
        } catch (Exception e) {
            // On any exception the frame is abandoned and the error code for the current state is
            // returned.
            if (errorLogged) {
                errorLogged = false;
                GameCanvas.errStr2 = "test " + errorCount + e;
            }
            System.out.println("Game_6_Countl gameState=" + gameState);
            System.out.println("Game_6_Countl gameState=" + e);
            resultCode = 10 + gameState;
        }
        return resultCode;

    }

    /**
     * Key codes 3 and 52 move left, 4 and 54 move right, and 5 and 53 confirm, but only in state
     * 7. Code 6 requests a pause in any state.
     */
    @Override
    public void onKey(int keyCode, int pointerX, int pointerY) {
        switch (keyCode) {
            case 3:
            case 52: // '4'
                if (gameState == 7) {
                    // Moving left shifts the cursor while it is above 0; at index 0 it scrolls the
                    // numbers down instead, but never below 0.
                    if (cursorIndex > 0) {
                        menuAction = 0;
                    } else if (baseNumber > 0) {
                        menuAction = 4;
                    }
                    break;
                }
                break;
            case 4:
            case 54: // '6'
                if (gameState == 7) {
                    // Moving right shifts the cursor up to index 7, then scrolls the numbers up
                    // while baseNumber is below 99.
                    if (cursorIndex < 7) {
                        menuAction = 2;
                    } else if (baseNumber < 99) {
                        menuAction = 6;
                    }
                    break;
                }
                break;
            case 5:
            case 53: // '5'
                if (gameState == 7) {
                    // Confirming fixes baseNumber + cursorIndex as the answer and starts
                    // unloading.
                    setState(9);
                }
                break;
            case 6:
                // The pause start time is recorded, and the next render returns 2.
                GameCanvas.pauseStart = GameCanvas.currentMillis();
                resultCode = 2;
        }

    }

    @Override
    public void onKeyHeld(int keyCode) {
    }

    @Override
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Switching through here, rather than assigning gameState directly, is what makes the target
     * state's entry block run once.
     */
    public void setState(int state) {
        gameState = state;
        stateJustEntered = true;
    }

    /**
     * Reports the score: correct answers counted in state 9.
     */
    @Override
    public int getRoundsWon() {
        return score;
    }

    /**
     * Code 9 turns the stackSize label on and -1 turns it off; 999 returns resultCode to the
     * running value. Codes are ignored while checkKey0 is true.
     */
    @Override
    public void handleCheat(int code) {
        if (GameCanvas.checkKey0()) {
            return;
        }
        if (code == 9) {
            debugOverlay = true;
        }
        if (code == -1) {
            debugOverlay = false;
        }
        if (code == 999) {
            resultCode = 999;
        }
    }

    /**
     * Drops the images and slot table and asks the VM for a collection; render must not be called
     * afterwards, since drawing would use the null references.
     */
    @Override
    public void release() {
        backgroundImage = null;
        overlayImage = null;
        barImage = null;
        carImage = null;
        cameraImage = null;
        carState = null;
        System.gc();
    }

}
