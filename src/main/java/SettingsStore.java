/*
 * Plays MIDI resources through one Player when made with the public no-argument constructor.
 * Instances made by load or reset instead wrap an RMS record store and keep string settings in a
 * Hashtable. getSetting and putSetting touch only the table. save writes the table back as a
 * single record: it adds the record the first time and overwrites record 1 after that. The static
 * flags decide whether the play and vibrate methods do anything.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SettingsStore {
  /**
   * When false, playGameMusic, playSoundEffect and playGameMusicIfIdle start nothing.
   */
  public static boolean soundEnabled = true;
  public static boolean vibrationEnabled = true;
  public static boolean rcEnabled = false;
  /**
   * Set when game music starts and cleared only by stopMusic(0); playGameMusicIfIdle checks it so
   * a running track is not restarted.
   */
  private boolean musicPlaying;
  private Player player;
  private String[] trackNames = { "/end.mid", "/start.mid", "/kick.mid", "/shoot.mid" };
  private Hashtable settings;
  private RecordStore store;

  public SettingsStore() {
    this.musicPlaying = false;
  }

  private void playTrack(String trackName, String mimeType)
  {
    String newMimeType = mimeType;
    if (newMimeType == null) {
      newMimeType = "audio/midi";
    }
	try
    {
	  InputStream is = getClass().getResourceAsStream(trackName);
      // The previous player is closed before a new one is made, so at most one track is held and
      // each new sound cuts off the last.
      if (this.player != null) {
		this.player.close();
      }
      this.player = Manager.createPlayer(is, newMimeType);
      // A loop count of 1 plays the resource once.
      this.player.setLoopCount(1);
      this.player.prefetch();
      this.player.start();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void vibrate(int intensity, int duration)
  {
    try
    {
      if (vibrationEnabled) {
        // Display.vibrate takes milliseconds, so duration is the vibration length.
        Display.getDisplay(SoccerMIDlet.instance).vibrate(duration);
      }
    }
    catch (Exception e)
    {
    }
  }

  public void playGameMusic() {
    try {
      if (soundEnabled) {
        this.musicPlaying = true;
        playTrack("/game.mid", null);
      }
    }
    catch (Exception e) {
    }
  }

  public void playSoundEffect(int index) {
    try {
      if (soundEnabled) {
          // An index outside the four entries of trackNames throws, and the catch swallows it.
          playTrack(this.trackNames[index], null);
      }
    } catch (Exception e) {
    }
  }

  public void stopMusic(int arg) {
    try {
      // Only 0 stops playback; if no track has played yet, the null player throws and the catch
      // swallows it.
      if (arg == 0) {
        this.musicPlaying = false;
        this.player.stop();
      }
    }
    catch (Exception e) {
    }
  }

  public void playGameMusicIfIdle() {
    try {
      if ((soundEnabled) && (!this.musicPlaying)) {
        this.musicPlaying = true;
        playTrack("/game.mid", null);
      }
    }
    catch (Exception e) {
    }
  }

  private SettingsStore(String name) throws RecordStoreException {
    this.settings = new Hashtable();
    this.store = RecordStore.openRecordStore(name, true);
  }

  /**
   * Any open instance is closed and the named store is deleted, with failures such as a missing
   * store ignored. load then recreates the store empty, and returns null if that fails too.
   */
  public static SettingsStore reset(String name, SettingsStore store) {
    if (store != null) {
      store.close();
    }
    try {
      RecordStore.deleteRecordStore(name); 
    }
    catch (Exception e) {
    }
    
    return load(name);
  }

  private static SettingsStore open(String name) {
    SettingsStore store = null;
    
	try {
    	store = new SettingsStore(name);
    }
	catch (RecordStoreException e) {
    	e.printStackTrace();
    }
	
    return store;
  }

  public static SettingsStore load(String name) {

    SettingsStore store = open(name);
    
	// A store that opens but cannot be read is closed and reported as null, so callers get either
	// a loaded store or null.
	if ((store != null) && (!store.loadSettings())) {
      store.close();
      store = null;
    }
    
	return store;
  }

  public void close() {
    try {
    	this.store.closeRecordStore();
    } 
    catch (RecordStoreNotOpenException e) {
    } 
    catch (RecordStoreException e) {
    }
  }

  public String getSetting(String key) {
    return (String)this.settings.get(key);
  }

  public void putSetting(String key, String value) {
    this.settings.put(key, value);
  }

  public void save() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    Enumeration keys = this.settings.keys();

	while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      // Each key and value is written as a one-byte length and then its characters, so SOUND=true
      // becomes 5,S,O,U,N,D,4,t,r,u,e, which is eleven bytes. parseSettings reads each length back
      // as a signed byte, so only strings up to 127 characters survive the round trip.
      stream.write((byte)key.length());
      stream.write(key.getBytes(), 0, key.length());
      String value = (String)this.settings.get(key);
      stream.write((byte)value.length());
      stream.write(value.getBytes(), 0, value.length());
    }
    // The first save adds the record, which in a new store gets ID 1; every later save overwrites
    // ID 1.
    if (getRecordCount() == 0)
      addRecord(stream.toByteArray());
    else
      updateRecord(stream.toByteArray());
  }

  private void updateRecord(byte[] data)
  {
    try
    {
      this.store.setRecord(1, data, 0, data.length); //1 indicates record ID
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  private void addRecord(byte[] data)
  {
    try {
      this.store.addRecord(data, 0, data.length);
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  private boolean loadSettings() {
    boolean success = true;
    byte count = getRecordCount();
    // -1 means the store is not open and fails the load. Zero records is a fresh store and
    // succeeds with an empty table; one record is parsed.
    if (count == -1){
		success = false;
	}
	else if (count == 1) {
		success = loadStoredSettings();
    }
    
	return success;
  }

  private boolean loadStoredSettings() {
    byte[] data = readRecord();
    boolean success = false;
    if (data != null) {
      success = parseSettings(data);
    }
    return success;
  }

  private boolean parseSettings(byte[] data) {
    int position = 0;
    boolean success = true;
    StringBuffer keyStr;
    int index;
    // Pairs are read back to back until the data ends; a repeated key replaces the earlier value.
    while (position < data.length) {
      byte keyLength = data[(position++)];
      index = position + keyLength;

	  keyStr = new StringBuffer();
      while (position < index) {
        keyStr.append((char)data[position++]);
      }

      byte valueLength = data[(position++)];
      index = position + valueLength;

	  StringBuffer valueStr = new StringBuffer();
      while (position < index) {
        valueStr.append((char)data[position++]);
      }

      this.settings.put(keyStr.toString(), valueStr.toString());
    }
    return success;
  }

  private byte[] readRecord() {
    byte[] data = null;
    try {
      data = this.store.getRecord(1);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e) {
    } catch (RecordStoreException e) {
    }
    
	return data;
  }

  private byte getRecordCount() {
    byte count = -1;
    try {
      // The count is narrowed to a byte; -1 stays as the result when the store is not open.
      count = (byte)this.store.getNumRecords();
    } catch (RecordStoreNotOpenException e) {
    }
    
	return count;
  }
}
