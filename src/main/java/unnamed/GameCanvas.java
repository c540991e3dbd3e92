package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fixed 128x160 canvas. Key callbacks fill a 16-slot ring queue and static action bitfields, and
 * dispatchEvents drains both once per tick. The constructor stores itself in instance, which
 * resetInput needs.
 */
public final class GameCanvas extends Canvas
{
	// Singleton
	private static GameCanvas instance = null;
	
	// Game state
	public GameContext game;
	private Graphics2 painter;
	
	// Input event queue
	private int[] eventTypes;
	private int[] eventKeys;
	private long[] eventTimes;
	private int queueTail;
	private int queueHead;
	
	// Accumulated button states (action bitfields)
	private static int heldKeys;
	private static int pressedKeys;
	private static int repeatedKeys;
	private static int releasedKeys;
	
	// Input lock countdown
	private static int inputLockTicks;
	
	// Initialization flag
	private boolean started;
	
	// ------------------------------------------------------------------
	// Canvas overrides
	// ------------------------------------------------------------------
	
	public final int getWidth() { return 128; }
	public final int getHeight() { return 160; }
	
	public GameCanvas()
	{
		eventTypes = new int[ 16 ];
		eventKeys = new int[ 16 ];
		eventTimes = new long[ 16 ];
		queueTail = 0;
		queueHead = 0;
		started = false;
		instance = this;
	}
	
	/**
	 * Update the held-key bitfield from the keys pressed and released since
	 * the last call:
	 *   heldKeys = (heldKeys & ~releasedKeys) | pressedKeys
	 *   releasedKeys &= pressedKeys  (keys pressed and released in the same tick stay pending)
	 *   pressedKeys = 0
	 * Then forwards the queued press/release events to the engine.
	 */
	public final void dispatchEvents()
	{
		if( inputLockTicks > 0 )
			-- inputLockTicks;
		
		// Drop released keys from the hold state, then add the newly pressed ones
		heldKeys = ( heldKeys & ~releasedKeys ) | pressedKeys;
		releasedKeys = releasedKeys & pressedKeys;

		pressedKeys = 0;
		repeatedKeys = 0;

		// Handle event queue items
		while( queueTail != queueHead )
		{
			final int type = eventTypes[ queueHead ];
			// Types 3 and 4 already carry an action bit. The other types carry raw key codes,
			// which are mapped here. Only types 1 and 2 reach the engine.
			final int action = ( eventTypes[ queueHead ] == 3 || eventTypes[ queueHead ] == 4 ) ? eventKeys[ queueHead ] : keyToAction( eventKeys[ queueHead ] );
			
			++ queueHead;
			if( queueHead == 16 )
			{
				queueHead = 0;
			}
			
			if( type == 1 ) game.engine.pressKey( action );
			if( type == 2 )	game.engine.releaseKey( action );
			
		}
	}
	
	/**
	 * Map a key code to a single action bit.
	 */
	private static int keyToAction( final int keyCode )
	{
		// Each mapped key gives one distinct bit, so several keys can be held at once in one int.
		// Digits shift from 128: KEY_NUM0 gives 128 and KEY_NUM9 gives 128 << 9 = 65536. Star
		// gives 1 << 17 and pound gives 1 << 18.
		if( keyCode == -1 ) return 1;
		if( keyCode == -2 ) return 2;
		if( keyCode == -3 ) return 4;
		if( keyCode == -4 ) return 8;
		if( keyCode == -5 ) return 16;
		if( keyCode == -6 ) return 32;
		if( keyCode == -8 ) return 524288;
		if( keyCode == -7 ) return 64;
		if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ) return 128 << ( keyCode - Canvas.KEY_NUM0 );
		if( keyCode == Canvas.KEY_STAR ) return 131072;
		if( keyCode == Canvas.KEY_POUND ) return 262144;
		// Unmapped keys give 0, which leaves every bitfield unchanged.
		return 0;
		
	}
	
	/**
	 * Reset all input accumulators and clear the event queue.
	 */
	public static void resetInput()
	{
		inputLockTicks = 0;
		heldKeys = 0;
		pressedKeys = 0;
		repeatedKeys = 0;
		releasedKeys = 0;
		// Moving the tail onto the head empties the ring without touching the arrays.
		instance.queueTail = instance.queueHead;
		
	}

	protected final void keyPressed( final int keyCode )
	{
		// While the lock counts down, key events are dropped, not queued. dispatchEvents lowers
		// the count by one per call.
		if( inputLockTicks > 0 )
			return;
		
		// The time is in milliseconds since the MIDlet's startTime.
		enqueueEvent( 1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime );
		pressedKeys |= keyToAction( keyCode );
		
	}
	
	protected final void keyReleased( final int keyCode )
	{
		if( inputLockTicks > 0 )
			return;
		
		releasedKeys |= keyToAction( keyCode );
		enqueueEvent( 2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime );
		
	}

	protected final void keyRepeated( final int keyCode )
	{
		if( inputLockTicks > 0 )
			return;
		
		repeatedKeys |= keyToAction( keyCode );
		
	}
	
	private void enqueueEvent( final int type, final int keyCode, final long time )
	{
		// Push to event queue (circular)
		eventTypes[ queueTail ] = type;
		eventKeys[ queueTail ] = keyCode;
		eventTimes[ queueTail ] = time;
		++ queueTail;
		if( queueTail == 16 )
		{
			queueTail = 0;
		}
		
		// Overflow: advance head
		if( queueTail == queueHead )
		{
			++ queueHead;
			if( queueHead == 16 )
			{
				queueHead = 0;
			}
		}
		
	}
	
	protected final void paint( final Graphics graphics )
	{
		if( game == null || painter == null || SDKMIDlet.instance.paused )
			return;
	
		painter.graphics = graphics;
		
		// Any exception from the engine's paint is swallowed, so it never leaves this callback.
		try
		{
			game.engine.paint( painter );
		}
		catch( Exception e )
		{
		}
		
	}
	
	public final void initGame()
	{
		// Only the first call builds the game. Later calls return at once.
		if( started )
			return;
		
		game = new GameContext();
		
		GameEngine.init();
		game.engine = GameEngine.get();
		game.engine.reset();
		game.engine.running = true;
		
		setFullScreenMode( true );

		painter = ImageUtil.createPainter();
		
		started = true;
	}

	protected final void hideNotify()
	{
		// Audio is stopped before pausing. paint draws nothing while paused.
		MediaPlayerBase.getInstance().stopAll();
		SDKMIDlet.instance.pause();
	}
	
	protected final void showNotify()
	{
		SDKMIDlet.instance.resume();
	}
}
