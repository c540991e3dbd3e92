package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static store for palette, frame tables, part records, image entries and 4 banks of 13 bitmaps.
 * drawSprite needs loadPalette, loadEntries and loadFrames to have run first.
 */
public final class SpriteData
{
	/**
	 * Color palette loaded by {@link #loadPalette}, three bytes
	 * (red, green, blue) per color.
	 */
	private static byte[] palette;

	/**
	 * Frame tables loaded by {@link #loadFrames}:
	 *   frameData[table][frame] = frame entry value
	 */
	private static short[][] frameData;

	/**
	 * Part records loaded by {@link #loadFrames}.
	 * Dimensions: [table][frame][part][field]; field 0 is the part type.
	 */
	private static short[][][][] frameParts;

	/**
	 * Image-part info loaded by {@link #loadEntries}.
	 * Indexed by the entry index stored in an image part.
	 * Fields:
	 *   [0] = image cache slot
	 *   [1] = source x offset
	 *   [2] = source y offset
	 *   [3] = width
	 *   [4] = height
	 */
	private static short[][] entryInfo;

	/**
	 * Currently active image bank (0-3), used for drawing and unloading.
	 */
	private static int currentBank;

	/**
	 * Two-level cache of loaded bitmaps.
	 * Index: [bank (0-3)][slot (0-12)].
	 * Null entries mean the sprite is not yet loaded.
	 */
	private static Bitmap[][] imageCache;

	static
	{
		imageCache = new Bitmap[ 4 ][ 13 ];
		
		for( int j = 0; j < 4; ++j )
		{
			for( int k = 0; k < 13; ++k )
				imageCache[ j ][ k ] = null;
		}
	}
	
	private SpriteData()
	{
	}

	/**
	 * Load the color palette into {@link #palette}.
	 */
	public static final boolean loadPalette( final Layer layer )
	{
		final DataInputStream stream = new DataInputStream( layer.openStream( 1 ) );
		// The size comes from Renderable.sizes[1], not the stream. A shorter stream makes
		// readFully fail, and the method returns false with palette already replaced.
		palette = new byte[ Renderable.sizes[ 1 ] ];

		try
		{
			stream.readFully( palette );
			stream.close();
		}
		catch( Throwable e )
		{
			return false;
		}

		return true;
	}

	/**
	 * Set the painter's current color to a palette entry.
	 * Reads 3 bytes from {@link #palette} at {@code index*3} as
	 * RGB bytes (0-255).
	 *
	 * @param painter  the Graphics2 instance
	 * @param index    palette index
	 */
	public static final void setColor( final Graphics2 painter, final int index )
	{
		// Index 5 reads bytes 15 to 17. Bytes 0x12, 0x34, 0x56 give 0x123456. The 0xFF masks keep
		// bytes of 128 and above from turning negative.
		final int idx = index * 3;
		painter.setColor( ( ( palette[ idx ] & 0xFF ) << 16 ) + ( ( palette[ idx + 1 ] & 0xFF ) << 8 ) + ( palette[ idx + 2 ] & 0xFF ) );
	}

	/**
	 * Load the image-part records from the entry resource.
	 * Each entry is 9 bytes wide:
	 *   [0] unsigned byte: image cache slot
	 *   [1] signed short:  source x offset
	 *   [2] signed short:  source y offset
	 *   [3] signed short:  width
	 *   [4] signed short:  height
	 */
	public static final boolean loadEntries( final Layer layer )
	{
		try
		{
			// There are always 116 records of 1 + 4*2 = 9 bytes, 1044 bytes in all. A short stream
			// throws EOFException, leaving entryInfo null.
			final short[][] entries = new short[ 116 ][ 5 ];

			final DataInputStream stream = new DataInputStream( layer.openStream( 8 ) );

			for( int i = 0; i < 116; ++i )
			{
				final short[] record = entries[ i ];

				// Read unsigned, so slots range from 0 to 255.
				record[ 0 ] = (short) stream.readUnsignedByte();
				record[ 1 ] = stream.readShort();
				record[ 2 ] = stream.readShort();
				record[ 3 ] = stream.readShort();
				record[ 4 ] = stream.readShort();
			}

			stream.close();
			entryInfo = entries;
		}
		catch( IOException e )
		{
			entryInfo = null;
			return false;
		}

		return true;
	}

