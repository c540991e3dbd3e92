package unnamed;

// Base of the menu and game scenes: lifecycle, message box, popups and lists
public abstract class Scene
{
	// Message box
	private static final int MESSAGE_WIDTH = 102;
	private static final int MESSAGE_ROWS = 8;
	private static final int OPEN_TIME = 512;

	// Popups: Help, About, Options
	private static final int[] POPUP_TITLES = { 21, 22, 23 };
	private static final int[] POPUP_TEXTS = { 41, 40 };
	private static final int POPUP_ROWS = 19;

	// Rows of the lists
	private static final int ROW_HEIGHT = 9;

	protected GameEngine engine;

	protected boolean inputLocked;

	// Scratch point for SpriteData.getNthPoint
	protected int[] point = new int[2];

	// The intro's animated sprite
	protected short targetSprite = 0x52;

	// Geometry of the last list drawn
	protected int listX;
	protected int listY;
	protected int listWidth;
	protected int listIconX;
	protected int listCursorY;

	private int scroll;
	private int popup = -1;
	private short[] options;

	public Scene(GameEngine e)
	{
		engine = e;
	}

	public abstract void init(int arg);

	public abstract void update(int ms);

	public abstract void handleKeys(int keys, int softKey);

	public abstract void paint(Graphics2 g);

	public abstract void destroy();

	public abstract void pause();

	public abstract boolean isGame();

	protected final void resetScene()
	{
		popup = -1;
		scroll = 0;
		inputLocked = false;
	}

	// True when a key of keyMask is held or the soft key is one of softMask;
	// a matched press is used up, so holding the key acts once
	protected final boolean isKeyAction(int keys, int softKey, int keyMask, int softMask)
	{
		// With keyMask 0 only the soft key can match; on no match nothing is cleared.
		if ((keys & keyMask) == 0 && (softKey & softMask) == 0)
		{
			return false;
		}

		// Clearing the flags and the soft key mode stops the next frame from seeing the same press
		// again.
		engine.clearFlags(keyMask);
		engine.clearSoftKeyMode();

		return true;
	}

	// Message box

	protected final void showMessage(int id)
	{
		engine.layoutMessage(id, 0, MESSAGE_WIDTH);
		scroll = 0;
	}

	protected final void showNamedMessage(int nameId, int id)
	{
		engine.layoutPair(nameId, id);
		scroll = 0;
	}

	protected final void showText(TextBuffer text)
	{
		engine.layoutText(text, MESSAGE_WIDTH);
		scroll = 0;
	}

	// Up and down move through the lines
	protected final void scrollMessage(int keys)
	{
		// Popups show 19 rows and the message box 8; the scroll limit follows whichever is open.
		int rows = popup == -1 ? MESSAGE_ROWS : POPUP_ROWS;

		if ((keys & 0x2004) != 0)
		{
			engine.clearFlags(0x2004);
			scroll--;
		}

		if ((keys & 0x4100) != 0)
		{
			engine.clearFlags(0x4100);
			scroll++;
		}

		// The upper bound goes first so short texts clamp to 0: 5 lines in 8 rows gives
		// min(scroll, -3) and then 0. With 12 lines and 8 rows, scroll stops at 4.
		scroll = Math.max(0, Math.min(scroll, engine.getLineCount() - rows));
	}

	// The box opens over OPEN_TIME ms, then shows its text
	protected final void drawMessageBox(Graphics2 g, int ms)
	{
		int lines = engine.getLineCount();
		// 7 px per visible line plus 8 for the border: 3 lines give 29, 10 lines show 8 rows and
		// give 64.
		int h = Math.min(lines, MESSAGE_ROWS) * 7 + 8;

		if (ms < OPEN_TIME)
		{
			// The box grows linearly. At 256 ms a 64 px box is 32 px high; multiplying first keeps
			// integer division from truncating to 0.
			h = h * ms / OPEN_TIME;
		}

		// The box stays centred on y 70 while it grows.
		int y = 70 - (h >> 1);

		SpriteData.setColor(g, 83);
		g.fillRect(8, y, 112, h);
		SpriteData.setColor(g, 76);
		// In MIDP drawRect covers w+1 by h+1 pixels, so 111 and h-1 make the outline match the 112
		// by h fill.
		g.drawRect(8, y, 111, h - 1);

		// Text and marks appear only once the box is fully open, so nothing is drawn outside a
		// growing box.
		if (ms >= OPEN_TIME)
		{
			engine.drawLayoutPart(13, y + 4, scroll, MESSAGE_ROWS);
			drawScrollMarks(g, lines, MESSAGE_ROWS, y + 2, y + h - 3);
		}
	}

	private void drawScrollMarks(Graphics2 g, int lines, int rows, int top, int bottom)
	{
		// The up mark shows when lines are hidden above, the down mark when lines are hidden below
		// the last shown row.
		if (scroll > 0)
		{
			SpriteData.drawSprite(g, 3, 0, 116, top);
		}

		if (scroll + rows < lines)
		{
			SpriteData.drawSprite(g, 0, 0, 116, bottom);
		}
	}

	// Popups

	// Closing leaves the pause menu's soft keys; the menu scene sets its own again
	protected final void setPopup(int n)
	{
		popup = n;
		scroll = 0;

		// -1 closes the popup.
		if (n == -1)
		{
			engine.clearSoftKeyMode();
			engine.setSoftKeys(4, 16);
			return;
		}

		if (n == 2)
		{
			// Five header slots plus two items.
			options = new short[7];
			GameEngine.initList(options, POPUP_TITLES[n]);
			GameEngine.addListItem(options, 35);
			GameEngine.addListItem(options, 36);
		}
		else
		{
			// Help and About are laid out 120 px wide, wider than the 102 px message box.
			engine.layoutMessage(POPUP_TEXTS[n], 0, 120);
		}

		// Only Options gets soft key 16 to toggle its items; the text popups get 0 in that place.
		engine.setSoftKeys(4, n == 2 ? 16 : 0);
	}

