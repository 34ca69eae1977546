import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class OptionStore
{
  public static SoundPlayer instance;
  private static int volume = 80;
  private static boolean enabled = false;
  private static String recordName = "dateOption";

  public OptionStore()
  {
    instance = new SoundPlayer();
    instance.start();
    System.out.println("213213213playID=");
  }

  /**
   * Plays only while enabled.
   */
  public static void playSound(int soundId)
  {
    if (enabled)
    {
      SoundPlayer.play(soundId, volume);
    }
  }

  public static void playMusic(int soundId)
  {
    if (enabled)
    {
      // Same gating as playSound, but goes through playIfIdle.
      SoundPlayer.playIfIdle(soundId, volume);
    }
  }

  public static void setEnabled(boolean value)
  {
    enabled = value;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static void setVolume(int value)
  {
    volume = value;
  }

  public static int getVolume()
  {
    return volume;
  }

  public void saveOption()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      out.writeInt(volume);
    }
    catch (Exception e)
    {
      System.out.println("saveOption error: 1   " + e.getMessage());
    }
    try
    {
      // Only the volume is written; the enabled flag is not saved. The store holds at most one
      // record, and that record is always id 1.
      RecordStore it = RecordStore.openRecordStore(recordName, true);
      if (it.getNumRecords() < 1)
        it.addRecord(bytes.toByteArray(), 0, bytes.size());
      else
        it.setRecord(1, bytes.toByteArray(), 0, bytes.size());
      it.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("saveOption error: 2  " + e.getMessage());
    }
  }

  /**
   * Reads back the volume stored by saveOption. On a first run the store is empty, so record
   * stays null and the read throws. The catch then leaves volume at its default of 80.
   */
  public void loadOption()
  {
    try
    {
      byte[] record = null;
      int recordId = -1;
      RecordStore it = RecordStore.openRecordStore(recordName, true);
      if (it.getNumRecords() > 0)
      {
        record = new byte[it.getRecordSize(1)];
        it.getRecord(1, record, 0);
      }
      it.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream is = new DataInputStream(bais);
      volume = is.readInt();
    }
    catch (Exception e)
    {
      System.out.println("loadOption error: 2  ");
    }
  }
}
