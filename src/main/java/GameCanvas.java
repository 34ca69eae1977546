/*
 * Runs a full-screen MIDP game on a single canvas. A worker thread calls repaint and
 * serviceRepaints in a paced loop, and paint() acts as the state machine: it draws the current
 * state and sub-state and also handles their input. Input callbacks store keys and taps in
 * keyState, lastkey, pointerX and pointerY, and paint() resets them to 999 or -1 once it has read
 * them. setState and setSubState switch screens and raise one-shot entered flags, so each screen's
 * setup block runs on its next paint, while setState also drops the previous screen's images. A
 * second constructor instead runs a timed splash: it decrypts a bundled resource using an RC4
 * keystream and a SHA-1 style digest, then calls initGame and resumeGame on the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Owner MIDlet for the game constructor; run() calls its destroyApp and notifyDestroyed once
     * the main loop ends.
     */
    private GameMIDlet midlet;
    /**
     * Worker thread that drives the frame loop; startGame creates a new one on each call.
     */
    public volatile Thread gameThread;
    /**
     * Condition of the main loop; run() clears it after a frame in which state is 16, and then
     * shuts the MIDlet down.
     */
    public boolean running;
    public int TickStarted;
    /**
     * Offscreen snapshot drawn under the pause panel in state 17. State 11 renders the scene into
     * it when the scene returns 2.
     */
    public static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Raised by hideNotify when play is interrupted. State 17 then creates a fresh buffer, because
     * that path never renders a snapshot.
     */
    public static boolean pause;
    /**
     * Chooses between LCDUI Commands (true) and soft-key images drawn by drawSoftKeys (false).
     * With the constructor's false value the canvas goes full screen and draws the images.
     */
    public boolean softkey;
    public Command okCommand;
    public Command menuCommand;
    public Command spaceCommand;
    public Command backCommand;
    public Command skipCommand;
    public Command infoCommand;
    /**
     * Compared by drawSoftKeys with the requested code before the command set is rebuilt.
     */
    public int softKeyType;
    /**
     * Pending key for paint() to handle; 999 means none. It holds the key code from keyPressed
     * (made positive), or 6 and 7 for the left and right soft keys from commands and corner taps,
     * or 5, which paint() writes itself when a tap lands on an item.
     */
    public static int keyState;
    /**
     * Key currently held down, 999 after release. While it stays set, state 11 passes it to
     * scene.onKeyHeld on every frame.
     */
    public static int lastkey;
    public static boolean screenTouched;
    /**
     * Coordinates of the last tap not yet handled; -1 in both means none. Taps on the soft-key
     * corners become keyState values instead.
     */
    public int pointerX;
    public int pointerY;
    /**
     * Soft-key icon size in pixels. pointerPressed accepts taps within 1.5 times this size from
     * each bottom corner.
     */
    public static byte widthSoft;
    public static byte heightSoft;
    /**
     * When set, paint() overlays errStr and errStr2 in red on every frame. A key sequence in state
     * 14 turns it on or off.
     */
    public static boolean displayerror;
    /**
     * Short code shown by the overlay: "T:nn" when a resource or record store fails,
     * "S:state:subState" when paint() throws.
     */
    public static String errStr;
    public static String errorString;
    /**
     * Exception text paired with errStr. It is drawn on the overlay's second line and printed when
     * the main loop fails.
     */
    public static String errStr2;
    /**
     * Ring buffer of the last six inputs, each stored as keyState - 48, so keypad digits give
     * 0..9. States 14 and 17 write it at index step.
     */
    public int[] keyHistory;
    /**
     * Sequence that state 14 compares with keyHistory when # (35) is pressed.
     */
    public int[] cheatCodeInput;
    /**
     * Sequence that state 17 compares with keyHistory on the right soft key. A match passes 9 to
     * scene.handleCheat; no match passes -1.
     */
    public int[] cheatCode;
    /**
     * Sound options, loaded in state 2 and saved from state 12.
     */
    public static OptionStore options;
    /**
     * Minimum time between frames of the main loop, in milliseconds.
     */
    public static long frameInterval;
    /**
     * Mini game being played. It is built in state 11 sub-state 4 from currentGame, and released
     * before any state that leaves play for good.
     */
    public static GameScene scene;
    /**
     * Value returned by scene.render: 999 while playing, 0 lost, 1 won, 2 paused. It also selects
     * the row of the result sprites, both imgResult and the face sheet in state 31.
     */
    public int sceneResult;
    /**
     * Maps each main-menu item index to the state it opens: new or continued campaign (9),
     * challenge (33), sound options (12), about text (14), exit (16).
     */
    private byte[] menuStates;
    /**
     * Maps each pause row to an action: resume (11), save (18), help (19), toggle sound (-1), back
     * to the level or challenge screen (5), main menu (4), exit confirmation (16).
     */
    private byte[] pauseActions;
    /**
     * End time of the previous frame, which is the base for the main loop's pacing.
     */
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * Measured length of the last frame in ms, or 80 after a sleep. State 20 passes it to
     * scrollList.animate.
     */
    private int frameTime;
    /**
     * Set by setState so that the new state's setup block runs once on its next paint.
     * stateChanged is set alongside it.
     */
    private boolean stateEntered;
    private boolean stateChanged;
    /**
     * Same one-shot flag for sub-states, set by setSubState. A sub-state entered by assigning
     * subState directly skips its setup block.
     */
    private boolean subStateEntered;
    private boolean subStateChanged;
    /**
     * Text list used by the about screen and the ending credits; built in state 2 sub-state 8.
     */
    private ScrollList scrollList;
    /**
     * Screen being shown, which paint() switches on. subState is the step within that screen.
     */
    private int state;
    private int subState;
    /**
     * Record store names. Each store holds a single record: challenge scores in one, campaign
     * progress in the other.
     */
    public static String optionImageKey;
    public static String challengeStoreName;
    public static String progressStoreName;
    /**
     * For each level, the game that is always dealt, and also the exclusive bound for the other
     * three random picks in state 31.
     */
    public static int[] levelGames;
    /**
     * Number of games dealt per level, which is also the number of rows in slots.
     */
    public static int slotsPerLevel;
    /**
     * Wins out of slotsPerLevel needed to clear each level.
     */
    public static int[] winsNeeded;
    /**
     * Highest level open on the map, in 0..StageCount-1.
     */
    public int unlockedLevel;
    /**
     * Best win percentage per level, computed as wins * 100 / 4. Only the first StageCount entries
     * are read or saved.
     */
    public int[] levelPercent;
    /**
     * One entry per slot of the current level: {game index, result}. A result of 2 means not yet
     * played, 0 lost, 1 won.
     */
    public int[][] slots;
    public int reserveValue;
    /**
     * Where state 18 goes after saving: 30 returns to the main menu, 31 back to the pause menu.
     * Either value also makes state 18 call saveProgress.
     */
    public int loadTarget;
    /**
     * Logical screen size used for all layout, in place of getWidth and getHeight.
     */
    public static int sw;
    public static int sh;
    /**
     * Sound ids passed to OptionStore.playSound and playMusic.
     */
    public static int soundTitle;
    public static int soundOne;
    public static int soundMap;
    public static int soundReady;
    public static int soundWin;
    public static int soundLose;
    public static int soundSix;
    public static int soundSeven;
    /**
     * Text resource made of <tag> sections that hold [bracketed] lines; read by readStoryLines.
     */
    public static String textFile;
    public static Image imgResult;
    public static Image imgSoft;
    /**
     * Lines last read by readStoryLines; setState clears it.
     */
    public String[] TextData;
    /**
     * StageCount is the number of campaign levels; gameCount is the number of mini games.
     */
    public static byte StageCount;
    public static byte gameCount;
    public static Image numberImage;
    public static Image letterImage;
    public static Image background;
    public static Image highlightImage;
    public static Image layerImage;
    public static Image iconImage;
    public static Image confirmImage;
    public static Image captionImage;
    /**
     * Per-game icons, loaded on entry to states 31 and 33 and cleared by setState.
     */
    public static Image[] gameIcons;
    /**
     * Per game, the number used in its icon file name /Game_N.png and as its help tag in textFile.
     */
    public static int[] gameIconIds;
    /**
     * Sprite mover for the title logo and for state 31's result face; recreated on entry to those
     * states.
     */
    private Cursor cursor;
    /**
     * Frame sequencer reused by most screens. The code treats a return of 1 from paintFrames or
     * paintFramesAt as the end of the sequence.
     */
    private CardAnimation animator;
    /**
     * Two sequencers used by the intro in state 29.
     */
    private CardAnimation[] animators;
    /**
     * Map layout for state 30. Rows 0-4 are the level markers, rows 5-9 are where each level's
     * percentage is drawn, and rows 10-14 are where a small icon goes beside it.
     */
    public int[][] mapPoints;
    /**
     * Cleared by setState.
     */
    public int[] tempValues;
    /**
     * Layout scratch values. Each screen assigns its own meanings on entry, so a value only holds
     * within the state that set it.
     */
    public int frameW;
    public int frameH;
    public int cellW;
    public int cellH;
    public int iconW;
    public int iconH;
    public int panelW;
    public int panelH;
    public int textW;
    public int lineH;
    public int lineCount;
    public int areaX;
    public int areaY;
    public int rowX;
    public int rowY;
    public int boxX;
    public int boxY;
    public int textX;
    public int textY;
    public int sweepX;
    public int sweepRow;
    public int amount;
    public int step;
    public int selection;
    /**
     * Cleared by setSubState.
     */
    public static Image transitionImage;
    /**
     * 30 for the level campaign, 33 for challenge. It decides the bookkeeping after a game and
     * which screen the pause menu returns to.
     */
    public int gameMode;
    /**
     * Index 0..7 of the game that state 11 builds.
     */
    public int currentGame;
    /**
     * Campaign level being played, or highlighted on the map; in 0..StageCount-1.
     */
    public int level;
    /**
     * Per game: -1 while locked in the challenge grid, 0 once won in the campaign or unlocked by
     * the debug key.
     */
    public byte[] gameUnlocked;
    /**
     * Best round count per game in challenge mode; a new best leads to name entry.
     */
    public int[] bestScore;
    /**
     * Per game, nameLength letter indices (0..25), with -1 marking unused positions.
     */
    public int[][] playerNames;
    /**
     * Per game, -1 until its help has been shown once before the first play.
     */
    public byte[] helpShown;
    /**
     * Round count of the most recent challenge play of each game.
     */
    public int[] lastScore;
    public int nameLength;
    /**
     * Milliseconds spent in the pause menu, added up from pauseStart and pauseEnd each time play
     * resumes.
     */
    public static long pausedTotal;
    public static long pauseStart;
    public static long pauseEnd;
    /**
     * Remembered cursor positions for the main menu, the level's slots, the challenge grid and the
     * pause list.
     */
    public int menuIndex;
    public int slotIndex;
    public int challengeIndex;
    public int pauseIndex;
    /**
     * Centre of the zoom transition. Title-screen taps use the tap point; keys leave -1 here,
     * which falls back to the screen centre.
     */
    public int transitionX;
    public int transitionY;
    /**
     * True while state 29 plays its exit transition, so the skip key and the timeout cannot start
     * it twice.
     */
    public boolean leaving;
    /**
     * State and sub-state to enter once the closing transition in state 31 or 33 finishes.
     */
    public int nextState;
    public int nextSubState;
    /**
     * Yes/no bar used by the pause menu and the map. confirmPhase 0 resets it; phase 1 grows the
     * bar 4 px per frame up to 16, then draws the choice. confirmChoice 0 is the affirming option.
     */
    public boolean confirmShown;
    public int confirmPhase;
    public int confirmChoice;
    public int confirmHeight;
    /**
     * State that state 19 returns to: 17 (pause) or 11 (start the game).
     */
    public int helpReturnState;

    /**
     * 20 values read from the decrypted payload as decimal strings, then rewritten by mDeString,
     * one per splash paint.
     */
    private static String[] codes;
    /**
     * Raw bytes of the resource /_bb. loadResources replaces them with the decrypted form and then
     * drops them.
     */
    private static byte[] payload;
    /**
     * Next entry of codes to rewrite during the splash.
     */
    private int decodeIndex = 0;
    /**
     * Splash frame length and total splash time in ms. With 64 and 2048, the splash lasts 2048 /
     * 64 = 32 shown frames.
     */
    private int splashFrameTime;
    private long splashDuration;
    /**
     * Splash time counted so far; the checkKey methods subtract it.
     */
    private static long splashTime;
    /**
     * MIDlet given to the splash constructor; used for Display and to end the app.
     */
    private static MIDlet app;
    /**
     * Image built from the payload bytes after offset 80.
     */
    private Image splashImage;
    /**
     * Required first byte of the payload.
     */
    private byte magic = 2;
    /**
     * RC4 permutation, kept together with its two indices so that cipherCrypt can continue the
     * keystream across calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Five chaining words of the digest.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Bits already folded into the digest by digestBlock, 512 per block.
     */
    private long sha1Count;
    /**
     * Bytes waiting in sha1Block until a full 64-byte block is available.
     */
    private int sha1Pending;
    private byte[] sha1Block;
    /**
     * Message schedule: 80 words per block.
     */
    private int[] sha1W;
    /**
     * Startup stage: 0 during the splash, 1 after markStarted, 2 after the first hideNotify that
     * follows. While it is 0, currentMillis returns 0 and openResource and currentDisplayable
     * return null.
     */
    private static int startCount;
    /**
     * Constants read by the check methods: checkKey0 reads checkValue4, checkKey2 reads
     * checkValue7, checkKey1 reads checkValue19.
     */
    private static int checkValue0 = 475433328;
    private static long checkValue1 = 466651932;
    private static int checkValue2 = 460089801;
    private static long checkValue3 = -108680981;
    private static int checkValue4 = -1867857405;
    private static long checkValue5 = 19526;
    private static int checkValue6 = 990928648;
    private static long checkValue7 = -108680981;
    private static int checkValue8 = -847109576;
    private static long checkValue9 = -847109576;
    private static int checkValue10 = -997814072;
    private static long checkValue11 = -852824600;
    private static int checkValue12 = -1837694706;
    private static long checkValue13 = 3172580;
    private static int checkValue14 = -1484669029;
    private static long checkValue15 = 1511576509;
    private static int checkValue16 = -108680981;
    private static long checkValue17 = 149611364;
    private static int checkValue18 = 1571702779;
    private static long checkValue19 = 3172254;

    static {
        // Static setup runs before either constructor, so the payload has already been read when
        // the splash constructor calls loadResources.
        codes = new String[20];
        payload = new byte[652];
        startCount = 0;
        // 999 is the "no input" value throughout paint().
        keyState = 999;
        lastkey = 999;
        screenTouched = false;
        widthSoft = 33;
        heightSoft = 16;
        displayerror = false;
        errStr = "";
        errorString = "";
        errStr2 = "";
        // 80 ms per frame, about 12.5 frames per second.
        frameInterval = 80L;
        optionImageKey = "optionFrogReturn_1";
        challengeStoreName = "challengeTop2_1";
        progressStoreName = "SaveSinglegame_1";
        levelGames = new int[]{3, 4, 5, 6, 7};
        slotsPerLevel = 4;
        winsNeeded = new int[]{2, 2, 3, 3, 3};
        // Every layout in paint() assumes this 240 x 320 space.
        sw = 240;
        sh = 320;
        soundTitle = 0;
        soundOne = 1;
        soundMap = 2;
        soundReady = 3;
        soundWin = 4;
        soundLose = 5;
        soundSix = 6;
        soundSeven = 7;
        textFile = "text.txt";
        StageCount = 5;
        gameCount = 8;
        // One icon slot per game; the length (gameCount == 8) must match gameIconIds and the switch
        // in state 11 that builds each scene.
        gameIcons = new Image[gameCount];
        gameIconIds = new int[]{12, 16, 18, 11, 6, 5, 17, 7};
        // encrypted splash payload, decoded by loadResources()
        try {
            // A single read call. If it fails, the exception is swallowed here, and decryptPayload
            // later decides whether the bytes that were read are usable.
            InputStream inputstream = "".getClass().getResourceAsStream("/_bb");
            inputstream.read(payload);
            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Game constructor. The splash constructor further down sets up a different group of fields.
     */
    public GameCanvas(GameMIDlet midlet) {
        gameThread = null;
        running = true;
        TickStarted = 3;
        softkey = false;
        pointerX = -1;
        pointerY = -1;
        // Six entries, so each six-key sequence fits the ring exactly.
        keyHistory = new int[6];
        cheatCodeInput = new int[]{0, 0, 0, 4, 3, 6};
        cheatCode = new int[]{0, 0, 0, 4, 3, 6};
        menuStates = new byte[]{9, 33, 12, 14, 16};
        pauseActions = new byte[]{11, 18, 19, -1, 5, 4, 16};
        lastFrameTime = 0L;
        frameStartTime = 0L;
        // frameTime starts at the nominal 80 ms until the loop measures a real frame.
        frameTime = 80;
        // All four entry flags start raised, so state 0's setup runs on the first paint.
        stateEntered = true;
        stateChanged = true;
        subStateEntered = true;
        subStateChanged = true;
        state = 0;
        levelPercent = new int[]{0, 0, 0, 0, 0, 0};
        // Four empty slots {game -1, result 0} until state 31 deals a level.
        slots = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
        reserveValue = 0;
        nameLength = 6;
        this.midlet = midlet;
        // softkey is still false at this point, so the full-screen branch runs.
        if (softkey) {
            okCommand = new Command("\u786e\u5b9a", 1, 1);
            menuCommand = new Command("\u83dc\u5355", 1, 1);
            spaceCommand = new Command(" ", 1, 1);
            backCommand = new Command("\u8fd4\u56de", 1, 1);
            skipCommand = new Command("\u8df3\u8fc7", 1, 1);
            infoCommand = new Command("\u4ecb\u7ecd", 1, 1);
        } else {
            setFullScreenMode(true);
        }
    }

    /**
     * Starts the frame loop on a new thread. lastFrameTime is set first so the first frame is
     * paced from this moment.
     */
    public synchronized void startGame() {
        gameThread = new Thread(this);
        lastFrameTime = currentMillis();
        gameThread.start();
    }

    /**
     * Runs on the worker thread. startCount decides which loop runs: the splash timing loop before
     * markStarted, the game frame loop after it.
     */
    public final void run() {
        if (startCount < 1) {
            // splash phase
            while (splashTime < splashDuration) {
                if (isShown()) {
                    long startMillis = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    // Time taken by tick and painting in this frame.
                    int elapsed = (int) (System.currentTimeMillis() - startMillis);
                    // Sleeps away the rest of the 64 ms slot. A slow frame still counts as one
                    // full slot.
                    if (elapsed < splashFrameTime) {
                        try {
                            Thread.sleep(splashFrameTime - elapsed);
                        } catch (Exception exception) {
                        }
                        splashTime += splashFrameTime;
                    } else {
                        splashTime += splashFrameTime;
                    }
                }
            }
            // markStarted raises startCount to 1. This switches paint, currentMillis and
            // openResource to their normal behaviour before destroyGame hands over.
            markStarted();
            try {
                // Exceptions from the hand-over are swallowed, including a failed cast inside
                // destroyGame, and then the thread ends.
                destroyGame();
            } catch (Exception exception) {
            }
        } else {
            try {
                while (running) {
                    // Each frame paints through serviceRepaints, then waits out the rest of
                    // frameInterval.
                    repaint();
                    serviceRepaints();
                    frameStartTime = System.currentTimeMillis();
                    // Sleeps only when still inside the interval since the last frame; the >= test
                    // skips the sleep if the clock went backwards. Example: last frame at 1000,
                    // now 1030, so it sleeps 1000 + 80 - 1030 = 50 ms.
                    if (frameStartTime < lastFrameTime + frameInterval && frameStartTime >= lastFrameTime) {
                        Thread.sleep(lastFrameTime + frameInterval - frameStartTime);
                        frameTime = 80;
                    } else {
                        // A late frame records its real length instead of sleeping.
                        frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
                    }
                    // The next frame is timed from after the sleep.
                    lastFrameTime = System.currentTimeMillis();
                    // state 16 is the confirmed exit
                    if (state == 16) {
                        running = false;
                    }
                }
                // Exit path, reached after the exit confirmation.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } catch (Exception exception) {
                // Any exception ends the loop without destroying the MIDlet.
                exception.printStackTrace();
                System.out.println(errStr2);
            }
        }
    }

    /**
     * Draws one frame and handles input for the current state; the worker thread calls it through
     * repaint and serviceRepaints.
     */
    public void paint(Graphics g) {
        if (startCount < 1) {
            // During the splash each paint rewrites one entry of codes, so all 20 are done after
            // 20 paints.
            if (decodeIndex < 20) {
                codes[decodeIndex] = mDeString(codes[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                // Anchor 3 is HCENTER | VCENTER, which centres the splash image.
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        // An exception inside any state is caught at the end and recorded as S:state:subState, so
        // the loop keeps running.
        try {
            switch (state) {
                case 0:
                    // stateEntered is set by setState(), so this block runs once per entry into a
                    // state and loads that state's images.
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        try {
                            background = Image.createImage("/monternet.png");
                        } catch (Exception exception) {
                            errStr = "T:002";
                            errStr2 = exception.toString();
                            System.out.println("MONTERNET Create error:    ");
                        }
                        // Drawn only once, on entry; later frames just count.
                        GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 16777215);
                        GraphicsUtil.drawImageClipped(g, background, (sw - background.getWidth()) / 2, (sh - background.getHeight()) / 2, 0, 0, background.getWidth(), background.getHeight());
                        GraphicsUtil.resetFrameCounter();
                    }
                    // Moves on when GraphicsUtil.countFrames(12) reports that the count has been
                    // reached.
                    if (GraphicsUtil.countFrames(12)) {
                        setState(1);
                    }
                    break;
                case 1:
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        try {
                            background = Image.createImage("/copyright.png");
                        } catch (Exception exception) {
                            errStr = "T:003";
                            errStr2 = exception.toString();
                            System.out.println("COPYRIGHT Create error:    ");
                        }
                        GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 16777215);
                        GraphicsUtil.drawImageClipped(g, background, (sw - background.getWidth()) / 2, (sh - background.getHeight()) / 2, 0, 0, background.getWidth(), background.getHeight());
                        GraphicsUtil.resetFrameCounter();
                    }
                    if (GraphicsUtil.countFrames(12)) {
                        setState(2);
                    }
                    break;
                case 2:
                    // loading with progress bar
                    if (stateEntered) {
                        stateEntered = false;
                        // Black screen with a 50 px grey track for the loading bar.
                        GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                        GraphicsUtil.fillRectClipped(g, (sw - 50) / 2, sh - 28, 50, 3, 6710886);
                        subState = 0;
                    }
                    // One loading step per paint, so the bar can be drawn between steps. Sub-state
                    // values without a case just advance.
                    switch (subState) {
                        case 1:
                            imgSoft = Image.createImage("/key.png");
                            break;
                        case 2:
                            imgResult = Image.createImage("/tf.png");
                            break;
                        case 6:
                            // Sound settings must be loaded before states 3 and 12 read
                            // OptionStore.
                            options = new OptionStore();
                            options.loadOption();
                            break;
                        case 8:
                            scrollList = new ScrollList(sw, sh);
                            break;
                        case 9:
                            // The per-game arrays start as locked, help unseen, zero scores and
                            // empty names. loadChallengeScores then overwrites them from the
                            // record if one exists.
                            gameUnlocked = new byte[gameCount];
                            helpShown = new byte[gameCount];
                            bestScore = new int[gameCount];
                            lastScore = new int[gameCount];
                            playerNames = new int[gameCount][nameLength];
                            for (int i = 0; i < bestScore.length; i++) {
                                helpShown[i] = -1;
                                gameUnlocked[i] = -1;
                                bestScore[i] = 0;
                                lastScore[i] = 0;
                                for (int j = 0; j < playerNames[0].length; j++) {
                                    playerNames[i][j] = -1;
                                }
                            }
                            loadChallengeScores();
                            break;
                        case 10:
                            // setState leaves subState alone, so the increment below still runs
                            // once more after this.
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    subState++;
                    // The bar fills 5 px per step along the 50 px track.
                    GraphicsUtil.fillRectClipped(g, (sw - 50) / 2, sh - 28, subState * 5, 3, 16777215);
                    break;
                case 3:
                    // sound on/off question
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        // Sprite layout of the sound question inside /sound.png.
                        frameW = 68;
                        frameH = 75;
                        cellW = 35;
                        cellH = 40;
                        iconW = 22;
                        iconH = 19;
                        areaX = 16;
                        areaY = sh - 40;
                        try {
                            animator = new CardAnimation();
                            animator.start();
                            background = Image.createImage("/sound.png");
                        } catch (Exception exception) {
                            errStr = "T:03";
                            errStr2 = exception.toString();
                            System.out.println("MENU Create error:    ");
                        }
                        subState = 0;
                    }
                    GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                    GraphicsUtil.drawImageClipped(g, background, (sw - frameW) / 2, 100, 0, 0, frameW, frameH);
                    animator.paintFrames(g, background, (sw - frameW) / 2, 100, new int[][]{{frameW, 0, 1}, {-cellW, -cellH, 1}, {frameW, 0, 1}, {-cellW, -cellH, 5}}, cellW, cellH);
                    // Yes and no buttons: the left one at x 16, the right one mirrored at 240 - 16
                    // - 22 = 202.
                    GraphicsUtil.drawImageClipped(g, background, areaX, areaY, frameW, cellH, iconW, iconH);
                    GraphicsUtil.drawImageClipped(g, background, sw - areaX - iconW, areaY, frameW + iconW, cellH, iconW, iconH);
                    // Nothing to handle this frame without a key or a tap.
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // Left soft key (6) answers yes and right soft key (7) answers no; both then
                    // go to the title screen.
                    switch (keyState) {
                        case 6:
                            OptionStore.setEnabled(true);
                            setState(28);
                            break;
                        case 7:
                            OptionStore.setEnabled(false);
                            setState(28);
                            break;
                        default:
                            break;
                    }
                    keyState = 999;
                    break;
                case 4:
                    // main menu
                    if (stateEntered) {
                        stateEntered = false;
                        SoundPlayer.reset();
                        keyState = 999;
                        pointerX = -1;
                        pointerY = -1;
                        areaX = 0;
                        areaY = 88;
                        rowX = 17;
                        rowY = 99;
                        boxX = 94;
                        boxY = 163;
                        sweepX = 108;
                        sweepRow = 201;
                        cellW = 44;
                        frameH = 56;
                        amount = 16;
                        step = 0;
                        // selection keeps the previously highlighted item so its highlight can be
                        // drawn one more time.
                        selection = menuIndex;
                        try {
                            background = Image.createImage("/menu1.png");
                            highlightImage = Image.createImage("/menu2.png");
                            layerImage = Image.createImage("/menu3.png");
                        } catch (Exception exception) {
                            errStr = "T:04";
                            errStr2 = exception.toString();
                            System.out.println("MENU Create error:    ");
                        }
                        GraphicsUtil.noop(sw, sh, 1);
                        // Sub-state 3 waits for GraphicsUtil.isReady before input is taken in
                        // sub-state 7.
                        setSubState(3);
                    }
                    GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                    // menu2.png has two frames per item: row menuIndex * 2 + step.
                    GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, (menuIndex * 2 + step) * frameH, sw, frameH);
                    GraphicsUtil.drawImageClipped(g, layerImage, boxX, boxY, 0, menuIndex * 17, 55, 17);
                    // After a move, step is 0 for one frame, during which the previous item's row
                    // is drawn too; then step becomes 1.
                    if (step == 0) {
                        GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, (selection * 2 + step) * frameH, sw, frameH);
                        step = 1;
                    }
                    drawSoftKeys(13, g);
                    switch (subState) {
                        case 3:
                            if (GraphicsUtil.isReady(g)) {
                                setSubState(7);
                            }
                            break;
                        case 7:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.reset();
                            }
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                // Per-entry nudges so the zoom transition starts over each icon's
                                // visual centre; indexed by menuIndex, so it needs one value per
                                // menuStates entry.
                                int[] offsets = {-18, -3, 0, 3, 5};
                                transitionX = rowX + cellW * menuIndex + 18 + offsets[menuIndex];
                                transitionY = rowY + 10;
                                // Example: menuIndex 2 gives transitionX = 17 + 44 * 2 + 18 + 0 =
                                // 123 and transitionY = 99 + 10 = 109.
                                GraphicsUtil.startTransitionSized(sw, sh, 10, amount, transitionX, transitionY, 0);
                            }
                            // Keeps the selected item's second frame on screen under the
                            // transition.
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, (menuIndex * 2 + 1) * frameH, sw, frameH);
                            if (GraphicsUtil.updateTransition(g)) {
                                // Enters the state mapped by menuStates only after the transition
                                // finishes.
                                setState(menuStates[menuIndex]);
                            }
                            break;
                        default:
                            break;
                    }
                    // Input is read only when there is a key or a complete tap position.
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // Taps on the icon row: item i spans x from rowX + cellW * i to 36 px right of
                    // that, so x = 70 hits item 1 (61..97). A hit acts as the select key.
                    if (subState == 7 && pointerY > rowY && pointerY < rowY + 36) {
                        for (int i = 0; i < menuStates.length; i++) {
                            if (pointerX > rowX + cellW * i && pointerX < rowX + cellW * i + 36) {
                                menuIndex = i;
                                keyState = 5;
                                break;
                            }
                        }
                    }
                    // 3/52 and 4/54 move left and right with wraparound (52 and 54 are keypad 4
                    // and 6); 5, 6 and 53 select. Moves only count in sub-state 7.
                    switch (keyState) {
                        case 3:
                        case 52:
                            if (subState == 7) {
                                selection = menuIndex;
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = menuStates.length - 1;
                                }
                                step = 0;
                            }
                            break;
                        case 4:
                        case 54:
                            if (subState == 7) {
                                selection = menuIndex;
                                menuIndex++;
                                if (menuIndex >= menuStates.length) {
                                    menuIndex = 0;
                                }
                                step = 0;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53:
                            if (subState == 7) {
                                setSubState(9);
                            }
                            break;
                        default:
                            break;
                    }
                    // Input is consumed whether or not it was used.
                    keyState = 999;
                    pointerX = -1;
                    pointerY = -1;
                    break;
                case 9:
                    // new game / continue
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        frameW = 61;
                        frameH = 34;
                        selection = 0;
                        try {
                            background = Image.createImage("/loadgame.png");
                        } catch (Exception exception) {
                            errStr = "T:05";
                            errStr2 = exception.toString();
                            System.out.println("LOADGAME Create error:    ");
                        }
                        subState = 0;
                        // Entering this state starts the level campaign.
                        gameMode = 30;
                    }
                    switch (subState) {
                        case 0:
                            // loadProgress returns -1 when no save exists; in that case New game
                            // is chosen without asking.
                            if (loadProgress() == -1) {
                                selection = 0;
                                subState = 2;
                                break;
                            }
                            subState = 1;
                            break;
                        case 1:
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            // Draws both options, then redraws the selected half of the sprite
                            // over them.
                            GraphicsUtil.drawImageClipped(g, background, (sw - frameW) / 2, (sh - frameH) / 2, 0, 0, frameW - 5, frameH);
                            GraphicsUtil.drawImageClipped(g, background, (sw - frameW) / 2, (sh - frameH) / 2 + selection * frameH / 2, 0, selection * frameH / 2, frameW, frameH / 2);
                            break;
                        case 2:
                            // Choice 0 (New game) clears campaign progress in memory only and
                            // plays the intro. Choice 1 (Continue) reloads the save and opens the
                            // map.
                            if (selection == 0) {
                                unlockedLevel = 0;
                                for (int i = 0; i < StageCount; i++) {
                                    levelPercent[i] = 0;
                                }
                                level = 0;
                                setState(29);
                                break;
                            }
                            if (selection == 1) {
                                loadProgress();
                                setState(30);
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    switch (keyState) {
                        // Up (1/50) selects New game, down (2/56) selects Continue, and 5
                        // confirms.
                        case 1:
                        case 50:
                            selection = 0;
                            break;
                        case 2:
                        case 56:
                            selection = 1;
                            break;
                        case 5:
                            subState = 2;
                            break;
                        default:
                            break;
                    }
                    // Taps choose directly. At 320 px height, the upper half of the box (y
                    // 143..160) is New game and the lower half (160..177) is Continue.
                    if (pointerX > (sw - frameW) / 2 && pointerX < (sw - frameW) / 2 + frameW) {
                        if (pointerY > (sh - frameH) / 2 && pointerY < sh / 2) {
                            subState = 2;
                            selection = 0;
                        } else if (pointerY > sh / 2 && pointerY < sh / 2 + frameH / 2) {
                            subState = 2;
                            selection = 1;
                        }
                    }
                    pointerX = -1;
                    pointerY = -1;
                    keyState = 999;
                    break;
                case 11:
                    // running mini game
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                    }
                    switch (subState) {
                        case 0:
                            // The first play of a game shows its help (state 19), which later
                            // returns to sub-state 4. helpShown is saved at once so the help is
                            // not shown again.
                            if (helpShown[currentGame] == -1) {
                                helpShown[currentGame] = 1;
                                saveChallengeScores();
                                setState(19);
                                helpReturnState = 11;
                                break;
                            }
                            setSubState(4);
                            break;
                        case 2:
                            // "Ready" animation drawn over the first scene frame. When it
                            // completes, the scene is told to start with setState(1) and play
                            // begins in sub-state 7.
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.reset();
                                animator.start();
                                try {
                                    background = Image.createImage("/sparetime.png");
                                } catch (Exception exception) {
                                    errStr = "T:13";
                                    errStr2 = exception.toString();
                                }
                                OptionStore.playSound(soundReady);
                            }
                            scene.render(g);
                            // Ready badge centred at ((240 - 44) / 2, (320 - 44) / 2) = (98, 138).
                            GraphicsUtil.drawImageClipped(g, background, (sw - 44) / 2, (sh - 44) / 2, 0, 0, 44, 44);
                            if (1 == animator.paintFrames(g, background, (sw - 44) / 2 + 14, (sh - 44) / 2 + 8, new int[][]{{44, 0, 8}, {64, 0, 8}, {84, 0, 8}}, 20, 27)) {
                                setSubState(7);
                                background = null;
                                scene.setState(1);
                            }
                            break;
                        case 4:
                            if (subStateEntered) {
                                subStateEntered = false;
                                // Both modes pass the current level; any other gameMode would pass
                                // -1.
                                int sceneLevel = -1;
                                switch (gameMode) {
                                    case 30:
                                        sceneLevel = level;
                                        break;
                                    case 33:
                                        sceneLevel = level;
                                        break;
                                    default:
                                        break;
                                }
                                switch (currentGame) {
                                    case 0:
                                        scene = new StackScene(sceneLevel, gameMode);
                                        break;
                                    case 1:
                                        scene = new CardGame(sceneLevel, gameMode);
                                        break;
                                    case 2:
                                        scene = new CipherScreen(sceneLevel, gameMode);
                                        break;
                                    case 3:
                                        scene = new MazeScene(sceneLevel, gameMode);
                                        break;
                                    case 4:
                                        scene = new SkyScene(sceneLevel, gameMode);
                                        break;
                                    case 5:
                                        scene = new CaveScene(sceneLevel, gameMode);
                                        break;
                                    case 6:
                                        scene = new BirdGame(sceneLevel, gameMode);
                                        break;
                                    case 7:
                                        scene = new RaceScene(sceneLevel, gameMode);
                                        break;
                                    default:
                                        break;
                                }
                                // Images are loaded once here; sub-state 2 then plays the ready
                                // animation.
                                scene.loadImages();
                                animator = new CardAnimation();
                                GraphicsUtil.noop(sw, sh, 1);
                            }
                            scene.render(g);
                            if (GraphicsUtil.isReady(g)) {
                                setSubState(2);
                            }
                            drawSoftKeys(33, g);
                            break;
                        case 7:
                            // Clearing the key state on entry drops keys pressed during the ready
                            // animation; handleCheat(999) is sent to the scene as play starts.
                            if (subStateEntered) {
                                subStateEntered = false;
                                keyState = 999;
                                lastkey = 999;
                                scene.handleCheat(999);
                            }
                            sceneResult = scene.render(g);
                            // 999 means the round is still going.
                            if (sceneResult != 999) {
                                switch (sceneResult) {
                                    case 0:
                                        setSubState(8);
                                        OptionStore.playSound(soundLose);
                                        break;
                                    case 1:
                                        setSubState(8);
                                        OptionStore.playSound(soundWin);
                                        break;
                                    case 2:
                                        // keep a snapshot of the game for the pause screen
                                        buffer = Image.createImage(sw, sh);
                                        g = buffer.getGraphics();
                                        sceneResult = scene.render(g);
                                        setState(17);
                                        break;
                                    default:
                                        // Unknown results are only recorded; play stays in
                                        // sub-state 7.
                                        errStr = "G:" + sceneResult % 10;
                                        break;
                                }
                            }
                            drawSoftKeys(23, g);
                            // Keys and taps reach the scene only while still in sub-state 7, so
                            // nothing is passed in the frame where a result changed the sub-state.
                            if ((keyState != 999 || pointerX != -1 && pointerY != -1) && subState == 7) {
                                scene.onKey(keyState, pointerX, pointerY);
                                pointerX = -1;
                                pointerY = -1;
                                keyState = 999;
                            }
                            // Held keys are forwarded on every frame until keyReleased clears
                            // lastkey.
                            if (lastkey != 999 && subState == 7) {
                                scene.onKeyHeld(lastkey);
                            }
                            break;
                        case 8:
                            if (subStateEntered) {
                                subStateEntered = false;
                                animator = new CardAnimation();
                                animator.start();
                                frameW = 85;
                                frameH = 54;
                                areaX = (sw - frameW) / 2;
                            }
                            scene.render(g);
                            // The result banner drops in and bounces. Row sceneResult * frameH of
                            // /tf.png selects the win or lose banner, and the final y of 125
                            // matches sub-state 15.
                            if (1 == animator.paintFramesAt(g, imgResult, new int[][]{{areaX, 0, 1}, {areaX, 40, 1}, {areaX, 80, 1}, {areaX, 100, 1}, {areaX, 139, 1}, {areaX, 105, 1}, {areaX, 133, 1}, {areaX, 112, 1}, {areaX, 130, 1}, {areaX, 118, 1}, {areaX, 125, 16}}, 0, sceneResult * frameH, frameW, frameH)) {
                                setSubState(15);
                            }
                            break;
                        case 10:
                            scene.release();
                            scene = null;
                            setState(gameMode);
                            break;
                        case 15:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            scene.render(g);
                            GraphicsUtil.drawImageClipped(g, imgResult, areaX, 125, 0, sceneResult * frameH, frameW, frameH);
                            // Bookkeeping runs once the closing transition ends. The scene is
                            // released first but is still read for getRoundsWon.
                            if (GraphicsUtil.updateTransition(g)) {
                                scene.release();
                                // Challenge: the score is the number of rounds the scene reports
                                // as won.
                                if (gameMode == 33) {
                                    int newScore = scene.getRoundsWon();
                                    lastScore[currentGame] = newScore;
                                    if (newScore > bestScore[currentGame]) {
                                        bestScore[currentGame] = newScore;
                                        setState(13);
                                    } else {
                                        saveChallengeScores();
                                        setState(33);
                                    }
                                } else if (gameMode == 30) {
                                    // The slot keeps the result, and a win also unlocks this game
                                    // in the challenge grid.
                                    slots[slotIndex][1] = sceneResult;
                                    if (sceneResult == 1 && gameUnlocked[currentGame] == -1) {
                                        gameUnlocked[currentGame] = 0;
                                        saveChallengeScores();
                                    }
                                    // If any slot is still at 2, the player goes back to the slots
                                    // screen with the result face (state 31, sub-state 8).
                                    boolean allPlayed = true;
                                    for (int i = 0; i < slotsPerLevel; i++) {
                                        if (slots[i][1] == 2) {
                                            allPlayed = false;
                                            break;
                                        }
                                    }
                                    if (!allPlayed) {
                                        setState(31);
                                        setSubState(8);
                                    } else {
                                        // All four slots played: score the level. Example at level
                                        // 1 with 3 wins: 3 * 100 / 4 = 75 percent, and 3 >=
                                        // winsNeeded[1] = 2, so level becomes 2 and unlockedLevel
                                        // rises to 2 if it was lower.
                                        int wins = 0;
                                        for (int i = 0; i < slotsPerLevel; i++) {
                                            if (slots[i][1] == 1) {
                                                wins++;
                                            }
                                        }
                                        if (wins * 100 / slotsPerLevel > levelPercent[level]) {
                                            levelPercent[level] = wins * 100 / slotsPerLevel;
                                        }
                                        // winsNeeded gives the wins needed per level (2, 2, 3, 3,
                                        // 3); meeting it advances level and may raise
                                        // unlockedLevel.
                                        if (wins >= winsNeeded[level]) {
                                            level++;
                                            if (level < StageCount && unlockedLevel < level) {
                                                unlockedLevel = level;
                                            }
                                        }
                                        // Clearing the last level shows the ending, keeps level at
                                        // the last index and saves progress.
                                        if (level >= StageCount) {
                                            setState(20);
                                            level = StageCount - 1;
                                            saveProgress(1);
                                        } else {
                                            setState(30);
                                        }
                                    }
                                }
                                // Once the transition is done, the scene reference is dropped
                                // whatever the mode.
                                scene = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    // sound options
                    if (stateEntered) {
                        stateEntered = false;
                        try {
                            frameW = 120;
                            cellW = 30;
                            cellH = 27;
                            areaX = 33;
                            areaY = (sh - frameW) / 2;
                            rowX = 16;
                            rowY = 50;
                            background = Image.createImage("/option.png");
                            frameH = 74;
                            highlightImage = Image.createImage("/kuang_1.png");
                        } catch (Exception exception) {
                            errStr = "T:25";
                            errStr2 = exception.toString();
                        }
                        if (OptionStore.isEnabled()) {
                            // Volume is stored in steps of 20, so selection ranges
                            // 0..5 (0 = sound off).
                            selection = OptionStore.getVolume() / 20;
                        } else {
                            selection = 0;
                        }
                        setSubState(0);
                    }
                    GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 3355443);
                    GraphicsUtil.drawImageClipped(g, highlightImage, 0, 0, 0, 0, sw, frameH / 2);
                    GraphicsUtil.drawImageClipped(g, background, (sw - frameW) / 2, areaY, 0, 0, frameW, frameW);
                    // The volume bar grows 15 px per step from cellW: step 3 shows 30 + 45 = 75
                    // px.
                    GraphicsUtil.drawImageClipped(g, background, (sw - frameW) / 2, areaY + rowY, 0, frameW, cellW + selection * 15, cellW);
                    GraphicsUtil.drawImageClipped(g, highlightImage, 0, sh - frameH / 2, 0, frameH / 2, sw, frameH / 2);
                    drawSoftKeys(13, g);
                    switch (subState) {
                        case 0:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransition(sw, sh, 10, amount, sw / 2, sh / 2, 0);
                            }
                            // Fade-in only; input is accepted both during and after it.
                            GraphicsUtil.updateTransition(g);
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 10, amount, sw / 2, sh / 2, 0);
                            }
                            // Settings are applied and saved only when the closing transition
                            // finishes.
                            if (GraphicsUtil.updateTransition(g)) {
                                // Selection 0 turns sound off but stores a volume of 20, so
                                // turning sound on later starts from the lowest step.
                                if (selection == 0) {
                                    OptionStore.setEnabled(false);
                                    OptionStore.setVolume(20);
                                } else {
                                    OptionStore.setEnabled(true);
                                    OptionStore.setVolume(selection * 20);
                                }
                                options.saveOption();
                                setState(4);
                            }
                            break;
                        default:
                            break;
                    }
                    // Left and right (3/52, 4/54) change the step within 0..5, and the select keys
                    // close the screen. Taps are not handled here.
                    if (keyState != 999) {
                        if (subState == 0) {
                            switch (keyState) {
                                case 3:
                                case 52:
                                    if (selection > 0) {
                                        selection--;
                                    }
                                    break;
                                case 4:
                                case 54:
                                    if (selection < 5) {
                                        selection++;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 53:
                                    setSubState(9);
                                    break;
                                default:
                                    break;
                            }
                        }
                        keyState = 999;
                    }
                    break;
                case 13:
                    // name entry for a new challenge record
                    if (stateEntered) {
                        stateEntered = false;
                        SoundPlayer.reset();
                        keyState = 999;
                        frameW = 177;
                        frameH = 165;
                        cellW = 22;
                        iconW = 14;
                        iconH = 17;
                        areaX = (sw - frameW) / 2;
                        areaY = 78;
                        rowX = 50;
                        // Digit count of the score, used to centre it. A score of 125 has 3 digits
                        // and is drawn from x = (240 - 3 * 14) / 2 = 99.
                        amount = ("" + lastScore[currentGame]).length();
                        try {
                            letterImage = Image.createImage("/letter.png");
                            numberImage = Image.createImage("/number_00cc00b.png");
                        } catch (Exception exception) {
                            errStr = "T:14";
                            errStr2 = exception.toString();
                        }
                        step = 0;
                        // step becomes the current name length, the index after the last filled
                        // letter, found by scanning from the end.
                        for (int i = 5; i >= 0; i--) {
                            if (playerNames[currentGame][i] != -1) {
                                step = i + 1;
                                break;
                            }
                        }
                        // An empty name starts on the first letter; an existing name starts on
                        // delete (26).
                        if (step == 0) {
                            selection = 0;
                        } else {
                            selection = 26;
                        }
                    }
                    GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 251658240);
                    GraphicsUtil.drawImageClipped(g, letterImage, areaX, areaY, 0, 0, frameW, frameH);
                    GraphicsUtil.drawDigits(g, numberImage, (sw - amount * iconW) / 2, rowX, 0, 0, lastScore[currentGame], iconW, iconH);
                    // Cursor over the 7-column letter grid: cell selection sits at column
                    // selection % 7 and row selection / 7, with cells 22 px apart.
                    GraphicsUtil.drawImageClipped(g, letterImage, areaX + 11 + selection % 7 * cellW, areaY + 78 + selection / 7 * cellW, 0, 166, cellW, cellW);
                    // The current name is drawn centred, step letters of 22 px each.
                    GraphicsUtil.drawTiles(g, letterImage, (sw - step * cellW) / 2, areaY + 33, 11, 78, cellW, cellW, playerNames[currentGame]);
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // Tapping a cell selects it and presses select. Example: a tap 3 cells right
                    // and 2 rows down from the grid origin gives 3 + 2 * 7 = 17.
                    if (pointerX > areaX + 11 && pointerX < areaX + 11 + 7 * cellW && pointerY > areaY + 78 && pointerY < areaY + 78 + 4 * cellW) {
                        selection = (pointerX - areaX - 11) / cellW + (pointerY - areaY - 78) / cellW * 7;
                        keyState = 5;
                    }
                    // Moves wrap inside the 7 x 4 grid of 28 cells: up from row 0 adds 21, down
                    // from row 3 subtracts 21, left from column 0 adds 6, and right from column 6
                    // subtracts 6.
                    switch (keyState) {
                        case 1:
                        case 50:
                            if (selection > 6) {
                                selection -= 7;
                                break;
                            }
                            selection += 21;
                            break;
                        case 2:
                        case 56:
                            if (selection < 21) {
                                selection += 7;
                                break;
                            }
                            selection -= 21;
                            break;
                        case 3:
                        case 52:
                            if (selection % 7 == 0) {
                                selection += 6;
                                break;
                            }
                            selection--;
                            break;
                        case 4:
                        case 54:
                            if (selection % 7 == 6) {
                                selection -= 6;
                                break;
                            }
                            selection++;
                            break;
                        case 5:
                        case 53:
                            // 27 confirms, 26 deletes, the rest are letters
                            if (selection == 27) {
                                // Saving here also stores the new best score that state 11 set.
                                saveChallengeScores();
                                setState(33);
                                letterImage = null;
                                break;
                            }
                            if (selection == 26) {
                                if (step > 0) {
                                    playerNames[currentGame][step - 1] = -1;
                                    step--;
                                }
                                break;
                            }
                            // Letters are ignored once all nameLength positions are filled.
                            if (step < playerNames[currentGame].length) {
                                playerNames[currentGame][step] = selection;
                                step++;
                            }
                            break;
                        default:
                            break;
                    }
                    pointerX = -1;
                    pointerY = -1;
                    keyState = 999;
                    break;
                case 14:
                    // about text, also accepts the debug code
                    if (stateEntered) {
                        stateEntered = false;
                        SoundPlayer.reset();
                        // Reads the section tagged 999 from textFile.
                        TextData = readStoryLines(textFile, "999");
                        scrollList.setItems(TextData);
                        setSubState(0);
                        // step is reused here as the write index into keyHistory.
                        step = 0;
                    }
                    scrollList.paintList(g, 0, 0);
                    drawSoftKeys(13, g);
                    switch (subState) {
                        case 0:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.noop(sw, sh, 1);
                            }
                            if (GraphicsUtil.isReady(g)) {
                                setSubState(7);
                            }
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.noop(sw, sh, 0);
                            }
                            if (GraphicsUtil.isReady(g)) {
                                setState(4);
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState != 999) {
                        if (subState == 7) {
                            switch (keyState) {
                                case 1:
                                case 50:
                                    ScrollList.moveUp();
                                    break;
                                case 2:
                                case 56:
                                    ScrollList.moveDown();
                                    break;
                                case 5:
                                case 6:
                                case 53:
                                    setSubState(9);
                                    break;
                                case 35: {
                                    // # (35) checks the last six inputs. Starting at step, which
                                    // is the oldest entry in the ring, each one is compared in
                                    // order with cheatCodeInput. A full match turns the error
                                    // overlay on and clears old messages; any mismatch turns it
                                    // off.
                                    int matched = 1;
                                    for (int i = 0; i < cheatCodeInput.length; i++) {
                                        if (cheatCodeInput[i] != keyHistory[step]) {
                                            matched = 0;
                                            break;
                                        }
                                        step++;
                                        if (step >= keyHistory.length) {
                                            step = 0;
                                        }
                                    }
                                    if (matched != 0) {
                                        displayerror = true;
                                        errStr = "";
                                        errorString = "";
                                        break;
                                    }
                                    displayerror = false;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // Every key is recorded after it is handled, # included, as keyState - 48,
                        // so keypad codes 48..57 become 0..9.
                        keyHistory[step] = keyState - 48;
                        step++;
                        if (step >= keyHistory.length) {
                            step = 0;
                        }
                        keyState = 999;
                    }
                    break;
                case 17:
                    // pause menu
                    if (stateEntered) {
                        stateEntered = false;
                        SoundPlayer.reset();
                        confirmShown = false;
                        GraphicsUtil.reset();
                        iconW = 20;
                        iconH = 27;
                        panelW = 80;
                        panelH = 182;
                        rowX = (sw - panelW) / 2;
                        rowY = (sh - panelH) / 2;
                        try {
                            background = Image.createImage("/pause.png");
                            highlightImage = Image.createImage("/affirm.png");
                        } catch (Exception exception) {
                            errStr = "T:15";
                            errStr2 = exception.toString();
                            System.out.println("PAUSE Create error:    ");
                        }
                        // A pause from hideNotify never rendered a snapshot, so a new mutable
                        // image replaces buffer.
                        if (pause) {
                            pause = false;
                            buffer = Image.createImage(sw, sh);
                        }
                        // step again indexes keyHistory, for the right soft key check below.
                        step = 0;
                        GraphicsUtil.noopRegion(sw, 1, 0, 150);
                    }
                    // Frozen game image drawn under the panel.
                    GraphicsUtil.drawImageClipped(g, buffer, 0, 0, 0, 0, sw, sh);
                    GraphicsUtil.noopDraw(g, 0, 0, sw, sh);
                    GraphicsUtil.drawImageClipped(g, background, rowX, rowY, 0, 0, panelW, panelH);
                    // Challenge mode draws an extra overlay on the second row.
                    if (gameMode == 33) {
                        GraphicsUtil.drawImageClipped(g, background, rowX, rowY + iconH, 0, 7 * iconH, panelW, iconW);
                    }
                    // Icon on the sound row, with source x 20 while sound is on and 40 while it is
                    // off.
                    GraphicsUtil.drawImageClipped(g, background, rowX + 53, rowY + 3 * iconH, iconW + (OptionStore.isEnabled() ? 0 : 1) * iconW, panelH + iconH, iconW, iconW);
                    // Marker beside the selected row; rows are 27 px apart.
                    GraphicsUtil.drawImageClipped(g, background, rowX - 15, rowY + pauseIndex * iconH, 0, panelH + iconH, iconW, iconW);
                    if (confirmShown) {
                        // Phase 0 lasts one frame. In phase 1 the bar reaches 16 on its fourth
                        // frame, and the choice is drawn from then on.
                        switch (confirmPhase) {
                            case 0:
                                confirmHeight = 0;
                                confirmChoice = 1;
                                confirmPhase = 1;
                                break;
                            case 1:
                                GraphicsUtil.fillRectClipped(g, 0, sh / 2 - confirmHeight, sw, confirmHeight * 2, 0);
                                GraphicsUtil.drawLineClipped(g, 0, sh / 2 - confirmHeight, sw, sh / 2 - confirmHeight, 3368703);
                                GraphicsUtil.drawLineClipped(g, 0, sh / 2 + confirmHeight, sw, sh / 2 + confirmHeight, 3368703);
                                if (confirmHeight < 16) {
                                    confirmHeight += 4;
                                }
                                if (confirmHeight == 16) {
                                    GraphicsUtil.drawImageClipped(g, highlightImage, (sw - 126) / 2, (sh - 14) / 2, 0, 0, 126, 14);
                                    GraphicsUtil.drawImageClipped(g, highlightImage, (sw - 126) / 2 + 83 + confirmChoice * 25, (sh - 14) / 2, 127, 14, 6, 14);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    drawSoftKeys(14, g);
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    stateChanged = true;
                    // Rows are 27 px apart and each has a 20 px tall hit area. y = rowY + 60 gives
                    // row 60 / 27 = 2 (help) because 60 % 27 = 6 < 20; a tap in the gap between
                    // rows picks nothing.
                    if (pointerX > rowX && pointerX < rowX + panelW && pointerY > rowY && pointerY < rowY + panelH && (pointerY - rowY) % iconH < iconW) {
                        pauseIndex = (pointerY - rowY) / iconH;
                        keyState = 5;
                    }
                    pauseMenu:
                    switch (keyState) {
                        // While the confirm bar is up, up and down are ignored and left and right
                        // pick its choice.
                        case 1:
                        case 50:
                            if (!confirmShown) {
                                pauseIndex--;
                                if (pauseIndex < 0) {
                                    pauseIndex = pauseActions.length - 1;
                                }
                            }
                            break;
                        case 2:
                        case 56:
                            if (!confirmShown) {
                                pauseIndex++;
                                if (pauseIndex >= pauseActions.length) {
                                    pauseIndex = 0;
                                }
                            }
                            break;
                        case 3:
                        case 52:
                            if (confirmShown && confirmChoice > 0) {
                                confirmChoice = 0;
                            }
                            break;
                        case 4:
                        case 54:
                            if (confirmShown && confirmChoice < 1) {
                                confirmChoice = 1;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53:
                            if (!confirmShown) {
                                // The labelled breaks leave the whole key switch, so the confirm
                                // handling below runs only when the bar is already shown.
                                switch (pauseActions[pauseIndex]) {
                                    case -1:
                                        // Toggles sound without leaving the menu.
                                        OptionStore.setEnabled(!OptionStore.isEnabled());
                                        break pauseMenu;
                                    case 4:
                                        scene.release();
                                        scene = null;
                                        setState(4);
                                        break pauseMenu;
                                    case 5:
                                        scene.release();
                                        scene = null;
                                        // Campaign mode goes back to the slots with the result
                                        // face; challenge mode goes back to the grid.
                                        if (gameMode == 30) {
                                            setState(31);
                                            setSubState(8);
                                            break pauseMenu;
                                        }
                                        if (gameMode == 33) {
                                            setState(33);
                                        }
                                        break pauseMenu;
                                    case 11:
                                        // Resume goes straight back to play and adds the time
                                        // spent paused to pausedTotal.
                                        setState(11);
                                        setSubState(7);
                                        pauseEnd = System.currentTimeMillis();
                                        pausedTotal += pauseEnd - pauseStart;
                                        break pauseMenu;
                                    case 16:
                                        confirmShown = true;
                                        confirmChoice = 1;
                                        confirmPhase = 0;
                                        break pauseMenu;
                                    case 18:
                                        // In the campaign, saving goes through state 18, which
                                        // returns here. In challenge mode this row restarts the
                                        // game from sub-state 0.
                                        if (gameMode == 30) {
                                            loadTarget = 31;
                                            setState(18);
                                            break pauseMenu;
                                        }
                                        if (gameMode == 33) {
                                            scene.release();
                                            scene = null;
                                            setState(11);
                                            setSubState(0);
                                        }
                                        break pauseMenu;
                                    case 19:
                                        setState(19);
                                        helpReturnState = 17;
                                        break pauseMenu;
                                    default:
                                        break pauseMenu;
                                }
                            }
                            // With the bar shown, choice 0 exits the game through state 16, and
                            // choice 1 closes the bar.
                            if (confirmChoice == 0) {
                                setState(16);
                                break;
                            }
                            confirmShown = false;
                            break;
                        case 7:
                            // The right soft key resumes play; the last six inputs decide whether
                            // scene.handleCheat gets 9 or -1.
                            if (!confirmShown) {
                                int matched = 1;
                                for (int i = 0; i < cheatCode.length; i++) {
                                    if (cheatCode[i] != keyHistory[step]) {
                                        matched = 0;
                                        break;
                                    }
                                    step++;
                                    if (step >= keyHistory.length) {
                                        step = 0;
                                    }
                                }
                                if (matched != 0) {
                                    scene.handleCheat(9);
                                } else {
                                    scene.handleCheat(-1);
                                }
                                pauseEnd = System.currentTimeMillis();
                                pausedTotal += pauseEnd - pauseStart;
                                setState(11);
                                setSubState(7);
                            }
                            break;
                        default:
                            break;
                    }
                    // Every handled input is recorded into keyHistory as keyState - 48.
                    keyHistory[step] = keyState - 48;
                    step++;
                    if (step >= keyHistory.length) {
                        step = 0;
                    }
                    keyState = 999;
                    pointerX = -1;
                    pointerY = -1;
                    break;
                case 18:
                    // saving screen
                    if (stateEntered) {
                        stateEntered = false;
                        // Drawn once on entry, and the save happens in the same frame.
                        GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 251658240);
                        try {
                            background = Image.createImage("/load.png");
                        } catch (Exception exception) {
                            errStr = "T:23";
                            errStr2 = exception.toString();
                        }
                        GraphicsUtil.drawImageClipped(g, background, (sw - 151) / 2, (sh - 41) / 2, 0, 0, 151, 41);
                        if (loadTarget == 30 || loadTarget == 31) {
                            saveProgress(1);
                        }
                        GraphicsUtil.resetFrameCounter();
                    }
                    // After eight frames of the message, go on to the main menu (target 30) or
                    // back to the pause menu (31).
                    if (GraphicsUtil.countFrames(8)) {
                        if (loadTarget == 30) {
                            setState(4);
                            background = null;
                            break;
                        }
                        if (loadTarget == 31) {
                            setState(17);
                            background = null;
                        }
                    }
                    break;
                case 19:
                    // help for the current game
                    if (stateEntered) {
                        stateEntered = false;
                        areaX = 6;
                        areaY = 38;
                        rowX = sw / 2;
                        rowY = areaY + 66;
                        frameW = 203;
                        frameH = 240;
                        cellH = 60;
                        iconH = 29;
                        panelH = 12;
                        selection = subState;
                        // Number of middle tiles needed to fill the frame, rounded up: (240 - 60 -
                        // 12) / 29 is 5 with 23 left over, so 6.
                        amount = (frameH - cellH - panelH) / iconH;
                        if ((frameH - cellH - panelH) % iconH != 0) {
                            amount++;
                        }
                        try {
                            background = Image.createImage("/gameHelp.png");
                            highlightImage = Image.createImage("/gameHelp_1.png");
                        } catch (Exception exception) {
                            errStr = "T:12";
                            errStr2 = exception.toString();
                        }
                        // The help text is the section tagged with the game's icon number.
                        TextData = readStoryLines(textFile, "" + gameIconIds[currentGame]);
                        TextPager.setup(rowX, rowY, 140, frameH - 82, 20, TextData, 16777215, 17);
                        step = TextPager.getArrowState();
                        GraphicsUtil.noop(sw, sh, 1);
                        setSubState(0);
                    }
                    GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                    // The frame is built from three strips of gameHelp.png: the top (cellH), a
                    // repeated middle (iconH) and the bottom (panelH).
                    GraphicsUtil.drawImageClipped(g, background, areaX, areaY, 0, 0, frameW, cellH);
                    for (int i = 0; i < amount; i++) {
                        GraphicsUtil.drawImageClipped(g, background, areaX, areaY + cellH + i * iconH, 0, cellH, frameW, iconH);
                    }
                    GraphicsUtil.drawImageClipped(g, background, areaX, areaY + frameH - panelH, 0, cellH + iconH, frameW, panelH);
                    // getArrowState() tells whether there is more text above (2, 3) or below (1, 2);
                    // the arrows are drawn to match.
                    if (step == 2 || step == 3) {
                        GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 112, areaY + 43, 0, 0, 11, 6);
                    }
                    if (step == 1 || step == 2) {
                        GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 112, areaY + frameH - panelH + 10, 0, 6, 11, 7);
                    }
                    TextPager.render(g);
                    drawSoftKeys(13, g);
                    switch (subState) {
                        case 0:
                            GraphicsUtil.isReady(g);
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.noop(sw, sh, 0);
                            }
                            if (GraphicsUtil.isReady(g)) {
                                // Returns to the pause menu, or starts the game through sub-state
                                // 4, which builds the scene.
                                if (helpReturnState == 17) {
                                    setState(17);
                                    break;
                                }
                                if (helpReturnState == 11) {
                                    setState(11);
                                    setSubState(4);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // Input counts only in sub-state 0. Up and down turn the page and refresh the
                    // arrow state.
                    if (subState == 0) {
                        switch (keyState) {
                            case 1:
                            case 50:
                                TextPager.prevPage();
                                step = TextPager.getArrowState();
                                break;
                            case 2:
                            case 56:
                                TextPager.nextPage();
                                step = TextPager.getArrowState();
                                break;
                            case 5:
                            case 6:
                            case 53:
                                setSubState(9);
                                break;
                            default:
                                break;
                        }
                        switch (keyState) {
                            case 5:
                            case 6:
                            case 53:
                                setSubState(9);
                                break;
                            default:
                                break;
                        }
                    }
                    pointerX = -1;
                    pointerY = -1;
                    keyState = 999;
                    break;
                case 20:
                    // ending after the last level
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        try {
                            letterImage = Image.createImage("/before_singlegame_2.png");
                            background = Image.createImage("/pass.png");
                        } catch (Exception exception) {
                            errStr = "T:24";
                            errStr2 = exception.toString();
                        }
                        // step is the width of the black stripe over each 16 px column. At 16 it
                        // hides everything, and it shrinks by one pixel per frame to reveal the
                        // picture.
                        step = 16;
                        subState = 0;
                        GraphicsUtil.resetFrameCounter();
                    }
                    switch (subState) {
                        case 0:
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            GraphicsUtil.drawImageClipped(g, letterImage, 54, 99, 13, 15, 121, 85);
                            GraphicsUtil.drawImageClipped(g, background, 20, 193, 0, 0, 204, 70);
                            // sw / 16 + 1 = 16 stripes cover the 240 px width.
                            for (int i = 0; i < sw / 16 + 1; i++) {
                                GraphicsUtil.fillRectClipped(g, i * 16, 0, step, sh, 0);
                            }
                            if (step > 0) {
                                step--;
                            }
                            // After 80 frames, or on a key, the stripes close again.
                            if (GraphicsUtil.countFrames(80)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            GraphicsUtil.drawImageClipped(g, letterImage, 54, 99, 13, 15, 121, 85);
                            GraphicsUtil.drawImageClipped(g, background, 20, 193, 0, 0, 204, 70);
                            for (int i = 0; i < sw / 16 + 1; i++) {
                                GraphicsUtil.fillRectClipped(g, i * 16, 0, step, sh, 0);
                            }
                            // The stripes grow to 20 px; then the credits section designMap is
                            // loaded and starts scrolling.
                            step++;
                            if (step == 20) {
                                GraphicsUtil.resetFrameCounter();
                                TextData = readStoryLines(textFile, "designMap");
                                scrollList.setItems(TextData);
                                subState = 2;
                            }
                            break;
                        case 2:
                            scrollList.animate(g, frameTime);
                            // countFrames is only called once the list reports finished, so the 12
                            // frames are counted from then; after that the main menu opens.
                            if (ScrollList.finished && GraphicsUtil.countFrames(12)) {
                                setState(4);
                            }
                            break;
                        default:
                            break;
                    }
                    // Down, select and the soft keys skip the wait, in sub-state 0 only.
                    if (keyState != 999) {
                        switch (keyState) {
                            case 2:
                            case 5:
                            case 6:
                            case 56:
                                if (subState == 0) {
                                    subState = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        keyState = 999;
                    }
                    break;
                case 28:
                    // title screen
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        pointerX = -1;
                        pointerY = -1;
                        areaX = 77;
                        areaY = 135;
                        rowX = 86;
                        rowY = 187;
                        frameW = 85;
                        frameH = 54;
                        cellW = 73;
                        cellH = 11;
                        amount = 10;
                        try {
                            animator = new CardAnimation();
                            cursor = new Cursor();
                            background = Image.createImage("/before_menu1.png");
                            highlightImage = Image.createImage("/before_menu2.png");
                        } catch (Exception exception) {
                            errStr = "T:03";
                            errStr2 = exception.toString();
                            System.out.println("MENU Create error:    ");
                        }
                        OptionStore.playSound(soundTitle);
                        subState = 0;
                    }
                    GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                    switch (subState) {
                        case 0:
                            // After amount (10) frames, the logo is placed below the screen and
                            // slides up.
                            if (GraphicsUtil.countFrames(amount)) {
                                cursor.moveTo(areaX, sh);
                                subState = 3;
                            }
                            break;
                        case 3:
                            // The logo moves with a y step of -25 until drawAndMove returns 2 or
                            // more; then a short bounce sequence plays.
                            if (cursor.drawAndMove(g, highlightImage, new int[][]{{0, 0, 1}}, frameW, frameH, areaX, areaY, 0, -25) >= 2) {
                                animator.start();
                                subState = 4;
                            }
                            break;
                        case 4:
                            if (1 == animator.paintFramesAt(g, highlightImage, new int[][]{{areaX, areaY + 10, 1}, {areaX, areaY - 5, 1}, {areaX, areaY + 8, 1}, {areaX, areaY - 2, 1}, {areaX, areaY + 1, 1}, {areaX, areaY - 1, 1}, {areaX, areaY, 1}}, 0, 0, frameW, frameH)) {
                                setSubState(7);
                            }
                            break;
                        case 7:
                            if (subStateEntered) {
                                subStateEntered = false;
                            }
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, highlightImage, rowX, rowY, 0, 55, cellW, cellH);
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                // Keys leave transitionX and transitionY at the pointer's -1, so
                                // the zoom starts from the screen centre; taps start it from the
                                // tap point.
                                if (transitionX == -1 && transitionY == -1) {
                                    transitionX = sw / 2;
                                    transitionY = sh / 2;
                                }
                                GraphicsUtil.startTransitionSized(sw, sh, 10, amount, transitionX, transitionY, 0);
                            }
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, highlightImage, rowX, rowY, 0, 55, cellW, cellH);
                            if (GraphicsUtil.updateTransition(g)) {
                                setState(4);
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // Any key or tap while idle starts the exit to the main menu.
                    if (subState == 7) {
                        transitionX = pointerX;
                        transitionY = pointerY;
                        setSubState(9);
                    }
                    keyState = 999;
                    pointerX = -1;
                    pointerY = -1;
                    break;
                case 29:
                    // intro cartoon before the single game
                    if (stateEntered) {
                        stateEntered = false;
                        drawSoftKeys(33, g);
                        keyState = 999;
                        areaX = 0;
                        areaY = 90;
                        rowX = 0;
                        rowY = 216;
                        boxX = 97;
                        boxY = 6;
                        sweepX = 15;
                        sweepRow = 0;
                        selection = 0;
                        frameW = 81;
                        frameH = 87;
                        cellW = 240;
                        cellH = 68;
                        iconW = 26;
                        iconH = 19;
                        panelW = 139;
                        panelH = 99;
                        amount = 16;
                        step = 0;
                        try {
                            animators = new CardAnimation[2];
                            for (int i = 0; i < animators.length; i++) {
                                animators[i] = new CardAnimation();
                            }
                            background = Image.createImage("/before_singlegame.png");
                            highlightImage = Image.createImage("/before_singlegame_1.png");
                            layerImage = Image.createImage("/before_singlegame_2.png");
                            iconImage = Image.createImage("/before_singlegame_3.png");
                            letterImage = Image.createImage("/before_singlegame_char.png");
                        } catch (Exception exception) {
                            errStr = "T:05";
                            errStr2 = exception.toString();
                            System.out.println("CARTOON Create error:    ");
                        }
                        setSubState(0);
                    }
                    GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                    GraphicsUtil.drawImageClipped(g, background, areaX, areaY, 0, 0, sw, sh);
                    switch (subState) {
                        case 0:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransition(sw, sh, 20, -9, 15, -9, 0);
                            }
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, 0, 0, frameW, frameH);
                            if (GraphicsUtil.updateTransition(g)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, 0, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, letterImage, rowX, rowY, 0, 0, cellW, cellH);
                            // Text reveal: one black box hides the rest of the current 23 px line
                            // from sweepX onward, and another hides all lines below it. sweepX
                            // moves 6 px per frame and wraps to the next line past 230.
                            GraphicsUtil.fillRectClipped(g, sweepX, rowY + sweepRow * 23, sw, 23, 0);
                            GraphicsUtil.fillRectClipped(g, rowX, rowY + (sweepRow + 1) * 23, sw, 50, 0);
                            sweepX += 6;
                            if (sweepX > 230) {
                                sweepX = 15;
                                sweepRow++;
                                // After four lines the text is wiped.
                                if (sweepRow >= 4) {
                                    subState = 2;
                                    selection = 0;
                                }
                            }
                            drawSoftKeys(35, g);
                            break;
                        case 2:
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, 0, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, letterImage, rowX, rowY, 0, 0, cellW, cellH);
                            GraphicsUtil.fillRectClipped(g, sweepX, rowY + sweepRow * 23, sw, 23, 0);
                            GraphicsUtil.fillRectClipped(g, rowX, rowY + (sweepRow + 1) * 23, sw, 50, 0);
                            // Wipe: black bands over the first three lines grow 1 px per frame
                            // until they are 23 px tall.
                            for (int i = 0; i < 3; i++) {
                                GraphicsUtil.fillRectClipped(g, 15, rowY + i * 23, sw, selection, 0);
                            }
                            selection++;
                            if (selection >= 23) {
                                subState = 3;
                                animators[0].start();
                                animators[1].start();
                            }
                            drawSoftKeys(35, g);
                            break;
                        case 3:
                            animators[0].paintFrames(g, iconImage, areaX + 125, areaY + 48, new int[][]{{0, 0, 2}, {-iconW, -iconH, 2}}, iconW, iconW);
                            if (1 == animators[1].paintFrames(g, highlightImage, areaX + 17, areaY + 6, new int[][]{{0, 0, 20}, {frameW, 0, 10}}, frameW, frameH)) {
                                subState = 4;
                            }
                            drawSoftKeys(35, g);
                            break;
                        case 4:
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, frameW, 0, frameW, frameH);
                            // The panel opens from its centre. At step 20 it shows an 80 x 40
                            // region whose top-left is (69 - 40, 49 - 20) = (29, 29), in both the
                            // sprite and the panel.
                            GraphicsUtil.drawImageClipped(g, layerImage, areaX + boxX + (panelW / 2 - step * 2), areaY + boxY + (panelH / 2 - step), panelW / 2 - step * 2, panelH / 2 - step, step * 4, step * 2);
                            drawSoftKeys(35, g);
                            step += 5;
                            // Grows 5 per frame until step passes 70, which is about half the
                            // panel width.
                            if (step > panelW / 2 + 1) {
                                subState = 5;
                                sweepX = 15;
                                sweepRow = 0;
                            }
                            break;
                        case 5:
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, frameW, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, layerImage, areaX + boxX, areaY + boxY, 0, 0, panelW, panelH);
                            GraphicsUtil.drawImageClipped(g, letterImage, rowX, rowY, 0, cellH, cellW, cellH);
                            GraphicsUtil.fillRectClipped(g, sweepX, rowY + sweepRow * 23, sw, 23, 0);
                            GraphicsUtil.fillRectClipped(g, rowX, rowY + (sweepRow + 1) * 23, sw, 50, 0);
                            sweepX += 6;
                            if (sweepX > 230) {
                                sweepX = 15;
                                sweepRow++;
                                // Second text block of three lines; then the screen waits 20
                                // frames and leaves.
                                if (sweepRow >= 3) {
                                    subState = 6;
                                }
                            }
                            drawSoftKeys(35, g);
                            break;
                        case 6:
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + 17, areaY + 6, 2 * frameW, 0, frameW, frameH);
                            GraphicsUtil.drawImageClipped(g, layerImage, areaX + boxX, areaY + boxY, 0, 0, panelW, panelH);
                            GraphicsUtil.drawImageClipped(g, letterImage, rowX, rowY, 0, cellH, cellW, cellH);
                            if (!leaving && GraphicsUtil.countFrames(20)) {
                                leaving = true;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // Shared exit: whichever started the transition, timeout or skip, the map
                    // opens when it ends.
                    if (leaving && GraphicsUtil.updateTransition(g)) {
                        leaving = false;
                        setState(30);
                    }
                    if (keyState != 999) {
                        switch (keyState) {
                            // The right soft key skips: in sub-state 1 it jumps to the text wipe,
                            // and later it starts the exit. It is ignored in sub-state 0.
                            case 7:
                                if (subState == 1) {
                                    subState = 2;
                                    break;
                                }
                                if (subState != 0 && !leaving) {
                                    leaving = true;
                                    GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        keyState = 999;
                    }
                    break;
                case 30:
                    // level map
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        areaX = 62;
                        areaY = 14;
                        frameW = 67;
                        frameH = 64;
                        cellW = 144;
                        cellH = 34;
                        // step is the x of the banner, which slides in from the right edge.
                        step = sw;
                        try {
                            mapPoints = new int[][]{{31, 74}, {142, 75}, {86, 128}, {31, 182}, {142, 182}, {65, 150},
                                    {187, 151}, {136, 204}, {66, 258}, {177, 258}, {65, 150}, {187, 151}, {119, 218},
                                    {66, 258}, {177, 258}};
                            animator = new CardAnimation();
                            confirmImage = Image.createImage("/affirm.png");
                            background = Image.createImage("/menu_a.png");
                            highlightImage = Image.createImage("/menu_a_1.png");
                            layerImage = Image.createImage("/menu_a_2.png");
                            iconImage = Image.createImage("/menu_a_3.png");
                        } catch (Exception exception) {
                            errStr = "T:05";
                            errStr2 = exception.toString();
                            System.out.println("SINGLEGAME Create error:    ");
                        }
                        confirmShown = false;
                        // The map always sets campaign mode.
                        gameMode = 30;
                        animator.start();
                        setSubState(0);
                        SoundPlayer.reset();
                    }
                    OptionStore.playMusic(soundMap);
                    switch (subState) {
                        case 0:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransition(sw, sh, 20, -9, 15, -9, 0);
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            animator.paintFrames(g, layerImage, mapPoints[level][0], mapPoints[level][1], new int[][]{{level * frameW, 0, 4}, {0, -frameH, 4}}, frameW, frameH);
                            // Levels beyond unlockedLevel draw their locked frame from the
                            // sprite's second row.
                            for (int i = unlockedLevel + 1; i < StageCount; i++) {
                                GraphicsUtil.drawImageClipped(g, layerImage, mapPoints[i][0], mapPoints[i][1], i * frameW, frameH, frameW, frameH);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            // The banner slides 20 px per frame from 240 and stops once it is at
                            // or left of 62, at 60 after nine frames.
                            if (step > areaX) {
                                step -= 20;
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            animator.paintFrames(g, layerImage, mapPoints[level][0], mapPoints[level][1], new int[][]{{level * frameW, 0, 4}, {0, -frameH, 4}}, frameW, frameH);
                            // Each open level shows its best percentage padded to 2 digits, with
                            // an icon beside it.
                            for (int i = 0; i <= unlockedLevel; i++) {
                                GraphicsUtil.drawImageClipped(g, iconImage, mapPoints[i + 10][0], mapPoints[i + 10][1], 90, 0, 15, 14);
                                GraphicsUtil.drawPaddedDigits(g, iconImage, mapPoints[i + 5][0], mapPoints[i + 5][1], 0, 0, "" + levelPercent[i], 9, 14, 2);
                            }
                            for (int i = unlockedLevel + 1; i < StageCount; i++) {
                                GraphicsUtil.drawImageClipped(g, layerImage, mapPoints[i][0], mapPoints[i][1], i * frameW, frameH, frameW, frameH);
                            }
                            GraphicsUtil.drawImageClipped(g, highlightImage, step, areaY, 0, 0, cellW, cellH);
                            drawSoftKeys(14, g);
                            break;
                        case 2:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                setState(31);
                                setSubState(0);
                            }
                            break;
                        case 4:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                setState(4);
                            }
                            break;
                        default:
                            break;
                    }
                    if (confirmShown) {
                        switch (confirmPhase) {
                            case 0:
                                confirmHeight = 0;
                                confirmChoice = 1;
                                confirmPhase = 1;
                                break;
                            case 1:
                                GraphicsUtil.fillRectClipped(g, 0, sh / 2 - confirmHeight, sw, confirmHeight * 2, 0);
                                GraphicsUtil.drawLineClipped(g, 0, sh / 2 - confirmHeight, sw, sh / 2 - confirmHeight, 3368703);
                                GraphicsUtil.drawLineClipped(g, 0, sh / 2 + confirmHeight, sw, sh / 2 + confirmHeight, 3368703);
                                if (confirmHeight < 16) {
                                    confirmHeight += 4;
                                }
                                if (confirmHeight == 16) {
                                    GraphicsUtil.drawImageClipped(g, confirmImage, (sw - 126) / 2, (sh - 14) / 2, 0, 14, 126, 14);
                                    GraphicsUtil.drawImageClipped(g, confirmImage, (sw - 126) / 2 + 83 + confirmChoice * 25, (sh - 14) / 2, 127, 14, 6, 14);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    if (subState == 1) {
                        switch (keyState) {
                            // The map is laid out with levels 0 and 1 on top, 2 in the middle, and
                            // 3 and 4 below. Up from 2 goes to 0 and up from 3 or 4 goes to 2;
                            // down from 0 or 1 goes to 2 and from 2 to 3, each only if that level
                            // is open.
                            case 1:
                            case 50:
                                if (!confirmShown) {
                                    if (level == 2) {
                                        level = 0;
                                        break;
                                    }
                                    if (level > 2) {
                                        level = 2;
                                    }
                                }
                                break;
                            case 2:
                            case 56:
                                if (!confirmShown) {
                                    if (level == 2 && unlockedLevel >= 3) {
                                        level = 3;
                                        break;
                                    }
                                    if (level < 2 && unlockedLevel >= 2) {
                                        level = 2;
                                    }
                                }
                                break;
                            case 3:
                            case 52:
                                if (!confirmShown) {
                                    // Left and right step through indices within 0..unlockedLevel,
                                    // or move the confirm choice when the bar is shown.
                                    if (level > 0) {
                                        level--;
                                    }
                                    break;
                                }
                                if (confirmChoice > 0) {
                                    confirmChoice = 0;
                                }
                                break;
                            case 4:
                            case 54:
                                if (!confirmShown) {
                                    if (level < StageCount - 1 && level < unlockedLevel) {
                                        level++;
                                    }
                                    break;
                                }
                                if (confirmChoice < 1) {
                                    confirmChoice = 1;
                                }
                                break;
                            case 5:
                            case 6:
                            case 53:
                                // Select plays the level. With the bar shown, choice 0 saves
                                // through state 18 before the main menu, and choice 1 goes to the
                                // menu without saving.
                                if (!confirmShown) {
                                    setSubState(2);
                                    break;
                                }
                                if (confirmChoice == 0) {
                                    loadTarget = 30;
                                    setState(18);
                                    break;
                                }
                                setSubState(4);
                                confirmShown = false;
                                break;
                            case 7:
                                // The right soft key asks whether to save before leaving.
                                if (!confirmShown) {
                                    confirmShown = true;
                                    confirmPhase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (!confirmShown) {
                            // Taps pick a level marker directly; locked markers are ignored.
                            if (pointerX > mapPoints[2][0] && pointerX < mapPoints[2][0] + frameW && pointerY > mapPoints[2][1] && pointerY < mapPoints[2][1] + frameH && unlockedLevel >= 2) {
                                level = 2;
                                setSubState(2);
                            } else if (pointerY > mapPoints[0][1] && pointerY < mapPoints[0][1] + frameH) {
                                if (pointerX > mapPoints[0][0] && pointerX < mapPoints[0][0] + frameW) {
                                    level = 0;
                                    setSubState(2);
                                } else if (pointerX > mapPoints[1][0] && pointerX < mapPoints[1][0] + frameW && unlockedLevel >= 1) {
                                    level = 1;
                                    setSubState(2);
                                }
                            } else if (pointerY > mapPoints[3][1] && pointerY < mapPoints[3][1] + frameH) {
                                if (pointerX > mapPoints[3][0] && pointerX < mapPoints[3][0] + frameW && unlockedLevel >= 3) {
                                    level = 3;
                                    setSubState(2);
                                } else if (pointerX > mapPoints[4][0] && pointerX < mapPoints[4][0] + frameW && unlockedLevel >= 4) {
                                    level = 4;
                                    setSubState(2);
                                }
                            }
                        }
                    }
                    keyState = 999;
                    pointerX = -1;
                    pointerY = -1;
                    break;
                case 31:
                    // the four game slots of a level
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        areaX = 170;
                        areaY = 14;
                        rowX = 22;
                        rowY = 128;
                        frameW = 67;
                        frameH = 67;
                        boxX = (sw - frameW) / 2;
                        boxY = (sh - frameH) / 2;
                        cellW = 38;
                        cellH = 37;
                        iconW = 50;
                        iconH = 35;
                        panelW = 79;
                        panelH = 51;
                        lineCount = 0;
                        textW = 204;
                        lineH = 15;
                        textX = (sw - textW) / 2;
                        textY = 132;
                        sweepRow = 170;
                        amount = 16;
                        step = 0;
                        selection = 0;
                        try {
                            cursor = new Cursor();
                            animator = new CardAnimation();
                            background = Image.createImage("/Level" + (level + 1) + "_0.png");
                            highlightImage = Image.createImage("/singlegame_a_4.png");
                            layerImage = Image.createImage("/Level" + (level + 1) + "_1.png");
                            // All eight icons are loaded even though only four are dealt, because
                            // slots index them by game number.
                            for (int i = 0; i < gameIcons.length; i++) {
                                gameIcons[i] = Image.createImage("/Game_" + gameIconIds[i] + ".png");
                            }
                            captionImage = Image.createImage("/singlegame_a_2.png");
                            numberImage = Image.createImage("/LevelE_2.png");
                            letterImage = Image.createImage("/tf1.png");
                        } catch (Exception exception) {
                            errStr = "T:05";
                            errStr2 = exception.toString();
                            System.out.println("SINGLEGAME_A Create error:    ");
                        }
                        SoundPlayer.reset();
                    }
                    OptionStore.playMusic(soundMap);
                    switch (subState) {
                        case 0: {
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            // the level's own game plus three distinct random ones, shuffled
                            int[] picks = new int[slotsPerLevel];
                            // The first pick is levelGames[level] itself; the other three are
                            // random values below it, redrawn until they differ from each other.
                            picks[0] = levelGames[level];
                            picks[1] = GraphicsUtil.randomInt(levelGames[level]);
                            picks[2] = GraphicsUtil.randomInt(levelGames[level]);
                            while (picks[2] == picks[1]) {
                                picks[2] = GraphicsUtil.randomInt(levelGames[level]);
                            }
                            picks[3] = GraphicsUtil.randomInt(levelGames[level]);
                            while (picks[3] == picks[1] || picks[3] == picks[2]) {
                                picks[3] = GraphicsUtil.randomInt(levelGames[level]);
                            }
                            // Example for level 0, assuming randomInt(n) yields values below n:
                            // levelGames[0] is 3, so the three distinct picks must be 0, 1 and 2,
                            // and the level deals games 0 to 3 in shuffled order.
                            int[] order = GraphicsUtil.shuffle(picks);
                            // Every slot starts as not played (2).
                            for (int i = 0; i < slotsPerLevel; i++) {
                                slots[i][0] = order[i];
                                slots[i][1] = 2;
                            }
                            // Random face for the intro; sceneResult 1 selects its row.
                            selection = GraphicsUtil.randomInt(3);
                            slotIndex = 0;
                            // The screen opens with the fade-in, followed by the caption.
                            setSubState(4);
                            sceneResult = 1;
                            drawSoftKeys(33, g);
                            break;
                        }
                        case 2:
                            if (subStateEntered) {
                                subStateEntered = false;
                                step = 0;
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, frameH, frameW, frameH);
                            // Slots appear one per frame; after all four, the screen settles into
                            // sub-state 7.
                            step++;
                            if (step > slotsPerLevel) {
                                step = slotsPerLevel;
                                setSubState(7);
                            }
                            for (int i = 0; i < step; i++) {
                                // Slot i frame is at rowX + i * 50; its icon is inset by 2 px and
                                // 1 px.
                                GraphicsUtil.drawImageClipped(g, layerImage, rowX + i * iconW, rowY, 0, 0, cellW, cellH);
                                GraphicsUtil.drawImageClipped(g, gameIcons[slots[i][0]], rowX + i * iconW + 2, rowY + 1, 0, 0, iconH, iconH);
                            }
                            break;
                        case 4:
                            if (subStateEntered) {
                                subStateEntered = false;
                                animator.start();
                                GraphicsUtil.startTransition(sw, sh, 20, -9, 15, -9, 0);
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, frameH, frameW, frameH);
                            if (GraphicsUtil.updateTransition(g)) {
                                setSubState(5);
                            }
                            drawSoftKeys(33, g);
                            break;
                        case 5:
                            if (subStateEntered) {
                                subStateEntered = false;
                            }
                            step += 6;
                            // The caption is typed at 6 px per frame over two lines of 204 px.
                            // Each level's text takes two 15 px rows of the caption sprite.
                            if (step > textW) {
                                if (lineCount < 1) {
                                    lineCount++;
                                    step = 0;
                                } else {
                                    step = textW;
                                }
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, frameH, frameW, frameH);
                            // Finished lines are drawn whole; the current line is clipped to step.
                            GraphicsUtil.drawImageClipped(g, captionImage, textX, textY, 0, lineH * 2 * level, textW, lineH * lineCount);
                            GraphicsUtil.drawImageClipped(g, captionImage, textX, textY + lineH * lineCount, 0, lineH * (2 * level + lineCount), step, lineH);
                            drawSoftKeys(13, g);
                            break;
                        case 6:
                            if (subStateEntered) {
                                subStateEntered = false;
                                animator.start();
                                GraphicsUtil.startTransition(sw, sh, 20, -9, 15, -9, 0);
                                GraphicsUtil.startTransition(sw, sh, 10, amount, sw, 0, 0);
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            for (int i = 0; i < slotsPerLevel; i++) {
                                GraphicsUtil.drawImageClipped(g, layerImage, rowX + i * iconW, rowY, 0, 0, cellW, cellH);
                                GraphicsUtil.drawImageClipped(g, gameIcons[slots[i][0]], rowX + i * iconW + 2, rowY + 1, 0, 0, iconH, iconH);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                setSubState(7);
                            }
                            // The face stays drawn at its corner while the transition plays.
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, selection * frameW, sceneResult * frameH, frameW, frameH);
                            break;
                        case 7:
                            if (subStateEntered) {
                                subStateEntered = false;
                                animator.start();
                            }
                            GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX, areaY, 0, frameH, frameW, frameH);
                            for (int i = 0; i < slotsPerLevel; i++) {
                                GraphicsUtil.drawImageClipped(g, layerImage, rowX + i * iconW, rowY, 0, 0, cellW, cellH);
                                GraphicsUtil.drawImageClipped(g, gameIcons[slots[i][0]], rowX + i * iconW + 2, rowY + 1, 0, 0, iconH, iconH);
                                // Result marks under each icon use row slots[i][1]: 0 lost, 1 won,
                                // 2 not played.
                                GraphicsUtil.drawImageClipped(g, letterImage, rowX + i * iconW + 2, rowY + 13, 0, slots[i][1] * iconH, iconH, iconH);
                            }
                            animator.paintFrames(g, numberImage, rowX + slotIndex * iconW - 6, rowY - 7, new int[][]{{0, 0, 2}, {panelH, 0, 2}, {panelH * 2, 0, 2}, {-panelH, 0, 3}}, panelH, panelH);
                            // Title strip for the selected slot's game, cut from its icon image to
                            // the right of the 35 px icon.
                            GraphicsUtil.drawImageClipped(g, gameIcons[slots[slotIndex][0]], (sw - panelW) / 2, sweepRow, iconH, 0, panelW, iconH);
                            drawSoftKeys(14, g);
                            break;
                        case 8:
                            if (subStateEntered) {
                                subStateEntered = false;
                                animator.start();
                                if (sceneResult == 1) {
                                    selection = 1 + GraphicsUtil.randomInt(2);
                                } else {
                                    selection = GraphicsUtil.randomInt(3);
                                }
                            }
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            // The face is shown large in the centre for 12 frames; then sub-state
                            // 10 moves it to the corner.
                            if (1 == animator.paintFramesAt(g, highlightImage, new int[][]{{boxX, boxY, 12}}, selection * frameW, sceneResult * frameH, frameW, frameH)) {
                                setSubState(10);
                            }
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                // The chosen slot's game becomes currentGame before the switch.
                                currentGame = slots[slotIndex][0];
                                System.out.println("Close nowGame=" + currentGame);
                                setState(nextState);
                                setSubState(0);
                            }
                            break;
                        case 10:
                            if (subStateEntered) {
                                subStateEntered = false;
                                cursor.moveTo(boxX, boxY);
                            }
                            GraphicsUtil.fillRectClipped(g, 0, 0, sw, sh, 0);
                            // Moves from the centre toward (areaX, areaY) in steps of (170 - 86) /
                            // 5 = 16 and (14 - 126) / 5 = -22.
                            if (cursor.drawAndMove(g, highlightImage, new int[][]{{selection * frameW, sceneResult * frameH, 1}}, frameW, frameH, areaX, areaY, (areaX - boxX) / 5, (areaY - boxY) / 5) >= 2) {
                                setSubState(6);
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    // A tap on slot i must have x within 38 px after rowX + i * 50 and y within 38
                    // px below rowY; it also acts as select.
                    if (pointerX > rowX && pointerX < rowX + iconW * slotsPerLevel && pointerY > rowY && pointerY < rowY + cellW && (pointerX - rowX) % iconW < cellW) {
                        slotIndex = (pointerX - rowX) / iconW;
                        keyState = 5;
                    }
                    switch (keyState) {
                        case 3:
                        case 52:
                            if (slotIndex > 0) {
                                slotIndex--;
                            }
                            break;
                        case 4:
                        case 54:
                            if (slotIndex < slotsPerLevel - 1) {
                                slotIndex++;
                            }
                            break;
                        case 5:
                        case 6:
                        case 53:
                            // Only unplayed slots can be started. During the caption, select skips
                            // ahead to the slot reveal.
                            if (subState == 7 && slots[slotIndex][1] == 2) {
                                nextState = 11;
                                setSubState(9);
                                break;
                            }
                            if (subState == 5) {
                                setSubState(2);
                            }
                            break;
                        // The right soft key returns to the map through the closing transition.
                        case 7:
                            nextState = 30;
                            setSubState(9);
                            break;
                        default:
                            break;
                    }
                    pointerX = -1;
                    pointerY = -1;
                    keyState = 999;
                    break;
                case 33: {
                    // challenge mode
                    if (stateEntered) {
                        stateEntered = false;
                        keyState = 999;
                        gameMode = 33;
                        currentGame = 0;
                        level = 0;
                        frameW = 35;
                        frameH = 51;
                        amount = 4;
                        cellW = 50;
                        cellH = 55;
                        // Grid of 4 columns 50 px apart, centred at x = (240 - 3 * 50 - 35) / 2 =
                        // 27.
                        areaX = (sw - (amount - 1) * cellW - frameW) / 2;
                        areaY = 75;
                        iconW = 77;
                        iconH = 15;
                        panelW = 13;
                        rowY = 239;
                        boxX = 77;
                        boxY = 262;
                        sweepX = 163;
                        try {
                            animator = new CardAnimation();
                            animator.start();
                            background = Image.createImage("/challenge.png");
                            highlightImage = Image.createImage("/Game_null.png");
                            for (int i = 0; i < gameIcons.length; i++) {
                                gameIcons[i] = Image.createImage("/Game_" + gameIconIds[i] + ".png");
                            }
                            layerImage = Image.createImage("/LevelE_2.png");
                            letterImage = Image.createImage("/letter1.png");
                        } catch (Exception exception) {
                            errStr = "T:12";
                            errStr2 = exception.toString();
                        }
                        setSubState(0);
                        SoundPlayer.reset();
                    }
                    OptionStore.playMusic(soundMap);
                    GraphicsUtil.drawImageClipped(g, background, 0, 0, 0, 0, sw, sh);
                    // Two rows of four: game i sits at column i % 4 and row i / 4. Locked games
                    // draw the placeholder icon.
                    for (int i = 0; i < gameCount; i++) {
                        if (gameUnlocked[i] == -1) {
                            GraphicsUtil.drawImageClipped(g, highlightImage, areaX + i % amount * cellW, areaY + i / amount * cellH, 0, 0, frameW, frameW);
                        } else {
                            GraphicsUtil.drawImageClipped(g, gameIcons[i], areaX + i % amount * cellW, areaY + i / amount * cellH, 0, 0, frameW, frameW);
                        }
                    }
                    animator.paintFrames(g, layerImage, areaX + challengeIndex % amount * cellW - 8, areaY + challengeIndex / amount * cellH - 8, new int[][]{{0, 0, 2}, {frameH, 0, 2}, {frameH * 2, 0, 2}, {-frameH, 0, 3}}, frameH, frameH);
                    // A locked selection shows placeholder characters in place of the name and
                    // both scores.
                    if (gameUnlocked[challengeIndex] == -1) {
                        for (int i = 0; i < 3; i++) {
                            GraphicsUtil.drawImageClipped(g, letterImage, boxX + 9 * i, boxY, 90, 52, 9, 12);
                            GraphicsUtil.drawImageClipped(g, letterImage, sweepX + 9 * i, boxY, 90, 52, 9, 12);
                            GraphicsUtil.drawImageClipped(g, letterImage, boxX + 30 + 9 * i, boxY + 21, 90, 65, 9, 12);
                        }
                    } else {
                        // An unlocked selection shows the game's title strip, the stored name, the
                        // best score and the last score.
                        GraphicsUtil.drawImageClipped(g, gameIcons[challengeIndex], (sw - iconW) / 2, rowY, frameW, 20, iconW, iconH);
                        GraphicsUtil.drawTiles(g, letterImage, boxX, boxY, 0, 0, panelW, panelW, playerNames[challengeIndex]);
                        GraphicsUtil.drawDigits(g, letterImage, sweepX, boxY, 0, 52, bestScore[challengeIndex], 9, 12);
                        GraphicsUtil.drawDigits(g, letterImage, boxX + 30, boxY + 21, 0, 65, lastScore[challengeIndex], 9, 12);
                    }
                    switch (subState) {
                        case 0:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.noop(sw, sh, 1);
                            }
                            if (GraphicsUtil.isReady(g)) {
                                setSubState(7);
                            }
                            break;
                        case 7:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.reset();
                            }
                            drawSoftKeys(14, g);
                            break;
                        case 9:
                            if (subStateEntered) {
                                subStateEntered = false;
                                GraphicsUtil.startTransitionSized(sw, sh, 20, -9, 15, -9, 0);
                            }
                            if (GraphicsUtil.updateTransition(g)) {
                                setState(nextState);
                                setSubState(nextSubState);
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyState == 999 && (pointerX == -1 || pointerY == -1)) {
                        break;
                    }
                    if (subState == 7) {
                        // A tap picks cell (x - areaX) / 50 + (y - areaY) / 55 * 4, but only if it
                        // lands inside a 35 x 51 icon area and the game is unlocked. Example: x =
                        // 90, y = 140 gives 63 / 50 + (65 / 55) * 4 = 1 + 4 = 5.
                        if (pointerX > areaX && pointerX < areaX + cellW * amount && pointerY > areaY && (pointerX - areaX) % cellW < frameW && (pointerY - areaY) % cellH < frameH) {
                            int picked = (pointerX - areaX) / cellW + (pointerY - areaY) / cellH * amount;
                            if (picked < gameCount && gameUnlocked[picked] != -1) {
                                challengeIndex = picked;
                                keyState = 5;
                            }
                        }
                        switch (keyState) {
                            case 1:
                            case 50:
                                // Grid moves: up and down step by a whole row of amount (4), and
                                // stay inside 0..gameCount-1.
                                if (challengeIndex >= amount) {
                                    challengeIndex -= amount;
                                }
                                break;
                            case 2:
                            case 56:
                                if (challengeIndex + amount < gameCount) {
                                    challengeIndex += amount;
                                }
                                break;
                            case 3:
                            case 52:
                                if (challengeIndex > 0) {
                                    challengeIndex--;
                                }
                                break;
                            case 4:
                            case 54:
                                if (challengeIndex < gameCount - 1) {
                                    challengeIndex++;
                                }
                                break;
                            case 5:
                            case 6:
                            case 53:
                                // Locked games can be highlighted but not started.
                                if (gameUnlocked[challengeIndex] != -1) {
                                    currentGame = challengeIndex;
                                    nextState = 11;
                                    nextSubState = 0;
                                    setSubState(9);
                                }
                                break;
                            case 7:
                                // The right soft key goes back to the main menu.
                                nextState = 4;
                                setSubState(9);
                                break;
                            case 57:
                                // debug mode: unlock every game
                                if (displayerror) {
                                    for (int i = 0; i < bestScore.length; i++) {
                                        gameUnlocked[i] = 0;
                                    }
                                    saveChallengeScores();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    pointerX = -1;
                    pointerY = -1;
                    keyState = 999;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception exception) {
            // The state and sub-state at the failure go into the overlay text.
            errStr = "S:" + state + ":" + subState;
            errStr2 = exception.toString();
            System.out.println("Exception S:" + state + ":" + subState);
        }
        if (displayerror) {
            GraphicsUtil.fillRectClipped(g, 2, 2, 5, 5, 16776960);
            GraphicsUtil.drawLabel(g, errStr, 8, 0, 16711680);
            GraphicsUtil.drawLabel(g, errStr2, 8, 12, 16711680);
        }
        // Clears a 12 px band below the logical screen height.
        GraphicsUtil.fillRectClipped(g, 0, sh, sw, 12, 0);
    }

    /**
     * Restores challenge data from record 1 of challengeStoreName, in the order
     * saveChallengeScores writes it: per game the unlocked flag, help flag, best and last scores,
     * then six name ints. That is 8 * 10 = 80 four-byte ints, 320 bytes in all.
     */
    public void loadChallengeScores() {
        byte[] record = null;
        int size = -1;
        try {
            // Opening with create set to true makes an empty store on first run; there is then no
            // record, and size stays -1.
            RecordStore recordstore = RecordStore.openRecordStore(challengeStoreName, true);
            if (recordstore.getNumRecords() > 0) {
                size = recordstore.getRecordSize(1);
                record = new byte[size];
                recordstore.getRecord(1, record, 0);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            errStr = "T:16";
            errStr2 = "loadChallengeTop";
            System.out.println("read loadGame file error:  " + exception.getMessage());
        }
        if (size > 0) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                // The flags were written as ints and are narrowed back to bytes, so -1 is kept. A
                // short record stops reading at the first missing int and leaves the remaining
                // entries as initialised.
                for (int i = 0; i < bestScore.length; i++) {
                    gameUnlocked[i] = (byte) datainputstream.readInt();
                }
                for (int i = 0; i < bestScore.length; i++) {
                    helpShown[i] = (byte) datainputstream.readInt();
                }
                for (int i = 0; i < bestScore.length; i++) {
                    bestScore[i] = datainputstream.readInt();
                }
                for (int i = 0; i < bestScore.length; i++) {
                    lastScore[i] = datainputstream.readInt();
                }
                for (int i = 0; i < bestScore.length; i++) {
                    for (int j = 0; j < nameLength; j++) {
                        playerNames[i][j] = datainputstream.readInt();
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns the bracketed entries that follow the given tag in a text resource.
     */
    public String[] readStoryLines(String fileName, String tag) {
        String[] strings;
        try {
            // Reads at most 20000 bytes in one read call and decodes them as UTF-8.
            byte[] data = new byte[20000];
            InputStream inputstream = openResource(getClass(), fileName);
            int read = inputstream.read(data);
            inputstream.close();
            String text = new String(data, 0, read, "UTF-8").trim();
            String openTag = "<" + tag + ">";
            // The section runs from just after <tag> to the next '<'.
            int start = text.indexOf(openTag, 0) + openTag.length();
            int end = text.indexOf("<", start);
            int count = 0;
            // Only '[' positions strictly after start and before end are counted, so a '['
            // directly after the tag is skipped and a separator such as a line break must come
            // first. Example: "<999>\n[a]\n[bc]\n<" yields "a" and "bc".
            for (int open = text.indexOf("[", start); open > start && open < end; open = text.indexOf("[", open + 1)) {
                count++;
            }
            strings = new String[count];
            int index = 0;
            int open = text.indexOf("[", start);
            while (open > start && open < end) {
                int close = text.indexOf("]", open + 1);
                if (close > open && close < end) {
                    strings[index] = text.substring(open + 1, close);
                    index++;
                    open = text.indexOf("[", close + 1);
                }
            }
        } catch (Exception exception) {
            // Any failure, such as a missing resource, returns null.
            System.out.println("ReadString error:  " + exception);
            return null;
        }
        return strings;
    }

    /**
     * Serialises challenge data into record 1 of challengeStoreName, in the layout
     * loadChallengeScores reads.
     */
    public void saveChallengeScores() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            for (int i = 0; i < bestScore.length; i++) {
                dataoutputstream.writeInt(gameUnlocked[i]);
            }
            for (int i = 0; i < bestScore.length; i++) {
                dataoutputstream.writeInt(helpShown[i]);
            }
            for (int i = 0; i < bestScore.length; i++) {
                dataoutputstream.writeInt(bestScore[i]);
            }
            for (int i = 0; i < bestScore.length; i++) {
                dataoutputstream.writeInt(lastScore[i]);
            }
            for (int i = 0; i < bestScore.length; i++) {
                for (int j = 0; j < nameLength; j++) {
                    dataoutputstream.writeInt(playerNames[i][j]);
                }
            }
        } catch (Exception exception) {
            errStr = "T:18";
            errStr2 = "saveChallengeTop";
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(challengeStoreName, true);
            // The first save adds the record, which becomes id 1 in a new store; later saves
            // overwrite id 1.
            if (recordstore.getNumRecords() < 1) {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } else {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            errStr = "T:19";
            errStr2 = "saveChallengeTop";
        }
    }

    /**
     * Writes campaign progress into record 1 of progressStoreName as seven ints (28 bytes):
     * unlockedLevel, the five level percentages, then level.
     */
    public void saveProgress(int slot) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt(unlockedLevel);
            for (int i = 0; i < StageCount; i++) {
                dataoutputstream.writeInt(levelPercent[i]);
            }
            dataoutputstream.writeInt(level);
        } catch (Exception exception) {
            errStr = "T:20";
            errStr2 = "saveChallengeTop";
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(progressStoreName, true);
            if (recordstore.getNumRecords() < 1) {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } else {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            errStr = "T:21";
            errStr2 = "saveChallengeTop";
        }
    }

    /**
     * Reads the record that saveProgress writes. With no record it resets progress and returns -1;
     * otherwise it returns the record size, which state 9 uses to decide whether to offer
     * Continue.
     */
    public int loadProgress() {
        byte[] record = null;
        int size = -1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(progressStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                size = recordStore.getRecordSize(1);
                record = new byte[size];
                recordStore.getRecord(1, record, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            errStr = "T:22";
            errStr2 = "loadChallengeTop";
        }
        if (size > 0) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                unlockedLevel = datainputstream.readInt();
                for (int i = 0; i < StageCount; i++) {
                    levelPercent[i] = datainputstream.readInt();
                }
                level = datainputstream.readInt();
            } catch (Exception exception) {
            }
        } else {
            unlockedLevel = 0;
            for (int i = 0; i < StageCount; i++) {
                levelPercent[i] = 0;
            }
            level = 0;
        }
        return size;
    }

    /**
     * Maps Commands to the soft-key values paint() expects: OK and menu act as the left soft key
     * (6); back, skip and info act as the right (7).
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            keyState = 6;
        }
        if (c == menuCommand) {
            keyState = 6;
        }
        if (c == backCommand) {
            keyState = 7;
        }
        if (c == skipCommand) {
            keyState = 7;
        }
        if (c == infoCommand) {
            keyState = 7;
        }
    }

    /**
     * Shows the soft keys for a two-digit code. Each digit is a 1-based icon index into imgSoft,
     * or a Command in Command mode.
     */
    public void drawSoftKeys(int i, Graphics g) {
        if (softkey) {
            if (softKeyType != i) {
                removeCommand(okCommand);
                removeCommand(menuCommand);
                removeCommand(spaceCommand);
                removeCommand(backCommand);
                removeCommand(skipCommand);
                removeCommand(infoCommand);
                String optStr = "" + i;
                int num = optStr.length();
                // In Command mode each digit adds one Command: 1 ok, 2 menu, 3 space, 4 back, 5
                // skip, 6 info.
                for (int j = 0; j < num; j++) {
                    int commandId = Integer.parseInt(optStr.substring(j, j + 1));
                    switch (commandId) {
                        case 1:
                            addCommand(okCommand);
                            break;
                        case 2:
                            addCommand(menuCommand);
                            break;
                        case 3:
                            addCommand(spaceCommand);
                            break;
                        case 4:
                            addCommand(backCommand);
                            break;
                        case 5:
                            addCommand(skipCommand);
                            break;
                        case 6:
                            addCommand(infoCommand);
                            break;
                        default:
                            break;
                    }
                }
                setCommandListener(this);
            }
        } else {
            // tens digit picks the left soft key icon, units digit the right one
            GraphicsUtil.drawImageClipped(g, imgSoft, 0, sh - 16, (i / 10 - 1) * 33, 0, 33, 16);
            // Example: code 13 draws the icon at source x 0 on the left and the one at source x 66
            // on the right.
            GraphicsUtil.drawImageClipped(g, imgSoft, sw - 33, sh - 16, (i % 10 - 1) * 33, 0, 33, 16);
        }
    }

    /**
     * Records a key for the next paint. Negative codes are made positive, and 21 and 22 become 6
     * and 7 so that they match the soft-key values.
     */
    public void keyPressed(int keyIndex) {
        if (keyIndex < 0) {
            keyIndex = 0 - keyIndex;
        }
        if ((keyIndex == 21) || (keyIndex == 22)) {
            keyIndex -= 15;
        }
        keyState = keyIndex;
        lastkey = keyIndex;
    }

    /**
     * Normalises the code the same way as keyPressed, lets a running scene handle the release, and
     * clears the held key.
     */
    public void keyReleased(int keyIndex) {
        if (keyIndex < 0) {
            keyIndex = 0 - keyIndex;
        }
        if ((keyIndex == 21) || (keyIndex == 22)) {
            keyIndex -= 15;
        }
        if (state == 11 && subState == 7) {
            scene.onKeyReleased(keyIndex);
        }
        lastkey = 999;
    }

    /**
     * Taps in the bottom corners act as soft keys; any other tap is stored for paint(). With 33 x
     * 16 icons, the left zone is 0 < x < 49 and 296 < y < 320, and the right zone is 191 <= x <=
     * 240 and 296 <= y <= 320.
     */
    public void pointerPressed(int x, int y) {
        if ((x != -1 || y != -1) && !screenTouched) {
            screenTouched = true;
        }
        if ((x > 0) && (x < (widthSoft + widthSoft / 2)) && (y < sh) && (y > (sh - (heightSoft + heightSoft / 2)))) {
            keyState = 6;
            pointerX = -1;
            pointerY = -1;
        } else if ((x >= (sw - (widthSoft + widthSoft / 2))) && (x <= sw) && (y >= (sh - (heightSoft + heightSoft / 2))) && (y <= sh)) {
            keyState = 7;
            pointerX = -1;
            pointerY = -1;
        } else {
            pointerX = x;
            pointerY = y;
        }
    }

    /**
     * A tap that paint() has not read before the release is discarded.
     */
    public void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * Drops every per-state resource so the next state's block (run once via stateEntered) starts
     * clean and old images can be collected. scene is not touched and must be released by the
     * caller.
     */
    public void setState(int newState) {
        stateEntered = true;
        stateChanged = true;
        state = newState;
        if (animator != null) {
            animator = null;
        }
        if (cursor != null) {
            cursor = null;
        }
        if (background != null) {
            background = null;
        }
        if (highlightImage != null) {
            highlightImage = null;
        }
        if (layerImage != null) {
            layerImage = null;
        }
        if (iconImage != null) {
            iconImage = null;
        }
        if (confirmImage != null) {
            confirmImage = null;
        }
        if (captionImage != null) {
            captionImage = null;
        }
        for (int i = 0; i < gameIcons.length; i++) {
            if (gameIcons[i] != null) {
                gameIcons[i] = null;
            }
        }
        if (numberImage != null) {
            numberImage = null;
        }
        if (letterImage != null) {
            letterImage = null;
        }
        if (bufferGraphics != null) {
            bufferGraphics = null;
        }
        if (mapPoints != null) {
            mapPoints = (int[][]) null;
        }
        if (tempValues != null) {
            tempValues = null;
        }
        if (animators != null) {
            for (int i = 0; i < animators.length; i++) {
                animators[i] = null;
            }
            animators = null;
        }
        if (TextData != null) {
            TextData = null;
        }
        // Helper buffers held in GraphicsUtil and TextPager are cleared too.
        if (GraphicsUtil.shuffleBuffer != null) {
            GraphicsUtil.shuffleBuffer = null;
        }
        if (TextPager.lines != null) {
            TextPager.lines = null;
        }
    }

    /**
     * subStateEntered makes each sub-state's one-time setup block run again.
     */
    public void setSubState(int newSubState) {
        subStateEntered = true;
        subStateChanged = true;
        subState = newSubState;
        // Any transition image is dropped on every sub-state change.
        if (transitionImage != null) {
            transitionImage = null;
        }
    }

    /**
     * Called when the canvas is hidden. The first call after startCount reaches 1 only raises it
     * to 2. After that, sound is stopped, and a game in play is paused with pauseStart recorded.
     */
    public void hideNotify() {
        if (startCount == 1) {
            startCount++;
            return;
        }
        SoundPlayer.reset();
        if (state == 11 && subState == 7) {
            pause = true;
            pauseStart = currentMillis();
            setState(17);
        }
    }

    // RC4 key schedule
    private void initCipherState(byte[] keyBytes) {
        // Identity permutation, then 256 swaps driven by the key. The bytes are signed, but & 0xff
        // keeps only the low 8 bits of the sum, so j comes out the same as with unsigned bytes.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4State[i] + keyBytes[i % keyBytes.length]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiply-XOR hash over the bytes in the platform encoding, from last to first, starting at
     * 147; int overflow wraps. Example: "A" (65) gives 147 * 147 = 21609, then 21609 ^ 65 = 21544.
     */
    private final static int hashName(String name) {
        byte[] bytes = name.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; --i) {
                hash = (hash * 147) ^ bytes[i - 1];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    /**
     * Clock for game timing; it reads 0 until startup finishes.
     */
    public static long currentMillis() {
        if (startCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * 打开资源文件
     */
    public static InputStream openResource(Class ctx, String filename) {
        // Returns null until startup finishes. With a class it uses that class's lookup; without
        // one it makes the name absolute, since a relative name on String's class would resolve
        // inside java/lang.
        if (startCount >= 1) {
            if (ctx != null) {
                return ctx.getResourceAsStream(filename);
            }
            if (!filename.startsWith("/")) {
                filename = "/" + filename;
            }
            return "".getClass().getResourceAsStream(filename);
        }
        return null;
    }

    /**
     * Each character c at position j becomes (c - 1) ^ j, because - binds tighter than ^. Example:
     * "bc" gives (98 - 1) ^ 0 = 97, 'a', and (99 - 1) ^ 1 = 99, 'c'.
     */
    private String mDeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int i = 0;
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] - 1 ^ i++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to the input
    private void cipherCrypt(byte[] inBuf, int inOff, byte[] outBuf,
            int outOff, int inLen) {
        // Starts from the saved indices so that consecutive calls continue one keystream. For each
        // byte it swaps S[i] and S[j] and XORs the input with S[(S[i] + S[j]) & 0xff].
        int i = rc4I;
        int j = rc4J;

        for (int n = 0; n < inLen; ++n) {
            i = (i + 1) & 0xff;
            j = (j + rc4State[i]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            outBuf[outOff + n] = (byte) (inBuf[inOff + n]
                    ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 style digest with a modified fifth initial word
    private final void resetDigest() {
        // Must be called before updateDigest, which writes into the sha1Block allocated below;
        // finishDigest drops both buffers.
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1Count = 0L;
        sha1Pending = 0;

        sha1H4 = -1009589776;
        sha1Block = new byte[64];
        sha1W = new int[80];
    }

    /**
     * Stores i big-endian at dst[dpos..dpos+3].
     */
    private static void writeIntBytes(byte[] dst, int dpos, int i) {
        dst[dpos] = (byte) (i >>> 24);
        dst[dpos + 1] = (byte) (i >>> 16);
        dst[dpos + 2] = (byte) (i >>> 8);
        dst[dpos + 3] = (byte) (i);
    }

    /**
     * SHA-1 compression of the 64 bytes at src[spos] into the five chaining words; sha1Count gains
     * 512 bits per block.
     */
    private void digestBlock(byte[] src, int spos) {
        int[] ww = sha1W;

        for (int i = 0; i < 16; ++i) {
            // The first byte is not masked, but shifting it left by 24 discards its sign-extension
            // bits.
            ww[i] = (((src[spos] << 24))
                    | ((src[spos + 1] & 0xFF) << 16)
                    | ((src[spos + 2] & 0xFF) << 8) | (src[spos + 3] & 0xFF));
            spos += 4;
        }
        // Expands the schedule to 80 words, each the XOR of four earlier words rotated left by 1.
        for (int i = 16; i < 80; ++i) {
            int XOR = ww[i - 3] ^ ww[i - 8] ^ ww[i - 14] ^ ww[i - 16];
            ww[i] = (XOR << 1) | (XOR >>> 31);
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int i;

        // Four rounds of 20 steps, each round with its own function and constant: choose, parity,
        // majority, parity.
        for (i = 0; i < 20; ++i) {
            int t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + ww[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 40; ++i) {
            int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + ww[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 60; ++i) {
            int t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + ww[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        for (; i < 80; ++i) {
            int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + ww[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        sha1Count += 512;
    }

    /**
     * Pads and finishes the digest once, then writes the five words big-endian to dst. A second
     * call finds sha1Block null and writes the same value again.
     */
    private final void finishDigest(byte[] dst, int dpos) {
        byte[] buf = sha1Block;

        if (buf != null) {
            int pend = sha1Pending;
            // Bit length is the bits of processed blocks plus pending bytes * 8. Example: 20
            // pending bytes with nothing processed gives 160.
            long msglen = sha1Count + (pend << 3);
            // append the 0x80 terminator
            buf[pend++] = (byte) 0x80;
            // pad with zeros, using an extra block if the length field no longer fits
            if (pend > 56) {
                // Example: 56 pending bytes become 57 after the 0x80, so a second block carries
                // the length.
                while (pend < 64) {
                    buf[pend++] = (byte) 0;
                }
                digestBlock(buf, 0);
                pend = 0;
            }
            while (pend < 56) {
                buf[pend++] = (byte) 0;
            }

            // message length in bits, big-endian
            writeIntBytes(buf, 56, (int) (msglen >> 32));
            writeIntBytes(buf, 60, (int) msglen);
            digestBlock(buf, 0);
            sha1Block = null;
            sha1W = null;
        }

        writeIntBytes(dst, dpos, sha1H0);
        writeIntBytes(dst, dpos + 4, sha1H1);
        writeIntBytes(dst, dpos + 8, sha1H2);
        writeIntBytes(dst, dpos + 12, sha1H3);
        writeIntBytes(dst, dpos + 16, sha1H4);
    }

    /**
     * Finishes the digest into a new 20-byte array.
     */
    private final byte[] digestValue() {
        byte[] digest = new byte[20];

        finishDigest(digest, 0);
        return digest;
    }

    /**
     * Buffers input into 64-byte blocks: it first completes a partly filled block, then digests
     * whole blocks straight from src, then keeps the rest. Example: 60 pending and 10 new bytes
     * digest one block and leave 6 pending.
     */
    private final void updateDigest(byte[] src, int spos, int srclen) {
        if (sha1Pending > 0) {
            int left = 64 - sha1Pending;

            // If src cannot fill the block, all of it is appended below.
            if (srclen >= left) {
                System.arraycopy(src, spos, sha1Block, sha1Pending, left);
                digestBlock(sha1Block, 0);
                sha1Pending = 0;
                spos += left;
                srclen -= left;
            }
        }
        while (srclen >= 64) {
            digestBlock(src, spos);
            spos += 64;
            srclen -= 64;
        }

        System.arraycopy(src, spos, sha1Block, sha1Pending, srclen);
        sha1Pending += srclen;
    }

    /**
     * Current Displayable of the app, or null during the splash or when none is set.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(app).getCurrent() == null
                ? null : startCount < 1 ? null : Display.getDisplay(app).getCurrent();
    }

    /**
     * Moves startCount from 0 to 1, which ends the splash behaviour.
     */
    private void markStarted() {
        startCount++;
    }

    /**
     * Reads a big-endian int from four bytes.
     */
    private static int readIntBytes(byte[] src, int spos) {
        return ((src[spos] & 0xFF) << 24) | ((src[spos + 1] & 0xFF) << 16)
                | ((src[spos + 2] & 0xFF) << 8) | (src[spos + 3] & 0xFF);
    }

    /**
     * Checks and decrypts a payload laid out as follows: byte 0 is the magic value, bytes 1..7 are
     * a header, and the rest is an RC4-encrypted body. The decrypted body holds the result length,
     * a 4-byte field that must be -1, the data, and a trailing 20-byte digest.
     */
    private byte[] decryptPayload(byte[] keyData, byte[] data)
            throws IllegalArgumentException {
        int len = data.length;

        // 36 bytes is the minimum: 8 header bytes, 8 bytes of length fields and a 20-byte digest.
        if (len < 36 || data[0] != magic) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the digest of header bytes 1..7 followed by keyData.
        resetDigest();
        updateDigest(data, 1, 7);
        updateDigest(keyData, 0, keyData.length);

        byte[] rc4Key = digestValue();
        initCipherState(rc4Key);

        byte[] inner = new byte[len - 8];
        cipherCrypt(data, 8, inner, 0, len - 8);

        // the last 20 bytes are a digest of the header and the decrypted body
        resetDigest();
        // The check digest covers the full 8-byte header and the decrypted bytes before the
        // trailing 20.
        updateDigest(data, 0, 8);
        updateDigest(inner, 0, len - 28);
        byte[] chk = digestValue();

        for (int i = 0; i < 20; i++) {
            if (chk[i] != inner[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        // Example: a 652-byte payload decrypts to 644 bytes; the digest check covers the first 624
        // of them, and the copied data is 616 bytes from offset 8.
        int decompLen = readIntBytes(inner, 0);
        int expected = readIntBytes(inner, 4);
        byte[] result = new byte[decompLen];

        if (expected == -1) {
            // Copies len - 36 bytes. A declared length shorter than that throws; a longer one
            // leaves zeros at the end.
            System.arraycopy(inner, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-character strings passed through mDeString, and decrypts
     * payload with it. Any failure gives null.
     */
    private byte[] loadKeyBytes() {
        try {
            byte[] keyData = new byte[16];
            System.arraycopy(mDeString("eh32fec@").getBytes(), 0, keyData, 0, 8);
            System.arraycopy(mDeString("975b26f5").getBytes(), 0, keyData, 8, 8);
            return decryptPayload(keyData, payload);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Decrypts the payload, stores its first 80 bytes in codes as 20 big-endian ints written as
     * decimal strings, and decodes the rest as the splash image. Any failure, including a null
     * decryption result, ends the app through notifyDestroyed.
     */
    private void loadResources() {
        try {
            payload = loadKeyBytes();
            int n = 0;
            for (int i = 0; i < codes.length; i++) {
                codes[i] = "" + (((payload[n] & 0xff) << 24)
                        | ((payload[n + 1] & 0xff) << 16)
                        | ((payload[n + 2] & 0xff) << 8)
                        | (payload[n + 3] & 0xff));
                n += 4;
            }
            // Image data starts at offset 80, right after the 20 four-byte ints.
            splashImage = Image.createImage(payload, 80, payload.length - 80);
            // The decrypted bytes are dropped once the image is built.
            payload = null;
            if (splashImage == null) {
                app.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            app.notifyDestroyed();
        }
    }

    /**
     * Draws str with a one-pixel black outline: black copies above, left, right and below, then
     * white on top at (x, y).
     */
    private static final void DrawEffect(Graphics g, String str, int x, int y) {
        int Flag = Graphics.TOP | Graphics.LEFT;

        g.setColor(0x000000);

        g.drawString(str, x, y - 1, Flag);
        g.drawString(str, x - 1, y, Flag);
        g.drawString(str, x + 1, y, Flag);
        g.drawString(str, x, y + 1, Flag);

        g.setColor(0xffffff);
        g.drawString(str, x, y, Flag);
    }

    /**
     * Hands control to the game MIDlet by calling initGame and then resumeGame; the splash MIDlet
     * must be a GameMIDlet.
     */
    public void destroyGame() throws Exception {
        ((GameMIDlet) app).initGame();
        ((GameMIDlet) app).resumeGame();
    }

    /**
     * Per-frame hook of the splash loop; its body is empty.
     */
    private void tick() {
    }

    /**
     * Splash constructor: sets 64 ms frames for a 2048 ms splash, decrypts the payload before
     * anything is shown, then makes this canvas current.
     */
    public GameCanvas(MIDlet midlet, int splash) {
        splashFrameTime = 64;
        splashDuration = 2048L;
        splashTime = 0L;
        app = midlet;
        // app must be set before this call, because failures end the app through it.
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(app).setCurrent(this);
    }

    /**
     * Starts run() on a new thread; in splash mode this plays the splash and then hands over.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * True when the hash of codes[4] minus splashTime differs from checkValue4. The subtraction is
     * done in long because splashTime is long, and the hash assumes codes[4] has already been
     * rewritten by the splash paints.
     */
    public static boolean checkKey0() {
        return checkValue4 != hashName(codes[4]) - splashTime;
    }

    /**
     * Same test for codes[19] against checkValue19.
     */
    public static boolean checkKey1() {
        return checkValue19 != hashName(codes[19]) - splashTime;
    }

    /**
     * Same test for codes[7] against checkValue7.
     */
    public static boolean checkKey2() {
        return checkValue7 != hashName(codes[7]) - splashTime;
    }
}
