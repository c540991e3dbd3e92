/*
 * Loads the game in small steps, runs the scene loop, and gives scenes shared services for input,
 * text, lists, random numbers, images, sound and saved data. A host calls pressKey and releaseKey
 * as events arrive, then update once per frame: update turns the buffered events into a key
 * bitmask, runs one loading stage per call until loading is done, switches to any requested scene
 * and passes keys and elapsed time to it. paint draws either that scene or a loading bar. The text
 * helpers share rotating buffer pools and one paragraph with its line table, so a layout call must
 * come before drawLayout, and later calls overwrite earlier results. Settings and the saved game
 * each live in their own record store as one record that begins with a format marker.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import game.SceneGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Scene system and game main loop

public final class GameEngine implements KeyCodeTable, SpriteIdTable, Renderable
{
	/**
	 * Milliseconds that sleepBriefly sleeps after collecting garbage and yielding.
	 */
	private static final int YIELD_INTERVAL = 15;

	// Soft key mode flag
	private static final int KEY_SHIFT	= 1 << 19;

	// Scene lifecycle
	private static final int SCENE_MENU		= 1;
	/**
	 * Scene ids read by the switch in update once a request is pending.
	 */
	private static final int SCENE_GAME		= 2;

	// Buffered key stack size
	private static final int EVENT_BUFFER_SIZE = 8;

	/**
	 * Set by init(); get() returns null until init() has been called.
	 */
	private static GameEngine instance = null;

	// Resources
	private Resources resources = null;
	/**
	 * When true, pressKey hands raw key codes to resources instead of the key buffer; releaseKey
	 * still buffers releases.
	 */
	private boolean buffered = false;

	private Layer layer = null;

	// Sound
	private MediaPlayerBase audio;

	// Random generator
	private Random random;

	// Loading progress
	private int stage = 0;
	/**
	 * Pixel width of the progress bar for each finished loading stage; at stage 9, (9 - 1) * 8 =
	 * 64 fills the 64-pixel bar.
	 */
	private int stepTime = 8;
	private boolean initialized = false;

	// Scene references
	private int nextScene;
	/**
	 * -1 in nextScene means no switch is pending; update resets both fields to -1 after switching.
	 */
	private int nextArg;

	// Keyboard
	private int keys;
	/**
	 * Holds 0, 4 or the current leftKey or rightKey value, and is passed to the scene with the key
	 * mask.
	 */
	private int softKey;

	// Fonts
	private Object[] fonts;


	// Buffer used to load resources
	private static byte[] buffer;
	/**
	 * Next slot in strings; wraps at 10, so an allocText result holds until ten more allocText
	 * calls.
	 */
	private int strSubIndex;

	// Reusable text buffers (used internally by the engine)
	private TextBuffer[] textPool;
	/**
	 * Target of the append methods; set by beginText.
	 */
	private TextBuffer currentBuffer;
	/**
	 * Index of the last textPool slot used; paint resets it to 0 every frame.
	 */
	private int strCounter;
	/**
	 * Filled by ImageUtil.layout; slot 0 holds the line count and drawLayout reads the line
	 * entries from slot 1 on.
	 */
	private short[] layoutLines;
	private short[][] paragraphValue;
	private TextBuffer paragraph;
	private TextBuffer[] strings;

	// Image load list: pairs of image id and group flags, ended by -1
	private static int[] imageList =
	{
		14,		4,
		15,		4,
		2,		8,
		4,		8,
		9,		8,
		3,		8,
		7,		8,
		5,		8,
		12,		12,
		11,		12,
		13,		8,
		17,		12,
		6,		8,
		-1
	};
	/**
	 * Pair index in imageList (not array index) where loadNextImages resumes.
	 */
	private int imageIndex;

	// Game settings
	private boolean soundOn;

	/**
	 * One 8-character name buffer, filled with spaces before loadSettings can overwrite it.
	 */
	private TextBuffer[] playerName = new TextBuffer[1];
	/**
	 * Set to true by saveGame and stored with the settings.
	 */
	private boolean nameSaved;

	public final Resources getResources()
	{
		return resources;
	}

	public final void setBuffered(boolean value)
	{
		buffered = value;
	}

	public final Layer getLayer()
	{
		return layer;
	}

	public static void init()
	{
		// Must run before get() or any other use of the engine.
		instance = new GameEngine();
	}

	public static GameEngine get()
	{
		return instance;
	}

	private GameEngine()
	{
		running = false;
		keyBuffer = new int[EVENT_BUFFER_SIZE];
		eventCount = 0;

		layer = new Layer();

		// Audio instance
		audio = MediaPlayerBase.getInstance();
		// Audio starts disabled; toggleAudio turns it on.
		audio.setEnabled(false);
		audio.setLayer(layer);
	}

	/**
	 * Restarts loading from stage 0 on the next update; synchronized with paint so the bar never
	 * shows a half-reset state.
	 */
	public final synchronized void reset()
	{
		initialized = false;
		stage = 0;
		stepTime = 8;
		stopped = false;
	}

	/**
	 * Runs one loading stage per call and returns true only once stage 9 has set initialized;
	 * spreading the work over frames lets paint show progress between stages, and stages past 9
	 * match no case.
	 */
	private boolean advance()
	{
		switch (stage)
		{
		case 0:
			stage++;
			break;

		// Prepare sounds and random generator
		case 1:
			audio.prepare(0);
			audio.prepare(1);
			audio.prepare(2);
			audio.prepare(3);
			random = new Random();
			stage++;
			break;

		// Sprite data
		case 2:
			SpriteData.loadEntries(layer);
			stage++;
			break;

		case 3:
			SpriteData.loadFrames(layer);
			SpriteData.loadPalette(layer);
			stage++;
			break;

		// Resources
		case 4:
			resources = new Resources();
			stage++;
			break;

		// Player name, settings and layout buffers
		case 5:
			for (int i = 0; i < 1; i++)
			{
				TextBuffer tb;
				tb = new TextBuffer(8);
				tb.setLength(8);
				for (int j = 0; j != 8; ++j)
				{
					tb.setChar(j, ' ');
				}
				playerName[i] = tb;
			}

			// Needs playerName from the loop above, because it writes the stored name into that
			// buffer.
			loadSettings();

			initTextBuffers();
			stage++;
			break;

		// Fonts and resource table
		case 6:
			Object[] fonts;
			Bitmap[] bitmaps;
			byte[] fontData;
			String path;

			// loadResource reads into this shared buffer, so it has to be allocated before each
			// load, and its size bounds how many bytes one resource can return.
			buffer = new byte[2600];

			// The header has to be loaded before setLanguage and getLanguagePath can use it.
			ImageUtil.loadHeader(loadResource("/hdr"));
			ImageUtil.setLanguage(0);

			fonts = new Object[1];
			bitmaps = new Bitmap[1];

			this.fonts = fonts;

			path = "/" + ImageUtil.getLanguagePath();

			// If the bitmap fails to load, bitmaps[0] stays null and is passed to createFont as
			// is.
			try
			{
				bitmaps[0] = ImageUtil.loadBitmap(path + "small_black.png");
			}
			catch (IOException e)	{}

			fontData = loadResource(path + "small_font.rff");
			fonts[0] = ImageUtil.createFont(bitmaps[0], fontData);

			// Dropping the buffer lets the System.gc in sleepBriefly reclaim it before the next
			// large load.
			buffer = null;
			GameEngine.sleepBriefly();

			ImageUtil.setStyle(0);
			ImageUtil.enableOption(1);
			ImageUtil.enableOption(2);

			// The same font is used for every slot
			Object[] fontSet;

			fontSet = new Object[5];
			fontSet[0] = fonts[0];
			fontSet[1] = fonts[0];
			fontSet[2] = fonts[0];
			fontSet[3] = fonts[0];
			fontSet[4] = fonts[0];
			resources.setFonts(fontSet);

			buffer = new byte[2600];
			// Load resource table
			byte[] data;

			data = loadResource("/moregames");
			resources.load(data);

			buffer = null;
			GameEngine.sleepBriefly();

			// Created once only; reset does not replace these buffers.
			if (strings == null)
			{
				strings = new TextBuffer[10];

				for (int i = 0; i < 10; i++)
				{
					strings[i] = new TextBuffer();
				}
			}
			stage++;
			break;

		// Text pool and images
		case 7:
			// Ten 1200-character buffers that beginText hands out in turn.
			textPool = new TextBuffer[10];

			for (int i = 0; i < 10; i++)
			{
				textPool[i] = new TextBuffer(1200);
			}

			loadImages(1);
			stage++;
			break;

		case 8:
			// Requested before initialized is set, so the first scene switch happens on the update
			// after stage 9.
			requestScene(SCENE_MENU, 5);
			resources.start();
			stage++;
			break;

		case 9:
			initialized = true;
			stage++;
			break;
		}

		return initialized;
	}

	public final void update(int elapsedTime)
	{
		int releasedKeys = 0;

		// Negative entries are releases holding the negated flag; releases are applied before
		// presses, so a key pressed and released in the same frame is still set while the scene
		// runs.
		for (int n = eventCount - 1; n >= 0; --n)
		{
			if (keyBuffer[n] < 0)
			{
				keys &= ~-keyBuffer[n];

				// 131072 and 262144 are the flags mapKey returns for device codes 32 and 64; with
				// KEY_SHIFT they drive softKey.
				if (-keyBuffer[n] == 131072 || -keyBuffer[n] == 262144 || -keyBuffer[n] == KEY_SHIFT)
					softKey = 0;
			}
		}

		for (int n = eventCount - 1; n >= 0; --n)
		{
			if (keyBuffer[n] > 0)
			{
				keys |= keyBuffer[n];

				if (keyBuffer[n] == KEY_SHIFT)
					softKey = 4;
				else if (keyBuffer[n] == 262144)
					softKey = leftKey;
				else if (keyBuffer[n] == 131072)
					softKey = rightKey;
			}
		}

		// Gathers released flags into releasedKeys while zeroing the buffer; those flags leave
		// keys only at the end of update, after the scene has seen them.
		for (int j = 1; j <= 18; j++)
		{
			for (int i = 0; i < eventCount; ++i)
			{
				if (keyBuffer[i] < 0)
				{
					releasedKeys |= -keyBuffer[i];
				}
				else if (releasedKeys == 1 << j && keyBuffer[i] > 0)
				{
					releasedKeys &= ~keyBuffer[i];
				}

				keyBuffer[i] = 0;
			}
		}

		eventCount = 0;

		// Limit the time step
		if (elapsedTime > 100)
		{
			elapsedTime = 100;
		}

		if (initialized || advance())
		{
			if (nextScene != -1)
			{
				int newScene;
				int arg;

				newScene = nextScene;
				arg = nextArg;

				// The old scene is destroyed and memory collected before the new scene is built,
				// so the two never need memory at the same time.
				if (scene != null)
				{
					scene.destroy();
				}

				scene = null;

				sleepBriefly();


				switch (newScene)
				{
				case SCENE_MENU:
					scene = new MultiTapEntry(this);
					break;

				case SCENE_GAME:
					scene = new game.SceneGame(this);
					break;
				}


				scene.init(arg);

				// Clearing keys stops keys held across the switch from acting in the new scene.
				keys = 0;
				clearSoftKeyMode();
				nextScene = -1;
				nextArg = -1;
			}

			// Run current scene
			if (scene != null)
			{
				int joy = 0;

				// A shift press reaches the scene as joy value 4 unless a soft key already uses 4;
				// clearing softKey makes it fire once per press.
				if (softKey == 4 && leftKey != 4 && rightKey != 4)
				{
					joy = 4;
					softKey = 0;
				}

				scene.handleKeys(keys, joy | softKey);
				scene.update(elapsedTime);
			}
		}

		clearFlags(releasedKeys);
	}

	public static void quit()
	{
		com.ea.sdk.SDKMIDlet.quitApp();
	}

	public final void pause()
	{
		clearSoftKeyMode();
		keys = 0;

		if (scene != null)
			scene.pause();

		stopped = true;
	}

	public final void resume()
	{
		clearSoftKeyMode();
		keys = 0;
		eventCount = 0;

		stopped = false;
	}

	// Draws the current scene, or the loading progress bar while initializing
	public final synchronized void paint(Graphics2 g)
	{
		// Each frame's beginText calls start again from pool slot 1.
		strCounter = 0;

		if (initialized)
		{	
			ImageUtil.setGraphics(g);

			if (scene != null)
			{
				// running must be true for the scene to draw.
				if (running)
				{
						scene.paint(g);
				}
			}
		}
		else
		{
			int x;
			int y;
			int w;

			x = 32;
			y = 75;
			// The bar grows by stepTime pixels per finished stage; at stage 5 it is 4 * 8 = 32 of
			// 64 pixels wide.
			w = stage - 1;

			// Background
			g.setColor(0x7874A7);
			g.fillRect(0, 0, 128, 160);

			// Progress bar
			g.setColor(0xC3CCFF);
			g.fillRect(x, y, 64, 10);
			g.setColor(0);
			g.fillRect(x, y, w * stepTime, 10);
		}
	}

	// Maps a device key code to an internal key flag
	private static int mapKey(int k)
	{
		// Maps device key bits to internal flags; any other code gives 0, which pressKey and
		// releaseKey drop.
		switch (k)
		{
		case 1:
			return 8192;
		case 2:
			return 16384;
		case 4:
			return 32768;
		case 8:
			return 65536;
		case 16:
			return 4096;
		case 32:
			return 131072;
		case 64:
			return 262144;
		case 128:
			return 1;
		case 256:
			return 2;
		case 512:
			return 4;
		case 1024:
			return 8;
		case 2048:
			return 16;
		case 4096:
			return 32;
		case 8192:
			return 64;
		case 16384:
			return 128;
		case 32768:
			return 256;
		case 65536:
			return 512;
		case 131072:
			return 2048;
		case 262144:
			return 1024;
		case KEY_SHIFT:
			return KEY_SHIFT;
		};

		return 0;
	}

	private int leftKey;

	private int rightKey;

	/**
	 * At most eight events are kept per frame; later ones are dropped until update empties the
	 * buffer.
	 */
	public final void pressKey(int k)
	{
		int mk;

		if (buffered)
		{
			resources.keyPressed(k);
		}
		else if ((mk = mapKey(k)) != 0 && eventCount < keyBuffer.length)
		{
				keyBuffer[eventCount++] = mk;
		}
	}

	public final void releaseKey(int k)
	{
		int mk;

		// Stored negated so update can tell releases from presses.
		if ((mk = mapKey(k)) != 0 && eventCount < keyBuffer.length)
		{
			keyBuffer[eventCount++] = -mk;
		}
	}

	public final void clearFlags(int k)
	{
		keys &= ~k;
	}

	public final void clearKeys()
	{
		keys = 0;
	}

	/**
	 * Ends soft-key mode by clearing both softKey and the shift flag in keys.
	 */
	public final void clearSoftKeyMode()
	{
		softKey = 0;
		clearFlags(KEY_SHIFT);
	}

	public final void setSoftKeys(int l, int r)
	{
		leftKey = l;
		rightKey = r;
	}

	public final int getLeftKey()
	{
		return leftKey;
	}

	public final int getRightKey()
	{
		return rightKey;
	}

	/**
	 * Maps a soft-key value to a text index; 0 and unlisted values give -1, and drawSoftKeys draws
	 * nothing for a negative index.
	 */
	private static final int softKeyToText(int k)
	{
		if (k == 0)
		{
			return -1;
		}
		else if (k == 1)
		{
			return 9;
		}
		else if (k == 2)
		{
			return 10;
		}
		else if (k == 4)
		{
			return 11;
		}
		else if (k == 8)
		{
			return 12;
		}
		else if (k == 16)
		{
			return 13;
		}
		else if (k == 32)
		{
			return 15;
		}
		else if (k == 64)
		{
			return 16;
		}
		else if (k == 128)
		{
			return 17;
		}

		return -1;
	}

	/**
	 * Returns null if the resource is missing or reading throws; reads until read returns 0 or
	 * less, which also happens once the buffer is full, then copies exactly len bytes out.
	 */
	private byte[] loadResource(String path)
	{
		InputStream is;
		byte[] ret;

		ret = null;

		try
		{
			is = getClass().getResourceAsStream ( path );

			if (is != null)
			{
					{
						int l;
						int s;
						int len;

						l = buffer.length;

						s = is.read(buffer);

						for (len = 0; s > 0; s = is.read(buffer, len, l))
						{
							len += s;
							l -= s;
						}

						ret = new byte[len];
						System.arraycopy(buffer, 0, ret, 0, len);
						is.close();
					}
			}
		}
		catch (IOException e)	{}

		return ret;
	}

	public final void drawString(int index, int x, int y, int a)
	{
		// -1 means no text.
		if (index != -1)
		{
			drawText(allocText(index), x, y, a);
		}
	}

	public final void drawText(TextBuffer tb, int x, int y, int a)
	{
		if (tb != null)
		{
			ImageUtil.setFont(fonts[0]);

			// Vertical centering
			if ((a & 2) != 0)
			{
				// Anchor bit 2 asks for vertical centering: y moves up by half of line height
				// minus ascent (with height 12 and ascent 8, by 2), and the bit is cleared before
				// ImageUtil sees the anchor.
				y -= (ImageUtil.getLineHeight() - ImageUtil.getAscent()) >> 1;
				a &= ~2;
			}

			ImageUtil.drawText(tb, x, y, a);
		}
	}

	/**
	 * Indexes below -2 give null, -2 to 3 come from the symbol set, and higher ones from the text
	 * table, each written using the next of ten rotating buffers.
	 */
	public final TextBuffer allocText(int index)
	{
		if (index < -2)
			return null;

		TextBuffer tb;
		tb = strings[strSubIndex];
		strSubIndex = (strSubIndex + 1) % 10;

		TextBuffer s;

		if (index <= 3)
		{
			s = ImageUtil.getSymbolText(ImageUtil.getSymbolSet(), index, tb);
		}
		else
		{
			s = ImageUtil.getText(index, tb);
		}

		return s;
	}

	public final int textWidth(int index)
	{
		ImageUtil.setFont(fonts[0]);

		return ImageUtil.measure(allocText(index));
	}

	public final int measureText(TextBuffer tb)
	{
		ImageUtil.setFont(fonts[0]);
		return ImageUtil.measure(tb);
	}

	/**
	 * Starts a new text in the next pool slot, emptied; the append methods write to it until the
	 * next beginText, and the slot is reused ten calls later or after the next paint.
	 */
	public final TextBuffer beginText()
	{
		strCounter++;

		if (strCounter >= 10)
			strCounter = 0;

		currentBuffer = textPool[strCounter];
		currentBuffer.setLength(0);

		return currentBuffer;
	}

	public final void appendText(int id)
	{
		currentBuffer.append(allocText(id));
	}

	public final void appendString(String s)
	{
		int p;
		TextBuffer tb;

		tb = currentBuffer;
		p = s.length();
		int ps;

		ps = tb.length();
		// Length is raised first because setChar writes within the current length.
		tb.setLength(ps + p);

		for (int i = 0; i != p; i++)
		{
			tb.setChar(ps + i, s.charAt(i));
		}
	}

	/**
	 * Writes decimal digits from 10^9 down, with out skipping leading zeros; 305 yields nothing
	 * for 10^9 through 1000, then 3, 0 (kept because out is set) and 5.
	 */
	public final void appendInt(int value)
	{
		int n;
		int pos;
		TextBuffer tb;

		tb = currentBuffer;
		pos = tb.length();

		if (value == 0)
		{
			tb.setLength(pos + 1);
			tb.setChar(pos, '0');
			return;
		}
		else if (value < 0)
		{
			tb.setLength(pos + 1);
			tb.setChar((pos)++, '-');
			value = -value;
		}

		for (int pow = 1000000000, out = 0; pow > 0; pow /= 10)
		{
			if ((n = value / pow) != 0 || out != 0)
			{
				out = 1;
				tb.setLength(pos + 1);
				tb.setChar((pos)++, (char)('0' + n));
			}

			value -= n * pow;
		}
	}

	/**
	 * Formats the absolute value in a fresh pool buffer and inserts it into text 6; the sign goes
	 * on the caller's buffer, then currentBuffer and strCounter are restored so the caller's text
	 * continues and the borrowed slot is free again.
	 */
	public final void appendMoney(int value)
	{
		int prevBuffer;
		TextBuffer prevTextBuffer;
		prevBuffer = strCounter;
		prevTextBuffer = currentBuffer;

		TextBuffer number;
		TextBuffer tb;

		number = beginText();
		appendInt(Math.abs(value));
		tb = allocText(6).insert(number);

		if (value < 0)
		{
			prevTextBuffer.appendString("-");
		}

		prevTextBuffer.append(tb);
		currentBuffer = prevTextBuffer;
		strCounter = prevBuffer;
	}

	/**
	 * Writes t seconds as MM:SS, with the minutes' tens digit picked from 0, 1 or 2; t = 754 gives
	 * minutes 12 and seconds 34, so "12:34".
	 */
	public final void appendTime(int t)
	{
		int min;
		int sec;
		min = t / 60;
		sec = t - min * 60;

		int n;
		int pos;

		TextBuffer tb;
		char b;

		tb = currentBuffer;
		pos = tb.length();

		if (min < 10)
		{
			n = '0';
		}
		else if (min < 20)
		{
			n = '1';
			min -= 10;
		}
		else
		{
			n = '2';
			min -= 20;
		}

		tb.setLength(pos + 1);
		tb.setChar(pos++, (char)n);

		n = min + '0';
		tb.setLength(pos + 1);
		tb.setChar(pos++, (char)n);

		b = ':';
		tb.setLength(pos + 1);
		tb.setChar(pos++, b);

		b = (char)(sec / 10 + '0');
		// Length is set for both seconds digits at once; the next setChar fills the last one.
		tb.setLength(pos + 2);
		tb.setChar(pos++, b);

		b = (char)((sec - (sec / 10) * 10) + '0');
		tb.setChar(pos, b);
	}

	// Layout

	private void initTextBuffers()
	{
		layoutLines = new short[255];
		layoutLines[0] = 0;

		paragraphValue = new short[10][10];

		for (int i = 0; i < 10; i++)
		{
			paragraphValue[i][0] = 0;
		}

		paragraph = new TextBuffer(1200);
		paragraph.setLength(0);
	}

	/**
	 * Copies text str into the shared paragraph and lays it out at maxWidth; returns the line
	 * count, or 0 for -1. Text 40 gets the MIDlet-Version property inserted first.
	 */
	public final int layoutMessage(int str, int xOffset, int maxWidth)
	{
		ImageUtil.setFont(fonts[0]);

		if (str == -1)
		{
			return 0;
		}

		paragraph.setLength(0);
		paragraph.append( allocText(str).copy());

		// This message gets the application version inserted
		if ((str == 40))
		{
			TextBuffer str2 = new TextBuffer(1200);
			str2.append( paragraph);
			str2 = str2.insertString( com.ea.sdk.SDKMIDlet.getProperty("MIDlet-Version")  );
			paragraph.setLength(0);
			paragraph.append( str2 );
		}

		ImageUtil.layout(paragraph, layoutLines, maxWidth, (short) 124);

		return layoutLines[0];
	}

	/**
	 * Joins two texts with a space and lays them out at width 102; returns 0 if either is -1.
	 */
	public final int layoutPair(int st1, int st2)
	{
		ImageUtil.setFont(fonts[0]);

		TextBuffer tb1;
		TextBuffer tb2;

		if (st1 == -1 || st2 == -1)
		{
			return 0;
		}

		paragraph.setLength(0);
		tb1 = allocText(st1);
		paragraph.append( tb1 );
		paragraph.appendString(" ");
		tb2 = allocText(st2);
		paragraph.append(tb2);

		ImageUtil.layout(paragraph, layoutLines, 102, (short) 124);

		return layoutLines[0];
	}

	/**
	 * Copies the caller's text, so the caller may reuse its buffer before drawing.
	 */
	public final int layoutText(TextBuffer paragraph, int maxWidth)
	{
		ImageUtil.setFont(fonts[0]);

		if (paragraph == null)
		{
			return 0;
		}

		this.paragraph.setLength(0);
		this.paragraph.append( paragraph );

		ImageUtil.layout(this.paragraph, this.layoutLines, maxWidth, (short) 124);

		return this.layoutLines[0];
	}

	public final int getLineCount()
	{
		return layoutLines[0];
	}

	public final void drawLayout(int x, int y, int a)
	{
		ImageUtil.setFont(fonts[0]);

		ImageUtil.drawLayout(paragraph, layoutLines, 1, layoutLines[0], x, y, a);
	}

	/**
	 * Draws from line offset on, at most length lines and never past the last; with 7 lines,
	 * offset 5 and length 4, it draws 2 lines starting at line entry 6.
	 */
	public final void drawLayoutPart(int x, int y, int offset, int length)
	{
		ImageUtil.setFont(fonts[0]);
		int len;

		len = layoutLines[0] - offset;
		len = Math.min(len, length );

		ImageUtil.drawLayout(paragraph, layoutLines, 1 + offset, len, x, y, 20);
	}

	// Other

	public static final void sleepBriefly()
	{
		// Interruption is ignored; the call returns after about YIELD_INTERVAL ms either way.
		System.gc();
		Thread.yield();

		try
		{
			Thread.sleep( YIELD_INTERVAL );
		}
		catch (InterruptedException e)	{}
	}

	/**
	 * Returns null when the current scene is not the game scene.
	 */
	private game.SceneGame getSceneGame()
	{
		if (scene.isGame())
		{
				return (game.SceneGame) scene;
		}

		return null;
	}

	public final void requestMenu()
	{
		requestScene(SCENE_MENU, -1);
	}

	/**
	 * Takes effect on the next update after loading is done; if several requests come before that
	 * update, only the last applies.
	 */
	public final void requestScene(int index, int arg)
	{
		nextScene = index;
		nextArg = arg;
	}

	/**
	 * Both ends are included: 3 to 6 gives nextRand(4), so 0..3, plus 3.
	 */
	public final int randomRange(int r1, int r2)
	{
		return r1 + nextRand(r2 + 1 - r1);
	}

	public final int randomPercent()
	{
		return nextRand(100);
	}

	/**
	 * n must be positive. Powers of two take the top bits of a 31-bit value (n = 4 and r =
	 * 0x60000000 give 0x180000000 >> 31 = 3); otherwise values in the incomplete last block of n
	 * overflow the check, go negative and are drawn again so every remainder is equally likely.
	 */
	private int nextRand(int n)
	{
		int rnd;

		if ((n & -n) == n)
			return (int)((n * (long)(random.nextInt() >>> 1)) >> 31);

		do {
			rnd = random.nextInt() >>> 1;
		} while(rnd - (rnd % n) + (n-1) < 0);

		return rnd % n;
	}

	public final void playSound(int index)
	{
		if (soundOn)
			audio.play( index);
	}

	public final void vibrate(int ms)
	{
		audio.vibrate(ms);
	}

	// Three dots that light in turn while the game is busy
	public static void drawBusyIndicator(Graphics2 g)
	{
		// lit cycles 0, 1, 2, changing every 250 ms.
		int lit = (int) (System.currentTimeMillis() / 250 % 3);

		for (int i = 0; i < 3; i++)
		{
			SpriteData.setColor(g, i == lit ? 76 : 69);
			g.fillRect(56 + i * 6, 153, 4, 4);
		}
	}

	// Draws the bottom menu background
	public static void drawFrame(Graphics2 g)
	{
		SpriteData.setColor(g, 69);
		g.fillRect(0, 150, 128, 10);
	}

	/**
	 * Draws nothing if neither key has text; the frame is drawn, but the labels are skipped while
	 * the game scene waits on a message. The right key's label sits at the left edge and the left
	 * key's at the right, each at least 25 pixels wide: text width 20 gives rx = 32 and center 21.
	 */
	public final void drawSoftKeys(Graphics2 g)
	{
		int r;
		int l;

		r = softKeyToText(rightKey);
		l = softKeyToText(leftKey);

		int rx;
		int lx;

		if (r < 0 && l < 0)
		{
			return;
		}

		drawFrame(g);

		game.SceneGame gs;
		gs = getSceneGame();

		if (gs != null)
		{
			if (gs.isMessageWaiting())
			{
				return;
			}
		}

		{
			if (r >= 0)
			{
				int w;

				w = textWidth(r);
				w = Math.max(25, w);
				rx = w + 11 - 4;
				int cx;
				cx = (rx + 11) >> 1;
				SpriteData.drawSprite(g, 98, 0, rx, 160);
				SpriteData.drawSprite(g, 96, 0, 11, 160);
				drawClipped(g, 13, 160, rx - 11 - 4);
				drawString(r, cx, 155, 3);
			}

			if (l >= 0)
			{
				int w;

				w = textWidth(l);
				w = Math.max(25, w);
				lx = 117 - w + 4;
				int cx;
				cx = (lx + 117) >> 1;
				SpriteData.drawSprite(g, 98, 0, 117, 160);
				SpriteData.drawSprite(g, 96, 0, lx, 160);
				drawClipped(g, lx + 2, 160, 117 - lx - 4);
				drawString(l, cx, 155, 3);
			}
		}
	}

	/**
	 * Keeps the current vertical clip, limits drawing to x..x+w, draws the sprite 97 strip and
	 * restores the previous clip.
	 */
	private static void drawClipped(Graphics2 g, int x, int y, int w)
	{
		int pcx;
		int pcy;
		int pcw;
		int pch;
		pcx	= g.graphics.getClipX();
		pcy	= g.graphics.getClipY();
		pcw	= g.graphics.getClipWidth();
		pch	= g.graphics.getClipHeight();
		g.setClip(x, pcy, w, pch);
		SpriteData.drawSprite(g, 97, 0, x, 160);
		g.setClip(pcx, pcy, pcw, pch);
	}

	public final void resetImageLoading()
	{
		imageIndex = 0;
	}

	/**
	 * Call resetImageLoading first, then call this once per frame until it returns true.
	 */
	public final boolean loadImageStep(int flags)
	{
		return loadNextImages(flags, null, null, 0);
	}

	// Loads at most two matching images per call; true once the list is done
	private boolean loadNextImages(int flags, int[] seq, int[] bufs, int count)
	{
		// Entries whose flags do not match are skipped without counting, so one call may pass many
		// entries; each matching image is tried up to four times with sleepBriefly between tries,
		// then the loop moves on.
		int loopCount;
		int i;
		int n;

		loopCount = 0;

		for (i = imageIndex; imageList[i << 1] != -1 && loopCount < 2; i++)
		{
			if ((imageList[(i << 1) + 1] & flags) != 0)
			{
				n = 1;

				// Retry a failed load a few times
				while (!SpriteData.loadImage(layer, imageList[i << 1], null, 0) && n < 4)
				{
					n++;

					sleepBriefly();
				}

				loopCount++;
			}
		}

		// Saved so the next call resumes after the last entry handled.
		imageIndex = i;

		if (imageList[i << 1] == -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Runs loadNextImages from the start of the list until it reports the end.
	 */
	public final void loadImages(int flags)
	{
		imageIndex = 0;

		while (!loadNextImages(flags, null, null, 0))
		{	}
	}

	public static void unloadImages(int flags, int bank)
	{
		int i;

		for (i = 0; imageList[i << 1] != -1; i++)
		{
			if ((imageList[(i << 1) + 1] & flags) != 0)
			{
				int n;
				n = imageList[i << 1];

				// bank -1 unloads the image from banks 0 to 3; the bank is set back to 0 at the
				// end.
				if (bank == -1)
				{
					for (int j = 0; j < 4; ++j)
					{
						SpriteData.setBank(j);
						SpriteData.unloadImage(n);
					}
				}
				else
				{
					SpriteData.setBank(bank);
					SpriteData.unloadImage(n);
				}
			}
		}

		SpriteData.setBank(0);
		sleepBriefly();
	}

	// List layout: [0] item count, [1] title text or -1, [2] selected, [3] first shown, [4] rows shown or -1, items from [5]
	public static void initList(short[] list, int title)
	{
		initListRows(list, title, -1);
	}

	public static void initListRows(short[] list, int title, int rows)
	{
		list[1] = (short) title;
		list[2] = 0;
		list[3] = 0;
		list[4] = (short) rows;
		list[0] = 0;
	}

	/**
	 * The array needs room for the five header slots plus every item added.
	 */
	public static void addListItem(short[] list, int value)
	{
		int count = list[0];
		list[count + 5] = (short) value;
		list[0] = (short)(count + 1);
	}

	/**
	 * Flags 0x2004 (what mapKey gives for codes 1 and 512) move the selection up and 0x4100 (codes
	 * 2 and 32768) move it down, wrapping around; with 4 items, up from 0 gives 3. The count must
	 * not be 0. The flags are cleared so a held key moves the selection only once. Returns true
	 * when the selection changed.
	 */
	public final boolean updateList(short[] list, int pKeys)
	{
		int n = list[0];
		int k = list[2];

		if ((pKeys & 0x2004) != 0)
		{
			clearFlags(0x2004);
			list[2] = (short) ((k + n - 1) % n);
		}

		if ((pKeys & 0x4100) != 0)
		{
			clearFlags(0x4100);
			list[2] = (short) ((k + 1) % n);
		}

		// Keeps the selection inside the shown window: with 3 rows, first 0 and selection 3, first
		// becomes 1.
		if (list[4] != -1)
		{
			if (list[2] - list[3] >= list[4])
			{
				list[3] = (short)(list[2] - list[4] + 1);
			}
			else if (list[2] < list[3])
			{
				list[3] = list[2];
			}
		}

		if ((list[2] != k))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void clampList(short[] list)
	{
		// Shows at most 10 rows.
		list[4] = (short) Math.min(10, list[0]);
	}

	private void setDefaults()
	{
		soundOn = true;
		nameSaved = false;
	}

	/**
	 * The record holds int 7, int 1, the sound flag, eight name characters padded with spaces, and
	 * the nameSaved flag. Other markers reset the defaults and rewrite the record; a missing store
	 * or any other failure only sets defaults.
	 */
	private void loadSettings()
	{
		int p;

		RecordStore rs;
		DataInputStream dis;
		ByteArrayInputStream bais;

		rs = null;
		bais = null;
		dis = null;
		int version;
		int version2;

		TextBuffer tb;

		try
		{

			rs = RecordStore.openRecordStore("sim3set", false);

			byte[] bytes;

			bytes = rs.getRecord(1);

			bais = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bais);

			version = dis.readInt();
			version2 = dis.readInt();

			if (version == 7 && version2 == 1)
			{
				soundOn = dis.readBoolean();

				p = 0;
				tb = playerName[0];

				for (int i = 0; i < 8; i++)
				{
					char c;

					// The name ends at the first space: "BOB" followed by five spaces gives length
					// 3, and with no space the length stays 8.
					c = dis.readChar();

					if ( c == ' ')
					{
						p = 1;
					}
					else if (p == 0)
					{
						tb.setLength(i + 1);
						tb.setChar(i, c);
					}
				}

				if (p == 0)
				{
					tb.setLength(8);
				}

				nameSaved = dis.readBoolean();
			}
			else
			{
				setDefaults();
				saveSettings();
			}
		}
		catch (RecordStoreNotFoundException e)
		{
			setDefaults();
		}
		catch( Exception e )
		{
			setDefaults();
		}

		try
		{
			if (dis != null)
			{
				dis.close();
				bais.close();
			}

			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Deletes the old store, then writes the layout that loadSettings reads, padding the name to
	 * eight characters with spaces; returns false if any write or close fails.
	 */
	public final boolean saveSettings()
	{
		boolean error;
		int n;
		char c;

		RecordStore rs = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		try
		{
			RecordStore.deleteRecordStore( "sim3set" );
		}
		catch( Exception e )	{}

		error = false;
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		try
		{
			// Save format index
			dos.writeInt(7);
			dos.writeInt(1);

			// Save settings
			dos.writeBoolean(soundOn);

			TextBuffer tb;

			tb = playerName[0];

			for (int j = 0; j != 8; ++j)
			{
				c = ' ';

				if (j < tb.length())
				{
					c = tb.charAt(j);
				}

				dos.writeChar(c);
			}

			dos.writeBoolean(nameSaved);

			byte[] bytes;
			bytes = baos.toByteArray();

			rs = RecordStore.openRecordStore ( "sim3set", true );

			n = rs.getNumRecords();

			if (n == 0)
			{
				rs.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				rs.setRecord(1, bytes, 0, bytes.length);
			}
		}
		catch( Exception e )
		{
			error = true;
		}

		try
		{
			dos.close();
			baos.close();
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			error = true;
		}

		if (!error)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void notifySceneReload()
	{
		game.SceneGame gs;
		gs = getSceneGame();

		if (gs != null)
		{
			gs.resetGame();
		}
	}

	/**
	 * The record starts with int 7 and the game scene reads the rest; a wrong marker or any
	 * exception resets the game scene and writes a fresh save.
	 */
	public final void loadGame()
	{
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try
		{
			rs = RecordStore.openRecordStore ( "sim3dat", false );
			byte[] data = rs.getRecord(1);

			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			if (dis.readInt() == 7)
			{
				game.SceneGame gs = getSceneGame();

				if (gs != null)
				{
					gs.loadState(dis);
				}
			}
			else
			{
				notifySceneReload();

				saveGame();
			}
		}
		catch( Exception e )
		{
			notifySceneReload();

			saveGame();
		}

		try
		{
			if (dis != null)
			{
				dis.close();
				bais.close();
			}

			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch( Exception e )	{}
	}

	/**
	 * Marks the name as saved and stores the settings before the game record; the record holds
	 * only the marker if no game scene is active.
	 */
	public final boolean saveGame()
	{
		try
		{
			RecordStore.deleteRecordStore ( "sim3dat" );
		}
		catch( Exception e )	{}

		nameSaved = true;
		saveSettings();

		boolean error = false;

		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeInt(7);

			game.SceneGame gs = getSceneGame();

			if (gs != null)
			{
				gs.saveState(dos);
			}

			byte[] array = baos.toByteArray();

			rs = RecordStore.openRecordStore ( "sim3dat", true );

			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(array, 0, array.length);
			}
			else
			{
				rs.setRecord(1, array, 0, array.length);
			}
		}
		catch( Exception e )
		{
			error = true;
		}

		try
		{
			dos.close();
			baos.close();

			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch( Exception e )
		{
			error = true;
		}

		if (!error)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void deleteGame()
	{
		try
		{
			RecordStore.deleteRecordStore ( "sim3dat" );
		}
		catch( Exception e )	{}
	}

	/**
	 * Items 35 and 36 give text 38 or 39 from the audio-enabled and sound flags; other items give
	 * -1.
	 */
	public final int getOptionText(int item)
	{
		if (item == 35)
		{
			if (audio.isEnabled())	return 38;
			else				return 39;
		}
		else if (item == 36)
		{
			if (soundOn)	return 38;
			else			return 39;
		}
		else
		{
			return -1;
		}
	}

	public final boolean isNameSaved()
	{
		return nameSaved;
	}

	public final void clearNameSaved()
	{
		nameSaved = false;
	}

	public final void toggleAudio()
	{
		audio.setEnabled(!audio.isEnabled());

		// Turning audio on always starts in mode 0.
		if (audio.isEnabled())
		{	audio.setMode(0);	}
	}

	public final void setAudioMode(int value)
	{
		audio.setMode(value);
	}

	public final void toggleSound()
	{
		soundOn = !soundOn;

		if (soundOn)
		{
			// Plays sound 400 only when sound is switched on, then saves the setting either way.
			playSound(400);
		}

		saveSettings();
	}

	public final void clearName()
	{
		playerName[0].setLength(0);
	}

	public final void setNameChar(int i, char c)
	{
		playerName[0].setChar(i, c);
	}

	/**
	 * Grows the name by one and shifts characters right from the end; inserting 'C' at 2 in "ABD"
	 * gives "ABCD".
	 */
	public final void insertNameChar(int i, char c)
	{
		TextBuffer tb;

		tb = playerName[0];
		int size, ptr;

		size = tb.length();

		tb.setLength(tb.length() + 1);
		ptr = size;

		while (ptr > i)
		{
			tb.setChar(ptr, tb.charAt(ptr - 1));
			ptr--;
		}

		tb.setChar(i, c);
	}

	/**
	 * Shifts characters left over index i, blanks the last slot and shrinks the length by one;
	 * deleting at 1 in "ABCD" gives "ACD".
	 */
	public final void deleteNameChar(int i)
	{
		TextBuffer tb;

		tb = playerName[0];

		int ptr, size;

		ptr = i;
		size = tb.length() - 1;

		while (ptr != size)
		{
			tb.setChar(ptr, tb.charAt(ptr + 1));
			ptr++;
		}

		tb.setChar(ptr, ' ');
		tb.setLength(size);
	}

	public final int getNameLength()
	{
		return playerName[0].length();
	}

	public final TextBuffer getNameText()
	{
		return playerName[0];
	}

	/**
	 * paint draws the scene only while this is true.
	 */
	public boolean running;

	private Scene scene;

	/**
	 * Set by pause, cleared by resume and reset.
	 */
	public boolean stopped;

	/**
	 * Holds up to eight signed flags per frame: positive for presses, negative for releases.
	 */
	private int[] keyBuffer;

	private int eventCount;

	/**
	 * 0 or 1; selects the row of playerSprites.
	 */
	private byte theme = 0;

	public final byte getTheme()
	{
		return theme;
	}

	public final void setTheme(byte value)
	{
		theme = value;
	}

	public final void toggleTheme()
	{
		theme = (byte)((theme == 0)	? 1	:0);
	}

	// The player's frame table for a pose, in the chosen look
	public final short getPlayerSprite(byte pose)
	{
		// pose indexes a row of four entries.
		return playerSprites[theme][pose];
	}

	private static short[][] playerSprites =
	{
		{
			0x0046, 0x0047, 0x0048, 0x0045
		},
		{
			0x004B, 0x004C, 0x004D, 0x004A
		}
	};
}
