/*
 * Checks that, with startCount reset to 0, starting the MIDlet ends it from the splash. Afterwards
 * its game field is still null and startCount is still 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void withoutThePayloadTheSplashEndsTheMidletAndNoGameStarts() throws Exception {
        setStatic(GameCanvas.class, "startCount", 0);
        GameMIDlet phone = new GameMIDlet();
        try {
            phone.startApp();
        } catch (RuntimeException destroyed) {
            // notifyDestroyed has already ended the MIDlet's context
        }
        // The wait lets the splash finish before both are checked.
        Thread.sleep(300);
        assertNull(get(phone, "game"));
        assertEquals(0, ((Integer) get(GameCanvas.class, "startCount")).intValue());
    }
}