	protected final boolean isPopupOpen()
	{
		return popup != -1;
	}

	protected final void processPopupKeys(int keys, int softKey)
	{
		// Soft key 4 closes any popup first. After that, text popups scroll, and Options toggles
		// on keys 0x1020 or soft key 16 or else moves its cursor.
		if (isKeyAction(keys, softKey, 0, 4))
		{
			setPopup(-1);
		}
		else if (popup != 2)
		{
			scrollMessage(keys);
		}
		else if (isKeyAction(keys, softKey, 0x1020, 16))
		{
			engine.clearFlags(0x1020);
			engine.clearSoftKeyMode();

			// [2] is the selected index and items start at [5], so this reads the selected item's
			// text id; 35 toggles audio and any other item toggles sound.
			if (options[5 + options[2]] == 35)
			{
				engine.toggleAudio();
			}
			else
			{
				engine.toggleSound();
			}
		}
		else
		{
			engine.updateList(options, keys);
		}
	}

	protected final void drawPopup(Graphics2 g)
	{
		SpriteData.setColor(g, 77);
		// Covers 128 by 150, leaving the bottom 10 rows of the 160 px screen.
		g.fillRect(0, 0, 128, 150);

		if (popup != 2)
		{
			engine.drawString(POPUP_TITLES[popup], 64, 2, 17);
			engine.drawLayoutPart(4, 12, scroll, POPUP_ROWS);
			drawScrollMarks(g, engine.getLineCount(), POPUP_ROWS, 12, 146);
			return;
		}

		drawMenuList(g, options);

		for (int i = 0; i < options[0]; i++)
		{
			// Anchor 24 is MIDP RIGHT|TOP, so each value ends at x 122 on its row, 9 px below the
			// last.
			engine.drawString(engine.getOptionText(options[5 + i]), 122, listY + 2 + i * ROW_HEIGHT, 24);
		}
	}

	// Screens

	protected final void fillScreen(Graphics2 g, int colour)
	{
		SpriteData.setColor(g, colour);
		g.fillRect(0, 0, 128, 160);
	}

	protected final void drawLoadingScreen(Graphics2 g)
	{
		fillScreen(g, 77);
		GameEngine.drawBusyIndicator(g);
	}

	// Darkens the island area: 0 clear, 65536 black
	protected final void drawFade(Graphics2 g, int level)
	{
		g.setColor(0);

		// Only the island area, rows 0 to 116, is darkened.
		for (int y = 0; y < 117; y++)
		{
			// level >> 12 gives 0 to 16, and the first that many rows of every 16 are blacked:
			// 32768 gives 8, so rows 0 to 7, 16 to 23 and so on; 65536 fills every row.
			if ((y & 15) < level >> 12)
			{
				g.drawLine(0, y, 127, y);
			}
		}
	}

	// Lists: [0] count, [1] title or -1, [2] selected, [3] first shown, [4] rows shown or -1, items from [5]

	// The box also holds the row under the list: the shop's Inventory row
	protected final void drawMenuList(Graphics2 g, short[] list)
	{
		// rowsBelow 1 makes the box one 9 px row taller than the list.
		drawListBox(g, list, 2, 124, 1);
	}

	protected final void drawActionMenu(Graphics2 g, short[] list)
	{
		drawListBox(g, list, 2, 76, 0);
	}

	protected final void drawRecipeMenu(Graphics2 g, short[] list)
	{
		drawListBox(g, list, 2, 76, 0);
	}

	protected final void drawPauseMenu(Graphics2 g, short[] list)
	{
		drawListBox(g, list, 14, 100, 0);
	}

	protected final void drawInventoryList(Graphics2 g, short[] list)
	{
		drawListBox(g, list, 2, 124, 0);
	}

	// Title on top, rows from y 14, a cursor box left of the selected row
	private void drawListBox(Graphics2 g, short[] list, int x, int width, int rowsBelow)
	{
		int first = list[3];
		// -1 in [4] shows all [0] rows, with no scrolling.
		int rows = list[4] == -1 ? list[0] : list[4];

		listX = x + 2;
		listY = 12;
		listWidth = 6;
		listIconX = x + 11;
		// The cursor is placed relative to the first shown row, so [2] must lie within [3] to [3]
		// + rows or the cursor falls outside the box.
		listCursorY = (list[2] - first) * ROW_HEIGHT;

		SpriteData.setColor(g, 83);
		// 16 px for the title plus 9 per row: 6 rows with 1 below give 16 + 63 = 79.
		g.fillRect(x, 0, width, 16 + (rows + rowsBelow) * ROW_HEIGHT);

		engine.drawString(list[1], x + (width >> 1), 2, 17);

		for (int i = 0; i < rows; i++)
		{
			// Rows are taken from item [3] onward, so scrolled lists start mid-list.
			engine.drawString(list[5 + first + i], listIconX, listY + 2 + i * ROW_HEIGHT, 20);
		}

		SpriteData.setColor(g, 77);
		g.fillRect(listX, listY + listCursorY, listWidth, 11);
		SpriteData.setColor(g, 76);
		g.drawRect(listX, listY + listCursorY, listWidth, 11);
	}
}