	/**
	 * Load the 99 frame tables and their part records.
	 *
	 * Per table: frame count (byte), then per frame:
	 *   frame entry value (short), part count (byte), then the parts.
	 *
	 * Each part starts with its type byte:
	 *   0, 11     image part: entry index, x, y
	 *   1 - 6     shape: x, y, width, height
	 *   7         point: x, y
	 *   8         line: x1, y1, x2, y2
	 *   10        palette color index (byte)
	 */
	public static final boolean loadFrames( final Layer layer )
	{
		try
		{
			final short[][] frames = new short[ 99 ][];
			final short[][][][] allParts = new short[ 99 ][][][];
			
			final DataInputStream stream = new DataInputStream( layer.openStream( 0 ) );
			
			for( int table = 0; table != 99; ++table )
			{
				// The count is a signed byte, so only 0-127 frames load. A larger count turns
				// negative, and the array allocation then fails the whole load.
				final int frameCount = stream.readByte();
				final short[] frameEntry = new short[ frameCount ];
				frames[ table ] = frameEntry;
				
				final short[][][] parts = new short[ frameCount ][][];
				allParts[ table ] = parts;
				
				for( int frame = 0; frame != frameCount; ++frame )
				{
					frameEntry[ frame ] = stream.readShort();
					
					final short[][] subParts = new short[ stream.readByte() ][];
					parts[ frame ] = subParts;
					
					for( int q = 0; q != subParts.length; ++q )
					{
						final byte subType = stream.readByte();
						
						short[] subPart = null;
						
						switch( subType )
						{
						case 0: // image part
						case 11:
							{
								subPart = new short[ 4 ];
								// The stream order is entry, x, y. The record layout is [type, x,
								// y, entry], and drawSprite and the size methods rely on it.
								subPart[ 3 ] = stream.readShort();
								subPart[ 1 ] = stream.readShort();
								subPart[ 2 ] = stream.readShort();
								break;
							}

						case 8: // line
							{
								subPart = new short[ 5 ];
								subPart[ 1 ] = stream.readShort();
								subPart[ 2 ] = stream.readShort();
								subPart[ 3 ] = stream.readShort();
								subPart[ 4 ] = stream.readShort();
								break;
							}

						case 1: // shapes (3 rectangle, 4 filled rectangle, 5 arc, 6 filled arc)
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							{
								subPart = new short[ 5 ];
								subPart[ 1 ] = stream.readShort();
								subPart[ 2 ] = stream.readShort();
								subPart[ 3 ] = stream.readShort();
								subPart[ 4 ] = stream.readShort();
								break;
							}
						
						case 7: // point
							{
								subPart = new short[ 3 ];
								subPart[ 1 ] = stream.readShort();
								subPart[ 2 ] = stream.readShort();
								break;
							}
						
						case 10: // palette color
							{
								subPart = new short[ 2 ];
								subPart[ 1 ] = stream.readByte();
								break;
							}
						}
						
						subPart[ 0 ] = subType;
						subParts[ q ] = subPart;
					}
				}
			}
			
			stream.close();
			// The fields are assigned only after the full parse, so a failed load keeps the
			// previous tables.
			frameData = frames;
			frameParts = allParts;
		}
		catch( Throwable e )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Load one of the sprite images into the active bank of the {@link #imageCache}.
	 */
	public static final boolean loadImage( final Layer layer, final int spriteIdWithFlag, final int[] someid, final int pageIndex )
	{
		int spriteIndex;
		
		// Linear search in SpriteIdTable. The matching position is the cache slot, and an id not
		// in the table returns false.
		for( spriteIndex = 0; spriteIndex < 13 && spriteIdWithFlag != SpriteIdTable.spriteIds[ spriteIndex ]; ++spriteIndex )
		{
		}
		
		if( 13 == spriteIndex )
			return false;
		
		Bitmap[] bankRow = imageCache[ currentBank ];
		
		// An already-loaded bitmap is reused. Loading fills the current bank only.
		if( bankRow[ spriteIndex ] == null )
		{
			bankRow[ spriteIndex ] = Layer.loadBitmap( spriteIdWithFlag );
			
			if( bankRow[ spriteIndex ] == null )
				return false;
		}
		
		return true;
	}

	/**
	 * Unload a sprite image from the {@link #imageCache} active bank.
	 */
	public static final boolean unloadImage( final int spriteIdWithFlag )
	{
		int spriteIndex;
		
		for( spriteIndex = 0; spriteIndex < 13; ++spriteIndex )
		{
			boolean found = spriteIdWithFlag == SpriteIdTable.spriteIds[ spriteIndex ];
			if( found )
				break;
		}
		
		if( 13 == spriteIndex )
			return false;
		
		final int bank = currentBank;
		Bitmap[] bankRow = imageCache[ bank ];
		
		// Only the current bank's slot is cleared. Other banks keep their bitmaps.
		bankRow[ spriteIndex ] = null;
		return true;
	}

	/**
	 * Render a sprite frame at the specified position.
	 *
	 * @param painter   the Graphics2 instance
	 * @param frameTable  table index into {@link #frameParts}
	 * @param frame       frame index within the table
	 * @param x         X position for rendering
	 * @param y         Y position for rendering
	 */
	public static final void drawSprite( final Graphics2 painter, final int frameTable, final int frame, final int x, final int y )
	{
		// frameTable is used as given, with no 0x4000 masking. Negative ids draw nothing.
		if( frameTable < 0 )
			return;

		// The caller's clip is saved so each image part is clipped to its intersection with it.
		// The clip is restored after every part and at the end.
		final Graphics savedGraphics = painter.graphics;
		
		final int savedX = savedGraphics.getClipX();
		final int savedY = savedGraphics.getClipY();
		final int savedW = savedGraphics.getClipWidth();
		final int savedH = savedGraphics.getClipHeight();
		
		final short[][] entries = entryInfo;
		final Bitmap[] bankRow = imageCache[ currentBank ];
		
		final short[][] parts = frameParts[ frameTable ][ frame ];
		final int partCount = parts.length;
		
		for( int i = 0; i != partCount; ++i )
		{
			final short[] part = parts[ i ];
			
			// image parts: clip to the part's box and draw its bitmap
			if( part[ 0 ] == 0 || part[ 0 ] == 11 )
			{
				final short[] entry = entries[ part[ 3 ] ];
				
				final Bitmap bitmap = bankRow[ entry[ 0 ] & 0xFFFF ];
				if( bitmap != null )
				{
					final int dx = x + part[ 1 ];
					final int dy = y + part[ 2 ];
					
					// Example: with clip 0,0,128,160, dx = 120 and width 16, the clip becomes x
					// 120 and width min(128, 136) - 120 = 8. No overlap clamps the size to 0.
					painter.setClip( Math.max( savedX, dx ), Math.max( savedY, dy ), Math.max( 0, Math.min( savedX + savedW, dx + entry[ 3 ] ) - Math.max( savedX, dx ) ), Math.max( 0, Math.min( savedY + savedH, dy + entry[ 4 ] ) - Math.max( savedY, dy ) ));
					
					// The bitmap is shifted by the source offset so that only its entry[1],
					// entry[2] region lies in the clip. The value 20 is the TOP|LEFT anchor.
					painter.drawBitmap( bitmap, dx - entry[ 1 ], dy - entry[ 2 ], 20 );
					
					painter.setClip( savedX, savedY, savedW, savedH );
				}
			}
			else
			{
				final int type = part[ 0 ];
				
				// Types 2 and 7 draw nothing. Type 1 also draws nothing, since the switch has no
				// case for it. Point parts are read by getNthPoint.
				if( type == 2 || type == 7 )
				{
					// these types are not drawn
				}
				else
				{
					switch( part[ 0 ] )
					{
					
							case 3: // rectangle outline
							case 4: // filled rectangle
							case 5: // arc outline
							case 6: // filled arc
							{
								final int left = x + part[ 1 ];
								final int top = y + part[ 2 ];
								final int width = part[ 3 ];
								final int height = part[ 4 ];
								
								switch( part[ 0 ] )
								{
									case 3:
									{
										// Outlines take width-1 and height-1, so they cover the
										// same pixels as a fill of width x height.
										painter.drawRect( left, top, width - 1, height - 1 );
										break;
									}
									
									case 4:
									{
										painter.fillRect( left, top, width, height );
										break;
									}
									
									case 5:
									{
										painter.graphics.drawArc( left, top, width - 1, height - 1, 0, 360 );
										break;
									}
									
									case 6:
									{
										painter.graphics.fillArc( left, top, width, height, 0, 360 );
										break;
									}
								}
								
								break;
							}
						
						case 8: // line
						{
							painter.drawLine( x + part[ 1 ], y + part[ 2 ], x + part[ 3 ], y + part[ 4 ] );
							break;
						}
						
						case 10: // set color from the palette
						{
							setColor( painter, part[ 1 ] );
							break;
						}
					
					}
				}
			}
		}
		
		painter.setClip( savedX, savedY, savedW, savedH );
	}
	
	/**
	 * The number of frames in a frame table; the 0x4000 flip flag is ignored.
	 */
	public static final int getFrameCount( final int frameTable )
	{
		// -16385 equals ~0x4000, so this clears the flip flag before indexing.
		return frameData[ ( frameTable & -16385 ) ].length;
	}
	
	/**
	 * An entry from the frame table for a given table identifier.
	 */
	public static final short getEntry( final int frameTable, final int index )
	{
		return frameData[ ( frameTable & -16385 ) ][ index ];
	}
	
	/**
	 * Extract the top Y offset of a part record depending on its type.
	 */
	private static final int getTopY( final short[] record )
	{
		// Every type reads field 2 except lines, which take the smaller of the two y values.
		// Unknown types give 0.
		switch( record[ 0 ] )
		{
			default:
				return 0;
			
			case 0: // image part
			case 11:
			{
				return record[ 2 ];
			}
			
			case 1: // shapes
			case 2:
			{
				return record[ 2 ];
			}
			
			case 3:
			case 4:
			{
				return record[ 2 ];
			}
			
			case 5:
			case 6:
			{
				return record[ 2 ];
			}
			
			case 7: // point
			case 9:
			{
				return record[ 2 ];
			}
			
			case 8: // line
			{
				final short a = record[ 2 ];
				final short b = record[ 4 ];
				
				// Smaller of the two end points
				if( a < b )
					return a;
				
				return b;
			}

		}
	}
	
	/**
	 * Smallest Y offset among the parts of the table's first frame.
	 */
	public static final int getMinY( final int frameTable, final int frame )
	{
		// The frame argument is not read. Frame 0 is always measured.
		final short[][] parts = frameParts[ ( frameTable & -16385 ) ][ 0 ];
		final int partCount = parts.length;
		
		if( partCount == 0 )
			return 0;
		
		// If every part is a colour part, this returns Integer.MAX_VALUE.
		int minY = Integer.MAX_VALUE;
		
		for( int i = 0; i != partCount; ++i )
		{
			if( parts[ i ][ 0 ] != 10 )
			{
				final int y = getTopY( parts[ i ] );
				if( y < minY )
					minY = y;
			}
		}
		
		return minY;
	}
	
	/**
	 * Width of the bounding box of the parts of the given frame.
	 */
	public static final int getWidth( final int frameTable, final int frame )
	{
		final short[][] parts = frameParts[ ( frameTable & -16385 ) ][ frame ];
		final int partCount = parts.length;
		
		if( partCount == 0 )
			return 0;
		
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		
		for( int i = 0; i != partCount; ++i )
		{
			if( parts[ i ][ 0 ] != 10 )
			{
				final short[] part = parts[ i ];
				
				short start;
				
				switch( part[ 0 ] )
				{
				
					default:
					{
						start = 0;
						break;
					}
					
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 11:
					{
						start = part[ 1 ];
						break;
					}
				
					case 8: // line
					{
						final int a = part[ 1 ];
						final int b = part[ 3 ];
						
						if( a < b )
						{
							start = (short) a;
						}
						else
						{
							start = (short) b;
						}
						
						break;
					}

				}
				
				int end;
				
				switch( parts[ i ][ 0 ] )
				{
				
					default:
					{
						end = 0;
						break;
					}
					
					case 0:  // image part (width from its entry)
					case 11:
					{
						// An image part's width comes from its entry, so loadEntries must have
						// run.
						final short[] info = entryInfo[ parts[ i ][ 3 ] & 0xFFFF ];
						end = info[ 3 ];
						break;
					}
					
					case 1: // shapes
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					{
						end = parts[ i ][ 3 ];
						break;
					}
					
					case 7: // point
					{
						end = 0;
						break;
					}
					
					case 8: // line
					{
						int len = part[ 1 ] - part[ 3 ];
						if( len < 0 )
							len = -len;
						
						end = len;
						break;
					}
					
					case 9:
					{
						end = 0;
						break;
					}
				
				}
				
				// end becomes start plus extent. A rectangle at x -4 and width 10 spans -4 to 6. A
				// line from x 9 to 3 spans 3 to 9.
				end += start;
				
				if( start < minX )
					minX = start;
				
				if( end > maxX )
					maxX = end;
			}
		}
		
		return maxX - minX;
	}
	
	/**
	 * Height of the bounding box of the parts of the table's first frame.
	 */
	public static final int getHeight( final int frameTable, final int frame )
	{
		// As in getMinY, only frame 0 is measured.
		final short[][] parts = frameParts[ ( frameTable & -16385 ) ][ 0 ];
		final int partCount = parts.length;
		
		if( partCount == 0 )
			return 0;
		
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		for( int i = 0; i != partCount; ++i )
		{
			if( parts[ i ][ 0 ] != 10 )
			{
				short start = (short) getTopY( parts[ i ] );
				
				int end;
				
				switch( parts[ i ][ 0 ] )
				{
				
					default:
					{
						end = 0;
						break;
					}
				
					case 0: // image part (height from its entry)
					case 11:
					{
						int idx = parts[ i ][ 3 ] & 0xFFFF;
						
						final short[] info = entryInfo[ idx ];
						end = info[ 4 ];
						break;
					}
					
					case 1: // shapes
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					{
						end = parts[ i ][ 4 ];
						break;
					}
					
					case 7: // point
					{
						end = 0;
						break;
					}
				
					case 8: // line
					{
						int len = parts[ i ][ 2 ] - parts[ i ][ 4 ];
						if( len < 0 )
							len = -len;
						
						end = len;
						break;
					}
					
					case 9:
					{
						end = 0;
						break;
					}
				
				}
				
				end += start;
				
				if( start < minY )
					minY = start;
				
				if( end > maxY )
					maxY = end;
			}
		}
		
		return maxY - minY;
	}
	
	/**
	 * The coordinates of the n-th point part in the table's first frame.
	 * With the 0x4000 flag set in the table id, the X coordinate is mirrored.
	 */
	public static final boolean getNthPoint( final int[] dst, int frameTable, final int frame, final int n )
	{
		int flipped = 0;
		// Flag 0x4000 mirrors the result around x 0, so point (5, 2) gives (-5, 2).
		if( ( frameTable & 0x4000 ) != 0 )
		{
			frameTable &= ~0x4000;
			flipped = 1;
		}
		
		final short[][] parts = frameParts[ frameTable ][ 0 ];
		int pointIndex = 0;
		final int partCount = parts.length;
		
		for( int i = 0; i != partCount; ++i )
		{
			// n counts only point parts, from 0.
			if( parts[ i ][ 0 ] == 7 ) // point entry
			{
				if( pointIndex == n )
				{
					dst[ 0 ] = parts[ i ][ 1 ];
					dst[ 1 ] = parts[ i ][ 2 ];
					
					if( flipped != 0 )
						dst[ 0 ] = -dst[ 0 ];
					
					return true;
				}
				
				++pointIndex;
			}
		}
		
		// When there is no n-th point, dst is zeroed and false is returned.
		dst[ 0 ] = 0;
		dst[ 1 ] = 0;
		
		return false;
	}
	
	/**
	 * Sets the current bank of sprite images that will be drawn
	 */
	public static final void setBank( final int bank )
	{
		// No range check is made. Only 0-3 index imageCache.
		currentBank = bank;
	}
	
}
