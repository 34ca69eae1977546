import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single background thread that plays one track at a time; callers only set static fields and the
 * polling loop in run picks them up.
 */
public class SoundPlayer extends Thread {
	private static SoundPlayer instance = new SoundPlayer();
	private String currentName = "";
	private String lastPath = "";
	private int loopCount;
	public static String[] soundFiles = new String[] {
		"ingame.mid",
		"menu.mid",
		"games.mid",
		"start.mid",
		"succeed_big.mid",
		"fail_big.mid",
		"succeed_small.mid",
		"fail_s.mid" };
	private static int volume;
	private static volatile int playIndex = -1;
	private Player player = null;
	private InputStream stream = null;
	private String loopingTrack = "";

	public SoundPlayer() {
		super();
		this.setPriority(Thread.MIN_PRIORITY);
	}

	public void run() {
		while (true) {
			// A pending request is any index above -1; it is taken and cleared before playTrack
			// runs, so a request posted during playback waits for the next turn. Both happen
			// under the player's lock, so a reset either cancels the request or waits for its
			// player and then releases it.
			if(playIndex > -1){
				synchronized (instance) {
					int index = playIndex;
					playIndex = -1;
					if (index > -1) {
						instance.playTrack(soundFiles[index]);
					}
				}
			}
		}
	}

	public static void play(int index,int volume_) {
		
			reset();
			instance.loopCount = 1;
			volume = volume_;
			playIndex = index;
		
	}
	public static void playIfIdle(int index,int volume_){
		if(instance.loopingTrack.equals("")){
			reset();
			// Looping tracks use 99 loops, and loopingTrack records the name so further calls do
			// nothing until reset clears it.
			instance.loopCount = 99;
			volume = volume_;
			playIndex = index;
			instance.loopingTrack = soundFiles[index];
		}
	}
	
	public static void reset() {
		playIndex = -1;
		instance.release();
		instance.loopingTrack="";
	}

	public synchronized void playTrack(String path) {
		// A different name rebuilds the player; the same name restarts the existing one from the
		// prefetched state.
		if (!path.equals(currentName)) {
			release();
			currentName = path;
			createPlayer();
		} else {
			try {
				if(player.getState()==Player.STARTED ) {
					player.stop();
				}
				while(player.getState() != Player.PREFETCHED );
				if(player.getState() == Player.PREFETCHED){
					player.start();
				}

			} catch (MediaException e) {
				System.out.println("restart:" + e);
			}
		}
	}

	public synchronized void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		if(stream!=null){
			try {
				stream.close();
			} catch (Exception e) {}
			stream = null;
			lastPath = null;
		}
		currentName="";
	}
	
	public void createPlayer() {	
		player = null;
		if (currentName != null) {
			try {
				String path = "/sound/" + currentName;			
				stream = GameCanvas.openResource(getClass(), path);		
				// Only the last three characters choose the content type; any suffix other than
				// wav or mid leaves player null and the exception is swallowed.
				String suffix = currentName.substring(currentName.length() - 3);
				if (suffix.equals("wav")) {
					player = Manager.createPlayer(stream, "audio/x-wav");
				} else if (suffix.equals("mid")) {
					player = Manager.createPlayer(stream, "audio/midi");
				} 
				player.realize();
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(volume);
				}
				player.setLoopCount(loopCount);
				player.start();
			} catch (Exception e) {
			}
		}
	}
}
