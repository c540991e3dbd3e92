package unnamed;

import org.junit.After;
import org.junit.Before;

// Each test starts the game with no saves
abstract class PhoneTestCase
{
	protected Phone phone;

	@Before
	public void start()
	{
		// Deleting first means each test sees no Continue item and default settings.
		Phone.deleteSaves();
		phone = Phone.start();
	}

	@After
	public void stop()
	{
		// Quits the MIDlet so the next start begins a fresh instance.
		phone.close();
	}
}
