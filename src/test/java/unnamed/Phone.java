/*
 * Runs the game's MIDlet in a headless MicroEmulator on a 128×160 device, with file-backed record
 * stores under a temporary home. Keys are sent through the display access. After each press the
 * harness waits for the event thread and then sleeps across a few frames, so the 40 ms game loop
 * has seen the key. Private fields and methods are read and called by reflection. Navigation
 * helpers chain these steps from the sound prompt to the menu, a new game or a saved one, and
 * waitFor fails after 15 s with a report of the scene and state.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import com.ea.sdk.SDKMIDlet;

// Runs the game's MIDlet in MicroEmulator without a display and presses its keys
final class Phone
{
	/**
	 * Codes given to keyPressed for the navigation and soft keys; digits are sent as their
	 * characters, such as '2'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	// The MIDlet's attributes, as the build writes them beside the JAR
	private static final String JAD = "target/island.jad";

	/**
	 * Runs before the emulator starts: AWT is made headless and user.home points to a new, empty
	 * temporary directory for this JVM.
	 */
	static
	{
		try
		{
			System.setProperty("java.awt.headless", "true");
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	GameEngine engine;

	// Starts the MIDlet and waits for the sound prompt
	static Phone start()
	{
		Phone p = new Phone();
		// Clearing the instance makes startApp take its first-start path instead of only resuming.
		SDKMIDlet.instance = null;
		Headless.main(new String[] { "--resizableDevice", "128", "160", "--rms", "file", "--propertiesjad", JAD, "--usesystemclassloader", SDKMIDlet.class.getName() });
		p.engine = GameEngine.get();
		// menuState 5 is the sound prompt, the first screen that takes keys.
		p.waitFor(() -> p.menuState() == 5, "the sound prompt");
		return p;
	}

	static void deleteSaves()
	{
		for (String name : new String[] { "sim3set", "sim3dat" })
		{
			try
			{
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception e)	{}
		}
	}

	static boolean quit()
	{
		// Counts as quit once the emulator's current MIDlet is no longer the game's instance.
		return MIDletBridge.getCurrentMIDlet() != SDKMIDlet.instance;
	}

	void close()
	{
		if (SDKMIDlet.instance != null && !quit())
		{
			SDKMIDlet.quitApp();
		}
	}

	void press(int... codes)
	{
		for (int code : codes)
		{
			DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
			da.keyPressed(code);
			sync();
			// The key stays held for about three frames so dispatchEvents and update see it. If
			// that press quit the MIDlet, the release and any remaining codes are skipped.
			frames(3);

			if (quit())
			{
				return;
			}

			da.keyReleased(code);
			sync();
			frames(2);
		}
	}

	// Waits until the emulator's event thread has delivered the keys
	private void sync()
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the countdown marks that they
		// were delivered; the wait gives up after 5 s.
		Display.getDisplay(SDKMIDlet.instance).callSerially(done::countDown);

		try
		{
			done.await(5, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)	{}
	}

	// Lets the game loop run
	void frames(int n)
	{
		// 45 ms per frame, a little longer than the loop's 40 ms sleep.
		pause(n * 45);
	}

	static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)	{}
	}

	void waitFor(BooleanSupplier condition, String what)
	{
		// Checks every 20 ms for at most 15 s.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); pause(20))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " in " + scene().getClass().getSimpleName() + " state " + get(scene(), "state") + (scene().isGame() ? " scene " + gameInt("scene") : ""));
			}
		}
	}

	Scene scene()
	{
		return (Scene) get(engine, "scene");
	}

	int menuState()
	{
		// Gives −1 whenever the current scene is not the menu's MultiTapEntry.
		return scene() instanceof MultiTapEntry ? (Integer) get(scene(), "state") : -1;
	}

	// From the sound prompt through the intro to the main menu
	void toMenu()
	{
		press(SOFT_RIGHT);
		// Phase 2 is the intro waiting for a key.
		waitFor(() -> (Integer) get(scene(), "phase") == 2, "press a key");
		press(FIRE);
		waitFor(() -> menuState() == 7, "the main menu");
	}

	// From the main menu's New game through the name entry to the island
	void newGame()
	{
		chooseInMenu(0x12);
		waitFor(() -> menuState() == 10, "the character screen");
		// Fire keeps the character, '2' types one letter because an empty name can't be confirmed,
		// and the left soft key confirms the name.
		press(FIRE, '2', SOFT_LEFT);
		waitFor(() -> scene() instanceof game.SceneGame && (Integer) get(scene(), "state") == 4, "the island");
	}

	// Moves the cursor of a list to the item and presses fire
	void choose(short[] list, int item)
	{
		// Presses down until the selected item, list[5 + list[2]], is the wanted one. After
		// list[0] + 1 presses without finding it, the item is taken as missing.
		for (int i = 0; list[5 + list[2]] != item; i++)
		{
			if (i > list[0])
			{
				throw new AssertionError("no item " + item + " in the list");
			}

			press(DOWN);
		}

		press(FIRE);
	}

	void chooseInMenu(int item)
	{
		choose((short[]) get(scene(), "menuList"), item);
	}

	// A new game on the island, past the tutorial messages
	void startGame()
	{
		newGame();
		set(game.SceneGame.class, "sceneFlags", 67327);
		// The scene flags are set so the tutorial messages are skipped, and this waits for scene
		// 1, the island.
		waitFor(() -> gameInt("scene") == 1, "the island");
	}

	void continueGame()
	{
		chooseInMenu(0x13);
		waitFor(() -> scene() instanceof game.SceneGame && gameInt("scene") == 1, "the island");
	}

	static int[] needs()
	{
		// SceneGame's static timers array; the tests use index 0 as hunger and index 1 as energy.
		return (int[]) get(game.SceneGame.class, "timers");
	}

	void setGame(String field, Object value)
	{
		set(game(), field, value);
	}

	void nextMinute()
	{
		int minutes = gameInt("gameMinutes");
		// Waits for the minute to change, then two more frames so what that minute triggers has
		// been drawn.
		waitFor(() -> gameInt("gameMinutes") > minutes, "a game minute");
		frames(2);
	}

	// The text of the message box
	String message()
	{
		return string((TextBuffer) get(engine, "paragraph"));
	}

	game.SceneGame game()
	{
		return (game.SceneGame) scene();
	}

	int gameInt(String name)
	{
		return ((Number) get(game(), name)).intValue();
	}

	// Puts the cursor on the current location's slot of that type and presses fire
	void useSlot(int type)
	{
		set(game.SceneGame.class, "selectedSlot", call(game(), "findSlotByType", type));
		// selectedSlot was forced just before, so the route is recomputed for that slot before
		// fire uses it.
		call(game(), "computeRoute");
		press(FIRE);
	}

	// Chooses an action in the open action menu
	void chooseAction(int action)
	{
		// Element 0 of an action's actionTable row is the id listed in the action menu.
		choose((short[]) get(game(), "menuChoices"), ((short[][]) get(game.SceneGame.class, "actionTable"))[action][0]);
	}

	// Waits for the message box to open, then closes it with fire
	void dismiss()
	{
		// 512 ms is the time drawMessageBox takes to open the box before it shows text.
		waitFor(() -> gameInt("sceneTime") >= 512, "the message box");
		press(FIRE);
	}

	String text(int id)
	{
		return string(engine.allocText(id));
	}

	static String string(TextBuffer tb)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < tb.length(); i++)
		{
			sb.append(tb.charAt(i));
		}

		return sb.toString();
	}

	BufferedImage screen()
	{
		NoUiDisplayComponent dc = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
		return (BufferedImage) ((J2SEMutableImage) dc.getDisplayImage()).getImage();
	}

	void screenshot(String name) throws Exception
	{
		File png = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when it is missing, so the write does not fail.
		png.getParentFile().mkdirs();
		ImageIO.write(screen(), "png", png);
	}

	static Object call(Object o, String name, Object... args)
	{
		try
		{
			// Uses the first declared method with that name and argument count; inherited methods
			// are not searched.
			for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}

		throw new IllegalArgumentException(name);
	}

	static Object get(Object o, String name)
	{
		try
		{
			return field(o, name).get(o);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(Object o, String name, Object value)
	{
		try
		{
			field(o, name).set(o, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException
	{
		// A Class argument reads its static fields; otherwise the search starts at the object's
		// class. It climbs the superclasses until the name is found, and rethrows once Object has
		// been tried.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
				{
					throw e;
				}
			}
		}
	}
}
