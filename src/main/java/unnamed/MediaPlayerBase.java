/*
 * Keeps one lazily created SoundPlayer and one player slot per sound. The subclass makes the
 * players and does play, stop and isPlaying. prepare needs setLayer first: it reads resource
 * FIRST_SOUND + index into bytes and passes them to createPlayer. Any failure while loading leaves
 * that slot null.
 */
package unnamed;

// Sound manager: sounds are read from the layer and kept as players
public abstract class MediaPlayerBase
{
	// Sound i is the layer's resource FIRST_SOUND + i
	private static final int FIRST_SOUND = 18;
	private static final int SOUND_COUNT = 4;

	private static MediaPlayerBase instance;

	public boolean wavSupported;
	public int loopCount = 1;
	public int current = -1;

	private boolean enabled;
	private int mode;
	private Layer layer;
	private Object[] media = new Object[SOUND_COUNT];

	public static MediaPlayerBase getInstance()
	{
		if (instance == null)
		{
			instance = new SoundPlayer();
		}

		return instance;
	}

	public final void setEnabled(boolean on)
	{
		enabled = on;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setLayer(Layer l)
	{
		layer = l;
	}

	public final void setMode(int m)
	{
		mode = m;
	}

	public void prepare(int index)
	{
		try
		{
			// Index 0 reads resource 18 and index 3 reads resource 21, and readAll closes the
			// stream.
			media[index] = createPlayer(Layer.readAll(layer.openStream(FIRST_SOUND + index)));
		}
		catch (Exception e)
		{
			media[index] = null;
		}
	}

	public final Object getMedia(int index)
	{
		// An index outside 0..3 gives null instead of throwing.
		return index >= 0 && index < SOUND_COUNT ? media[index] : null;
	}

	public final int getVolume()
	{
		// The volume is all or nothing, with no level in between.
		return enabled ? 100 : 0;
	}

	public final void stopAll()
	{
		// Only the sound in current is stopped, and only while the subclass reports that something
		// is playing.
		if (isPlaying())
		{
			stop(current);
		}
	}

	protected abstract Object createPlayer(byte[] data);

	protected abstract void play(int index);

	protected abstract void stop(int index);

	protected abstract boolean isPlaying();

	public abstract void vibrate(int durationMs);
}
