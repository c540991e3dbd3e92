package unnamed;

public final class SpriteSlot
{
	public int spriteId = -1;
	public int frame;
	public int frameTime;
	public int flags;
	
	public SpriteSlot()
	{
		spriteId = -1;
		frame = 0;
		frameTime = 0;
		flags = 0;
	}
	
	public final void draw( final Graphics2 painter )
	{
		// Only draw if a valid sprite is assigned
		if( spriteId >= 0 )
		{
			// Always drawn at 64,80, the centre of the 128x160 canvas.
			SpriteData.drawSprite( painter, spriteId, frame, 64, 80 );
		}
		
	}
}
