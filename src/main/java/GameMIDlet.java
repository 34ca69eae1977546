/*
 * Handles the MIDlet lifecycle. The first startApp builds a GameCanvas with a second argument of 0
 * and starts its thread. Later starts, and resumeGame, show the canvas through showDisplay. The
 * game field is set only by initGame or createGame, so one of them must run before showDisplay or
 * pauseApp use it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private GameCanvas game;
    public static Display display;
    public static int startCount = 0;

    public void startApp() {
        if (startCount == 0) {
            new GameCanvas(this, 0).startThread();
            startCount++;
        } else {
            showDisplay();
        }
    }
    public void pauseApp() {
        game.hideNotify();
    }
    public void destroyApp(boolean unconditional) {}

    public void createGame() {
        game = new GameCanvas(this);
    }
    public void showDisplay() {
        // The Display is fetched once, so startGame runs only on the first showing.
        if (display == null) {
            display = Display.getDisplay(this);
            game.startGame();
        }
        display.setCurrent(game);
    }
    public void initGame() {
        createGame();
    }
    public void resumeGame() {
        showDisplay();
    }
}
