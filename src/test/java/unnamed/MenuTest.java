/*
 * Checks the menu scene, a MultiTapEntry whose state field tells the screen: 5 the sound prompt, 6
 * the intro, 7 the main menu, 10 the character screen, 11 name entry, 13 reset confirmation, 14
 * exit confirmation. Keys go through Phone. Saves are checked through the record stores, which
 * keep their data across the Phone restarts inside a test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The menu scene: start, sound prompt and intro, main menu, new game, continue and
// reset, help, about and options, more games, exit
public class MenuTest extends PhoneTestCase
{
	private short[] menu()
	{
		// Returns the scene's live array, so its selected index at [2] changes as keys are
		// pressed.
		return (short[]) Phone.get(phone.scene(), "menuList");
	}

	@Test
	public void startLoadsEveryResourceAndOpensTheMenuScene()
	{
		// Once the sound prompt shows, loading must have reached stage 10.
		assertEquals(10, Phone.get(phone.engine, "stage"));
		assertTrue(phone.scene() instanceof MultiTapEntry);
		assertEquals("Turn the sound on?", phone.text(34));
		assertEquals(1, phone.engine.getLineCount());
	}

	@Test
	public void soundPromptYesTurnsSoundOnThenIntroLeadsToTheMenu()
	{
		phone.press(Phone.SOFT_LEFT);
		assertTrue(MediaPlayerBase.getInstance().isEnabled());
		assertEquals(6, phone.menuState());
		phone.waitFor(() -> (Integer) Phone.get(phone.scene(), "phase") == 2, "press a key");
		phone.press(Phone.FIRE);
		assertEquals(7, phone.menuState());
	}

	@Test
	public void soundPromptNoLeavesSoundOff()
	{
		phone.press(Phone.SOFT_RIGHT);
		assertFalse(MediaPlayerBase.getInstance().isEnabled());
		assertEquals(6, phone.menuState());
	}

	@Test
	public void mainMenuMovesThroughItsListAndBackQuits()
	{
		phone.toMenu();
		short[] list = menu();
		// Items start at index 5: new game, more games, help, about, options and exit, the ids
		// later tests choose by.
		assertArrayEquals(new short[] { 0x12, 0x18, 0x15, 0x16, 0x17, 0x0e }, java.util.Arrays.copyOfRange(list, 5, 5 + list[0]));
		phone.press(Phone.DOWN);
		assertEquals(1, list[2]);
		// Up twice from item 1 goes to item 0 and then wraps to the last item.
		phone.press(Phone.UP, Phone.UP);
		assertEquals(list[0] - 1, list[2]);
		phone.press(Phone.CLEAR);
		assertTrue(Phone.quit());
	}

	@Test
	public void newGameSwitchesTheLookAndEntersANameByMultiTap()
	{
		phone.toMenu();
		phone.chooseInMenu(0x12);
		assertEquals(10, phone.menuState());
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.engine.getTheme());
		phone.press(Phone.FIRE);
		assertEquals(11, phone.menuState());

		phone.press(Phone.SOFT_LEFT);
		assertEquals("an empty name can't be confirmed", 11, phone.menuState());

		// Two taps on 2 give B, and pressing 3, another key, commits B and starts D. The 1400 ms
		// pause commits D before 9 adds W, which gives BDW.
		phone.press('2', '2', '3');
		assertEquals("B", Phone.string(phone.engine.getNameText()).substring(0, 1));
		phone.pause(1400);
		phone.press('9');
		assertEquals("BDW", Phone.string(phone.engine.getNameText()));
		phone.press(Phone.CLEAR);
		assertEquals("BD", Phone.string(phone.engine.getNameText()));

		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(() -> phone.scene() instanceof game.SceneGame, "the game scene");
	}

	@Test
	public void continueLoadsTheSaveAndResetDeletesIt() throws Exception
	{
		phone.toMenu();
		phone.newGame();
		Phone.set(phone.scene(), "money", 1234);
		assertTrue(phone.engine.saveGame());
		phone.close();

		phone = Phone.start();
		phone.toMenu();
		short[] list = menu();
		// With a save present, the list begins with 0x14, the reset item, and 0x13, the continue
		// item that continueGame picks.
		assertEquals(0x14, list[5]);
		assertEquals(0x13, list[6]);
		phone.continueGame();
		assertEquals(1234, Phone.get(phone.scene(), "money"));
		phone.close();

		phone = Phone.start();
		phone.toMenu();
		phone.chooseInMenu(0x14);
		assertEquals(13, phone.menuState());
		phone.press(Phone.SOFT_LEFT);
		// Confirming the reset deletes the save and goes on to the character screen, state 10.
		assertEquals(10, phone.menuState());
		try
		{
			RecordStore.openRecordStore("sim3dat", false);
			fail("the save is still there");
		}
		catch (javax.microedition.rms.RecordStoreNotFoundException e)	{}
	}

	@Test
	public void helpAboutAndOptionsOpenAndCloseFromTheMainMenu() throws Exception
	{
		phone.toMenu();
		phone.chooseInMenu(0x15);
		// The help text is longer than the 19 rows a popup shows, so two downs scroll it by 2.
		assertTrue(phone.engine.getLineCount() > 19);
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.get(phone.scene(), "scroll"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, Phone.get(phone.scene(), "popup"));
		// After the popup closes, the right soft key is back to 16, as setPopup(-1) sets it.
		assertEquals(16, phone.engine.getRightKey());

		phone.chooseInMenu(0x16);
		assertTrue(Phone.string((TextBuffer) Phone.get(phone.engine, "paragraph")).contains("1.0.0"));
		phone.press(Phone.SOFT_RIGHT);

		phone.chooseInMenu(0x17);
		phone.press(Phone.DOWN, Phone.FIRE);
		// Toggling the second option changes its shown text to 39 and stores 0 at byte 8 of the
		// settings record.
		assertEquals(39, phone.engine.getOptionText(36));
		RecordStore settings = RecordStore.openRecordStore("sim3set", false);
		assertEquals("sound effects are saved off", 0, settings.getRecord(1)[8]);
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals(38, phone.engine.getOptionText(35));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, phone.menuState());
	}

	@Test
	public void moreGamesOpensTheStandInAndAKeyReturnsToTheMenu()
	{
		phone.toMenu();
		phone.chooseInMenu(0x18);
		assertEquals(9, phone.menuState());
		// This screen loads nothing, so the resources must already be ready when it opens.
		assertTrue(phone.engine.getResources().isReady());
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.menuState() == 7, "the main menu");
	}

	@Test
	public void exitAsksThenQuits()
	{
		phone.toMenu();
		phone.chooseInMenu(0x0e);
		// Exit asks first in state 14: the right soft key goes back to the menu and the left one
		// quits.
		assertEquals(14, phone.menuState());
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, phone.menuState());
		phone.chooseInMenu(0x0e);
		phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.quit());
	}
}
