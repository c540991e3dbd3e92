/*
 * Checks the game's rules by driving it through the Phone harness, which begins each test with no
 * saves. Each test goes to the menu and starts or continues a game. It then writes game fields
 * directly, advances time or presses keys, and checks fields, screen pixels or the message shown.
 * The tests write into the arrays that Phone.get returns and expect the game to see the change.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

import game.SceneGame;

// The rules the jobs rest on: texts and resources, needs, skills, career, save and load,
// settings, name entry and lists
public class RulesTest extends PhoneTestCase
{
	// Waits for a message, closing any other that comes first
	private void waitForMessage(int id)
	{
		// The expected text is looked up once, so every poll compares against the same string.
		String text = phone.text(id);
		phone.waitFor(() ->
		{
			// A message counts as shown only when scene is 9 and sceneTime has reached 512;
			// earlier polls neither press a key nor succeed.
			boolean open = phone.gameInt("scene") == 9 && phone.gameInt("sceneTime") >= 512;
			if (open && !phone.message().equals(text))
			{
				// Any other message is closed with FIRE so that messages queued ahead of the
				// wanted one do not stall the wait.
				phone.press(Phone.FIRE);
			}
			return open && phone.message().equals(text);
		}, "message " + id);
	}

	// The colour of a palette entry, as the screen shows it
	private static int palette(int index) throws Exception
	{
		// Reads resource /1 as consecutive three-byte RGB entries, so entry 46 is bytes 138 to
		// 140; readFully throws if fewer than 291 bytes arrive.
		InputStream is = RulesTest.class.getResourceAsStream("/1");
		byte[] rgb = new byte[291];
		new java.io.DataInputStream(is).readFully(rgb);
		// Each byte is masked with 0xFF so that a negative signed byte does not spread sign bits
		// into the packed value.
		return (rgb[index * 3] & 0xFF) << 16 | (rgb[index * 3 + 1] & 0xFF) << 8 | rgb[index * 3 + 2] & 0xFF;
	}

	@Test
	public void textsAreReadWrappedMeasuredAndDrawnAndResourcesAndSoundsLoad() throws Exception
	{
		assertEquals("Select", phone.text(13));
		assertEquals("New game", phone.text(18));
		TextBuffer money = phone.engine.beginText();
		// The money is appended to the buffer that beginText returned, so that buffer reads
		// "-$25".
		phone.engine.appendMoney(-25);
		assertEquals("-$25", Phone.string(money));

		TextBuffer text = new TextBuffer().appendString("one two three four five six");
		int lines = phone.engine.layoutText(text, 60);
		assertTrue(lines > 1);
		// Appending "|seven" must add exactly one line, so the bar acts as a forced line break.
		assertEquals(lines + 1, phone.engine.layoutText(text.appendString("|seven"), 60));
		assertEquals(phone.engine.textWidth(18), ImageUtil.textWidth(phone.engine.allocText(18), 0, 8));
		assertTrue(phone.engine.textWidth(18) > phone.engine.textWidth(13));

		assertNotNull(phone.engine.getLayer().openStream(10));
		assertNotNull(MediaPlayerBase.getInstance().getMedia(0));
		assertNull(MediaPlayerBase.getInstance().getMedia(400));

		phone.toMenu();
		phone.startGame();
		phone.frames(5);
		java.awt.image.BufferedImage screen = phone.screen();
		// getRGB includes alpha, so pixels are masked to 24 bits before they are compared with the
		// palette.
		assertEquals("the first need bar", palette(46), screen.getRGB(3, 144) & 0xFFFFFF);
		assertEquals("the soft key bar", palette(69), screen.getRGB(60, 159) & 0xFFFFFF);
		int black = 0;
		for (int x = 0; x < 30; x++)
		{
			// Counts the black pixels in the first 30 columns of row 121.
			black += (screen.getRGB(x, 121) & 0xFFFFFF) == 0 ? 1 : 0;
		}
		assertTrue("the slot name is drawn", black > 0);
		int cursor = 0;
		int player = 0;
		int yellow = palette(10);
		int shirt = palette(12);
		for (int y = 0; y < 117; y++)
		{
			for (int x = 0; x < 128; x++)
			{
				cursor += (screen.getRGB(x, y) & 0xFFFFFF) == yellow ? 1 : 0;
				player += (screen.getRGB(x, y) & 0xFFFFFF) == shirt ? 1 : 0;
			}
		}
		assertTrue("the cursor and the player's marker are drawn", cursor > 0 && player > 0);
	}

	@Test
	public void needsWarnBeforeTheyRunLowAndSkillsStopWhenBored()
	{
		phone.toMenu();
		phone.startGame();
		// The need is set to 1403 so that the next minute fires the first timer rule for need 3,
		// whose text comes from timerRules[3][0].
		Phone.needs()[3] = 1403;
		phone.nextMinute();
		assertEquals(phone.text(((short[][]) Phone.get(SceneGame.class, "timerRules"))[3][0]), phone.message());
		phone.dismiss();

		phone.useSlot(5);
		phone.chooseAction(55);
		waitForMessage(208);
		assertEquals(65536, ((int[]) Phone.get(phone.game(), "skillLevels"))[3]);
		phone.dismiss();

		phone.useSlot(5);
		phone.chooseAction(55);
		// Need 4 is zeroed while the action runs; the action must then end with message 253 and
		// leave the skill unchanged.
		Phone.needs()[4] = 0;
		waitForMessage(253);
		assertEquals(65536, ((int[]) Phone.get(phone.game(), "skillLevels"))[3]);
	}

	@Test
	public void missingWorkDemotesThenFires()
	{
		phone.toMenu();
		phone.startGame();
		phone.setGame("currentJob", (byte) 0);
		phone.setGame("jobPending", false);
		phone.setGame("jobLevel", (byte) 1);
		phone.setGame("workFailures", 1);
		// With one failure, this time gives message 181 and drops jobLevel from 1 to 0; with two
		// failures a day later, currentJob becomes -1.
		phone.setGame("gameMinutes", 1440 + 539);
		waitForMessage(181);
		assertEquals(0, phone.gameInt("jobLevel"));
		phone.dismiss();

		phone.setGame("workFailures", 2);
		phone.setGame("gameMinutes", 2 * 1440 + 539);
		waitForMessage(184);
		assertEquals(-1, phone.gameInt("currentJob"));
	}

	@Test
	public void saveKeepsTheGameAndTheSettingsAcrossARestart()
	{
		phone.toMenu();
		phone.chooseInMenu(0x17);
		phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		phone.startGame();
		phone.setGame("gameMinutes", 5000);
		phone.setGame("currentJob", (byte) 1);
		phone.setGame("completedGoals", 0x1234);
		((int[]) Phone.get(phone.game(), "skillLevels"))[2] = 99999;
		((byte[]) Phone.get(phone.game(), "ingredientCounts"))[5] = 3;
		phone.engine.setTheme((byte) 1);
		assertTrue(phone.engine.saveGame());
		// The saves stay on disk, because deleteSaves runs only before each test.
		phone.close();

		phone = Phone.start();
		assertEquals("effects stay off", 39, phone.engine.getOptionText(36));
		phone.toMenu();
		phone.continueGame();
		// The check is at least 5000 because minutes may pass after continuing.
		assertTrue(phone.gameInt("gameMinutes") >= 5000);
		assertEquals(1, phone.gameInt("currentJob"));
		assertEquals(0x1234, phone.gameInt("completedGoals"));
		assertEquals(99999, ((int[]) Phone.get(phone.game(), "skillLevels"))[2]);
		assertEquals(3, ((byte[]) Phone.get(phone.game(), "ingredientCounts"))[5]);
		assertEquals(1, phone.engine.getTheme());
	}

	@Test
	public void multiTapWrapsItsLettersAndStopsAtEight()
	{
		phone.toMenu();
		phone.chooseInMenu(0x12);
		phone.press(Phone.FIRE, '7', '7', '7', '7', '7', '7');
		assertEquals("P", Phone.string(phone.engine.getNameText()));
		// The trace is P, then D, G, J, M, T, W and A, which makes eight letters, so the last '3'
		// adds nothing.
		phone.press('3', '4', '5', '6', '8', '9', '2', '3');
		assertEquals("PDGJMTWA", Phone.string(phone.engine.getNameText()));
	}

	@Test
	public void longListsScrollTheirRows()
	{
		phone.toMenu();
		phone.startGame();
		phone.press(Phone.SOFT_RIGHT);
		short[] items = (short[]) Phone.get(phone.game(), "menuItems");
		assertEquals(10, items[4]);
		// UP from the top wraps items[2] to items[0] - 1 and scrolls items[3] to items[0] - 10;
		// DOWN then wraps it back to 0.
		phone.press(Phone.UP);
		assertEquals(items[0] - 1, items[2]);
		assertEquals(items[0] - 10, items[3]);
		phone.press(Phone.DOWN);
		assertEquals(0, items[3]);
	}
}
