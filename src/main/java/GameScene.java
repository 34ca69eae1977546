/*
 * Contract for a minigame scene: load images, draw frames returning a status code, take keys,
 * report rounds won, release resources.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScene {

    void loadImages();

    int render(Graphics g);

    void onKey(int keyCode, int pointerX, int pointerY);

    void onKeyHeld(int keyCode);

    void onKeyReleased(int keyCode);

    void setState(int state);

    int getRoundsWon();

    void handleCheat(int code);

    void release();

}
