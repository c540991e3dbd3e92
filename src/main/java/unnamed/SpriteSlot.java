package unnamed;

public final class SpriteSlot
{
	public int spriteId = -1;
	public int posX;
	public int posY;
	public int flags;
	
	public SpriteSlot()
	{
		spriteId = -1;
		posX = 0;
		posY = 0;
		flags = 0;
	}
	
	public final void draw( final Graphics2 painter )
	{
		// Only draw if a valid sprite is assigned
		if( spriteId >= 0 )
		{
			SpriteData.drawSprite( painter, spriteId, posX, 64, 80 );
		}
		
	}
}
