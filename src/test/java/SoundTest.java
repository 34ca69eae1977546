/*
 * Checks that each screen and outcome starts its expected MIDI file, reading private fields of the
 * SoundPlayer singleton through get. Players are made on a separate sound thread, so assertPlays
 * polls until the named track is current and its player has STARTED. Other tests check that
 * hideNotify, even while that thread holds the SoundPlayer monitor, leaves no player, and that
 * with sound off nothing is loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTestBase {

    static Object track(String name) {
        return get(get(SoundPlayer.class, "instance"), name);
    }

    /** Waits (up to 10 s: the first MIDI player loads a soundbank) for a player for the file. */
    void assertPlays(String file) throws InterruptedException {
        // 500 tries of 20 ms give the 10 s bound; the loop stops early once all three conditions
        // hold, and the asserts below show which one failed.
        for (int i = 0; i < 500 && !(file.equals(track("currentName")) && track("player") != null
                && ((Player) track("player")).getState() == Player.STARTED); i++) {
            Thread.sleep(20);
        }
        assertEquals(file, track("currentName"));
        Player player = (Player) track("player");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void withSoundOnTitleMapReadyAndResultEachPlayTheirFile() throws Exception {
        press(6);
        assertTrue(OptionStore.isEnabled());
        frame();
        assertPlays("ingame.mid");

        game.level = 0;
        enter(30);
        assertPlays("games.mid");
        // The same Player object must still be current after five more frames, so the map track is
        // not restarted each frame.
        Player map = (Player) track("player");
        frames(5);
        assertSame(map, track("player"));

        helpSeen();
        game.currentGame = 3;
        game.setState(11);
        game.setSubState(0);
        runTo(11, 2);
        frame();
        assertPlays("start.mid");
        runTo(11, 7);
        finishScene(1);
        frame();
        assertPlays("succeed_big.mid");
    }

    @Test
    public void aMiniGameRoundCuesTheSmallSuccessAndFailTracks() throws Exception {
        press(6);
        startScene(3, 33);
        playColorRound(true);
        assertPlays("succeed_small.mid");
        playColorRound(false);
        assertPlays("fail_s.mid");
    }

    @Test
    public void hidingTheAppStopsATrackThatIsStillBeingMade() throws Exception {
        // the first hide, the splash handing over, is absorbed
        game.hideNotify();
        press(6);
        frame();
        assertPlays("ingame.mid");
        // a hide while the sound thread holds the player (as it does making one) waits for it
        Thread hide = new Thread() {
            public void run() {
                game.hideNotify();
            }
        };
        // Holding the instance monitor keeps the hide thread blocked past 200 ms, showing
        // hideNotify waits on that lock while the player still exists.
        synchronized (get(SoundPlayer.class, "instance")) {
            hide.start();
            hide.join(200);
            assertTrue(hide.isAlive());
            assertNotNull(track("player"));
        }
        hide.join();
        assertNull(track("player"));
        // Twenty rounds race a hide against a newly requested track: the busy-wait ends once the
        // sound thread has taken the request and reset playIndex to -1, and 150 ms after the hide
        // no player may remain.
        for (int i = 0; i < 20; i++) {
            OptionStore.playSound(GameCanvas.soundSix);
            while (((Integer) get(SoundPlayer.class, "playIndex")).intValue() != -1) {
                // the sound thread takes the request and starts making its player
            }
            game.hideNotify();
            Thread.sleep(150);
            assertNull(track("player"));
        }
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        // Key 7 turns sound off; after entering state 30, five frames and a 300 ms wait, no track
        // name is set and no player exists.
        press(7);
        assertFalse(OptionStore.isEnabled());
        frame();
        enter(30);
        frames(5);
        Thread.sleep(300);
        assertEquals("", track("currentName"));
        assertNull(track("player"));
    }
}
