/*
 * Drives the game scene through Phone. Before each test a new game is started and left on the
 * island past the tutorial. Each test then presses keys, reads or sets SceneGame fields by
 * reflection (static ones through SceneGame.class), and waits for the 40 ms game loop to react.
 * Fields are looked up by name at runtime, so renaming one fails these tests when they run, not
 * when they compile.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import game.SceneGame;

// The game scene: the island, actions, shop, career, timed scenes, goals, pause menu,
// save and load, game over, message boxes
public class GameTest extends PhoneTestCase
{
	@Before
	public void startGame()
	{
		phone.toMenu();
		phone.startGame();
	}

	@Test
	public void islandShowsItsSlotsTheCursorMovesAndTimeRuns() throws Exception
	{
		assertEquals(0, phone.gameInt("locationId"));
		assertEquals(28, ((int[]) Phone.get(phone.game(), "slotData"))[0]);
		int upRight = (Integer) Phone.get(SceneGame.class, "cursorUpSlot");
		phone.press(Phone.RIGHT);
		// RIGHT from the starting slot must land on the slot stored in cursorUpSlot.
		assertEquals(upRight, Phone.get(SceneGame.class, "selectedSlot"));

		int minutes = phone.gameInt("gameMinutes");
		int hunger = Phone.needs()[0];
		// Three real seconds must pass at least two game minutes and lower the first need.
		Phone.pause(3000);
		assertTrue(phone.gameInt("gameMinutes") >= minutes + 2);
		assertTrue(Phone.needs()[0] < hunger);
		assertEquals("the islanders sleep at 5 am", 1, ((int[]) Phone.get(SceneGame.class, "taskStates"))[0]);
		phone.screenshot("island");
	}

	@Test
	public void actionsCostMoneyChangeNeedsAndExitsMove()
	{
		phone.useSlot(23);
		assertEquals(8, phone.gameInt("scene"));
		phone.chooseAction(13);
		// Action 13 charges 30 of the 300 the game starts with.
		assertEquals(270, phone.gameInt("money"));
		int hunger = Phone.needs()[0];
		phone.nextMinute();
		assertTrue(Phone.needs()[0] > hunger);

		phone.useSlot(33);
		// Slot type 33 is an exit and moves the player to location 1.
		assertEquals(1, phone.gameInt("locationId"));
	}

	@Test
	public void shopSellsItemsAndTheWorkbenchBuildsADecoration()
	{
		byte[] owned = (byte[]) Phone.get(phone.game(), "ingredientCounts");
		short[][] items = (short[][]) Phone.get(phone.game(), "itemTable");
		short[] lamp = ((short[][]) Phone.get(phone.game(), "recipeTable"))[0];
		// This is enough money to buy the recipe and each of its parts.
		phone.setGame("money", 1000);

		phone.useSlot(60);
		phone.chooseAction(58);
		assertEquals(7, phone.gameInt("scene"));
		short[] shop = (short[]) Phone.get(phone.game(), "menuBuffer");
		// The recipe is bought first, and its charge is counted as items[19][1].
		phone.choose(shop, lamp[1]);
		int spent = items[19][1];
		// lamp[2] onward are ingredient indexes, and each is bought once, so each must be owned
		// exactly once.
		for (int i = 2; i < lamp.length; i++)
		{
			phone.choose(shop, items[lamp[i]][0]);
			assertEquals(1, owned[lamp[i]]);
			spent += items[lamp[i]][1];
		}
		assertEquals(1000 - spent, phone.gameInt("money"));
		java.awt.image.BufferedImage screen = phone.screen();
		// Pixel (6, 4) is the list's fill colour. The row just below the last shown row, at y 20 +
		// 9 × rows, must match it, because drawMenuList makes the box one row taller.
		assertEquals("the Inventory row is on the list's background", screen.getRGB(6, 4), screen.getRGB(6, 20 + 9 * shop[4]));

		phone.setGame("money", 0);
		phone.press(Phone.FIRE);
		// With no money left, fire on the list opens message scene 9 instead of buying.
		assertEquals("not enough money", 9, phone.gameInt("scene"));
		phone.dismiss();

		// Slot 19 with actions 1 and then 2 builds the lamp, which uses up every ingredient.
		phone.useSlot(19);
		phone.chooseAction(1);
		phone.chooseAction(2);
		for (int i = 2; i < lamp.length; i++)
		{
			assertEquals(0, owned[lamp[i]]);
		}
	}

	@Test
	public void jobBoardOffersAJobAndWorkingPaysAndPromotes()
	{
		phone.useSlot(40);
		phone.chooseAction(57);
		// Waits out the message box's 512 ms opening before answering it.
		phone.waitFor(() -> phone.gameInt("sceneTime") >= 512, "the job offer");
		phone.press(Phone.SOFT_LEFT);
		assertEquals(0, phone.gameInt("currentJob"));
		assertTrue(Phone.string((TextBuffer) Phone.get(phone.engine, "paragraph")).contains("09:00 Tu"));
		phone.dismiss();

		// Forces a state in which no job is pending and work is at step 4. The time is 500 minutes
		// into the second day and the player is at location 20. rebuildSchedule makes these values
		// take effect.
		phone.setGame("jobPending", false);
		phone.setGame("workProgress", 4);
		phone.setGame("gameMinutes", 1440 + 500);
		phone.setGame("locationId", 20);
		Phone.call(phone.game(), "rebuildSchedule");
		phone.useSlot(8);
		phone.chooseAction(52);
		assertEquals(3, phone.gameInt("scene"));
		phone.waitFor(() -> phone.gameInt("scene") == 9, "the end of work");
		// The starting 300 plus one pay of 60.
		assertEquals(300 + 60, phone.gameInt("money"));
		assertEquals(1, phone.gameInt("jobLevel"));
		// The work scene ends at or after 17:00, that is 17 × 60 = 1020 minutes into the day.
		assertTrue(phone.gameInt("gameMinutes") % 1440 >= 1020);
	}

	@Test
	public void sleepFadesOutAndInAndRestoresEnergy()
	{
		// Energy is set to 2000, half of the 4000 that sleep brings it back to.
		Phone.needs()[1] = 2000;
		int minutes = phone.gameInt("gameMinutes");
		phone.useSlot(28);
		phone.chooseAction(16);
		assertEquals(2, phone.gameInt("scene"));
		phone.waitFor(() -> phone.gameInt("scene") == 1, "the end of sleep");
		assertEquals(4000, Phone.needs()[1]);
		assertTrue(phone.gameInt("gameMinutes") >= minutes + 250);
	}

	@Test
	public void goalsCompleteStagesOpenAndTheTruckCanBeBought()
	{
		((int[]) Phone.get(phone.game(), "skillLevels"))[0] = 65536;
		// With the first skill at 65536, the check on the next minute sets goal bit 4.
		phone.nextMinute();
		assertEquals(1 << 4, phone.gameInt("completedGoals"));
		assertTrue(Phone.string((TextBuffer) Phone.get(phone.engine, "paragraph")).startsWith("Goal reached:"));
		phone.dismiss();

		// Goal bits 0–4 (31), 6, 14 and 15 together raise progressStage to 2.
		phone.setGame("completedGoals", 31 | 1 << 6 | 1 << 14 | 1 << 15);
		phone.nextMinute();
		assertEquals(2, phone.gameInt("progressStage"));

		phone.setGame("money", 2000);
		phone.useSlot(40);
		phone.chooseAction(66);
		phone.waitFor(() -> phone.gameInt("sceneTime") >= 512, "the truck offer");
		phone.press(Phone.SOFT_LEFT);
		// The truck costs 1500: 2000 − 1500 = 500.
		assertEquals(500, phone.gameInt("money"));
		assertTrue((Boolean) Phone.get(phone.game(), "upgradePurchased"));
	}

	@Test
	public void pauseMenuOpensItsScreensAndOpensWhenThePhoneInterrupts() throws Exception
	{
		phone.press(Phone.SOFT_RIGHT);
		assertTrue((Boolean) Phone.get(phone.game(), "pauseOpen"));
		short[] items = (short[]) Phone.get(phone.game(), "menuItems");
		// Each pair is a pause-menu item and the pauseMenuState it opens; right soft key must go
		// back to state 0.
		int[][] screens = { { 49, 1 }, { 48, 2 }, { 47, 3 }, { 51, 4 }, { 50, 6 } };
		for (int[] screen : screens)
		{
			phone.choose(items, screen[0]);
			assertEquals(screen[1], phone.gameInt("pauseMenuState"));
			phone.press(Phone.SOFT_RIGHT);
			assertEquals(0, phone.gameInt("pauseMenuState"));
			assertEquals("Select is back", 16, phone.engine.getRightKey());
		}

		phone.choose(items, 21);
		// Item 21 is the first of the popup titles, so it opens popup 0 with scrolling text.
		assertEquals(0, Phone.get(phone.game(), "popup"));
		phone.press(Phone.DOWN);
		assertEquals(1, Phone.get(phone.game(), "scroll"));
		phone.press(Phone.SOFT_RIGHT);
		// Closing a popup resets the left soft key to 4, as setPopup(-1) does.
		assertEquals(4, phone.engine.getLeftKey());

		phone.choose(items, 29);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(7, RecordStore.openRecordStore("sim3dat", false).getRecord(1)[3]);
		assertFalse((Boolean) Phone.get(phone.game(), "pauseOpen"));

		((GameCanvas) Phone.get(com.ea.sdk.SDKMIDlet.instance, "canvas")).hideNotify();
		// hideNotify on the canvas, as when the phone interrupts, must open the pause menu and
		// stop the engine.
		assertTrue((Boolean) Phone.get(phone.game(), "pauseOpen"));
		assertTrue(phone.engine.stopped);
	}

	// Chooses a quit item of the pause menu and answers yes
	private void quitFromPauseMenu(int item)
	{
		phone.press(Phone.SOFT_RIGHT);
		phone.choose((short[]) Phone.get(phone.game(), "menuItems"), item);
		phone.press(Phone.SOFT_LEFT);
		// Menu state 7 is the main menu.
		phone.waitFor(() -> phone.menuState() == 7, "the main menu");
	}

	@Test
	public void saveAndQuitKeepsTheGameAndQuitWithoutSavingDoesNot()
	{
		phone.setGame("money", 777);
		quitFromPauseMenu(30);

		phone.continueGame();
		assertEquals(777, phone.gameInt("money"));
		phone.setGame("money", 5);
		// Item 30 saves before quitting and item 32 quits without saving, so 777 survives and 5
		// does not.
		quitFromPauseMenu(32);

		phone.continueGame();
		assertEquals(777, phone.gameInt("money"));
	}

	@Test
	public void gameOverWhenHungerRunsOut()
	{
		// Hunger at 2 runs out within a minute, which ends the game with text 211.
		Phone.needs()[0] = 2;
		phone.nextMinute();
		assertEquals(9, phone.gameInt("scene"));
		assertEquals(phone.text(211), Phone.string((TextBuffer) Phone.get(phone.engine, "paragraph")));
		phone.dismiss();
		phone.waitFor(() -> phone.menuState() == 7, "the main menu");
	}

	@Test
	public void messageBoxNoDeclinesTheJobOffer()
	{
		phone.useSlot(40);
		phone.chooseAction(57);
		phone.waitFor(() -> phone.gameInt("sceneTime") >= 512, "the job offer");
		// The right soft key answers no, which leaves currentJob at −1 and returns to scene 1.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(-1, phone.gameInt("currentJob"));
		assertEquals(1, phone.gameInt("scene"));
	}
}
