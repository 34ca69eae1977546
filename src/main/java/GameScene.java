import javax.microedition.lcdui.Graphics;

/**
 * Contract for a mini-game scene; render draws a frame and returns a status code.
 */
public interface GameScene {

    void loadImages();

    int render(Graphics g);

    void onKey(int keyCode, int p, int q);

    void onShow(int w);

    void onHide(int w);

    void setState(int state);

    int getRoundsWon();

    void handleCheat(int id);

    void release();

}
