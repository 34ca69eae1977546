import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the game headless in MicroEmulator, behind the licence check: startCount is 1, as the
 * splash leaves it, and the game canvas is the one GameMIDlet.initGame creates. Frames are painted
 * one at a time on a 240x320 image instead of by the game thread.
 */
public abstract class GameTestBase {

    static GameMIDlet midlet;
    GameCanvas game;
    Graphics g;

    @BeforeClass
    public static void startHost() throws Exception {
        // The host and MIDlet are static, so the emulator starts once per JVM and is shared by
        // every test class.
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--quiet"});
            midlet = new GameMIDlet();
        }
    }

    @Before
    public void newGame() throws Exception {
        // Every record store is deleted, so each test begins as a first run.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        OptionStore.setEnabled(false);
        // These statics outlive a test because GameCanvas keeps them on the class, so each test
        // resets them.
        GameCanvas.keyState = 999;
        GameCanvas.lastkey = 999;
        GameCanvas.displayerror = false;
        GameCanvas.pause = false;
        GameCanvas.pausedTotal = 0;
        // This is set before initGame so the canvas it builds starts in the state the splash
        // leaves.
        setStatic(GameCanvas.class, "startCount", 1);
        midlet.initGame();
        game = (GameCanvas) get(midlet, "game");
        g = Image.createImage(GameCanvas.sw, GameCanvas.sh).getGraphics();
        // The player is taken before the loading screen replaces it with a new one.
        SoundPlayer previous = OptionStore.instance;
        enter(2);
        runTo(3, -1);
        frame();
        stop(previous);
    }

    /**
     * Each loading screen starts a SoundPlayer thread that never ends; only the newest is kept, and
     * the old one is gone before the test plays, so it takes no request.
     */
    @SuppressWarnings("deprecation")
    private static void stop(Thread thread) throws InterruptedException {
        try {
            if (thread != null) {
                thread.stop();
                // The join is bounded so a thread that ignores stop cannot hang the run.
                thread.join(1000);
            }
        } catch (UnsupportedOperationException e) {
            // newer JDKs can't stop a thread; it keeps polling
        }
    }

    void frame() {
        game.paint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, then paints the frame that handles it. */
    void press(int key) {
        // Press and release both land before the frame. The frame sees the key only through what
        // keyPressed recorded.
        game.keyPressed(key);
        game.keyReleased(key);
        frame();
    }

    int state() {
        return ((Integer) get(game, "state")).intValue();
    }

    int subState() {
        return ((Integer) get(game, "subState")).intValue();
    }

    /** Paints frames until the game reaches the state (and sub-state, unless -1). */
    void runTo(int state, int subState) {
        // The loop gives up after 2000 frames. The error names the state reached and the game's
        // own error strings.
        for (int i = 0; i < 2000; i++) {
            if (state() == state && (subState == -1 || subState() == subState)) {
                return;
            }
            frame();
        }
        throw new AssertionError("state " + state + ":" + subState + " not reached, at " + state() + ":" + subState() + " " + GameCanvas.errStr + " " + GameCanvas.errStr2);
    }

    /** Enters a state the way the game does, and paints its first frame. */
    void enter(int state) {
        game.setState(state);
        frame();
    }

    /** Picks a main-menu entry (0 adventure .. 4 exit) with the arrow keys and select. */
    void choose(int entry) {
        enter(4);
        runTo(4, 7);
        // The entry must be 0 to 4, or this loop never ends.
        while (game.menuIndex != entry) {
            press(4);
        }
        press(5);
    }

    /** Marks every game's help as seen, so a game starts without its help pages. */
    void helpSeen() {
        for (int i = 0; i < game.helpShown.length; i++) {
            game.helpShown[i] = 1;
        }
    }

    /** Starts a mini-game the way a slot or the challenge grid does, and plays to its first move. */
    GameScene startScene(int currentGame, int gameMode) {
        helpSeen();
        game.currentGame = currentGame;
        game.gameMode = gameMode;
        game.setState(11);
        game.setSubState(0);
        runTo(11, 7);
        frame();
        return GameCanvas.scene;
    }

    /** Plays until the mini-game reports its end; 1 won, 0 lost. */
    int outcome() {
        // State 11 sub-state 8 is where a scene has reported its end.
        runTo(11, 8);
        return game.sceneResult;
    }

    /** Plays one MazeScene round with its own keys: the shown sequence, or nothing at all. */
    void playColorRound(boolean right) {
        MazeScene maze = (MazeScene) GameCanvas.scene;
        // The keys are pressed only once the scene reaches state 7.
        while (((Integer) get(maze, "state")).intValue() != 7) {
            frame();
        }
        if (right) {
            for (int i = 0; i < maze.sequence.length; i++) {
                press(5);
                while (maze.rowIndex < maze.sequence[i]) {
                    press(2);
                }
                while (maze.rowIndex > maze.sequence[i]) {
                    press(1);
                }
                press(5);
                press(4);
            }
        } else {
            // The cursor is moved past the whole sequence without picking anything, so the round
            // is judged lost.
            while (maze.cursorIndex < maze.sequence.length) {
                press(4);
            }
        }
        press(5);
        frame();
    }

    /**
     * Ends the running mini-game with the outcome its render reports next (1 won, 0 lost), for
     * tests of what the game does with a result; each scene's own play has its own test.
     */
    void finishScene(int result) throws Exception {
        frame();
        GameScene scene = GameCanvas.scene;
        if (scene instanceof CardGame) {
            ((CardGame) scene).cardImage = javax.microedition.lcdui.Image.createImage("/Game_16_Photo/Game_16_photo.png");
            ((CardGame) scene).barImage = javax.microedition.lcdui.Image.createImage("/bar.png");
        }
        // Scenes keep their result under different names. The first name the scene declares is the
        // one set.
        String[] names = {"result", "nextState", "resultCode", "returnCode", "resultState"};
        for (int i = 0; i < names.length; i++) {
            try {
                field(scene.getClass(), names[i]).setInt(scene, result);
                return;
            } catch (NoSuchFieldException e) {
                // not this scene's name for it
            }
        }
        throw new AssertionError("no result field in " + scene);
    }

    static Object get(Object target, String name) {
        try {
            // Passing a Class reads a static field, with a null target.
            Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setStatic(Class c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
