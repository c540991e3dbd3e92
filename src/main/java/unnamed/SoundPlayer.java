package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The media objects held by MediaPlayerBase are MMAPI Players here, so every getMedia result is
 * cast to Player.
 */
public final class SoundPlayer extends MediaPlayerBase
{
	SoundPlayer()
	{
		// Probe supported content types to determine whether we should use
		// the audio/x-wav type for WAV data.
		final String[] supportedTypes = Manager.getSupportedContentTypes( null );
		
		for( int i = 0; i < supportedTypes.length; ++i )
		{
			if( supportedTypes[ i ].equals( "audio/x-wav" ) )
			{
				wavSupported = true;
				return;
			}
		}
	}
	
	// ------------------------------------------------------------------
	// MediaPlayerBase interface
	// ------------------------------------------------------------------
	
	// Pick the MIME type from the first byte of the data,
	// then create an AMR, MIDI, or WAV player for it.
	protected final Object createPlayer( final byte[] data )
	{
		final byte headerByte = data[ 0 ];
		
		String mimeType = null;
		
		// Leading bytes match the RIFF, MThd and #!AMR file headers. Any other first byte gives no
		// player. Empty data throws at data[0].
		switch( headerByte )
		{
		case (byte) 'R':
			mimeType = ( wavSupported ? "audio/x-wav" : "audio/wav" );
			break;
		case (byte) 'M':
			mimeType = "audio/midi";
			break;
		case (byte) '#':
			mimeType = "audio/amr";
			break;
		}
		
		if( mimeType == null )
			return null;
		
		Player player = null;
		
		try
		{
			final ByteArrayInputStream stream = new ByteArrayInputStream( data );
			player = Manager.createPlayer( stream, mimeType );
			stream.close();
		}
		catch( Exception ex )
		{
			// Player cannot be created for this sound
		}
		
		return player;
	}
	
	// In addition to base Prepare, call Realize to ensure the player is
	// fully ready before playback begins.
	public final void prepare( final int index )
	{
		super.prepare( index );
		
		try
		{
			( (Player) getMedia( index ) ).realize();
		}
		catch( Exception ex )
		{
		}
	}
	
	// Start playback for the given sound index with the current loop count
	// and volume, rewinding it first.
	protected final void play( final int index )
	{
		final Object mediaPlayer = getMedia( index );
		if( mediaPlayer == null )
			return;
		
		// Failures here are ignored, so start is still tried.
		try
		{
			( (Player) mediaPlayer ).setLoopCount( loopCount );
			( (Player) mediaPlayer ).setMediaTime( 0L );
		}
		catch( Exception ex )
		{
			// May fail for non-loopable media or invalid state
		}
		
		try
		{
			( (Player) mediaPlayer ).start();
			// current changes only once start has succeeded. Volume is applied after start.
			current = index;
			( (VolumeControl) ( (Player) mediaPlayer ).getControl( "VolumeControl" ) ).setLevel( getVolume() );
		}
		catch( Exception ex )
		{
		}
	}
	
	// Stop the specified player: call player.stop() if started, then deallocate it
	protected final void stop( final int index )
	{
		// Nothing happens unless some sound is current, whatever index is passed.
		if( current == -1 )
			return;
		
		final Player player = (Player) getMedia( index );
		if( player == null )
			return;
		
		try
		{
			if( player.getState() == Player.STARTED )
			{
				player.stop();
			}
			
			// After stop the player is PREFETCHED. deallocate then drops it back to REALIZED.
			if( player.getState() == Player.PREFETCHED )
			{
				player.deallocate();
			}
			
		}
		catch( Exception ex )
		{
			// On failure current keeps its value.
			return;
		}
		
		current = -1;
	}
	
	// ------------------------------------------------------------------
	// Phone platform support
	// ------------------------------------------------------------------
	
	public final void vibrate( final int durationMs )
	{
		final Display display = Display.getDisplay( ImageUtil.midlet );
		display.vibrate( durationMs );
	}
	
	protected final boolean isPlaying()
	{
		if( current == -1 )
			return false;
		
		if( ( (Player) getMedia( current ) ).getState() == Player.STARTED )
		{
			return true;
		}
		
		return false;
	}
}
