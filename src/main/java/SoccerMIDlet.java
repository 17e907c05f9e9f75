/*
 * Entry point plus shared drawing helpers. startApp does its setup once. It loads the settings
 * store, sets the static sound, vibration and RC flags from it, and rebuilds the store if reading
 * throws. It then creates the audio instance, starts a thread that sleeps in 5-second steps until
 * quit, and shows the first canvas. The helpers draw outlined system-font text, a framed message
 * box and text from a bitmap font kept in three image strips. loadFonts must run before drawGlyph,
 * drawText, textWidth or getFontHeight.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SoccerMIDlet extends MIDlet
  implements Runnable
{
  public static SoccerMIDlet instance;
  public static final Command backCommand = new Command("", Command.BACK, 1);
  public static final Command okCommand = new Command("", Command.OK, 1);
  public static SettingsStore settings;
  public static SettingsStore soundManager;
  private boolean running;
  /**
   * Static, so the setup in startApp runs once even if startApp is called again after a pause.
   */
  private static boolean firstStart = true;
  private static Image[] images;
  private static byte[] charWidths;
  private static byte glyphHeight;
  /**
   * Indexed by a character's position in the alphabet string; gives which strip holds the
   * character.
   */
  private static final byte[] letterImages = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };

  /**
   * Subtracted from that position to give the character's column inside its strip.
   */
  private static final byte[] glyphOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1, 1, 1, 1, 1, 1, 1, 1, 1, 21, 2, 2, 2, 2, 2, 2 };

  public SoccerMIDlet()
  {
    instance = this;
  }

  protected void startApp()
    throws MIDletStateChangeException
  {
    if (firstStart)
    {
      firstStart = false;
      boolean loadFailed = true;
      try
      {
		// If load returns null, the getSetting call below throws and the catch rebuilds the store.
		settings = SettingsStore.load("SoccerDB");
        String sound = settings.getSetting("SOUND");
        // Sound and vibration default to on when unset. RC defaults to off and is on for any
        // stored value other than false.
        SettingsStore.soundEnabled = (sound == null) || (sound.equals("true"));

        String vibration = settings.getSetting("VIBRATION");
        SettingsStore.vibrationEnabled = (vibration == null) || (vibration.equals("true"));

        String rc = settings.getSetting("RC");
        SettingsStore.rcEnabled = (rc != null) && (!rc.equals("false"));

        loadFailed = false;
      }
      catch (Exception e)
      {
        settings = SettingsStore.reset("SoccerDB", settings);
      } catch (Error err) {
        settings = SettingsStore.reset("SoccerDB", settings);
      }

      // The flags are read again from the rebuilt store so they match what it now holds.
      if (loadFailed)
      {
        String sound = settings.getSetting("SOUND");
        SettingsStore.soundEnabled = (sound == null) || (sound.equals("true"));

        String vibration = settings.getSetting("VIBRATION");
        SettingsStore.vibrationEnabled = (vibration == null) || (vibration.equals("true"));

        String rc = settings.getSetting("RC");
        SettingsStore.rcEnabled = (rc != null) && (!rc.equals("false"));
      }

      soundManager = new SettingsStore();
      this.running = true;
      new Thread(this).start();

      Display.getDisplay(instance).setCurrent(new SoccerCanvas(true));
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean paramBoolean)
  {
    settings.close();
  }

  public void quit()
  {
    this.running = false;
    destroyApp(false);
    notifyDestroyed();
  }

  public void run()
  {
    while (this.running)
    try
    {
      Thread.sleep(5000L);
    }
    catch (Exception localException)
    {
    }
  }

  public static Image loadImage(String imageName)
  {
    Image image = null;
    // A leading slash makes the path absolute within the application's resources; a missing image
    // gives null.
    if (!imageName.startsWith("/")) {
      imageName = "/" + imageName;
    }
    try {
      image = Image.createImage(imageName);
    }
    catch (Exception e) {
    }
    return image;
  }

  public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor)
  {
    // The text is drawn at the eight one-pixel offsets in the outline colour, then once on top in
    // the fill colour, which leaves a one-pixel border.
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);

    g.setColor(fillColor);
    g.drawString(text, x, y, anchor);
  }

  public static byte drawGlyph(Graphics g, String character, int x, int y)
  {
    byte index = imageIndex(character);
    // A character with no glyph, such as a space, draws nothing but still advances by strip 0's
    // width plus one.
    if ((index >= 0) && (index < charWidths.length))
    {
      byte column;

	  byte charWidth = charWidths[index];
      if (Character.isDigit(character.charAt(0)))
      {
        column = (byte)Character.digit(character.charAt(0), 10);
      }
      else
      {
        byte letter = (byte)"ABCDEFGHIJKLMNOPQRSTUVWXYZ:.-".indexOf(character.toUpperCase());
        column = (byte)(letter - glyphOffsets[letter]);
      }

	  // The clip keeps drawing to one cell, and the strip is shifted left by column cell widths so
	  // that cell lands at x. For digit 7 with 6-pixel cells, the strip is drawn at x - 42.
	  g.setClip(x, y, charWidth, glyphHeight);
      g.drawImage(images[index], x - column * charWidth, y, 0);
      g.setClip(0, 0, 128, 128);

     // The advance includes one pixel of spacing after the glyph.
     return (byte)(charWidth + 1);
    }

    return (byte)(charWidths[0] + 1);
  }

  public static void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    // Anchors are tested for equality, so combined values such as LEFT | TOP match no branch and
    // draw nothing.
    if (anchor == Graphics.LEFT)
    {
      for (int i = 0; i < text.length(); i++){
        x += drawGlyph(g, text.substring(i, i + 1), x, y);
      }
    }
    else if (anchor == Graphics.RIGHT) {
      drawText(g, text, x - textWidth(text), y, Graphics.LEFT);
    }
    else if (anchor == Graphics.HCENTER)
      drawText(g, text, x - textWidth(text) / 2, y, Graphics.LEFT);
  }

  public static int textWidth(String str)
  {
    int width = 0;
    // Matches drawGlyph's advances minus the last gap. With 6-pixel cells, AB gives 7 + 7 - 1 =
    // 13; an empty string gives -1.
    for (byte b = 0; b < str.length(); b++)
    {
      byte index = imageIndex(str.substring(b, b + 1));
      if ((index < 0) || (index >= charWidths.length)) {
        index = 0;
      }
      width += charWidths[index] + 1;
    }
    return width - 1;
  }

  public static int getFontHeight()
  {
    return glyphHeight;
  }

  public static void loadFonts()
  {
    // Runs only once. Each strip's width is divided by its cell count (27, 2 and 10), and the
    // glyph height comes from the first strip.
    if (images == null)
    {
      images = new Image[3];
      charWidths = new byte[3];

	  images[0] = loadImage("atoz.png");
      charWidths[0] = (byte)(images[0].getWidth() / 27);

      glyphHeight = (byte)images[0].getHeight();

      images[1] = loadImage("mw.png");
      charWidths[1] = (byte)(images[1].getWidth() / 2);

      images[2] = loadImage("0to9.png");
      charWidths[2] = (byte)(images[2].getWidth() / 10);
    }
  }

  private static byte imageIndex(String character)
  {
    // Digits always use strip 2. Other characters are upper-cased and looked up in the alphabet
    // string, and anything not found returns -1.
    if (Character.isDigit(character.charAt(0))) {
      return 2;
    }
    byte letter = (byte)"ABCDEFGHIJKLMNOPQRSTUVWXYZ:.-".indexOf(character.toUpperCase());

    if ((letter >= 0) && (letter < letterImages.length)) {
      return letterImages[letter];
    }

    return -1;
  }

  public static void drawMessageBox(Graphics g, String[] lines, int y)
  {
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font oldFont = g.getFont();
    g.setFont(font);

    int boxX = 1;
	int boxY = y;
    int boxWidth = 124;
    // One font line per entry plus 6 pixels of frame; the width is fixed at 124 from x = 1.
    int boxHeight = lines.length * font.getHeight() + 6;

    g.setColor(204, 135, 73);
    g.fillRect(boxX, boxY, boxWidth, boxHeight);
    g.setColor(0, 0, 0);
    g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
    g.setColor(141, 84, 31);
    g.drawRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 2);
    g.setColor(252, 252, 216);
    g.fillRect(boxX + 3, boxY + 3, boxWidth - 5, boxHeight - 6);
    g.setColor(0);
    for (byte i = 0; i < lines.length; i++) {
      // Anchor 20 is TOP | LEFT; each line starts 4 pixels in and one font height below the last,
      // and the caller's font is restored afterwards.
      g.drawString(lines[i], boxX + 4, boxY + 3 + i * font.getHeight(), 20);
    
	}
    g.setFont(oldFont);
  }

}
